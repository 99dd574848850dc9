package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;

/**
 * Reads what the central server has queued for the probe (the central holds each read until it has
 * data or a minute has passed) and publishes it to the session's listeners, once they are
 * registered. When readWait is set it first waits for the handshake's temporary reader to finish.
 * The constructor starts the thread.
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
					// The flag keeps a wake-up that came before this wait.
					while(!session.tempReadOver)
					{
						session.readLock.wait();
					}
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		}
		// The central's data is taken once the patch check is answered, so an incompatible probe
		// stops on that answer first, and once the probe's listeners are registered (RemoteProbe is
		// initialized), so nothing the central queued meanwhile is lost.
		while(running && !(SPPRegionalSession.PRODUCT_VERSION_RESPONSE && RemoteProbe.remoteProbe != null && RemoteProbe.remoteProbe.isInitialized()))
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
