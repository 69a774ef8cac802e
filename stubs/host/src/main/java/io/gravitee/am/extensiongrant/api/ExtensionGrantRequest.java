// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A token request: its form parameters, the requesting client and what the domain knows of it.
 */
@Getter
@AllArgsConstructor
public class ExtensionGrantRequest {

    private final String authorizationServerIssuer;
    private final String clientId;
    private final Set<String> requestedResources;
    private final Set<String> applicationScopes;
    private final Set<String> requestedScopes;
    private final Map<String, String> parameters;

    public String parameter(String name) {
        return parameters.get(name);
    }
}
