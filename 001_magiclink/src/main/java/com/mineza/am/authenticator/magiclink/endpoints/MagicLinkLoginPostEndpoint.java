package com.mineza.am.authenticator.magiclink.endpoints;

import com.mineza.am.authenticator.magiclink.endpoints.handlers.MagicLinkHandler;
import com.mineza.am.authenticator.magiclink.exception.AmbiguousUserMatchException;
import com.mineza.am.authenticator.magiclink.exception.UserDisabledException;
import com.mineza.am.authenticator.magiclink.exception.UserInactiveException;
import com.mineza.am.authenticator.magiclink.exception.UserNotFoundException;
import com.mineza.am.authenticator.magiclink.exception.UserValidationException;

import io.gravitee.am.gateway.handler.common.email.EmailService;
import io.gravitee.am.gateway.handler.common.user.UserGatewayService;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.model.Domain;
import io.gravitee.am.model.Reference;
import io.gravitee.am.model.Template;
import io.gravitee.am.model.User;
import io.gravitee.am.model.oidc.Client;
import io.gravitee.am.repository.management.api.search.FilterCriteria;
import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.dataplane.user.activity.utils.ConsentUtils;
import io.gravitee.am.service.exception.EmailFormatInvalidException;
import io.gravitee.am.service.reporter.builder.AuditBuilder;
import io.gravitee.am.service.reporter.builder.management.UserAuditBuilder;
import io.gravitee.am.service.utils.vertx.RequestUtils;
import io.gravitee.am.service.validators.email.EmailValidator;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.MultiMap;
import io.vertx.rxjava3.ext.web.RoutingContext;
import io.vertx.rxjava3.ext.web.common.template.TemplateEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Handles the magic link login form submission. It looks up the user by email and emails them a
 * magic link. Every outcome is audited as MAGIC_LINK_REQUESTED. Any user lookup or validation
 * failure renders the same "email sent" page as a success.
 */
@Slf4j
public class MagicLinkLoginPostEndpoint extends MagicLinkHandler {
    private final EmailService emailService;
    private final UserGatewayService userService;
    private final EmailValidator emailValidator;
    private final AuditService auditService;

    public MagicLinkLoginPostEndpoint(Domain domain, EmailService emailService, UserGatewayService userService, EmailValidator emailValidator, TemplateEngine templateEngine, AuditService auditService) {
        super(domain, templateEngine);
        this.emailService = emailService;
        this.userService = userService;
        this.emailValidator = emailValidator;
        this.auditService = auditService;
    }

    @Override
    public void handle(MagicLinkContext magicLinkContext) {
        RoutingContext routingContext = magicLinkContext.getRoutingContext();
        String email = routingContext.request().getParam("email");
        Client client = magicLinkContext.getClient();
        Domain domain = magicLinkContext.getDomain();
        MultiMap params = getUrlParams(magicLinkContext);
        // Built before the email check so that failure audits, including the invalid-email case,
        // still carry a principal with IP, user agent and domain.
        DefaultUser anonymousPrincipal = buildAnonymousPrincipal(email, domain, routingContext);

        // An invalid email is the only user-input error that fails the request instead of showing
        // the confirmation page.
        if (email == null || email.isEmpty() || !emailValidator.validate(email)) {
            EmailFormatInvalidException error = new EmailFormatInvalidException(email);
            reportAuditFailure(error, client, domain, anonymousPrincipal);
            // Fail - there is no valid email to display the confirmation page
            magicLinkContext.fail(error);
            return;
        }

        // Success is audited only after sendEmail completes. doOnError audits every failure,
        // including not-found, ambiguous, disabled and inactive users, before handleError decides
        // what the user sees.
        getAndValidateUser(email, client)
                .flatMapCompletable(user -> {
                    // The principal is built from the stored user, so success audits record the
                    // username and id rather than the submitted email.
                    DefaultUser principal = buildPrincipal(user, domain, routingContext);
                    return sendEmail(user, client, params)
                            .doOnComplete(() -> log.debug("Magic link email sent to user: {}", user.getId()))
                            .doOnComplete(() -> reportAuditSuccess(user, client, domain, principal));
                })
                .doOnError(error -> reportAuditFailure(error, client, domain, anonymousPrincipal))
                .subscribe(
                        () -> renderEmailSentPage(magicLinkContext),
                        error -> handleError(magicLinkContext, error, email)
                );
    }

    private void reportAuditSuccess(User user, Client client, Domain domain, DefaultUser principal) {
        auditService.report(AuditBuilder.builder(UserAuditBuilder.class)
                .type("MAGIC_LINK_REQUESTED")
                .reference(Reference.domain(domain.getId()))
                .client(client)
                .principal(principal)
                .user(user)
        );
    }

    private void reportAuditFailure(Throwable throwable, Client client, Domain domain, DefaultUser principal) {
        auditService.report(AuditBuilder.builder(UserAuditBuilder.class)
                .type("MAGIC_LINK_REQUESTED")
                .reference(Reference.domain(domain.getId()))
                .client(client)
                .principal(principal)
                .throwable(throwable)
        );
    }

    private DefaultUser buildAnonymousPrincipal(String email, Domain domain, RoutingContext routingContext) {
        // A null email becomes an empty username so the failure audit can still be built.
        DefaultUser principal = new DefaultUser(email != null ? email : "");
        principal.setAdditionalInformation(buildAdditionalInformation(domain, routingContext));
        return principal;
    }

    private DefaultUser buildPrincipal(User user, Domain domain, RoutingContext routingContext) {
        DefaultUser principal = new DefaultUser(user.getUsername());
        principal.setId(user.getId());
        principal.setAdditionalInformation(buildAdditionalInformation(domain, routingContext));
        return principal;
    }

