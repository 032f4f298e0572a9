/*
 * Runs a wrapped Callable on whichever thread calls run. It then posts the outcome to the owning
 * AsyncAction's Handler inside a ResultDispatcher.
 */
package com.mivivia.android.util;

import java.util.concurrent.Callable;

import com.mivivia.mytunes.Logger;

final class ActionTask implements Runnable
{
    final AsyncAction owner;
    private final Callable task;

    
    ActionTask(AsyncAction owner, Callable task) {
        this.owner=owner;
        this.task=task;
    }
    
    
    @Override
    public final void run() {
        Object result = null;
        Exception error = null;
        
        // the outcome is delivered through the owner's handler
        try {
            result = task.call();
        }
        catch (Exception ex) {
            Logger.logError("ActionHandler", "Error in background process.", ex);
            error=ex;
        }
        
        // This post happens on both success and failure. After an exception, result stays null and
        // error holds it.
        owner.handler.post(new ResultDispatcher(this, result, error));
    }
}
