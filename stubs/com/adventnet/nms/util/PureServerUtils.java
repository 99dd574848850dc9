/* Stand-in for the hosting server's database settings: PostgreSQL at the JDBC url of system property opm.db.url. */
package com.adventnet.nms.util;

public class PureServerUtils
{
	public static String url = System.getProperty("opm.db.url", "jdbc:postgresql://localhost:5432/opm_test");

	public static String getDatabaseName()
	{
		return "POSTGRESQL";
	}
}
