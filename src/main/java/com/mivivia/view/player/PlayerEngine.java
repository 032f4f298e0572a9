/*
 * Implements Player on top of one MediaPlayer and forwards its error, completion and seek
 * callbacks to a single PlayerCallback. The output volume is built from per-channel levels, a
 * master level and a balance. These are changed under lock and recombined by applyVolume on every
 * change. Equalizer band gains come from the player's EqualizerSettings and are pushed to
 * AudioEffectManager at construction and by updateEqualizer. Callers must follow MediaPlayer's
 * state order, such as load before start.
 */
package com.mivivia.view.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.mivivia.music.library.Song;
import com.mivivia.mytunes.MyTunesApp;

import java.io.IOException;

/**
 * An Android MediaPlayer wrapper that implements the Player interface
 */
public final class PlayerEngine implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, Player {
    /**
     * Created in the constructor and never replaced here; after release it can no longer be used.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Receives the forwarded events; while it is null, errors are reported as unhandled and
     * completion and seek events are dropped.
     */
    private PlayerCallback listener = null;
    private boolean overlapEnabled = false;

    /**
     * Per-channel levels set by setChannelVolumes. The volume sent to MediaPlayer is each of these times
     * masterVolume, then cut on one side by balance.
     */
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private float masterVolume = 1.0f;
    private int balance = 0;
    /**
     * Shared by all engines and set after the first construction, so only the first engine forces
     * every band. It is set even when effects were unavailable.
     */
    private static boolean eqInitialized = false;

    /**
     * Guards the three volume inputs so that a recombination never mixes values from two
     * concurrent setters.
     */
    private final Object lock = new Object();

    public PlayerEngine() {
        super();

        mediaPlayer = new MediaPlayer();
        // With API 9 all engines share one audio session. The first engine publishes its own
        // session id in MyTunesApp.audioSessionId, and each later engine adopts that id.
        if (MyTunesApp.hasApi9 && MyTunesApp.audioSessionId >= 0) {
            mediaPlayer.setAudioSessionId(MyTunesApp.audioSessionId);
        } else if (MyTunesApp.hasApi9) {
            MyTunesApp.audioSessionId = mediaPlayer.getAudioSessionId();
        }

        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);

        if (AudioEffectManager.isEffectAvailable()) applyEqualizer(!eqInitialized);

        eqInitialized = true;
    }

    @Override
    public final int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public final boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public final void pause() {
        mediaPlayer.pause();
    }

    @Override
    public final void start() {
        mediaPlayer.start();
    }

    @Override
    public final void stop() {
        mediaPlayer.stop();
    }
    
    @Override
    public final void reset() {
        mediaPlayer.reset();
    }

    @Override
    public final void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * setDataSource is only valid on an idle MediaPlayer, so reset must come first when a song is
     * already loaded. prepare blocks until the file is ready, and I/O errors go to the caller.
     */
    @Override
    public final void load(Song song) throws IOException {
        mediaPlayer.setDataSource(song.getPath());
        mediaPlayer.prepare();
    }

    @Override
    public final void setListener(PlayerCallback newListener) {
        listener = newListener;
    }

    @Override
    public final void setChannelVolumes(Float left, Float right) {
        synchronized (lock) {
            leftVolume = left;
            rightVolume = right;
            applyVolume();
        }
    }

    @Override
    public final void setBalance(int balance) {
        synchronized (lock) {
            this.balance = balance;
            applyVolume();
        }
    }

    @Override
    public final void setVolume(float level) {
        synchronized (lock) {
            masterVolume = level;
            applyVolume();
        }
    }

    /**
     * Callers hold lock. A negative balance scales right and a positive one scales left, by 5% per
     * step. Balance -4 gives right ×0.8 and balance 10 gives left ×0.5. The balance bar's -20..20
     * range brings a side to 0 at either end.
     */
    private void applyVolume() {
        float left = leftVolume * masterVolume;
        float right = rightVolume * masterVolume;

        if (balance < 0) {
            right *= 1f + 0.05f * (float) balance;
        } else if (balance > 0) {
            left *= 1f - 0.05f * (float) balance;
        }
        
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public final void init(Context context) {
        mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public final void release() {
        mediaPlayer.release();
    }

    @Override
    public final void flush() {
        mediaPlayer.stop();
    }

    @Override
    public final void resume() {
        mediaPlayer.stop();
    }

    @Override
    public final void setOverlapEnabled(boolean enabled) {
        overlapEnabled = enabled;
    }

    @Override
    public final boolean isOverlapEnabled() {
        return overlapEnabled;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false, which also happens when there is no listener, makes MediaPlayer go on
        // to call onCompletion.
        return listener != null ? listener.onError(this, what, extra) : false;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are reported as not handled.
        return false;
    }

    @Override
    public final void onSeekComplete(MediaPlayer player) {
        if (listener != null) {
            listener.onSeekComplete();
        }
    }

    @Override
    public final void updateEqualizer() {
        // Only bands flagged active are reapplied here, not every band. As in the constructor,
        // nothing is applied when the effects are unavailable and no equalizer is set.
        if (AudioEffectManager.isEffectAvailable()) applyEqualizer(false);
    }

    /**
     * Each applied band has its active flag cleared, so a changed band is sent once and later
     * non-forced calls skip it while the flag stays clear. Null bands are skipped, and only
     * indexes 0 to 6 are read.
     */
    private static void applyEqualizer(boolean force) {
        EqualizerSettings settings = MyTunesApp.getPlayer().getEqualizer();
        for (int i = 0; i < 7; i++) {
            if (settings.bands[i] != null && (force || settings.bands[i].active)) {
                AudioEffectManager.setBandLevel(i, settings.bands[i].gain);

                settings.bands[i].active = false;
            }
        }

        AudioEffectManager.setEqualizerEnabled(MyTunesApp.getPlayer().areEffectsEnabled());
    }

}
