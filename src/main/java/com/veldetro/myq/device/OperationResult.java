/*
 * Immutable outcome of a device operation: a success flag, whether a failure may be retried, and a
 * message. The two-argument constructor sets the message to an empty string.
 */
package com.veldetro.myq.device;

public class OperationResult {
    private final boolean isSuccess;
    private final boolean isRetryable;
    private final String errorMessage;

    public OperationResult(boolean isSuccess, boolean isRetryable) {
        this.isSuccess = isSuccess;
        this.isRetryable = isRetryable;
        this.errorMessage = "";
    }

    public OperationResult(boolean isSuccess, boolean isRetryable, String errorMessage) {
        this.isSuccess = isSuccess;
        this.isRetryable = isRetryable;
        this.errorMessage = errorMessage;
    }

    public boolean isRetryable() {
        return isRetryable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return isSuccess;
    }


}
