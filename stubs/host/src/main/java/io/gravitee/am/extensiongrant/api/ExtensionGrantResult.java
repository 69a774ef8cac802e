// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

import io.gravitee.am.identityprovider.api.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record ExtensionGrantResult(User endUser, String identityProvider, Map<String, Object> verifiedClaims,
                                   List<GrantedUserBindingCriterion> bindingCriteria, String resource, Set<String> scopes) {
}
