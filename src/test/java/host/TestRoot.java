package host;

import java.io.File;

/**
 * The tests' server root (server.dir, set by the build) with the shipped conf/, and the test
 * database (opm.db.url) with the schema applied; done once per test run.
 */
public final class TestRoot
{
	private static boolean ready = false;

	/**
	 * Synchronized so tests that start together copy conf and apply the schema only once.
	 */
	public static synchronized void prepare() throws Exception
	{
		if(!ready)
		{
			Host.copyConf(new File(System.getProperty("server.dir"), "conf"));
			Database.prepare();
			Host.registerAPIs();
			// Set only after every step succeeds, so a failed preparation is retried on the next
			// call.
			ready = true;
		}
	}
}
