/*
 * Signals that the user found for an email is inactive; reported as HTTP 401, with the email in
 * the message.
 */
package com.mineza.am.authenticator.magiclink.exception;

public class UserInactiveException extends UserValidationException {
    public UserInactiveException(String email) {
        super(email);
    }

    @Override
    public int getHttpStatusCode() {
        return 401;
    }

    @Override
    public String getMessage() {
        return String.format("User account is inactive: %s", email);
    }
}
