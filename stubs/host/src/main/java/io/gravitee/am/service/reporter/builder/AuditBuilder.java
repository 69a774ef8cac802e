// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.service.reporter.builder;

import io.gravitee.am.identityprovider.api.User;
import io.gravitee.am.model.Reference;
import io.gravitee.am.model.oidc.Client;

import lombok.Getter;

/**
 * One audit entry: what happened, to whom, for which client, and the error when it failed.
 */
@Getter
public class AuditBuilder {

    /**
     * Only these six fields are kept; unlike the gateway's audits, no time, IP address, user agent
     * or status is recorded.
     */
    private String type;
    private Reference reference;
    private Client client;
    private User principal;
    private io.gravitee.am.model.User user;
    private Throwable throwable;

    public static <T extends AuditBuilder> T builder(Class<T> builderClass) {
        try {
            return builderClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create audit builder " + builderClass, e);
        }
    }

    public AuditBuilder type(String type) {
        this.type = type;
        return this;
    }

    public AuditBuilder reference(Reference reference) {
        this.reference = reference;
        return this;
    }

    public AuditBuilder client(Client client) {
        this.client = client;
        return this;
    }

    public AuditBuilder principal(User principal) {
        this.principal = principal;
        return this;
    }

    public AuditBuilder user(io.gravitee.am.model.User user) {
        this.user = user;
        return this;
    }

    public AuditBuilder throwable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }
}
