/*
 * Shows an advanced-options dialog on a long press and runs the comma-separated commands typed
 * into it. onLongClick closes the dialog given to the constructor if it is showing, fills a new
 * view with device manufacturer, device name, model, OS release and device id, and keeps that
 * view's text field in optionsInput. The alert it shows routes both its OK and Cancel buttons back
 * to onClick on this same object. onClick reads optionsInput, so it has input to act on only after
 * onLongClick has run.
 */
package com.mivivia.mytunes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivia.android.util.Utils;
import com.mivivia.view.player.EqualizerSettings;

public final class DebugLongClickListener implements DialogInterface.OnClickListener, View.OnLongClickListener {

    /**
     * Set on every long press to the newest dialog's field; onClick reads whatever field was
     * stored last.
     */
    private EditText optionsInput = null;
    /**
     * The dialog that was open when the listener was created; it is closed before the options
     * dialog opens so the two do not stack.
     */
    private Dialog dialog = null;
    private Context context = null;
    
    public DebugLongClickListener(Context context, Dialog dialog){
        this.context = context;
        this.dialog = dialog;
    }
    
    @Override
    public final boolean onLongClick(View v) 
    {
        // Errors from dismiss are swallowed so a dialog that can no longer be dismissed does not
        // stop the options dialog from opening.
        if (dialog != null && dialog.isShowing()){
            try {
                dialog.dismiss();
            } catch (Exception e){}
        }
        
        View view = LayoutInflater.from(context).inflate(R.layout.advanced_options, null);
        TextView optionsMsg = (TextView)view.findViewById(R.id.TextManufacturer);
        // Each string resource holds a "{text}" placeholder that is swapped for the matching Build
        // value, so a pattern like "Model: {text}" shows the phone's model.
        String text = context.getText(R.string.device_manufacturer).toString().replace(
            "{text}", Build.MANUFACTURER);
        optionsMsg.setText(text);
        optionsMsg = (TextView)view.findViewById(R.id.TextDeviceName);
        text = context.getText(R.string.device_name).toString().replace(
            "{text}", Build.DEVICE);
        optionsMsg.setText(text);
        optionsMsg = (TextView)view.findViewById(R.id.TextModel);
        text = context.getText(R.string.device_model).toString().replace(
            "{text}", Build.MODEL);
        optionsMsg.setText(text);
        optionsMsg = (TextView)view.findViewById(R.id.TextOS);
        text = context.getText(R.string.sdk_version).toString().replace(
            "{text}", Build.VERSION.RELEASE);
        optionsMsg.setText(text);
        optionsMsg = (TextView)view.findViewById(R.id.TextDeviceId);
        text = context.getText(R.string.device_id).toString().replace(
            "{text}", TrialExpiry.getAndroidId());
        optionsMsg.setText(text);
        optionsInput = (EditText)view.findViewById(R.id.AdvOption);
        // This object is the listener for both buttons; onClick tells them apart by the "which"
        // value.
        AlertDialog adv = new AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok, this)
            .setNegativeButton(R.string.dialog_cancel, this)
            .create();
        adv.show();
        // Returning true consumes the long press so no normal click follows it.
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        // BUTTON1 is the positive (OK) button, so Cancel and any other button do nothing.
        if (which == DialogInterface.BUTTON1){
            if (optionsInput != null){
                String options = optionsInput.getText().toString().trim();
                // Input like "Reset Trial, log level 3" splits into two commands; each is trimmed
                // and lowercased, so case and spacing around commas do not matter. Empty input
                // gives one empty command, which matches nothing.
                String[] commands = options.split(",");
                for (int i=0; i < commands.length; i++){
                    String command = commands[i].trim().toLowerCase();
                    if (command.equals("reset trial")){
                        Toast.makeText(context, R.string.updating_trial, 
                            Toast.LENGTH_LONG).show();
                        // The new expiry is the current-day value plus 15; if Utils.currentDay()
                        // returns 100, 115 is saved. prepareTrialUpdate runs before saveExpiry.
                        long expiration = Utils.currentDay() + 15;
                        MyTunesApp.prepareTrialUpdate();
                        TrialExpiry.saveExpiry(expiration);
                    } else if (command.startsWith("log level ")){
                        try {
                            // "log level " is 10 characters, so "log level 3" leaves "3". A
                            // non-number throws, is swallowed, and no toast is shown.
                            String level = command.substring(10).trim();
                            int logLevel = Integer.parseInt(level);
                            Logger.setLevel(logLevel);
                            String pattern = context.getText(R.string.setting_log_level).toString();
                            String msg = pattern.replace("{level}", 
                                Integer.toString(logLevel));
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        } catch (Exception e){}
                    } else if (command.equals("throw error")){
                        // This exception escapes the click handler and nothing here catches it.
                        throw new RuntimeException("Here is a test error.");
                    } else if (command.equals("reset eula")){
                        Toast.makeText(context, R.string.reset_eula, 
                            Toast.LENGTH_LONG).show();
                        MyTunesApp.setEulaAccepted(false);
                    } else if (command.equals("expire trial")){
                        Toast.makeText(context, R.string.updating_trial, 
                            Toast.LENGTH_LONG).show();
                        // Saving the current-day value itself, with no days added, as the expiry.
                        long expiration = Utils.currentDay();
                        MyTunesApp.prepareTrialUpdate();
                        TrialExpiry.saveExpiry(expiration);
                    } else if (command.equals("reset msg")){
                        Toast.makeText(context, R.string.reset_startup_msg, 
                            Toast.LENGTH_LONG).show();
                        MyTunesApp.setStartupMessageShown(false);
                    } else if (command.equals("refresh presets")){
                        Toast.makeText(context, R.string.refresh_presets_msg, 
                            Toast.LENGTH_LONG).show();
                        EqualizerSettings.createPresets();
                    }
                }
            }
        }
    }
}
