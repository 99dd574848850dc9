/*
 * Checks that the file-backed BatchBuffer and Buffer keep their items across a close and reopen
 * and hand them out in order. Each test uses its own temporary directory. Each item wraps an
 * integer and carries that integer as its data ID, so order is checked by comparing ID strings.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import host.TestRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BufferTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		TestRoot.prepare();
	}

	/**
	 * The data ID is set to the number, so "0".."4" identify the items in the order they were
	 * added.
	 */
	private static DataObject item(int i) throws Exception
	{
		DataObject dataObject = DataObjectUtil.getDataObject(Integer.valueOf(i));
		dataObject.setDataID(String.valueOf(i));
		return dataObject;
	}

	@Test
	void batchBufferKeepsItsItemsInOrderAcrossARestart() throws Exception
	{
		String dir = Files.createTempDirectory("batch").toString();
		// Reopening with the same directory, size 2 and file name lets the second buffer find what
		// the first one wrote.
		BatchBuffer buffer = new BatchBuffer(dir, 2, "DataID.dmp");
		for(int i = 0; i < 5; i++)
		{
			buffer.add(item(i));
		}
		// The buffer is closed before reopening so its items are on disk for the restarted one.
		buffer.close();

		BatchBuffer restarted = new BatchBuffer(dir, 2, "DataID.dmp");
		List<String> read = new ArrayList<String>();
		// getNextBatch returns null once nothing is left, which ends the loop. deleteFirst drops
		// the batch just read, and the loop depends on it to move on to the next batch.
		for(Vector batch = restarted.getNextBatch(); batch != null; batch = restarted.getNextBatch())
		{
			for(Object dataObject : batch)
			{
				read.add(((DataObject) dataObject).getDataID());
			}
			restarted.deleteFirst();
		}
		assertEquals(List.of("0", "1", "2", "3", "4"), read);
		assertTrue(restarted.isEmpty());
	}

	/**
	 * A probe's priority buffer (kept in the database when files fail) hands out its in-memory batch
	 * when no file is pending; a file written after that batch is deleted is still read.
	 */
	@Test
	void aFileWrittenAfterTheInMemoryBatchIsRead() throws Exception
	{
		BatchBuffer buffer = new BatchBuffer(Files.createTempDirectory("highpriority").toString(), 2, "DataID.dmp");
		buffer.add(item(0));
		// Only one item has been added, so the in-memory batch holds just that one.
		assertEquals(1, buffer.getNextBatch().size());
		buffer.deleteFirst();
		buffer.add(item(1));
		buffer.add(item(2));

		// The next batch starts with item 1: the deleted batch is not handed out again, and the
		// items added after it are read.
		assertEquals("1", ((DataObject) buffer.getNextBatch().get(0)).getDataID());
	}

	@Test
	void normalBufferGivesItsItemsOnceInOrderAcrossARestart() throws Exception
	{
		Path dir = Files.createTempDirectory("normal");
		Buffer buffer = Buffer.createBuffer(dir.toString(), 2, Buffer.NORMAL);
		for(int i = 0; i < 5; i++)
		{
			buffer.add(item(i));
		}
		// get removes the item it returns, so the restarted buffer holds only 1 to 4.
		assertEquals("0", ((DataObject) buffer.get()).getDataID());
		buffer.close();

		Buffer restarted = Buffer.createBuffer(dir.toString(), 2, Buffer.NORMAL);
		List<String> read = new ArrayList<String>();
		while(!restarted.isEmpty())
		{
			read.add(((DataObject) restarted.get()).getDataID());
		}
		assertEquals(List.of("1", "2", "3", "4"), read);
		// Once every item has been read, no pending file remains.
		assertEquals(0, restarted.getPendingFilesCount());
	}
}
