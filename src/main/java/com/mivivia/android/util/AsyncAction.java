package com.mivivia.android.util;

import android.os.Handler;

import java.util.Enumeration;
import java.util.concurrent.Callable;

/**
 * Runs a Callable off the calling thread, on its own Thread or on a BackgroundProcessor queue, and
 * reports back through handler. The constructor's new Handler() binds to the creating thread's
 * Looper and throws on a thread without one.
 */
public final class AsyncAction
{
    // shared background queues, looked up by name
    
    private static TableHolder queues = new TableHolder();

    
    // controller that shows progress and receives the task queue
    
    TaskHost controller = null;

    // completion callback
    
    ErrorCallback callback = null;
    /**
     * Needed only for deliverResult; without it, intermediate data is dropped.
     */
    ResultCallback resultListener = null;
    
    // progress is being shown for this action
    
    boolean showProgressFlag = false;

    // handler that brings results back to the creating thread
    
    Handler handler = new Handler();

    // name of the current action
    
    String actionName = null;

    
    /**
     * Without a controller or callback, no progress is shown and completion is not reported.
     */
    public AsyncAction() {
    }

    
    public AsyncAction(TaskHost controller, ErrorCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    
    public AsyncAction(TaskHost controller, ErrorCallback callback, ResultCallback resultListener) {
        this.controller = controller;
        this.callback = callback;
        this.resultListener = resultListener;
    }
    
    
    /**
     * Static, so it affects every instance. All queues are cancelled and forgotten, and the next
     * queued action creates a fresh processor.
     */
    public static void cancelAll() {
        TableHolder holder = queues;
        Enumeration processors = holder.cache.elements();
        while (processors.hasMoreElements())
            ((BackgroundProcessor) processors.nextElement()).stop();
        holder.cache.clear();
    }


    /**
     * call the task on a new thread with priority 1, without progress
     * @param name  task name
     * @param task  task method call
     */

    public final void execute(String name, Callable task) {
        // Priority 1 is Thread.MIN_PRIORITY.
        runAction(name, task, null, null, false, true, null, Thread.MIN_PRIORITY);
    }


    /**
     * call the task on a new thread with default priority, with given progress dialog
     * @param name  task name
     * @param task  task method call
     * @param title progress message title
     * @param msg   progress message
     */

    public final void execute(String name, Callable task, String title, String msg) {
        // 5 is Thread.NORM_PRIORITY, which runAction leaves unchanged. Progress appears only if a
        // controller is attached.
        runAction(name, task, title, msg, false, true, null, Thread.NORM_PRIORITY);
    }
    
    
    /**
     * call the task on the shared queue with priority 0, with no user interaction
     * @param name  task name
     * @param task  task method call
     */
    
    public final void executeSilently(String name, Callable task) {
        // Runs on the queue "Global_0", shared by all actions of priority 0.
        runAction(name, task, null, null, false, false, null, 0);
    }

    
    /**
     * call the task on the shared queue with priority 10, with no user interaction
     * @param name  task name
     * @param task  task method call
     */
    
    public final void executeHighPriority(String name, Callable task) {
        // Runs on "Global_10", which it shares with other priority-10 actions.
        runAction(name, task, null, null, false, false, null, 10);
    }

        
    /**
     * call the task on the shared queue with priority 0, with given progress dialog
     * @param name  task name
     * @param task  task method call
     * @param title progress message title
     * @param msg   progress message
     */
    
    public final void executeSilentlyWithProgress(String name, Callable task, String title, String msg) {
        // Shares "Global_0" with executeSilently; a non-null title opens progress.
        runAction(name, task, title, msg, false, false, null, 0);
    }
    
    
    /**
     * called by worker thread to hand intermediate data to the result listener
     */
    public final void deliverResult(Object data) {
        // Posting lets onResult run on the creating thread instead of the worker thread.
        if (resultListener != null) {
            handler.post(new SuccessDispatcher(this, data));
        }
    }
    
    
    /**
     * call the task on the shared queue with priority 0, with given progress dialog
     * @param name  task name
     * @param task  task method call
     * @param title progress message title
     * @param msg   progress message     
     * @param hasCancelButton show "cancel" button or not, based on boolean flag
     */
    
    public final void executeSilentlyWithProgress(String name, Callable task, String title, String msg, boolean hasCancelButton) {
        // A non-null title still opens a progress dialog; hasCancelButton only affects that
        // dialog.
        runAction(name, task, title, msg, hasCancelButton, false, null, 0);
    }
    
    
    /**
     * The call is appended to the shared queue of the given priority
     * @param name  task name
     * @param task  task method call
     * @param title progress message title
     * @param msg   progress message     
     * @param priority queue priority
     */
    
    public final void executeQueued(String name, Callable task, String title, String msg, int priority) {
        // Each distinct priority gets its own "Global_" queue.
        runAction(name, task, title, msg, false, false, null, priority);
    }

    
    /**
     * Method executed with required call back
     * @param name  task name
     * @param task  background method
     * @param queueName queue name, for a related group of tasks
     */
    
    public final void executeWithCallback(String name, CallbackTask task, String queueName) {
        // Set before scheduling, so the task already has this action when it starts.
        task.setListener(this);
        // The priority of 10 matters only if this call creates the named queue.
        runAction(name, task, null, null, false, false, queueName, 10);
    }

    
    /**
     * Method scheduled on the named queue
     * @param name  task name
     * @param task  background method
     * @param queueName queue name
     */
    
    public final void executeNamed(String name, Callable task, String queueName) {
        // The priority of 9 matters only if this call creates the named queue.
        runAction(name, task, null, null, false, false, queueName, 9);
    }
    
    
    /**
     * Method run on a new thread with given priority
     * @param name  task name
     * @param task  background method
     * @param title progress message title
     * @param message progress message
     * @param cancellable show "cancel" button or not
     * @param priority thread priority
     */
    
    public final void executeWithPriority(String name, Callable task, String title, String message, boolean cancellable, int priority) {
        // priority goes to Thread.setPriority, so it must be 1 to 10 or IllegalArgumentException
        // is thrown.
        runAction(name, task, title, message, cancellable, true, null, priority);
    }
    
    
    /**
     * Combined method to set up the progress and start the task
     * @param name
     * @param task
     * @param title
     * @param msg
     * @param hasCancelButton
     * @param runOnNewThread run on a new thread instead of a queue
     * @param queueName if null, the shared queue "Global_" + priority is used
     * @param priority
     */
    
    private void runAction(String name, Callable task, String title, String msg, 
                           boolean hasCancelButton, boolean runOnNewThread, String queueName, int priority)
    {
        // Overwritten on every call, so an instance reused before its last action finished reports
        // the newer name.
        actionName = name;
        
        // show progress only when a title is given and a controller is attached
        if (title != null && controller != null) {
            // open progress dialog
            controller.showProgress(title, msg, hasCancelButton);
            // Lets finishAction hide only progress this instance opened; finishAction clears it.
            showProgressFlag = true;
        }
        
        // create the task
        ActionTask actionTask = new ActionTask(this, task);

        TaskHost controller = this.controller;
        
        if (runOnNewThread) {
            Thread thread = new Thread(actionTask);
            // 5 is the default thread priority and is left unchanged
            if (priority != Thread.NORM_PRIORITY)
                thread.setPriority(priority);
            thread.start();
        }
        else {
            // schedule on shared queue or new queue
            TableHolder holder = queues;
            String queueID = queueName;
            // Unnamed queues are shared per priority: priority 0 uses "Global_0".
            if (queueID == null)
                queueID = "Global_" + priority;
            
            // add the queue if new
            BackgroundProcessor processor = (BackgroundProcessor) holder.cache.get(queueID);
            // An existing queue is reused; its priority was fixed by whichever action created it.
            if (processor == null) {
                // new queue, construct
                processor = new BackgroundProcessor(queueID, priority);
                holder.cache.put(queueID, processor);
            }
            
            long delay = 0;
            if (delay > 0)
                processor.postDelayed(actionTask, delay);
            else
                processor.post(actionTask);
            
            // inform context of queue for clean-up
            if (controller != null)
                controller.setTaskQueue(processor);
        }
    }


    /**
     * called on the handler's thread when the task has finished
     */

    void finishAction(Object result, Exception error) {
        // Runs after the task ends, whether it succeeded or failed; error is null on success. The
        // queue reference is cleared even when the action had its own thread.
        if (showProgressFlag && controller != null)
            controller.hideProgress();
        showProgressFlag = false;
        if (controller != null)
            controller.setTaskQueue(null);
        if (callback != null)
            callback.onError(actionName, result, error);
    }


    /**
     * called on the handler's thread with data passed to deliverResult
     */

    void dispatchResult(Object data) {
        // Runs on the handler's thread, once per deliverResult call.
        if (resultListener != null)
            resultListener.onResult(data);
    }
}
