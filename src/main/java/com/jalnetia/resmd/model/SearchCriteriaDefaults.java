package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The server's rules for searches without a narrowing criterion. Both are true unless the
 * configuration says otherwise.
 */
@XStreamAlias("SearchCriteriaDefaults")
public class SearchCriteriaDefaults {

	@XStreamAlias("AllowUnboundedSearch")
	private Boolean allowUnboundedSearch;

	@XStreamAlias("WarnOnUnboundedSearch")
	private Boolean warnOnUnboundedSearch;

	public SearchCriteriaDefaults() {
	}

	public boolean isAllowUnboundedSearch() {
		return allowUnboundedSearch == null || allowUnboundedSearch.booleanValue();
	}

	public boolean isWarnOnUnboundedSearch() {
		return warnOnUnboundedSearch == null || warnOnUnboundedSearch.booleanValue();
	}
}
