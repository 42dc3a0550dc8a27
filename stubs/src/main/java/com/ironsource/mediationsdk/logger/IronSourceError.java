// Stand-in for the IronSource mediation SDK's error value: a message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final String mErrorMessage;

    public IronSourceError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return mErrorMessage;
    }
}
