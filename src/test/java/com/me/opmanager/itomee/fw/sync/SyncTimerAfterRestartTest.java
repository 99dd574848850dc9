package com.me.opmanager.itomee.fw.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Peer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * A central (csync) run by this JVM through the stand-in host and started again: its database is
 * kept, and its first start left performSync=true in conf/system_properties.conf.
 */
class SyncTimerAfterRestartTest
{
	// Held here, since the log manager keeps loggers only weakly: a logger collected before the
	// central logs would be made anew without the handler.
	private static final Logger DISTOUT = Logger.getLogger("DISTOUT");

	@Test
	void restartedCentralStartsTheSyncTimer() throws Exception
	{
		Peer.reset("csync");
		// reset dropped the database; creating it empty here starts the central against an
		// existing database, as on a restart.
		try(Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "opm", "opm"))
		{
			con.createStatement().execute("CREATE DATABASE opm_it_csync");
		}
		// Overwrites the whole file, so it holds only this property.
		Files.writeString(new File(Peer.root("csync"), "conf/system_properties.conf").toPath(), "performSync=true\n");
		// The handler may be called from the central's own threads.
		List<String> logged = new CopyOnWriteArrayList<String>();
		// Added before the start, so that messages logged during it are caught.
		DISTOUT.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				logged.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		System.setProperty("opm.http.port", "26060");
		System.setProperty("opm.https.port", "26443");

		Peer.inProcess("csync", "central");

		// No wait: the message must have been logged by the time inProcess returns.
		assertTrue(logged.contains("Data Sync Scheduler Initialised"));
	}
}
