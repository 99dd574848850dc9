package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectBuffer;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.ack.EEACKConstants;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe's session with the central server, the mirror of the central's SPPNOCSession. Data
 * sent with priority 0 is written at once and the central's reply is published to this session's
 * listeners; any other priority is queued in the high (1, 2) or low (3) priority buffer, which the
 * RegionalWriteThread sends in batches. The RegionalReadThread publishes what the central has
 * queued for the probe.
 */
public class SPPRegionalSession extends ListenerRegistration
{
	public static boolean centralStatus = false;
	public static boolean haltCommunication = false;
	public static boolean isUpgradeFailed = false;
	public static boolean ID_REQUEST_STATUS = false;
	public static boolean ID_REQUEST_OVER = false;
	public static boolean probeStarted = false;
	public static boolean PRODUCT_VERSION_RESPONSE = true;

	static final String SHUTDOWN_MESSAGE = "This DMS may not be a registered one with the Central Server";

	boolean communicationStatus = false;
	SPPRegionalCommIfc commImpl = null;
	final Object readLock = new Object();
	boolean tempReadOver = false;
	RegionalWriteThread writeThread = null;
	RegionalReadThread readThread = null;

	final DataObjectBuffer highPriorityBuffer;
	final DataObjectBuffer lowPriorityBuffer;
	private final Object dataLock = new Object();
	private boolean dataQueued = false;
	private boolean failover = false;
	private int failures = 0;

