/*
 * Holds a response code and a message that gets the code appended at construction, so getMessage
 * and toString both show it. Success means code 0 only, and cancel means code 1 only.
 */
package com.lorvorix.gos.MainActivity.util;

/**
 * The outcome of a billing operation: the service's response code (0 is success, negative codes are
 * IabHelper's own) and a message that ends with that code.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // E.g. ("Setup successful.", 0) becomes "Setup successful. (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public boolean isCancel() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED; }

    @Override
    public String toString() { return "IabResult: " + mMessage; }
}
