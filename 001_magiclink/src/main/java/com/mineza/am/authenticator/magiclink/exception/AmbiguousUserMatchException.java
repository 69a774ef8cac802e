/*
 * Signals that one email matched more than one user; reported as HTTP 400, with the email and the
 * match count in the message.
 */
package com.mineza.am.authenticator.magiclink.exception;

public class AmbiguousUserMatchException extends UserValidationException {
    private final int count;

    public AmbiguousUserMatchException(String email, int count) {
        super(email);
        this.count = count;
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getMessage() {
        return String.format("Ambiguous user match for email: %s (count: %d)", email, count);
    }
}
