package com.tibco.ep.dtm.webservices.admin.model;

import java.util.List;

/**
 * Class to enclose a list of targets.
 */
public final class AdminTargets implements IAdminHelpResult {

	/**
	 * target list
	 */
	private final List<AdminTarget> targetList;

	/**
	 * Create an admin targets object.
	 * @param targetList admin targets list
	 */
	public AdminTargets( final List<AdminTarget> targetList) {
		// The list is kept by reference and not copied, unlike AdminTarget's commands. Later
		// changes to the caller's list show up here.
		this.targetList = targetList;
	}

	/**
	 * Get the target list.
	 *
	 * @return target list
	 */
	public List<AdminTarget> getTargetList() {
		return targetList;
	}


}
