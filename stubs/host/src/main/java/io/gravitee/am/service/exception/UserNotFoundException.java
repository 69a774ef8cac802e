// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.exception;

public class UserNotFoundException extends AbstractManagementException {

    public UserNotFoundException(String value) {
        super(String.format("User [%s] cannot be found", value));
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }
}
