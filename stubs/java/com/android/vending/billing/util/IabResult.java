// Stand-in for the in-app billing helper's IabResult (Google Play billing cannot be reached
// here): a response code and its message.
package com.android.vending.billing.util;

public class IabResult {
    int m_response;
    String m_message;

    /**
     * Message is kept as given, unlike the real helper, which appends the response description.
     */
    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    public int getResponse() { return m_response; }
    public String getMessage() { return m_message; }
    public boolean isSuccess() { return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + m_message + " (" + m_response + ")";
    }
}
