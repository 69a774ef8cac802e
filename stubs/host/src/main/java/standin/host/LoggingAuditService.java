// Stand-in for the gateway's audit reporter: prints each audit on the log.
package standin.host;

import io.gravitee.am.service.AuditService;
import io.gravitee.am.service.reporter.builder.AuditBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingAuditService implements AuditService {

    private static final Logger log = LoggerFactory.getLogger(LoggingAuditService.class);

    @Override
    public void report(AuditBuilder audit) {
        String principal = audit.getPrincipal() != null ? audit.getPrincipal().getUsername()
                : audit.getUser() != null ? audit.getUser().getUsername() : null;
        // Nothing is stored; unlike the gateway's audit service, this one does not pass audits on
        // to reporters.
        log.info("Audit type={} status={} principal={} client={} error={}", audit.getType(),
                audit.getThrowable() == null ? "SUCCESS" : "FAILURE", principal,
                audit.getClient() == null ? null : audit.getClient().getClientId(),
                audit.getThrowable() == null ? null : audit.getThrowable().getMessage());
    }
}
