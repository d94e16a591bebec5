/*
 * Answers, for one issue, whether this access source lets the user open it and through which
 * products.
 */
package com.obnomex.p4p.policies.access;

import com.obnomex.p4p.model.Issue;

/**
 * A source of access to issues (external abos, legacy abo model).
 */
public interface DocAccessFilter {

	boolean hasDocAccess(Issue issue);

	/**
	 * The products through which this source grants the issue.
	 */
	String[] getDocAccessProducts(Issue issue);
}
