package com.mivivia.android.util;

/**
 * AsyncAction calls showProgress, hideProgress and setTaskQueue here; setTaskQueue(null) clears
 * the registered queue.
 */
public interface PlaybackController
{
    public String getTrackName(int pos);

    public void setIndex(int value);

    public void setPosition(int value);

    public void seekTo(int value);

    public void hideProgress();

    public boolean isPlaying();

    public boolean isLoading();

    public void setTaskQueue(BackgroundProcessor processor);

    public void stop();

    public void showProgress(String titleID, String msgID, boolean hasCancelButton);
}
