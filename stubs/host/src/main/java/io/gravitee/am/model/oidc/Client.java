// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.model.oidc;

import io.gravitee.am.model.login.LoginSettings;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Client {

    private String id;
    private String clientId;
    private List<String> scopes = List.of();
    private LoginSettings loginSettings;
}
