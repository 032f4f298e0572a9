/*
 * List view whose rows can be dragged by a handle and dropped elsewhere, or removed by dragging
 * sideways. onInterceptTouchEvent starts a drag on a down event inside the handle: it copies the
 * row into a bitmap and shows it in a separate floating window. onTouchEvent then moves that
 * window with the finger, finds the row under it, collapses the original row, opens a gap at the
 * target and scrolls near the edges. On release it removes the row through the remove listener or
 * reports the move to the drop listener, then restores all row heights.
 */
package com.mivivia.android.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A ListView whose items can be picked up by a drag handle and dropped
 * at another position.
 */
public class TouchListView extends ListView
{	
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	
	/**
	 * Row index where the item would land now; compared with startPosition to size the gap, and
	 * passed to onDrop.
	 */
	private int currentPosition; 
	/**
	 * Adapter position of the row picked up on the down event.
	 */
	int startPosition;
	
	private final int touchSlop;
	/**
	 * Distance from the touch to the top of the dragged row, which keeps the floating copy at the
	 * same place under the finger.
	 */
	private int dragOffsetY;
	/**
	 * dragOffsetRaw converts list y to screen y for the floating window; dragOffsetX is the x of
	 * the first touch, used for horizontal dragging.
	 */
	private int dragOffsetRaw, dragOffsetX;
	
	/* Y positions above and below which dragging scrolls the list */
	private int upperScrollBound;
	private int lowerScrollBound;
	
	/**
	 * List height captured at drag start; the scroll bounds and the scroll speed are derived from
	 * it.
	 */
	private int viewHeight;
	
	private ItemMoveListener dragListener;
	private DropListener dropListener;
	RemoveListener removeListener;
	
	private GestureDetector gestureDetector;
	ImageView dragView;
	private Bitmap dragBitmap;
	/**
	 * Read from XML. Mode 0 builds a fling detector when a remove listener is set. Modes 1 and 2
	 * fade the floating row and remove it on release toward the right or left edge. The default -1
	 * enables none of these.
	 */
	private int dragMode = -1;
	
	/**
	 * Scratch rectangle reused for the handle hit test, the drop target search and the floating
	 * view's bounds, avoiding an allocation per event.
	 */
	Rect hitRect = new Rect();
	
	// These are set from XML.
	private int itemHeight = -1;
	/**
	 * Height of the open slot at the drop position; from XML it defaults to itemHeight.
	 */
	private int gapHeight = -1;
	private int dragHandleId = -1;
	private int dragBackgroundColor = 0x00000000;
	private int dragAxis = 0; // DRAG_AXIS_VERTICAL
	private boolean dragEnabled = true;

	public TouchListView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public TouchListView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		
		// How far a touch may travel before it counts as movement; it widens the first scroll
		// bounds around the touch point.
		touchSlop = ViewConfiguration.get( context ).getScaledTouchSlop();

