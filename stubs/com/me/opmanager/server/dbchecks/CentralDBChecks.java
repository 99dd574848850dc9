/* Plain stand-in for the hosting server's central database checks: the bulk-copy check is an MSSQL matter, so PostgreSQL always reports 0 (ok). */
package com.me.opmanager.server.dbchecks;

public class CentralDBChecks
{
	private static final CentralDBChecks INSTANCE = new CentralDBChecks();

	public static CentralDBChecks getInstance()
	{
		return INSTANCE;
	}

	public int getCentralBCPErrorCode()
	{
		return 0;
	}
}
