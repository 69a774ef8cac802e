// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.exception;

public class EmailFormatInvalidException extends AbstractManagementException {

    public EmailFormatInvalidException(String value) {
        super(String.format("Value [%s] is not a valid email", value));
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }
}
