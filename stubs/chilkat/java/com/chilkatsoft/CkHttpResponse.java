// Stand-in for Chilkat's CkHttpResponse (commercial native library, not served by any registry): the response of a finished task.
package com.chilkatsoft;

public class CkHttpResponse {
    private boolean lastMethodSuccess;
    private int statusCode;
    private String body;

    /** Takes the response of a finished HTTP task; false when the task has none (not finished, or the call failed). */
    public boolean LoadTaskResult(CkTask task) {
        lastMethodSuccess = task != null && task.get_Finished() && task.success;
        statusCode = lastMethodSuccess ? task.httpStatus : 0;
        body = lastMethodSuccess ? task.result : null;
        return lastMethodSuccess;
    }

    public boolean get_LastMethodSuccess() { return lastMethodSuccess; }

    public int get_StatusCode() { return statusCode; }

    public String bodyStr() { return body; }
}