		if( attrs != null )
		{
			TypedArray a = getContext().obtainStyledAttributes( attrs, com.mivivia.mytunes.R.styleable.TouchListView, 0, 0 );			
			itemHeight = a.getDimensionPixelSize( com.mivivia.mytunes.R.styleable.TouchListView_itemHeight, 0 );
			gapHeight = a.getDimensionPixelSize( com.mivivia.mytunes.R.styleable.TouchListView_gapHeight, itemHeight );			
			dragHandleId = a.getResourceId( com.mivivia.mytunes.R.styleable.TouchListView_dragHandleId, -1 );
			dragBackgroundColor = a.getColor( com.mivivia.mytunes.R.styleable.TouchListView_dragBackgroundColor, 0x00000000 );
			dragMode = a.getInt( com.mivivia.mytunes.R.styleable.TouchListView_dragMode, -1 );
			dragAxis = a.getInt( com.mivivia.mytunes.R.styleable.TouchListView_dragAxis, 0 );
			a.recycle();
		}
	}
	
	public final void setDragEnabled( boolean enabled )
	{		
		dragEnabled = enabled;
	}
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event )
	{
		if( !dragEnabled )
		{
			return super.onInterceptTouchEvent( event );
		}
		
		// The fling detector is built lazily on the first intercepted event, and only in mode 0
		// with a remove listener set.
		if( removeListener != null && gestureDetector == null )
		{
			if( dragMode == 0 )
			{
				gestureDetector = new GestureDetector( getContext(), new FlingListener( this ) );
			}
		}
		
		if( dragListener != null || dropListener != null )
		{
			switch( event.getAction() )
			{				
			case MotionEvent.ACTION_DOWN:
				final int x = (int) event.getX();
				final int y = (int) event.getY();				
				final int pos = pointToPosition( x, y );				
				if( pos == AdapterView.INVALID_POSITION )
				{
					break;
				}
				// The drag listener can veto a drag at a position; the event is then left to the
				// list.
				if( dragListener != null && !dragListener.canDragItem( pos ) )
				{
					break;
				}

				ViewGroup item = (ViewGroup) getChildAt( pos - getFirstVisiblePosition() );				
				// Example: with row top 100, height 60 and touch y 120, the offset is 20. The
				// floating view's top is then y minus 20 (100 in list coordinates), over the row.
				dragOffsetY = y - item.getTop(); 
				dragOffsetX = x;
				// Difference between raw screen y and list y, added whenever the floating window
				// is positioned.
				dragOffsetRaw = (int) event.getRawY() - y;
			
				View dragHandle = item.findViewById( dragHandleId );
				Rect hitRect = this.hitRect;
				
				hitRect.left = dragHandle.getLeft();
				hitRect.right = dragHandle.getRight();
				hitRect.top = dragHandle.getTop();
				hitRect.bottom = dragHandle.getBottom();
				// Only the handle's horizontal extent is tested, with strict bounds, so a touch at
				// any height within that x range starts a drag.
				final boolean inHandle = hitRect.left < x && x < hitRect.right;
				
				if( !inHandle )
				{
					dragView = null;
					break;
				}
				
				
				item.setDrawingCacheEnabled( true );
				// Create a copy of the drawing cache so that it does not get recycled
				// by the framework when the list tries to clean up memory
				Bitmap bitmap = Bitmap.createBitmap( item.getDrawingCache() );
				// Removes any floating view left from an earlier drag and recycles its bitmap
				// before the new one is stored.
				removeFloatingView();
				
				dragParams = new WindowManager.LayoutParams();
				dragParams.gravity = Gravity.TOP;
				dragParams.x = 0;
				// Example: touch y 120, offset 20 and raw offset 200 place the window top at
				// screen y 300.
				dragParams.y = y - dragOffsetY + dragOffsetRaw;
				dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				
				// The floating window neither takes focus nor receives touches, so move events
				// keep reaching this list. Vertical drags keep it within the screen, while
				// horizontal ones may carry it past the edges.
				dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| (dragAxis == 0 /* DRAG_AXIS_VERTICAL */?
						  WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				dragParams.format = PixelFormat.TRANSLUCENT;
				dragParams.windowAnimations = 0;
				
				ImageView v = new ImageView( getContext() );				
				v.setBackgroundColor( dragBackgroundColor );
				v.setImageBitmap( bitmap );				
				
				dragBitmap = bitmap;
				
				windowManager = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
				windowManager.addView( v, dragParams );
				dragView = v;			
				currentPosition = pos;
				startPosition = currentPosition;				
				viewHeight = getHeight();				
				// Example: height 900, touch y 200 and slop 16 give an upper bound of min(184,
				// 300) = 184 and a lower bound of max(216, 600) = 600, so a touch near an edge
				// does not start scrolling at once.
				upperScrollBound = Math.min( y - touchSlop, viewHeight / 3 );				
				lowerScrollBound = Math.max( y + touchSlop, 2 * viewHeight / 3 );				
				// Returning false lets the list keep handling the gesture; onTouchEvent takes over
				// once dragView is set.
				return false;
			default:
				break;
			}
		}

		return super.onInterceptTouchEvent( event );
	}
	
	/**
	 * Restores every visible row to itemHeight and makes it visible again, undoing the collapsed
	 * row and the gap. When the children run out it lays the list out again, first rebinding the
	 * adapter and returning to the same first row and top offset if reset is true. It stops once
	 * no child exists at that index.
	 */
	final void relayoutItems( boolean reset )
	{		
		int pos = 0;
		
		while( true )
		{
			View child = getChildAt( pos );
			if( child == null )
			{
				if( reset )
				{
				final int prevFirst = getFirstVisiblePosition();
				final int prevTop = getChildAt( 0 ).getTop();
				
				setAdapter( getAdapter() );
				setSelectionFromTop( prevFirst, prevTop );				
				}
				
				layoutChildren();
				child  = getChildAt( pos );
				if( child == null )
				{
					return;
				}
			}
			
			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.height = itemHeight;
			child.setLayoutParams( params );
			child.setVisibility( View.VISIBLE );
			++pos;
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if( !dragEnabled )
		{
			return super.onTouchEvent( event );
		}
		
		// Every event is fed to the fling detector so it sees the full gesture, even when no drag
		// is active.
		if( gestureDetector != null )
		{
			gestureDetector.onTouchEvent( event );
		}		
		
		// Drag handling runs only after onInterceptTouchEvent has created the floating view.
		if( (dragListener != null || dropListener != null) &&  dragView != null )
		{			
			final int action = event.getAction();
			switch( action )
			{			
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					final int x = (int) event.getX();
					final int y = (int) event.getY();
	
					int w = dragView.getWidth();
					
					if( dragMode == 1 )
					{
						// Mode 1 fades the copy as the finger moves right of the middle: width 400
						// and x 300 give alpha 100 / 200 = 0.5.
						dragParams.alpha = x > w / 2 ? ((float) (w - x)) / (w / 2) : 1.0f;
					}
					else if( dragMode == 2 )
					{
						// Mode 2 mirrors this on the left: width 400 and x 100 give alpha 0.5.
						dragParams.alpha = x < w / 2 ? ((float) x) / (w / 2) : 1.0f;
					}
					dragParams.y = y - dragOffsetY + dragOffsetRaw;
					if( dragAxis == 1 /* DRAG_AXIS_HORIZONTAL */)
					{
						dragParams.x = x - dragOffsetX;
					}
					windowManager.updateViewLayout( dragView, dragParams );
					
					// The probe point sits at the left edge, 32 pixels above the floating row's
					// top.
					final int qx = 0, qy = y - dragOffsetY - 32; 
					final Rect hitRect = this.hitRect;
					int itemnum = AdapterView.INVALID_POSITION;
					
					// Searches the visible rows from the bottom up for the one whose bounds
					// contain the probe point.
					findDropTarget:
	                for( int i = getChildCount() - 1; i >= 0; i-- )
	                {
	                	getChildAt( i ).getHitRect( hitRect );
	                	if( hitRect.contains( qx, qy ) )
	                	{
	                		itemnum = i + getFirstVisiblePosition();
	                		break findDropTarget;
	                	}	                        
	                }
	                				
					if( itemnum >= 0 )
					{
						// A target at or above the start row moves down one. A probe above the
						// list selects position 0, and a probe in no row leaves the target unset,
						// so the layout is not changed.
						if( itemnum <= startPosition )
						{
							itemnum++;
						}
					}
					else if( qy < 0 )
					{
						itemnum = 0;
					}
					
					if( dragListener != null )
					{
						// Let the drag listener know where the item is being dragged
						dragListener.onItemMoved( x, y );
					}

					if( itemnum >= 0 )
					{
						// The rows are resized only on the first event or when the target changes.
						if( action == MotionEvent.ACTION_DOWN || itemnum != currentPosition )
						{
							// The drop position has changed, update the
							// layout to reflect this.
							currentPosition = itemnum;
						
							if( dragAxis == 0 /* DRAG_AXIS_VERTICAL */)
							{
								// Collapse the dragged item and open a gap
								// where it would be dropped
								int delta = currentPosition - getFirstVisiblePosition();
								if( currentPosition > startPosition )
								{
									// The dragged item still occupies a row
									// above the drop position
									delta++;
								}
								// When the start row has scrolled off screen this is null, so no
								// row is collapsed.
								final View startView = getChildAt( startPosition - getFirstVisiblePosition() );
								for( int i = 0; true; i++ )
								{
									final View child = getChildAt( i );
									if( child == null )
									{
										break;
									}
									
									int visibility = View.VISIBLE;
									int newHeight = itemHeight;
									if( child.equals( startView ) )
									{
										// Sets size of the element being
										// dragged
										if( currentPosition == startPosition )
										{
											visibility = View.INVISIBLE;
										}
										else
										{
											newHeight = 1;
										}
									}
									else if( i == delta )
									{
										// No gap is opened when the target is the last position.
										if( currentPosition < getCount() - 1 )
										{
											newHeight = gapHeight;
										}
									}
									ViewGroup.LayoutParams params = child.getLayoutParams();
									params.height = newHeight;
									child.setLayoutParams( params );
									child.setVisibility( visibility );
								}
							}
						}
	
						// Once the finger moves a third of the way in from an edge, a bound
						// widened at drag start falls back to the fixed third.
						if( y >= viewHeight / 3 )
						{
							upperScrollBound = viewHeight / 3;
						}
						if( y <= viewHeight * 2 / 3 )
						{
							lowerScrollBound = 2 * viewHeight / 3;
						}
						int speed = 0;
						if( dragAxis == 0 /* DRAG_AXIS_VERTICAL */)
						{
							// Example: height 900 and lower bound 600 scroll 4 pixels per event
							// for y from 600 to 750, and 16 beyond 750.
							if( y > lowerScrollBound )
							{
								// Scroll the list down
								if( y > (lowerScrollBound + viewHeight) / 2 )
								{
									speed = 0x10;
								}
								else
								{
									speed = 4;
								}
							}
							else if( y < upperScrollBound )
							{
								// Scroll the list up
								if( y < upperScrollBound / 2 )
								{
									speed = -0x10;
								}
								else
								{
									speed = -4;
								}
							}
						}
						if( speed != 0 )
						{
							// Scrolls by re-selecting the row at the list's middle with its top
							// moved by speed; a positive speed moves it up, revealing rows below.
							int ref = pointToPosition( 0, viewHeight / 2 );
							
							if( ref == AdapterView.INVALID_POSITION )
							{
								// we hit a divider or an invisible view, check
								// somewhere else
								ref = pointToPosition( 0, viewHeight / 2 + getDividerHeight() + 64 );
							}
							
							final View v = getChildAt( ref - getFirstVisiblePosition() );
							if( v != null )
							{
								int pos = v.getTop();
								setSelectionFromTop( ref, pos - speed );
							}							
						}
					}
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Rect rect = this.hitRect;
					// Bounds are read before removeFloatingView clears dragView.
					dragView.getDrawingRect( rect );
					removeFloatingView();
					
					// Releasing in the right quarter in mode 1, or the left quarter in mode 2,
					// removes the row through the remove listener and rebinds the adapter instead
					// of a drop.
					if( (dragMode == 1)
							&& (event.getX() > rect.left + (rect.width() * 3 / 4)) )
					{
						if( removeListener != null )
						{
							removeListener.removeItem( startPosition );
						}
						
						relayoutItems( true );
					}
					else if( (dragMode == 2)
							&& (event.getX() < rect.left + (rect.width() / 4)) )
					{
						if( removeListener != null )
						{
							removeListener.removeItem( startPosition );
						}
						relayoutItems( true );
					}
					else
					{
						// The drop is reported only for a position inside the adapter's range;
						// rows are restored in every case, without rebinding the adapter.
						if( dropListener != null && currentPosition >= 0 && currentPosition < getCount() )
						{							
							dropListener.onDrop( startPosition, currentPosition, (int) event.getX(), (int) event.getY() );
						}						
						relayoutItems( false );
					}					
					return true;
				default:
					// While a drag is active, other actions are consumed.
					return true;
			}
		}
		
		return super.onTouchEvent( event );
	}
	
	/**
	 * Detaches the floating view from the window manager and recycles its bitmap; each part is
	 * skipped once cleared, so repeat calls do nothing.
	 */
	final void removeFloatingView()
	{
		if( dragView != null )
		{
			WindowManager windowManager = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
			windowManager.removeView( dragView );
			dragView.setImageDrawable( null );
			dragView = null;
		}
		if( dragBitmap != null )
		{
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}
	
	public void setDragListener( ItemMoveListener listener )
	{
		dragListener = listener;
	}
	
	public void setDropListener( DropListener listener )
	{
		dropListener = listener;
	}
	
	public void setRemoveListener( RemoveListener listener )
	{
		removeListener = listener;
	}
}
