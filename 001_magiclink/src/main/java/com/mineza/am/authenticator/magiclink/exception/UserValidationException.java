/*
 * Base for failures when checking a user by email; it holds the email that subclasses use in their
 * messages.
 */
package com.mineza.am.authenticator.magiclink.exception;

import io.gravitee.am.service.exception.AbstractManagementException;

import lombok.Getter;

@Getter
public abstract class UserValidationException extends AbstractManagementException {
    protected final String email;

    protected UserValidationException(String email) {
        this.email = email;
    }
}
