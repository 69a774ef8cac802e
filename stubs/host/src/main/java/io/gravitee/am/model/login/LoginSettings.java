// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model.login;

import io.gravitee.am.model.Domain;
import io.gravitee.am.model.oidc.Client;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginSettings {

    private boolean magicLinkAuthEnabled;

    /**
     * The client's own settings when it has some, else the domain's.
     */
    public static LoginSettings getInstance(Domain domain, Client client) {
        if (client != null && client.getLoginSettings() != null) {
            return client.getLoginSettings();
        }
        return domain.getLoginSettings() != null ? domain.getLoginSettings() : new LoginSettings();
    }
}
