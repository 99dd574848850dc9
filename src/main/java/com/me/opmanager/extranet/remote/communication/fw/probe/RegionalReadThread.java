package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

/**
 * Reads what the central server has queued for the probe (the central holds each read until it has
 * data or a minute has passed) and publishes it to the session's listeners. When readWait is set it
 * first waits for the handshake's temporary reader to finish. The constructor starts the thread.
 */
public class RegionalReadThread extends Thread
{
	private final SPPRegionalSession session;
	private final boolean readWait;
	private volatile boolean running = true;

	public RegionalReadThread(SPPRegionalSession session, boolean readWait, boolean twoway)
	{
		super("RegionalReadThread");
		this.session = session;
		this.readWait = readWait;
		setDaemon(true);
		start();
	}

	public void run()
	{
		if(readWait)
		{
			synchronized(session.readLock)
			{
				try
				{
					session.readLock.wait();
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		}
		// The central's data is taken once the patch check is answered, so an incompatible probe
		// stops on that answer first.
		while(running && !SPPRegionalSession.PRODUCT_VERSION_RESPONSE)
		{
			waitFor(100);
		}
		while(running)
		{
			try
			{
				DataObject dataObject = session.commImpl.read();
				session.linkWorked();
				if(dataObject != null && !session.isRefused(dataObject))
				{
					session.publish(dataObject);
				}
			}
			catch(CommunicationException e)
			{
				session.linkFailed(e);
				waitFor(session.getInterval(true));
			}
		}
	}

	private void waitFor(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			running = false;
		}
	}

	void shutDown()
	{
		running = false;
		interrupt();
	}
}
