/*
 * Base for runnable jobs that report through public fields: result, a cancel flag, and status,
 * which starts at 1.
 */
package com.evravex.spconnect3;

public abstract class BackgroundTask
    implements Runnable {

    public Object result;
    public Boolean cancelled;
    public int status;

    public BackgroundTask()
    {
        cancelled = Boolean.valueOf(false);
        status = 1;
    }

    public void cancel()
    {
        cancelled = Boolean.valueOf(true);
    }
}
