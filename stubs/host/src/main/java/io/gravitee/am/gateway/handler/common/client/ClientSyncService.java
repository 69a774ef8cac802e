// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.client;

import io.gravitee.am.model.oidc.Client;
import io.reactivex.rxjava3.core.Maybe;

public interface ClientSyncService {

    Maybe<Client> findByDomainAndClientId(String domainId, String clientId);
}
