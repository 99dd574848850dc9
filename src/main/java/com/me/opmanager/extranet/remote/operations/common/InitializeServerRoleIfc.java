package com.me.opmanager.extranet.remote.operations.common;

/**
 * The start-up step of a server role, run by the host before its services start.
 */
public interface InitializeServerRoleIfc
{
	/**
	 * Runs the role's start-up; the host calls it before the role's services start.
	 */
	public void initialize();
}
