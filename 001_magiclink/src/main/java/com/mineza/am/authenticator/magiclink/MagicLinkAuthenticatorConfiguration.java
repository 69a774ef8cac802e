/*
 * Empty configuration type; the magic-link authenticator takes no settings.
 */
package com.mineza.am.authenticator.magiclink;

import io.gravitee.am.authenticator.api.AuthenticatorConfiguration;

public class MagicLinkAuthenticatorConfiguration implements AuthenticatorConfiguration {

}
