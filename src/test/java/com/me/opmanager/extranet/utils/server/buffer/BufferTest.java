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
		BatchBuffer buffer = new BatchBuffer(dir, 2, "DataID.dmp");
		for(int i = 0; i < 5; i++)
		{
			buffer.add(item(i));
		}
		buffer.close();

		BatchBuffer restarted = new BatchBuffer(dir, 2, "DataID.dmp");
		List<String> read = new ArrayList<String>();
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

	@Test
	void normalBufferGivesItsItemsOnceInOrderAcrossARestart() throws Exception
	{
		Path dir = Files.createTempDirectory("normal");
		Buffer buffer = Buffer.createBuffer(dir.toString(), 2, Buffer.NORMAL);
		for(int i = 0; i < 5; i++)
		{
			buffer.add(item(i));
		}
		assertEquals("0", ((DataObject) buffer.get()).getDataID());
		buffer.close();

		Buffer restarted = Buffer.createBuffer(dir.toString(), 2, Buffer.NORMAL);
		List<String> read = new ArrayList<String>();
		while(!restarted.isEmpty())
		{
			read.add(((DataObject) restarted.get()).getDataID());
		}
		assertEquals(List.of("1", "2", "3", "4"), read);
		assertEquals(0, restarted.getPendingFilesCount());
	}
}
