package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;

/**
 * Central repair mode: the probe data parked in the pending buffer while the database was
 * unavailable is handed to the listeners before the regular data processing resumes.
 */
public class DumpBufferData
{
	private volatile boolean shutDown = false;

	public void callMain(String[] args)
	{
		int count = 0;
		// The loop ends when the buffer is empty or missing, or once shutDown is set. A batch
		// whose publish throws is logged and left out of the count.
		while(!shutDown && ListenerRegistration.pendingDataBuffer != null && !ListenerRegistration.pendingDataBuffer.isEmpty())
		{
			DataObject dataObject = (DataObject) ListenerRegistration.pendingDataBuffer.get();
			try
			{
				SPPNOCHandler.getInstance().publish(dataObject, dataObject.getRegionID());
				count++;
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
			}
		}
		OpManagerLogger.DISTOUT.log("Dump Buffer Data replayed " + count + " batches", 2);
		// The retry dump is marked finished only when the loop was not stopped by shutDown.
		if(!shutDown)
		{
			SPPRegionalCommBE.getCommBEInstance().setRetryDumpFinished();
		}
	}

	public void shutDown()
	{
		shutDown = true;
	}
}
