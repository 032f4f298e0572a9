/*
 * Activity for editing a smartlist, a tree of groups and conditions shown as a flat list. Tapping
 * or long-pressing a row records contextPos and selectedItem, and the context menu actions and the
 * rule and group dialogs then act on them. The dialog listeners read and write this activity's
 * package-visible fields directly. The smartlist comes from saved state, from the index by
 * playlist id, or from the app's shared default; it is bound in onResume and kept across
 * recreation by onSaveInstanceState. Save writes to the index, Test hands the list to the app and
 * finishes with result 2, and Cancel calls takeSmartlist and finishes.
 */
package com.mivivia.view.smartlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivivia.android.util.ErrorCallback;
import com.mivivia.music.index.IndexActions;
import com.mivivia.music.index.SongIndex;
import com.mivivia.mytunes.MyTunesActivity;
import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

public class SmartlistView extends MyTunesActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, ErrorCallback
{
	// Dialog ids
	
	private static final int DIALOG_GROUP	= 1;
	private static final int DIALOG_RULE	= 2;
	private static final int DIALOG_OPTIONS	= 3;
	private static final int DIALOG_SAVE	= 4;
	/**
	 * Package-visible because RuleDialogListener shows the date dialog.
	 */
	static final int DIALOG_DATE			= 5;	
	
	// Menu codes
	
	private static final int MENU_ADD_RULE			= 2;
	private static final int MENU_ADD_GROUP			= 3;
	private static final int MENU_INSERT_RULE		= 4;
	private static final int MENU_INSERT_GROUP		= 5;
	private static final int MENU_DELETE_RULE		= 6;
	private static final int MENU_EDIT_RULE			= 7;
	private static final int MENU_DELETE_GROUP		= 8;
	
	// dialogs
	
	private Dialog groupDialog				= null;
	
	/**
	 * Rule dialog views are assigned in onCreateDialog and read by RuleDialogListener; they stay
	 * null until the rule dialog is first created.
	 */
	Dialog ruleDialog						= null;
	Spinner fieldSpinner					= null;
	Spinner conditionSpinner				= null;
	TextView valueLabel						= null;
	EditText valueEdit						= null;
	EditText rangeEndEdit					= null;
	private TextView toLabel				= null;
	ImageButton calendarButton				= null;
	ImageButton rangeEndCalendarButton		= null;
	/**
	 * Edit box that the next date choice goes into; RuleDialogListener sets it and
	 * DateDialogListener clears it.
	 */
	EditText dateTarget						= null;	
	
	Dialog optionsDialog					= null;
	TextView optionsText					= null;
	
	Dialog saveDialog						= null;
	
	// smartlist controls
	
	private TextView titleText				= null;
	private ListView conditionList			= null;
	private Button saveButton				= null;
	private Button saveAsButton				= null;
	private Button testButton				= null;
	private Button cancelButton				= null;
	
	/**
	 * Options dialog controls, assigned when that dialog is created and read by
	 * OptionsDialogListener.
	 */
	TextView limitEdit						= null;
	Spinner unitSpinner						= null;
	Spinner selectionSpinner				= null;
	CheckBox limitCheck						= null;
	CheckBox shuffleCheck					= null;	
	
	// data
	
	Smartlist smartlist						= null;
	SmartlistAdapter adapter				= null;
	/**
	 * Item last tapped or long-pressed. contextPos is its list position and is saved across
	 * recreation so selectedItem can be restored.
	 */
	SmartlistItem selectedItem				= null;
	private int contextPos					= -1;
	private int playlistId					= -1;
	
