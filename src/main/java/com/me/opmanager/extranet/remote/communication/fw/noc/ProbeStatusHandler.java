/*
 * Handles PROBE_STATUS messages from regions, using a single instance that registers itself with
 * SPPNOCHandler when created. setRequest reads key/value properties from the XML payload, and when
 * ProbeStatusUpdate is "true" it passes the region's clock offset and poll interval to that
 * region's SPPNOCSession. Every request that does not throw is acknowledged. shutDown deregisters
 * and clears the instance, so the next getInstance creates and registers a new one.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class ProbeStatusHandler implements ModuleListener
{
	private ProbeStatusHandler()
	{
		// A registration failure is swallowed, leaving an instance that receives no notifications.
		registerForResponse();
	}
	private static ProbeStatusHandler handle = null;
	public static synchronized ProbeStatusHandler getInstance()
	{
		if(handle == null)
		{
			handle = new ProbeStatusHandler();
		}
		return handle;
	}
	private void  registerForResponse()
	{
		try
		{
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.PROBE_STATUS, this);
		}
		catch(Exception e)
		{
		}
	}
	@Override
	public Properties setRequest(DataObject dataObject)
	{
		// Object-typed payloads are acknowledged without being read.
		if(dataObject.getDataType() == DataObject.OBJECT)
		{
			return EEFrameworkUtil.sendACKResponse();
		}
		Element elt = dataObject.getElementData();
		Properties prop = XmlParseUtil.getProperties(elt);
		// Any other ProbeStatusUpdate value is simply acknowledged.
		if(prop.getProperty("ProbeStatusUpdate").equalsIgnoreCase("true"))
		{
			String regionID = prop.getProperty("RegionID");
                        SPPNOCSession session =  SPPNOCHandler.getInstance().getSession(regionID);
			String time = prop.getProperty("UpdatePollInterval");
			// The poll interval stays 0 when UpdatePollInterval is missing or empty.
			int pollInt = 0;
			if(time != null && !time.equalsIgnoreCase("")){
				pollInt = Integer.parseInt(time);
			}
                        String regionCurrentTime = prop.getProperty("regionCurrentTime");
                        long timediff = 0;
                        if(regionCurrentTime != null && !regionCurrentTime.equals("")){
                            long regTime = Long.parseLong(regionCurrentTime);
                            long nocTime = System.currentTimeMillis();
                            // Records the arrival time in memory only; the false flag skips the
                            // database write.
                            session.setLastUpdateTime(nocTime, false);
                            timediff = (nocTime - regTime)/(60 * 1000);
                        }
			// Passing true makes the region object be written even when the offset and interval
			// are unchanged.
			session.setValuesForRegionMO(timediff * 60000, pollInt, true);                      
		}
                return EEFrameworkUtil.sendACKResponse();
	}
	/**
	 * Return the module identifier.
	 * @return the module identifier.
	 */
	@Override
	public int getModuleID()
	{
		return DataTransferID.PROBE_STATUS;
	}
	/**
	 * Called when the module is shutting-down.
	 *
	 */
	@Override
	public void shutDown()
	{
		SPPNOCHandler.getInstance().deRegister(DataTransferID.PROBE_STATUS);
                // Clearing the instance lets a later getInstance register again.
                handle = null;
	}
}
