/*
 * Decides separately whether a group and whether a subgroup is shown.
 */
package com.obnomex.p4p.model;

public interface GroupVisibilityFilter {

	boolean isGroupVisible(Group group);

	boolean isSubGroupVisible(Group group);
}
