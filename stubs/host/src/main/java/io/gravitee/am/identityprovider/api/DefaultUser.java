// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.identityprovider.api;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Unlike the gateway's user, this one keeps only id, username, email and additional information.
 */
@Getter
@Setter
public class DefaultUser implements User {

    private String id;
    private final String username;
    private String email;
    private Map<String, Object> additionalInformation;

    public DefaultUser(String username) {
        this.username = username;
    }

    public DefaultUser(io.gravitee.am.model.User user) {
        this(user.getUsername());
        this.id = user.getId();
        this.email = user.getEmail();
    }
}
