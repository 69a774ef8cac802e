/*
 * Raised when a token's session_id claim differs from the caller's session; reported as HTTP 401
 * with a fixed message.
 */
package com.mineza.am.authenticator.magiclink.exception;

import io.gravitee.am.service.exception.AbstractManagementException;

public class SessionMismatchException extends AbstractManagementException {

    @Override
    public int getHttpStatusCode() {
        return 401;
    }

    @Override
    public String getMessage() {
        return "Magic link was opened in a different session";
    }

}
