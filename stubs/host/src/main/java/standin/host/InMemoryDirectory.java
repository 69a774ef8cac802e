// Stand-in for the gateway's user and client repositories: the users and clients of one domain, held in memory.
package standin.host;

import io.gravitee.am.gateway.handler.common.auth.user.UserAuthenticationService;
import io.gravitee.am.gateway.handler.common.client.ClientSyncService;
import io.gravitee.am.gateway.handler.common.user.UserGatewayService;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.repository.management.api.search.FilterCriteria;
import io.gravitee.am.service.exception.UserNotFoundException;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class InMemoryDirectory implements UserGatewayService, ClientSyncService, UserAuthenticationService {

    private final Domain domain;
    private final List<User> users;
    private final List<Client> clients;

    /**
     * Only the search the plug-ins make: users having an email equal to the value.
     */
    @Override
    public Single<List<User>> findByCriteria(FilterCriteria criteria) {
        if (!"emails.value".equals(criteria.getFilterName()) || !"eq".equals(criteria.getOperator())) {
            return Single.error(new IllegalArgumentException("Unsupported criteria " + criteria.getFilterName() + " " + criteria.getOperator()));
        }
        // Matching is exact and case-sensitive, and quoteFilterValue is ignored, unlike the
        // gateway's user search.
        return Single.just(users.stream().filter(user -> criteria.getFilterValue().equals(user.getEmail())).toList());
    }

    @Override
    public Maybe<User> findById(String id) {
        return Maybe.fromOptional(users.stream().filter(user -> user.getId().equals(id)).findFirst());
    }

    @Override
    public Maybe<Client> findByDomainAndClientId(String domainId, String clientId) {
        if (!domain.getId().equals(domainId)) {
            return Maybe.empty();
        }
        return Maybe.fromOptional(clients.stream().filter(client -> client.getClientId().equals(clientId)).findFirst());
    }

    @Override
    public Single<User> connectWithPasswordless(String userId, Client client) {
        return findById(userId)
                .switchIfEmpty(Single.error(() -> new UserNotFoundException(userId)))
                .doOnSuccess(user -> user.setLoggedAt(new Date()));
    }
}
