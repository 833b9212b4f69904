/*
 * Holds the last response code and message plus the timeout settings shared by the device
 * operations. handleResult must run before isSuccess, which checks the stored code through the API
 * client, and it returns true only for a failure when showErrors is set.
 */
package com.veldetro.myq.device;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.logging.AppLog;

public class OperationBase
{
    String returnCode;
    String requestName;

    // Fields for polling timeout
    long startTime = 0;
    long timeoutMillis = 0;

    boolean showErrors;

    public OperationBase(boolean showErrors)
    {
        this.showErrors = showErrors;
    }

    public void markStarted()
    {
        startTime = System.currentTimeMillis();
    }

    public void setTimeoutSeconds(long seconds)
    {
        // Converts seconds to milliseconds; 30 becomes 30000.
        timeoutMillis = seconds * 1000;
    }

    protected boolean handleResult(String message, String code)
    {
        boolean result = false;
        requestName = message;
        returnCode = code;
        AppLog.debug(this, "Is success? " + isSuccess() + " show Errors? " + showErrors +
                " return code: " + code + " Error message: " + message);
        if (!isSuccess() && showErrors) {
            result = true;
        }
        return result;
    }

    public boolean isSuccess()
    {
        return AppServices.getApiClient().isSuccessCode(returnCode);
    }
}
