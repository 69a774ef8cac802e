// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.exception;

public class InvalidParameterException extends AbstractManagementException {

    public InvalidParameterException(String value) {
        super(value);
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }
}
