// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.extensiongrant.api;

/**
 * Binds the end user of a grant: the user attribute that must equal the claim of the assertion.
 */
public record GrantedUserBindingCriterion(String userAttribute, String claim) {
}
