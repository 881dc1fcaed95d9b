package com.evravex.spconnect3;

import org.apache.http.HttpResponse;

/**
 * Status of one web-service call: the HTTP response, the SOAP fault parsed from an error body,
 * or the exception that stopped the call.
 */
public class ServiceResult {

    public HttpResponse response;
    public SoapFault soapFault;
    public Exception exception;

    public ServiceResult() {
    }

    /**
     * Returns the HTTP status of the response, or 0 when no response arrived.
     */
    public int getStatusCode() {
        // A missing status line counts as no response, so status 0 is returned rather than an
        // exception.
        if (response == null || response.getStatusLine() == null)
            return 0;
        return response.getStatusLine().getStatusCode();
    }

    /**
     * A call succeeded when it got HTTP 200, no fault was parsed and nothing was thrown.
     */
    public boolean isSuccess() {
        return exception == null && soapFault == null && getStatusCode() == 200;
    }

    /**
     * The same test as isSuccess, under the other name.
     */
    public boolean isSuccessful() {
        return isSuccess();
    }

    @Override
    public String toString() {
        // With no exception the text reads "exception = null".
        return String.format("statusCode = %d, soapFault = (%s), exception = %s", getStatusCode(),
                soapFault, exception != null ? exception.getMessage() : null);
    }
}
