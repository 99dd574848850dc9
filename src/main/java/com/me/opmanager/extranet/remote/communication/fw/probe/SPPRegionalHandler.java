package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The probe's sessions with the central server, keyed by host and port; the mirror of the central's
 * SPPNOCHandler. The link is opened with the SPPCommInitIfc that SPPCommParser names (InitImpl), and
 * the handshake (registration, patch check, then the read and write threads) starts once it is open.
 */
public class SPPRegionalHandler
{
	private static SPPRegionalHandler handler = null;
	private final Hashtable<String, SPPRegionalSession> sessions = new Hashtable<String, SPPRegionalSession>();
	private RegionalHandShakeHandler handShake = null;

	private SPPRegionalHandler()
	{
	}

	public static synchronized SPPRegionalHandler getInstance()
	{
		if(handler == null)
		{
			handler = new SPPRegionalHandler();
		}
		return handler;
	}

	/**
	 * The key is host:port, so one host on two ports gets two sessions.
	 */
	private static String key(String host, int port)
	{
		return host + ":" + port;
	}

	/**
	 * Creates and keeps a session on first use. Creating it does not open the link.
	 */
	public synchronized SPPRegionalSession getSession(String host, int port)
	{
		SPPRegionalSession session = sessions.get(key(host, port));
		if(session == null)
		{
			session = new SPPRegionalSession();
			sessions.put(key(host, port), session);
		}
		return session;
	}

	/**
	 * Opens the link to the central server, if it is not open yet, and starts the handshake once.
	 * The probe calls this until its registration is over.
	 */
	public synchronized SPPRegionalSession getSession(String host, int port, boolean warmStart)
	{
		SPPRegionalSession session = getSession(host, port);
		// handShake is set at most once per handler, so later calls only return the session. A
		// failed open leaves it null, so the next call tries again.
		if(handShake == null && (session.communicationStatus || openLink(session, "InitImpl")))
		{
			// The central server answers the handshake's requests on their own connections, so no
			// temporary reader is needed (one way). The download listener (module 13) is in place first:
			// a fresh probe's patch check makes the central send its licence file at once.
			SPPConfDownload.getInstance();
			handShake = new RegionalHandShakeHandler(session, false);
		}
		return session;
	}

	private boolean openLink(SPPRegionalSession session, String initImplName)
	{
		try
		{
			String initImpl = SPPCommParser.getInstance().getMainProperty(initImplName);
			// Falls back on InitImpl when the named attribute is missing or empty.
			if(initImpl == null)
			{
				initImpl = SPPCommParser.getInstance().getMainProperty("InitImpl");
			}
			// The class must have a no-argument constructor reachable from here.
			SPPCommInitIfc commInit = (SPPCommInitIfc) Class.forName(initImpl).getDeclaredConstructor().newInstance();
			Properties args = new Properties();
			args.put("skipItomHNV", Boolean.FALSE);
			commInit.init(args);
			SPPRegionalCommIfc commImpl = commInit.open(args);
			commImpl.initialize(args);
			// commImpl is replaced, and the session marked open, only after init, open and
			// initialize all succeed. Any failure keeps the previous commImpl.
			session.commImpl = commImpl;
			session.communicationStatus = true;
			session.linkWorked();
			return true;
		}
		catch(Exception e)
		{
			SPPRegionalSession.centralStatus = false;
			// Only the message is logged, not the stack trace.
			OpManagerLogger.DISTERR.fail("Unable to open the link to the central server :: " + e.getMessage(), null);
			return false;
		}
	}

	public boolean publish(String host, int port, DataObject dataObject)
	{
		return getSession(host, port).publish(dataObject);
	}

	/**
	 * Moves the session to the standby central server, which becomes the primary one.
	 */
	public synchronized void updateSession(String host, int port, String standbyHost, int standbyPort)
	{
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		SPPRegionalSession session = sessions.remove(key(host, port));
		// The old primary becomes the standby, so a later failover can move back to it.
		api.setStandByNOCServerName(host);
		api.setStandByNOCServerPort(port);
		api.setNOCServerName(standbyHost);
		api.setNOCServerPort(standbyPort);
		if(session != null)
		{
			sessions.put(key(standbyHost, standbyPort), session);
			// A failed open is only logged. The session stays under the new key either way.
			openLink(session, "StandbyInitImpl");
		}
	}

	/**
	 * Moves the session to a new central server (its settings files are already updated) and opens
	 * the link to it; false when that fails.
	 */
	public synchronized boolean updateCentralSession(String host, int port, String protocol)
	{
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		// The session is found under the current primary's key, read before the setters below
		// overwrite it.
		SPPRegionalSession session = sessions.remove(key(api.getNOCServerName(), api.getNOCServerPort()));
		api.setNOCServerName(host);
		api.setNOCServerPort(port);
		api.setNOCProtocol(protocol);
		// The server settings change even when there is no session to move.
		if(session == null)
		{
			return false;
		}
		sessions.put(key(host, port), session);
		return openLink(session, "InitImpl");
	}

	public synchronized void shutDown()
	{
		for(SPPRegionalSession session : sessions.values())
		{
			session.shutDown();
		}
		sessions.clear();
	}
}
