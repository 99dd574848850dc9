package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEDataACKListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.NotifyMonitorEvents;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the probe's queued data to the central server: the batches of the high priority buffer
 * first, then those of the low priority buffer, then the data files of the archive data folder,
 * each zipped and posted to the central's file collector. It waits for new data, or at most the
 * write interval, when all is sent. The constructor starts the thread.
 */
public class RegionalWriteThread extends Thread
{
	private final SPPRegionalSession session;
	private volatile boolean running = true;

	public RegionalWriteThread(SPPRegionalSession session, boolean twoway)
	{
		super("RegionalWriteThread");
		this.session = session;
		setDaemon(true);
		start();
	}

	public void run()
	{
		while(running)
		{
			try
			{
				// The calls short-circuit. Each pass sends one high priority batch while any
				// remain. Low priority is sent only when high is empty, and archives only when
				// both are. The wait happens only when all three had nothing to send.
				if(!sendBatch(session.highPriorityBuffer, 1) && !sendBatch(session.lowPriorityBuffer, 3) && sendArchives())
				{
					// A notifyData that came since the last wait ends this wait at once.
					session.waitForData(session.getInterval(false));
				}
			}
			catch(CommunicationException e)
			{
				session.linkFailed(e);
				// A failed write backs off for the read interval, not the write interval.
				session.waitForData(session.getInterval(true));
			}
		}
	}

	/**
	 * Sends the buffer's oldest batch; false when the buffer is empty.
	 */
	private boolean sendBatch(DataObjectBuffer buffer, int priority) throws CommunicationException
	{
		if(buffer.isEmpty())
		{
			return false;
		}
		buffer.transferData();
		Vector batch = buffer.getNextBatch();
		// A null batch is treated like an empty buffer, so the pass moves on to the next source.
		if(batch == null)
		{
			return false;
		}
		DataObject dataObject = null;
		try
		{
			dataObject = DataObjectUtil.getDataObject(batch);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to pack a batch for the central server", e);
			// A batch that cannot be packed is dropped so it cannot block the head of the buffer.
			// Returning true keeps the pass on this buffer.
			buffer.deleteFirst();
			return true;
		}
		dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
		dataObject.setDataPriority(priority);
		// The batch carries the data ID of its last object; the central acknowledges it.
		dataObject.setDataID(((DataObject) batch.lastElement()).getDataID());
		// A failed write throws before deleteFirst, so the batch stays at the head and is sent
		// again.
		session.commImpl.write(dataObject);
		session.linkWorked();
		EEDataACKListener.sent(batch, priority);
		buffer.deleteFirst();
		return true;
	}

	/**
	 * Zips and posts every finished data file; true when all of them are sent.
	 */
	private boolean sendArchives() throws CommunicationException
	{
		// list() returns null when the folder is missing or unreadable, which counts as nothing to
		// send.
		String[] files = new File(NOCServerCommAPI.getInstance().getArchiveDataDir()).list();
		if(files == null)
		{
			return true;
		}
		// Files go out in name order.
		Arrays.sort(files);
		ArchivesDataMonitor monitor = ArchivesDataMonitor.getInstance();
		for(String name : files)
		{
			// Skips names in archiveVec and those checkDataMonitor flags. A data file whose delete
			// fails is handed to the monitor below.
			if(NotifyMonitorEvents.archiveVec.contains(name) || monitor.checkDataMonitor(name))
			{
				continue;
			}
			File dataFile = new File(NOCServerCommAPI.getInstance().getArchiveDataDir(), name);
			File zipFile = new File(FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "archives" + File.separator + name + ".zip"));
			try
			{
				zip(dataFile, zipFile);
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("RegionalWriteThread :: unable to zip " + name, e);
				// The data file stays in the folder and is zipped again on a later pass.
				continue;
			}
			try
			{
				// A failed post throws out of the loop and leaves the data file for the next pass.
				// The zip is still removed in finally.
				session.commImpl.postArchives(zipFile);
				session.linkWorked();
			}
			finally
			{
				if(!zipFile.delete() && zipFile.exists())
				{
					monitor.addToArchiveMonitor(zipFile.getName());
				}
			}
			// The data file is removed only after its zip was posted.
			if(!dataFile.delete())
			{
				monitor.addToDataMonitor(name);
			}
		}
		return true;
	}

	private void zip(File dataFile, File zipFile) throws Exception
	{
		// Creates the archives folder if it is missing.
		zipFile.getParentFile().mkdirs();
		try(InputStream in = new FileInputStream(dataFile); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
		{
			out.putNextEntry(new ZipEntry(dataFile.getName()));
			in.transferTo(out);
			out.closeEntry();
		}
	}

	void shutDown()
	{
		running = false;
		// Wakes a thread waiting for data, so it sees running false without sitting out the
		// interval.
		session.notifyData();
	}
}
