// Stand-in for Chilkat's CkTask (commercial native library, not served by any registry):
// an asynchronous call that runs on its own thread once Run() is called.
package com.chilkatsoft;

public class CkTask {
    /** The work of the task; it fills in the result fields. */
    interface Job {
        void run(CkTask task) throws Exception;
    }

    private final Job job;
    private volatile int status = 1; // 1 loaded, 3 running, 7 completed
    private volatile boolean finished;
    volatile boolean success;
    volatile int httpStatus;
    volatile String result, errorText = "";

    CkTask(Job job) {
        this.job = job;
    }

    /** Starts the task on a new thread; false when it was already started. */
    public synchronized boolean Run() {
        if (status != 1) return false;
        status = 3;
        Thread t = new Thread(() -> {
            try {
                job.run(this);
            } catch (Throwable e) {
                success = false;
                errorText = e.toString();
            } finally {
                status = 7;
                finished = true;
            }
        }, "CkTask");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public boolean get_Finished() { return finished; }

    /** 1 before Run, 3 while running, 7 once completed (also when the call itself failed; see get_LastMethodSuccess). */
    public int get_StatusInt() { return status; }

    public String lastErrorText() { return errorText; }

    /** Whether the call succeeded (an HTTP response was received). */
    public boolean get_LastMethodSuccess() { return success; }

    /** The HTTP status of the response, 0 when there was none. */
    public int get_LastStatus() { return httpStatus; }

    /** The response body. */
    public String getResultString() { return result; }

    public void SleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
