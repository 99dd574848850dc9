/* Stand-in for the host's stand-alone persistence base (used before the server runs): startServer() prepares the
   PostgreSQL database, stopDB() closes the shared connection. */
package com.adventnet.persistence;

import com.adventnet.management.transaction.ConnectionPool;
import host.Database;

public abstract class StandAlonePersistence
{
	public void startServer() throws Exception
	{
		Database.prepare();
	}

	public void stopDB() throws Exception
	{
		ConnectionPool.getInstance().close();
	}
}
