package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

import host.TestRoot;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A probe's own start-up parts, run in this JVM on the test database.
 */
class ProbeStartTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		// Set before prepare so the start-up code below runs with role 2, the probe role.
		System.setProperty("opm.server.role", "2");
		TestRoot.prepare();
		// the proxy settings a probe finds under its working directory at its first start
		File dir = Files.createTempDirectory("proxied").toFile();
		new File(dir, "conf/OpManager").mkdirs();
		// The file carries only host and port, with no user name or password.
		Files.writeString(new File(dir, "conf/OpManager/ProxyServer.properties").toPath(), "host=localhost\nport=29128\n");
		// The proxy file is looked up relative to user.dir, so it must point at the temporary
		// folder.
		System.setProperty("user.dir", dir.getPath());
		// With the table emptied, the proxy read back can only come from the file written above.
		DataAccess.delete("EEPROXYSERVERDETAILS", (Criteria) null);
	}

	/**
	 * A ProxyServer.properties without user name and password is kept in the database so that a
	 * later start reads it back.
	 */
	@Test
	void proxyFileWithoutCredentialsIsReadBackFromTheDatabase() throws Exception
	{
		Properties stored = EEProxyServerUtil.getInstance().getProxyFromDB();

		assertEquals("localhost:29128", stored.getProperty("host") + ":" + stored.getProperty("port"));
	}

	/**
	 * The central's own self-monitors are not polled on a probe.
	 */
	@Test
	void probeHasNoCentralOnlySelfMonitor() throws Exception
	{
		// Removing the rows first means the single row counted afterwards was added by
		// getInstance.
		DataAccess.delete(new Criteria(new Column("PolledData", "POLICYNAME"), "EESelfMonitor", 0));
		EESelfMonitoringUtil.getInstance();

		assertEquals(1, DataAccess.get("PolledData", new Criteria(new Column("PolledData", "POLICYNAME"), "EESelfMonitor", 0)).size("PolledData"));
	}

	/**
	 * Copies of a table's files made at once each keep their own archive file.
	 */
	@Test
	void hpFileCopiesKeepApart() throws Exception
	{
		File archive = new File(NOCServerCommAPI.getInstance().getArchiveDataDir());
		// The trailing comma limits the match to copies of HPStats8 and keeps out names that
		// merely start with it.
		FilenameFilter copies = (d, name) -> name.startsWith("HP_HPStats8,");
		for(File old : archive.listFiles(copies))
		{
			old.delete();
		}
		List<String> dumps = new ArrayList<String>();
		for(int i = 0; i < 20; i++)
		{
			File dump = File.createTempFile("hpdump", ".txt");
			Files.writeString(dump.toPath(), i + "\trow\n");
			dumps.add(dump.getPath());
		}
		// Twenty dumps of one table are handed over in a single call.
		NOCServerCommAPI.getInstance().copyAndSendHPFiles(Map.of("HPStats8", dumps), 0, 1);

		// Twenty archive files mean no copy overwrote another.
		assertEquals(20, archive.list(copies).length);
	}
}
