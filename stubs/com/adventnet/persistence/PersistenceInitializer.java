/* Stand-in for the host's persistence start-up state: a cold start is one where host.Database created the database. */
package com.adventnet.persistence;

import host.Database;

public class PersistenceInitializer
{
	public static boolean isColdStart()
	{
		return Database.isCreated();
	}
}
