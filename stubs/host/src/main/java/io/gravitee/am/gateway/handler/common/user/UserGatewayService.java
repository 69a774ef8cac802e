// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.gateway.handler.common.user;

import io.gravitee.am.model.User;
import io.gravitee.am.repository.management.api.search.FilterCriteria;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface UserGatewayService {

    Single<List<User>> findByCriteria(FilterCriteria criteria);

    Maybe<User> findById(String id);
}
