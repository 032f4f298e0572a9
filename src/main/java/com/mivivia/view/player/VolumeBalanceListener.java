/*
 * Drives the volume and balance dialog. The two seek bars call onProgressChanged, and the four
 * step buttons call onClick, which moves a bar and so reaches the same path. Volume progress is
 * written straight to the music stream. Balance progress 0..40 is stored on the view, shown in a
 * label and sent to the player centred on 20. bindLabels must run first, because the label fields
 * start null.
 */
package com.mivivia.view.player;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivivia.mytunes.MyTunesApp;
import com.mivivia.mytunes.R;

final class VolumeBalanceListener implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    final MyTunesPlayerView view;
    private TextView balanceLabel = null;
    /**
     * Base text read from the layout once, so each update appends a fresh suffix instead of
     * stacking suffixes.
     */
    private String balanceLabelText = null;
    private TextView volumeLabel = null;
    private String volumeLabelText = null;

    VolumeBalanceListener(MyTunesPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(view.volumeBar)) {
            view.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            updateVolumeLabel(progress);
        } else if (seekBar.equals(view.balanceBar)) {
            view.balanceValue = progress;
            updateBalanceLabel(view.balanceValue);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }

    public final void bindLabels(View dlgView) {
        volumeLabel = (TextView) dlgView.findViewById(R.id.TextVolume);
        volumeLabelText = volumeLabel.getText().toString();
        balanceLabel = (TextView) dlgView.findViewById(R.id.TextBalance);
        balanceLabelText = balanceLabel.getText().toString();
    }

    public final void updateBalanceLabel(int progress) {
        // Progress 15 gives -5 and the suffix (Left +5); 20 is centre, and 40 gives (Right +20).
        int curBalance = progress - 20;
        String position = " (Center)";
        if (curBalance < 0) {
            position = " (Left +" + Math.abs(curBalance) + ")";
        } else if (curBalance > 0) {
            position = " (Right +" + curBalance + ")";
        }

        balanceLabel.setText(balanceLabelText + position);
        MyTunesApp.getPlayer().setBalance(curBalance);
    }

    public final void updateVolumeLabel(int progress) {
        volumeLabel.setText(volumeLabelText + " (" + progress + ")");
    }

    /**
     * The parameter shadows the view field, so the player view is reached through this.view.
     */
    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.VolumeDown) {
            this.view.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            // Moving the bar fires onProgressChanged, which sets the stream volume to the bar's
            // new value, so the stream ends at the bar's value.
            this.view.volumeBar.incrementProgressBy(-1);
        } else if (view.getId() == R.id.VolumeUp) {
            this.view.getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            this.view.volumeBar.incrementProgressBy(1);
        } else if (view.getId() == R.id.BalanceLeft) {
            int value = this.view.balanceValue - 1;

            // Clamped to the bar's 0..40 range before setProgress, which fires onProgressChanged
            // to update balanceValue and the player.
            if (value < 0) value = 0;

            this.view.balanceBar.setProgress(value);
        } else if (view.getId() == R.id.BalanceRight) {
            int value = this.view.balanceValue + 1;

            if (value > 40) value = 40;

            this.view.balanceBar.setProgress(value);
        }
    }
}
