package com.veldetro.android.liftmaster.myq;

/**
 * Plain holder with no checks; the token and id start null and the retry count 0.
 */
public class SessionInfo {

    private String sessionToken;
    private String accountIdValue;
    private int retryCount;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getAccountIdValue() {
        return accountIdValue;
    }

    public void setAccountIdValue(String accountIdValue) {
        this.accountIdValue = accountIdValue;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
