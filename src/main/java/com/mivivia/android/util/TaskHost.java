/*
 * Callbacks an owner of background tasks implements. AsyncAction calls showProgress and
 * hideProgress, and calls setTaskQueue to hand over or clear a queue.
 */
package com.mivivia.android.util;

public interface TaskHost
{
    public String getResourceString(int resId);

    public void setPhase(int phase);

    public void setProgressMax(int max);

    public void onNotify(int type);

    public void hideProgress();

    public boolean isCancelRequested();

    public boolean isCreated();

    public void setTaskQueue(BackgroundProcessor processor);

    public void stepProgress();

    public void showProgress(String titleID, String msgID, boolean hasCancelButton);
}
