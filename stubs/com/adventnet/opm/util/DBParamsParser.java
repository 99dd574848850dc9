/* Stand-in for the hosting server's database-settings parser: the database is always PostgreSQL. */
package com.adventnet.opm.util;

import java.io.File;

public class DBParamsParser
{
	private static final DBParamsParser INSTANCE = new DBParamsParser();

	public static DBParamsParser getInstance(File paramsFile)
	{
		return INSTANCE;
	}

	public String getDatabaseName()
	{
		return "POSTGRESQL";
	}
}
