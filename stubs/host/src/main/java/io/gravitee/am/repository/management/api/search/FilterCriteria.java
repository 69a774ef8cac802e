// Stand-in for the gateway's API, written from the plug-ins' calls.
package io.gravitee.am.repository.management.api.search;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FilterCriteria {

    private String filterName;
    private String filterValue;
    private String operator;
    private boolean quoteFilterValue;
}
