package com.mineza.am.extensiongrant.xaa;

import io.gravitee.am.extensiongrant.api.ExtensionGrantConfiguration;
import io.gravitee.am.extensiongrant.api.GrantedUserBindingCriterion;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration of the {@code id-jag} (cross-app access) extension grant.
 * <p>
 * The only grant-specific setting is how the end user of a redemption is
 * bound, named by {@link #userBindingCriteria}.
 */
@Getter
@Setter
public class XAAExtensionGrantConfiguration implements ExtensionGrantConfiguration {

    /**
     * User-binding criteria passed on with every grant result to bind the end user
     * of a redemption.
     */
    private List<GrantedUserBindingCriterion> userBindingCriteria;
}
