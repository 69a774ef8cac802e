/*
 * Signals that no user matches the given email; reported as HTTP 404, with the email in the
 * message.
 */
package com.mineza.am.authenticator.magiclink.exception;

public class UserNotFoundException extends UserValidationException {

    public UserNotFoundException(String email) {
        super(email);
    }

    @Override
    public int getHttpStatusCode() {
        return 404;
    }

    @Override
    public String getMessage() {
        return String.format("User not found for email: %s", email);
    }
}
