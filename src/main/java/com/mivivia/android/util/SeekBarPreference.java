/*
 * Dialog preference that edits an integer between minValue and maxValue with a seek bar. The
 * constructor reads the bounds and the default from XML attributes. Opening the dialog loads the
 * persisted value and maps it onto bar progress, which starts at zero, by subtracting the minimum.
 * Moving the bar or pressing reset changes only the pending value. A positive close stores it and
 * refreshes the summary, which formats the stored value into its text.
 */
package com.mivivia.android.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivivia.mytunes.R;

public final class SeekBarPreference extends DialogPreference implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private SeekBar seekBar;
	private TextView currentValueView;
	private ImageButton resetButton;
	/**
	 * Pending value shown in the dialog; it is written to storage only when the dialog closes with
	 * a positive result.
	 */
	private int value;
	
	private final int minValue;
	private final int maxValue;
	private final int defaultValue;
	
	public SeekBarPreference( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		
		final String appNamespace = "http://schemas.android.com/apk/res/com.mivivia.mytunes";
		
		// When the attributes are absent, the bounds default to 0 and 100 and the default value to
		// 50.
		minValue = attrs.getAttributeIntValue( appNamespace, "minValue", 0 );
		maxValue = attrs.getAttributeIntValue( appNamespace, "maxValue", 100 );
		
		final String androidNamespace = "http://schemas.android.com/apk/res/android";
		
		defaultValue = attrs.getAttributeIntValue( androidNamespace, "defaultValue", 50 );
	}
	
	@Override
	protected final View onCreateDialogView()
	{
		value = getPersistedInt( defaultValue );
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View dialogView = inflater.inflate( R.layout.dialog_slider, null );
		
		final TextView minValueView = (TextView) dialogView.findViewById( R.id.min_value );
		minValueView.setText( Integer.toString( minValue ) );
		
		final TextView maxValueView = (TextView) dialogView.findViewById( R.id.max_value );
		maxValueView.setText( Integer.toString( maxValue ) );
		
		seekBar = (SeekBar) dialogView.findViewById( R.id.seek_bar );
		// The bar always starts at zero, so values are shifted by minValue: with range 10 to 60
		// and value 25, the max is 50 and the progress 15.
		seekBar.setMax( maxValue - minValue );
		seekBar.setProgress( value - minValue );
		seekBar.setOnSeekBarChangeListener( this );
		
		currentValueView = (TextView) dialogView.findViewById( R.id.current_value );
		currentValueView.setText( Integer.toString( value ) );
		
		resetButton = (ImageButton) dialogView.findViewById( R.id.reset_button );
		resetButton.setOnClickListener( this );
		
		return dialogView;
	}
	
	@Override
	protected final void onDialogClosed( boolean positiveResult )
	{	
		super.onDialogClosed( positiveResult );
		
		if( positiveResult )
		{
			if( shouldPersist() )
			{
				// Persisting depends on shouldPersist, but notifyChanged runs either way so the
				// summary is redrawn.
				persistInt( value );			
			}
			notifyChanged();
		}
	}
	
	@Override
	public final CharSequence getSummary()
	{
		// The summary text is used as a format string and receives the stored value, not the
		// pending one.
		final String summary = super.getSummary().toString();
		return String.format( summary, getPersistedInt( defaultValue ) );
	}
	
	
	// SeekBar.OnSeekBarChangeListener interface
	@Override
	public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		// Maps progress back to a value: progress 15 with minimum 10 gives 25.
		value = minValue + progress;
		currentValueView.setText( Integer.toString( value ) );
	}
	@Override
	public final void onStartTrackingTouch( SeekBar seekBar )
	{
	
	}
	@Override
	public final void onStopTrackingTouch( SeekBar seekBar )
	{
	
	}
		
	// OnClickListener interface
	@Override
	public final void onClick( View v )
	{
		if( v.equals( resetButton ) )
		{
			// Changing the progress fires onProgressChanged, which sets value and the label to the
			// default.
			seekBar.setProgress( defaultValue - minValue );
		}
	}
}
