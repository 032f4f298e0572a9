/*
 * Receives indexing progress. MusicIndexController pushes stage, percent and track count only
 * while isActive returns true.
 */
package com.mivivia.mytunes;

public interface IndexingCallback {

    public boolean isActive();

    public void setStage(int stage);

    public void setPercent(int percent);

    public void setTrackCount(int trackCount);

    public boolean isFinished();
}
