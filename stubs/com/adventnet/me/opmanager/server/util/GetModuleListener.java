/* Stand-in for the host's start-up step that starts the project's module listeners no class of the project starts:
   the data acknowledgement listener (17) and the data sync module (408, handed to EEDataSyncHandler). */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EEDataACKListener;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetModuleListener implements ModuleListener
{
	private static final Logger LOGGER = Logger.getLogger(GetModuleListener.class.getName());
	private static GetModuleListener instance = null;
	private EEDataACKListener ackListener = null;

	private GetModuleListener()
	{
		try
		{
			ackListener = EEDataACKListener.getInstance();
			if (NmsUtil.getServerRole() == 1)
			{
				SPPNOCHandler.getInstance().registerForNotification(DataTransferID.SYNC_DATA, this);
			}
			else if (NmsUtil.getServerRole() == 2)
			{
				NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.SYNC_DATA, this);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Module listeners not registered", e);
		}
	}

	public static synchronized GetModuleListener getInstance()
	{
		return instance == null ? (instance = new GetModuleListener()) : instance;
	}

	@Override
	public Properties setRequest(DataObject dataObject)
	{
		EEDataSyncHandler.getInstance().handleSync(dataObject);
		return null;
	}

	@Override
	public int getModuleID()
	{
		return DataTransferID.SYNC_DATA;
	}

	@Override
	public void shutDown()
	{
		synchronized (GetModuleListener.class)
		{
			if (instance == null)
			{
				return;
			}
			instance = null;
		}
		if (ackListener != null)
		{
			ackListener.shutDown();
		}
		if (NmsUtil.getServerRole() == 1)
		{
			SPPNOCHandler.getInstance().deRegister(DataTransferID.SYNC_DATA);
		}
		else if (NmsUtil.getServerRole() == 2)
		{
			NOCServerCommAPI.getInstance().deRegister(DataTransferID.SYNC_DATA);
		}
	}
}