	SPPRegionalSession()
	{
		int maxBufferSize = 25;
		try
		{
			maxBufferSize = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProperty("MaxBufferSize"));
		}
		catch(Exception e)
		{
		}
		highPriorityBuffer = new DataObjectBuffer(FileHandler.getFilePath("communication" + File.separator + "highpriority"), maxBufferSize);
		lowPriorityBuffer = new DataObjectBuffer(FileHandler.getFilePath("communication" + File.separator + "lowpriority"), maxBufferSize);
		new File(NOCServerCommAPI.getInstance().getArchiveDataDir()).mkdirs();
		try
		{
			registerForNotification(SPPIDRequestListener.ModuleID, new SPPIDRequestListener());
			registerForNotification(PatchVersionResponseListener.ModuleID, new PatchVersionResponseListener());
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to register the ID request and patch version listeners", e);
		}
	}

	public boolean sendDataToPeer(DataObject dataObject, int notificationType, int priority)
	{
		dataObject.setNotificationType(notificationType);
		dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
		dataObject.setDataPriority(priority);
		if(priority == 0)
		{
			if(commImpl == null)
			{
				return false;
			}
			try
			{
				DataObject reply = commImpl.write(dataObject);
				linkWorked();
				if(reply != null && !isRefused(reply))
				{
					publish(reply);
				}
				return true;
			}
			catch(CommunicationException e)
			{
				linkFailed(e);
				return false;
			}
		}
		// Queued data carries a data ID, which the central acknowledges (module 17).
		dataObject.setDataID(EEACKHandler.getInstance().getDataID());
		EEACKHandler.getInstance().createStatusCache(dataObject, EEACKConstants.DATA_RECEIVED_FROM_MODULE, dataObject.getRegionID());
		boolean added = (priority <= 2 ? highPriorityBuffer : lowPriorityBuffer).add(dataObject);
		notifyData();
		return added;
	}

	/**
	 * The file already lies in the archive data folder (NOCServerCommAPI.getArchiveDataDir()); the
	 * write thread zips and posts every file found there.
	 */
	public boolean sendFileToPeer(String fileName, int notificationType, int priority)
	{
		notifyData();
		return new File(NOCServerCommAPI.getInstance().getArchiveDataDir(), fileName).exists();
	}

	public boolean sendFilesToPeer(Vector<String> files, int notificationType, int priority)
	{
		boolean sent = true;
		for(String file : files)
		{
			sent &= sendFileToPeer(file, notificationType, priority);
		}
		return sent;
	}

	void notifyData()
	{
		synchronized(dataLock)
		{
			dataQueued = true;
			dataLock.notifyAll();
		}
	}

	/**
	 * Waits for data queued since the last wait, or at most millis; a wake-up that came before the
	 * wait is kept, so it ends the wait at once.
	 */
	void waitForData(long millis)
	{
		synchronized(dataLock)
		{
			try
			{
				if(!dataQueued)
				{
					dataLock.wait(millis);
				}
			}
			catch(InterruptedException e)
			{
			}
			dataQueued = false;
		}
	}

	/**
	 * The interval in milliseconds between reads (read) or writes, from the probe's region object;
	 * 5 and 30 seconds until the central server has set them.
	 */
	long getInterval(boolean read)
	{
		try
		{
			RegionalServerInfo region = (RegionalServerInfo) ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(NOCServerCommAPI.getInstance().getRegionID());
			long interval = read ? region.getReadInterval() : region.getWriteInterval();
			if(interval > 0)
			{
				return interval * 1000;
			}
		}
		catch(Exception e)
		{
		}
		return (read ? 5 : 30) * 1000L;
	}

	public void setFailoverFlag(boolean failover)
	{
		this.failover = failover;
	}

	void linkWorked()
	{
		centralStatus = true;
		failures = 0;
	}

	/**
	 * After Retries failures in a row the session moves to the standby central server, when the
	 * central server has configured one.
	 */
	void linkFailed(CommunicationException e)
	{
		centralStatus = false;
		OpManagerLogger.DISTERR.fail("Communication with the central server failed :: " + e.getMessage(), null);
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		if(failover && ++failures > api.getRetries() && !"".equals(api.getStandByNOCServerName()))
		{
			failures = 0;
			SPPRegionalHandler.getInstance().updateSession(api.getNOCServerName(), api.getNOCServerPort(), api.getStandByNOCServerName(), api.getStandByNOCServerPort());
		}
	}

	/**
	 * A reply that refuses the probe stops it: a licence type that differs from the central's, or
	 * a probe the central does not know (any more).
	 */
	boolean isRefused(DataObject reply)
	{
		if(reply.getDataType() != DataObject.ELEMENT || reply.getNotificationType() != 0)
		{
			return false;
		}
		Element elt = XmlParseUtil.getFirstChild(reply.getElementData());
		String message = elt == null ? "" : elt.getAttribute("message");
		if(message.startsWith(SHUTDOWN_MESSAGE))
		{
			ID_REQUEST_OVER = true;
			NOCServerCommAPI.getInstance().shutDownRegion(message);
			return true;
		}
		if(message.equals("LicenseType Mismatch"))
		{
			ID_REQUEST_STATUS = false;
			probeStarted = true;
			ID_REQUEST_OVER = true;
			NOCServerCommAPI.getInstance().shutDownRegion(message + " : the central server needs " + elt.getAttribute("RequiredEdition"), 10, "EE_PROBE_ID_CHECK_FAILURE");
			return true;
		}
		return false;
	}

	/**
	 * Sends the probe's registration (ID) request and publishes the reply to the listener of
	 * module 0. Returns false when the central server cannot be reached.
	 */
	public boolean IDCheck(int moduleID)
	{
		NOCServerCommAPI api = NOCServerCommAPI.getInstance();
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("Root");
		doc.appendChild(root);
		Element request = doc.createElement("IDRequest");
		root.appendChild(request);
		request.setAttribute("regionID", api.getRegionID());
		request.setAttribute("warmStart", String.valueOf(!api.isFreshStart()));
		request.setAttribute("isInstallation", String.valueOf(api.isFreshStart()));
		request.setAttribute("licenseType", LicenseUtil.getInstance().getLicenseTypeString());
		Element details = XmlParseUtil.createNode(doc, api.getCustomerInfo(), "Element");
		request.appendChild(details);
		details.setAttribute("notificationType", String.valueOf(moduleID));
		details.setAttribute("build", NmsWrapperUtil.getBuildNumber());
		details.setAttribute("ProbeDBType", PureServerUtils.getDatabaseName());
		details.setAttribute("serverMode", StartupHandlerUtil.getInstance().isPrimaryServer() ? "PRIMARY" : "STANDBY");
		details.setAttribute("regionTime", String.valueOf(System.currentTimeMillis()));
		details.setAttribute("displayName", api.getRegionDisplayName());
		details.setAttribute("timeZone", TimeZone.getDefault().getID());
		details.setAttribute("osName", System.getProperty("os.name"));
		// How the central reaches this probe's web server.
		details.setAttribute("natProtocol", NmsUtil.getProtocolName());
		if(System.getProperty("webserver.port") != null)
		{
			details.setAttribute("natPort", System.getProperty("webserver.port"));
		}
		try
		{
			InetAddress host = InetAddress.getLocalHost();
			details.setAttribute("ipAddress", host.getHostAddress());
			details.setAttribute("dnsName", host.getCanonicalHostName());
			details.setAttribute("natName", host.getHostName());
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to read the probe's address", e);
		}
		DataObject dataObject = DataObjectUtil.getDataObject(root);
		dataObject.setNotificationType(moduleID);
		dataObject.setRegionID(api.getRegionID());
		dataObject.setDataPriority(0);
		try
		{
			DataObject reply = commImpl.write(dataObject);
			linkWorked();
			if(reply == null || isRefused(reply))
			{
				return reply != null;
			}
			saveAuthKey(XmlParseUtil.getFirstChild(reply.getElementData()).getAttribute("authKey"));
			publish(reply);
			return true;
		}
		catch(CommunicationException e)
		{
			linkFailed(e);
			return false;
		}
	}

	/**
	 * Keeps the key the central server issued for this probe where NOCServerCommAPI.addAuthKey
	 * takes it from.
	 */
	private void saveAuthKey(String authKey)
	{
		if(authKey.isEmpty())
		{
			return;
		}
		Properties props = new Properties();
		props.setProperty("AuthenticationKey", authKey);
		try(OutputStream out = new FileOutputStream(FileConstants.CONF_DIR + "AuthenticationKey.properties"))
		{
			props.store(out, null);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to save the probe's authentication key", e);
		}
	}

	/**
	 * Asks the central server whether this probe's build and patches are compatible with its own;
	 * the reply goes to PatchVersionResponseListener.
	 */
	public void validatePatchVersion() throws Exception
	{
		UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
		Properties p = new Properties();
		p.put("ConfPath", "conf");
		p.put("RootDir", PureUtils.rootDir);
		update.init(p);
		Document doc = XmlParseUtil.createNewDocument();
		Element root = doc.createElement("Root");
		doc.appendChild(root);
		Element request = doc.createElement("Element");
		root.appendChild(request);
		request.setAttribute("notificationType", "14");
		request.setAttribute("productName", String.valueOf(update.getProductName()));
		request.setAttribute("patchVersion", update.getCurrentPatchVersion());
		request.setAttribute("patchDisplayVersion", update.getCurrentPatchDisplayVersion());
		request.setAttribute("buildNumber", NmsWrapperUtil.getBuildNumber());
		request.setAttribute("regionIdStr", NOCServerCommAPI.getInstance().getRegionID());
		request.setAttribute("warmStart", String.valueOf(!NOCServerCommAPI.getInstance().isFreshStart()));
		request.setAttribute("isPrimaryServer", String.valueOf(StartupHandlerUtil.getInstance().isPrimaryServer()));
		PRODUCT_VERSION_RESPONSE = false;
		if(!sendDataToPeer(DataObjectUtil.getDataObject(root), DataTransferID.PATCH_VERSION, 0))
		{
			PRODUCT_VERSION_RESPONSE = true;
		}
	}

	/**
	 * Stops the write and read threads and keeps what is still queued for the next start.
	 */
	@Override
	public void shutDown()
	{
		if(writeThread != null)
		{
			writeThread.shutDown();
		}
		if(readThread != null)
		{
			readThread.shutDown();
		}
		highPriorityBuffer.close();
		lowPriorityBuffer.close();
		ArchivesDataMonitor.getInstance().shutdown();
		super.shutDown();
	}
}