    /**
     * IP address and user agent are stored only when ConsentUtils allows it. The domain id is
     * always present.
     */
    private Map<String, Object> buildAdditionalInformation(Domain domain, RoutingContext routingContext) {
        Map<String, Object> additionalInformation = new HashMap<>();
        if (ConsentUtils.canSaveIp(routingContext)) {
            additionalInformation.put("ip_address", RequestUtils.remoteAddress(routingContext.request()));
        }
        if (ConsentUtils.canSaveUserAgent(routingContext)) {
            additionalInformation.put("user_agent", RequestUtils.userAgent(routingContext.request()));
        }
        additionalInformation.put("domain", domain.getId());
        return additionalInformation;
    }

    /**
     * fromAction defers asyncSend until subscription. Completion means only that asyncSend
     * returned without throwing. A thrown exception reaches handleError as an unexpected error and
     * fails the request.
     */
    private Completable sendEmail(User user, Client client, MultiMap params) {
        return Completable.fromAction(() ->
                emailService.asyncSend(Template.MAGIC_LINK, user, client, params));
    }

    /**
     * The back action points to the login route under the current context path, so the user can
     * return and request another link.
     */
    private void renderEmailSentPage(MagicLinkContext magicLinkContext) {
        magicLinkContext
                .registerBackActionUrl(getRequestUrl(magicLinkContext, magicLinkContext.getRoutingContext().get("contextPath") + Routes.LOGIN))
                .setEmailSent();
        renderPage(magicLinkContext);
    }

    /**
     * Handles errors from getAndValidateUser by logging appropriately based on error type.
     * User validation errors still display the confirmation page; other errors fail the request.
     */
    private void handleError(MagicLinkContext magicLinkContext, Throwable error, String email) {
        if (error instanceof UserValidationException) {
            log.debug("User validation error during magic link login for email {}: {}", email, error.getMessage());
            // Display confirmation page even on error so the response does not reveal the user state.
            renderEmailSentPage(magicLinkContext);
        } else {
            // Unexpected error - fail the request
            log.error("Unexpected error during magic link login for email {}: {}", email, error.getMessage(), error);
            magicLinkContext.fail(error);
        }
    }

    /**
     * Prepare URL params to transmit to the email template to include into the magic link generation
     */
    private static MultiMap getUrlParams(MagicLinkContext magicLinkContext) {
        // These values are passed to the email template to build the link, and tie it to the
        // current session, client and redirect URI. set leaves out a redirect URI that the request
        // does not carry.
        MultiMap params = MultiMap.caseInsensitiveMultiMap();
        params.add("session_id", magicLinkContext.getRoutingContext().session().id());
        params.add("response_type", magicLinkContext.getResponseType());
        params.set("redirect_uri", magicLinkContext.getRedirectUri());
        params.add("client_id", magicLinkContext.getClient().getClientId());
        return params;
    }

    /**
     * Retrieves and validates a user by email for magic link authentication.
     * Combines user retrieval and validation into a single operation.
     *
     * @param email  the user's email
     * @param client the client making the request
     * @return Single that emits the validated user, or raises
     */
    private Single<User> getAndValidateUser(String email, Client client) {
        // Build filter criteria to search by email
        return userService.findByCriteria(buildEmailCriteria(email))
                .flatMap(users -> {
                    // An empty result is a user validation outcome, not a lookup failure, so the
                    // confirmation page is still shown.
                    if (users.isEmpty()) {
                        return Single.error(new UserNotFoundException(email));
                    }

                    // Resolve ambiguous matches if multiple users found
                    return resolveAmbiguousMatch(users, email, client)
                            // Validate user status: disabled/inactive checks
                            .flatMap(user -> validateUserStatus(user, email));
                });
    }

    /**
     * Resolves ambiguity when multiple users match the same email.
     */
    private Single<User> resolveAmbiguousMatch(List<User> users, String email, Client client) {
        // The client filter applies only when several users share the email. A single match is
        // accepted whichever client it belongs to. For example, 3 matches with one for this client
        // resolves to that user. With none for this client, the error reports 3. With two for this
        // client, it reports 2.
        List<User> filteredUsers = (users.size() > 1)
                ? users.stream()
                .filter(u -> client.getId().equals(u.getClient()))
                .toList()
                : users;

        if (filteredUsers.size() == 1) {
            return Single.just(filteredUsers.getFirst());
        }

        return Single.error(new AmbiguousUserMatchException(
                email,
                filteredUsers.isEmpty() ? users.size() : filteredUsers.size()
        ));
    }

    /**
     * Validates user status, raises if checks fail.
     *
     * @param user  the user to validate
     * @param email the user's email
     * @return Single that emits the user if valid, or raises
     */
    private Single<User> validateUserStatus(User user, String email) {
        // Disabled is checked before inactive, so a user that is both is reported as disabled.
        if (user.isDisabled()) {
            return Single.error(new UserDisabledException(email));
        }

        if (user.isInactive()) {
            return Single.error(new UserInactiveException(email));
        }

        return Single.just(user);
    }

    /**
     * Exact, quoted equality on any of the user's email values, so letter case and partial matches
     * are left to the repository.
     */
    private FilterCriteria buildEmailCriteria(String email) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.setFilterName("emails.value");
        criteria.setFilterValue(email);
        criteria.setOperator("eq");
        criteria.setQuoteFilterValue(true);
        return criteria;
    }


    @Override
    public String getTemplateSuffix() {
        return "magic_link_login";
    }
}
