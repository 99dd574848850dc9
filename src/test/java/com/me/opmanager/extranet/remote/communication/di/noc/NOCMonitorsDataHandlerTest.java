/*
 * Feeds ten zipped archive files to NOCMonitorsDataHandler as if sent by probe probez, then checks
 * the table on separate connections. The archive data folder is cleared and the handler's start-up
 * archive pass is awaited before any request, so only these files are loaded.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.me.opmanager.extranet.utils.server.FileHandler;

import host.Peer;
import host.TestRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class NOCMonitorsDataHandlerTest
{
	/**
	 * Archive files handed over by the file collector are loaded in parallel; each loads all its
	 * rows, and a later write on the connection the central shares still persists.
	 */
	@Test
	void parallelLoadsLeaveLaterWritesPersisting() throws Exception
	{
		TestRoot.prepare();
		// The table is dropped and recreated so the count starts from zero on each run.
		execute("drop table if exists LoadStats; create table LoadStats (ID bigint primary key, VAL varchar(20))");
		FileUtils.deleteDirectory(new File(FileHandler.getFilePath("archivedata")));
		File dir = new File(FileHandler.getFilePath("archivedata/zip/probez"));
		dir.mkdirs();
		NOCMonitorsDataHandler handler = NOCMonitorsDataHandler.getInstance();
		// No request is made until the handler's start-up archive pass has finished.
		assertTrue(Peer.await(30, () -> !handler.processingStartupArchive));

		for(int i = 1; i <= 10; i++)
		{
			File zip = new File(dir, i + "_LoadStats.zip");
			try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
			{
				// The entry is named after the file without .zip, for example 3_LoadStats.
				out.putNextEntry(new ZipEntry(zip.getName().replace(".zip", "")));
				// File 1 holds 10 rows and files 2 to 10 hold 4000 each, giving 10 + 9 × 4000 =
				// 36010. IDs are i × 10000 + row, so files never collide; for example, file 2
				// covers 20000 to 23999, and ID 1 stays free for the later insert.
				for(int row = 0; row < (i == 1 ? 10 : 4000); row++)
				{
					// Each line is a tab-separated ID and value, ended by CRLF.
					out.write(((i * 10000 + row) + "\tv\r\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			Properties file = new Properties();
			file.setProperty("fileName", zip.getName());
			file.setProperty("zipFileName", zip.getAbsolutePath());
			file.setProperty("regionID", "probez");
			handler.setRequest(file);
		}

		// The directory empties as files are handled, which marks the end of loading.
		assertTrue(Peer.await(60, () -> dir.list().length == 0));
		assertEquals(36010L, count("select count(*) from LoadStats"));
		// This write uses the connection RelationalAPI hands out, with no commit here. count reads
		// on its own connection, so a result of 1 shows the write was committed.
		RelationalAPI.getInstance().getConnection().createStatement().execute("insert into LoadStats values (1, 'later')");
		assertEquals(1L, count("select count(*) from LoadStats where ID = 1"));
	}

	private static void execute(String sql) throws Exception
	{
		try(Connection con = ConnectionPool.connect(ConnectionPool.getURL()))
		{
			con.createStatement().execute(sql);
		}
	}

	/** Read on a connection of its own, which sees only committed rows. */
	private static long count(String sql) throws Exception
	{
		try(Connection con = ConnectionPool.connect(ConnectionPool.getURL()); ResultSet rs = con.createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}
}
