// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.common.exception.authentication;

import java.util.Map;

import lombok.Getter;

/**
 * The account cannot sign in in its current state; the details name the user.
 */
@Getter
public class AccountStatusException extends RuntimeException {

    private final Map<String, String> details;

    public AccountStatusException(String message, Map<String, String> details) {
        super(message);
        this.details = details;
    }
}
