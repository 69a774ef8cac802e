/*
 * Signals a magic link that has already been used; reported as HTTP 410 Gone with a fixed message
 * and no other data.
 */
package com.mineza.am.authenticator.magiclink.exception;

import io.gravitee.am.service.exception.AbstractManagementException;

public class TokenAlreadyUsedException extends AbstractManagementException {

    @Override
    public int getHttpStatusCode() {
        return 410;
    }

    @Override
    public String getMessage() {
        return "Magic link has already been used";
    }
}
