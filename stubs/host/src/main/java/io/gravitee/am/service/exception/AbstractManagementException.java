// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.exception;

public abstract class AbstractManagementException extends RuntimeException {

    protected AbstractManagementException() {
    }

    protected AbstractManagementException(String message) {
        super(message);
    }

    public abstract int getHttpStatusCode();
}