	/**
	 * Value type last applied to the rule dialog. -1 means none yet, so the next field selection
	 * does not clear the edit boxes.
	 */
	int lastValueType						= -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartlist);

        // get references to views
        titleText = (TextView)findViewById(R.id.TextViewTitle);
        optionsText = (TextView)findViewById(R.id.TextOptions);
        conditionList = (ListView)findViewById(R.id.ConditionList);
        saveButton = (Button)findViewById(R.id.ButtonSave);
        saveAsButton = (Button)findViewById(R.id.ButtonSaveAs);
        testButton = (Button)findViewById(R.id.ButtonTest);        
        cancelButton = (Button)findViewById(R.id.ButtonCancel);
        
        // set up listeners
        
        optionsText.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveAsButton.setOnClickListener(this);        
        testButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        conditionList.setOnItemClickListener(this);
    	registerForContextMenu(conditionList);        
        
        // Restored state takes precedence. contextPos is turned back into selectedItem only when
        // it still lies inside the restored list.
        if (savedInstanceState != null) {
        	
        	smartlist = (Smartlist)savedInstanceState.getSerializable("SmartlistView_SmartlistArg");
        	
        	contextPos = savedInstanceState.getInt("SmartlistView_ContextPos");
        	if (smartlist != null) {
        		if ((contextPos >= 0) && (contextPos < smartlist.getItemCount())) {
        			selectedItem = smartlist.getItem(contextPos);
        		}
        	}
        	
        	restoreDialogState(savedInstanceState);
        }
        
        // Only a fresh start reads the playlist id; a restored smartlist is kept as it is.
        if (smartlist == null) {
        	playlistId = getIntent().getIntExtra("PlaylistId", -1);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	String smartlistName;
    	
    	// if a playlist was passed, load it from the index
    	if ((smartlist == null) && (playlistId >= 0)) {
    		
    		smartlistName = MyTunesApp.getIndexedName(playlistId);
    		if (smartlistName != null && smartlistName.length() > 0) {
    			
    			// A failed load is ignored, and the code falls through to the shared default
    			// smartlist.
    			try {
    				MyTunesApp.getIndexStore();
    				smartlist = SongIndex.loadSmartlist(smartlistName);
    			}
    			catch (Exception e) {}
    		}
    	}
    	
    	// otherwise, get a reference to the default smartlist
    	if (smartlist == null) 
    	{
    		smartlist = MyTunesApp.getSmartlist();
    		if (smartlist == null) {

    			// if there is no default smartlist, create a blank one

    			smartlist = new Smartlist();

				MyTunesApp.setSmartlist(smartlist);
    		}
    	}
    	
    	// Rebuilds the adapter on each resume so the list and options summary follow the current
    	// smartlist object.
    	bindList();
    	updateTitle();
    	
    	// Default result; Test replaces it with 2 before finishing.
    	setResult(RESULT_OK);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {	
    	if (smartlist != null) {
    		outState.putSerializable("SmartlistView_SmartlistArg", smartlist);
    	}
    	
    	outState.putInt("SmartlistView_ContextPos", contextPos);
  	   	
    	super.onSaveInstanceState(outState);
    }    
    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

    	// Rows outside the list are ignored. Conditions open the rule dialog, and groups open the
    	// operator dialog only when they have more than one child; a group with zero or one child
    	// opens nothing.
    	if ((position >= 0) && (position < smartlist.getItemCount())) {

    		contextPos = position;
    		selectedItem = smartlist.getItem(position);

    		if (selectedItem.isLeaf()) {
    			showDialog(DIALOG_RULE);
    		}
    		else if (selectedItem.getChildCount() > 1) {
    			showDialog(DIALOG_GROUP);
    		}
    	}
    }

    @Override
	public void onClick(View v) {
    	
    	if (v.equals(optionsText)) {
    		showDialog(DIALOG_OPTIONS);
    	}    	
    	else if (v.equals(saveButton)) {
    		// An untitled smartlist asks for a name first. A titled one is written straight to the
    		// index under its title, and the result arrives in onError.
    		if ((smartlist.getTitle() == null) || (smartlist.getTitle().length() <= 0)) {
    			showDialog(DIALOG_SAVE);
    		}
    		else {
    			MyTunesApp.takeSmartlist();
    			MyTunesApp.getSearchIndex();
    			IndexActions.createSmartlist(smartlist, this, this, MyTunesApp.getLibraryQuery());
    		}
    	}
    	else if (v.equals(saveAsButton)) {
    		showDialog(DIALOG_SAVE);
    	}
    	else if (v.equals(testButton)) {
    		MyTunesApp.setSmartlist(smartlist);
    		setResult(2);
    		finish();
    	}
    	else if (v.equals(cancelButton)) {
    		MyTunesApp.takeSmartlist();
    		finish();
    	}
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) 
    {
    	SmartlistItem parent;
	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	// Rule rows offer insertions and group rows offer additions. Group creation is capped by
    	// level: a rule at level 4 may still get an inserted group, but a group at level 4 cannot
    	// get a child group.
    	if ((info.position >= 0) && (info.position < smartlist.getItemCount())) {
    		contextPos = info.position;
    		selectedItem = smartlist.getItem(contextPos);

    		if (selectedItem.isLeaf()) {
    			menu.add(0, MENU_INSERT_RULE, 0, R.string.insert_rule);
    			if (selectedItem.getLevel() <= 4) {
    				menu.add(0, MENU_INSERT_GROUP, 0, R.string.insert_rule_group);
    			}
    		}
    		else {
    			menu.add(0, MENU_ADD_RULE, 0, R.string.add_rule);
    			if (selectedItem.getLevel() < 4) {
    				menu.add(0, MENU_ADD_GROUP, 0, R.string.add_rule_group);
    			}
    		}

    		if (selectedItem.getLevel() > 0) {
				// Deletion is offered only when the parent keeps at least one other child, so the
				// menu never empties a group. The root at level 0 is never offered for deletion.
				parent = smartlist.findParentItem(contextPos, selectedItem.getLevel());
				if ((parent != null) && (parent.getChildCount() > 1)) {
					if (selectedItem.isLeaf()) {
						menu.add(0, MENU_DELETE_RULE, 0, R.string.delete_rule);
					}
					else {
						menu.add(0, MENU_DELETE_GROUP, 0, R.string.delete_rule_group);
					}
				}
    		}

    		// Edit matches onItemClick: rules always qualify, and groups qualify only with more
    		// than one child.
    		if (selectedItem.isLeaf() || (selectedItem.getChildCount() > 1)) {
    			menu.add(0, MENU_EDIT_RULE, 0, R.string.edit_rule);
    		}
    	}    	
    }
    
    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
    	switch (item.getItemId())
        {
        case MENU_INSERT_RULE:
    		// Each edit acts on the contextPos recorded by onCreateContextMenu, then refreshes the
    		// list.
    		smartlist.insertCondition(contextPos);
    		adapter.notifyDataSetChanged();        
        	break;
        case MENU_INSERT_GROUP:
    		smartlist.insertGroup(contextPos);
    		adapter.notifyDataSetChanged();        	
        	break;
        case MENU_ADD_RULE:
    		smartlist.addCondition(contextPos);
    		adapter.notifyDataSetChanged();
        	break;
        case MENU_ADD_GROUP:
    		smartlist.addGroup(contextPos);
    		adapter.notifyDataSetChanged();        	
        	break;
        // Rules and groups are both deleted through removeItem.
        case MENU_DELETE_RULE:
        case MENU_DELETE_GROUP:
    		smartlist.removeItem(contextPos);
    		adapter.notifyDataSetChanged();
        	break;
        case MENU_EDIT_RULE:
        	if (selectedItem.isLeaf()) {
        		showDialog(DIALOG_RULE);
        	}
        	else if (selectedItem.getChildCount() > 1) {
        		showDialog(DIALOG_GROUP);
        	}
        	break;
        default:
        	processed = super.onContextItemSelected(item);
            break;
        }    	        
    	
    	return processed;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog result = null;
    	View view;
    	DialogInterface.OnClickListener listener;
    	AlertDialog.Builder builder;
    	
        switch (id) 
        {
        case DIALOG_GROUP:
        	// setItems passes the tapped index as id to GroupDialogListener, which uses it as the
        	// operator index.
        	groupDialog = 
        		new AlertDialog.Builder(this).setTitle(R.string.group_dialog).
        			setItems(R.array.smartlist_group_conditions, new GroupDialogListener(this)).
        			create();
        	result = groupDialog;
        	break;
        case DIALOG_RULE:
        	
			// inflate the layout
    		view = LayoutInflater.from(this).inflate(R.layout.smartlist_rule, null);

    		// create the listener
       		listener = new RuleDialogListener(this, this);
    		
    		// create the dialog
    		ruleDialog = 
    			new AlertDialog.Builder(this).setTitle(R.string.rule_dialog).setView(view).
    				setPositiveButton(R.string.dialog_ok, listener).
    				setNegativeButton(R.string.dialog_cancel, listener).create();

    		result = ruleDialog;

    		fieldSpinner = (Spinner)view.findViewById(R.id.SpinnerField);
    		conditionSpinner = (Spinner)view.findViewById(R.id.SpinnerCondition);
    		valueLabel = (TextView)view.findViewById(R.id.TextValue);
    		valueEdit = (EditText)view.findViewById(R.id.EditValue);
    		rangeEndEdit = (EditText)view.findViewById(R.id.EditValue2);
    		toLabel = (TextView)view.findViewById(R.id.TextTo);
    		calendarButton = (ImageButton)view.findViewById(R.id.ButtonCalendar);
    		rangeEndCalendarButton = (ImageButton)view.findViewById(R.id.ButtonCalendar2);
    		
    		// One RuleDialogListener serves as button, view-click and spinner listener, so these
    		// casts rely on the interfaces it implements.
    		calendarButton.setOnClickListener((ImageButton.OnClickListener)listener);
    		rangeEndCalendarButton.setOnClickListener((ImageButton.OnClickListener)listener);    		
    		
    		fieldSpinner.setOnItemSelectedListener((Spinner.OnItemSelectedListener)listener);
    		conditionSpinner.setOnItemSelectedListener((Spinner.OnItemSelectedListener)listener);
        	break;
        case DIALOG_OPTIONS:
        	
        	// inflate the layout
    		view = LayoutInflater.from(this).inflate(R.layout.smartlist_options, null);

    		// create the listener
       		listener = new OptionsDialogListener(this);
    		
    		// create the dialog
    		optionsDialog = 
    			new AlertDialog.Builder(this).setTitle(R.string.options_dialog).setView(view).
    				setPositiveButton(R.string.dialog_ok, listener).
    				setNegativeButton(R.string.dialog_cancel, listener).create();

    		result = optionsDialog;

    		limitEdit = (EditText)view.findViewById(R.id.EditLimit);
    		unitSpinner = (Spinner)view.findViewById(R.id.SpinnerUnit);
    		selectionSpinner = (Spinner)view.findViewById(R.id.SpinnerSelectionCriteria);
    		limitCheck = (CheckBox)view.findViewById(R.id.CheckBoxLimit);
    		shuffleCheck = (CheckBox)view.findViewById(R.id.CheckBoxShuffle);

    		// Only the checkbox gets a listener here; the OK and Cancel buttons use the same
    		// OptionsDialogListener.
    		limitCheck.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)listener);
        	break;
        case DIALOG_SAVE:
        	
			// inflate the layout
    		view = LayoutInflater.from(this).inflate(R.layout.text_entry, null);

    		// create the listener
       		listener = new SaveDialogListener(this);
    		
    		// create the dialog
    		builder = new AlertDialog.Builder(this);
    		result = builder.setTitle(R.string.save_smartlist_dialog).setView(view).
					setPositiveButton(R.string.dialog_ok, listener).
					setNegativeButton(R.string.dialog_cancel, listener).create();
    		saveDialog = result;
    		break;
        case DIALOG_DATE:
        	
			// inflate the layout
    		view = LayoutInflater.from(this).inflate(R.layout.date_selection, null);

    		// create the listener
       		DateDialogListener dateListener = new DateDialogListener(this);
    		
    		// create the dialog
    		builder = new AlertDialog.Builder(this);
    		result = builder.setView(view).
					setPositiveButton(R.string.dialog_ok, dateListener).
					setNegativeButton(R.string.dialog_cancel, dateListener).create();
    		// The listener needs the dialog so that it can dismiss it after a list choice, which
    		// has no button.
    		dateListener.dialog = result;
    		dateListener.listView = (ListView)view.findViewById(R.id.DateCoices);
    		dateListener.datePicker = (DatePicker)view.findViewById(R.id.DateSelection);
    		
    		dateListener.listView.setOnItemClickListener(dateListener);
    		break;    		
        }
        
        // Unknown ids fall back to the superclass.
        return result == null ? super.onCreateDialog(id) : result; 
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	EditText nameEdit;
    	
    	// A positive openDialogId is reset, and this pass skips refilling the dialog's controls.
    	if (openDialogId > 0) {
    		openDialogId = 0;
    	}
    	else if (id == DIALOG_RULE) {
    		
    		if (selectedItem instanceof SmartlistCondition) {
    				
    			// Reset before the spinners change so the field callback that follows treats the
    			// type as first seen and keeps the stored values.
    			lastValueType = -1;
    			
    			SmartlistCondition condition = (SmartlistCondition)selectedItem;
				
    			fieldSpinner.setSelection(condition.getFieldIndex());
    			conditionSpinner.setSelection(condition.getOperatorIndex());
    			valueEdit.setText(condition.getValue());
    			rangeEndEdit.setText(condition.getRangeEnd());
    			// Applies range and calendar visibility at once from the stored indexes instead of
    			// waiting for spinner callbacks.
    			updateConditionViews(condition.getOperatorIndex(), condition.getFieldIndex());
    		}
    	}
    	else if (id == DIALOG_OPTIONS) {
    		limitCheck.setChecked(smartlist.isLimited());
    		limitEdit.setText(smartlist.getLimitValue());
    		unitSpinner.setSelection(smartlist.getLimitUnitIndex());
    		selectionSpinner.setSelection(smartlist.getLimitSelectionIndex());
    		shuffleCheck.setChecked(smartlist.isShuffle());
    		
    		// Called directly because setChecked with an unchanged value does not trigger the
    		// checkbox listener.
    		setOptionsEnabled(smartlist.isLimited());
    	}
    	else if (id == DIALOG_SAVE) {
    		
    		String playlistName = smartlist.getTitle();
    		if ((playlistName != null) && (playlistName.length() > 0)) {
    			try {
    				// The name is selected in full so that typing replaces it.
    				nameEdit = (EditText)dialog.findViewById(R.id.EditText);
    				if (nameEdit != null) {
    					nameEdit.setText(playlistName);
    					nameEdit.selectAll();
    				}
    			}
    			catch (Exception e) {}
    		}
    	}
    	
    	super.onPrepareDialog(id, dialog);    	
    }
    
    /**
     * Maps a field spinner position to a value type: 10 and 11 give 2, used with the date key
     * listener and calendar buttons; 4, 5, 6 and 9 give 1, digits only; every other position gives
     * 0.
     */
    static int conditionValueType(int index) {
		if ((index == 10) || (index == 11)) {
			return 2;
		}
		else if ((index == 4) || (index == 5) || (index == 6) || (index == 9)) {
			return 1;
		}
		return 0;    	
    }
    
    /**
     * Operator position 7 shows the range end box and the "to" label, with the range calendar
     * button shown only for type 2 fields. The first calendar button follows the field type alone.
     * For example, field 10 with operator 7 shows both calendar buttons, while field 4 with
     * operator 7 shows the range box with neither.
     */
    final void updateConditionViews(int conditionIndex, int fieldIndex)
    {
    	int visible = View.GONE;
    	boolean showDate = (conditionValueType(fieldIndex) == 2);
    	
    	if (ruleDialog != null) {
	    	if (conditionIndex == 7) {
	    		toLabel.setVisibility(View.VISIBLE);
	    		rangeEndEdit.setVisibility(View.VISIBLE);
	    		rangeEndCalendarButton.setVisibility(showDate ? View.VISIBLE : View.GONE);
	    	}
	    	else {
	    		toLabel.setVisibility(View.GONE);
	    		rangeEndEdit.setVisibility(View.GONE);
	    		rangeEndCalendarButton.setVisibility(View.GONE);
	    	}
    	}
    	
    	// calendarButton is used outside the ruleDialog check, so this must only run once the rule
    	// dialog's views are assigned.
    	visible = showDate ? View.VISIBLE : View.GONE;
    	calendarButton.setVisibility(visible);
    }
    
    void setOptionsEnabled(boolean enabled)
    {
    	if (optionsDialog != null) {
    		limitEdit.setEnabled(enabled);
    		// Disabling also removes the key listener so the limit box takes no typing; enabling
    		// restores digit-only input. Nothing happens before the options dialog exists.
    		limitEdit.setKeyListener(enabled ? DigitsKeyListener.getInstance() : null);
    		unitSpinner.setEnabled(enabled);
    		selectionSpinner.setEnabled(enabled);
    	}
    }
    
    private void bindList()
    {
    	if (smartlist != null) {
    	
    		// The adapter holds the smartlist object, so replacing that object needs another
    		// bindList call.
    		adapter = new SmartlistAdapter(this, smartlist);
    		conditionList.setAdapter(adapter);
    		optionsText.setText(smartlist.describe());
    	}
    }
    
    private void updateTitle()
    {
    	// A non-null empty title shows as empty, not as the default string.
    	if (smartlist.getTitle() == null) {
    		titleText.setText(R.string.smartlist);
    	}
    	else {
    		titleText.setText(smartlist.getTitle());
    	}
    }
    
	/**
	 * Handles both success and failure callbacks. Nothing happens unless isCreated() is true. A
	 * null response counts as failure even without an exception.
	 */
	@Override
	public final void onError(String requestId, Object response, Exception error)
	{
		if (!isCreated()) {
			return;
		}
		
		// A create_smartlist success marks the playlists as changed and refreshes the title, and
		// any other successful request rebinds the list. A failure shows a message only for
		// create_smartlist.
		if ((error != null) || (response == null)) {
			if (requestId.equals("create_smartlist")) {
				showMessage(R.string.smartlist_error, R.string.unable_to_create_smartlist);				
			}
		}
		else {
			if (requestId.equals("create_smartlist")) {
				MyTunesApp.playlistsChanged = true;
				updateTitle();
			}
			else {
				bindList();
			}
		}
	}	
}
