/*
 * Receives topology objects sent from regional servers, stores them in the local topology, and
 * sends topology XML back to a region over that region's session. getInstance creates a single
 * shared listener and registers it with SPPNOCHandler for TOPOLOGY data before returning it.
 * shutDown deregisters it and clears the shared handle, so the next getInstance call builds and
 * registers a fresh listener. addObject first persists ID rows for the object's MOID. It then
 * shifts the object's status timestamps by the session's time difference and adds it through the
 * topology API. If the add fails, it retries OpManagerObjects once and otherwise reverts the
 * persisted MOID details.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.restapi.fw.RestAPIV2Util;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.loadbalancer.topoobject.KempRSObject;
import com.me.opmanager.server.loadbalancer.topoobject.KempVSObject;
import com.me.opmanager.server.loadbalancer.topoobject.LBPMObject;
import com.me.opmanager.server.loadbalancer.topoobject.LBVSObject;
import com.me.opmanager.server.loadbalancer.util.LoadBalancerUtil;

import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.w3c.dom.Element;

import test.PortObject;

public class NocTopoListener extends AbstractTopoNotifier
{
	/**
	 * Shared singleton; set by getInstance and reset to null by shutDown.
	 */
	public static NocTopoListener handle=null;
	
	/**
	 * Synchronized so that concurrent first calls create and register only one listener;
	 * initialize has finished before the instance is returned.
	 */
	public static synchronized NocTopoListener getInstance()
	{
		if(handle==null)
		{
			handle = new NocTopoListener();
			handle.initialize();
		}
		return handle;
	}
	public void initialize()
	{
		try{
			// A registration failure is only printed, and the instance is still returned and
			// cached.
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.TOPOLOGY,this);
		}catch(Exception exp){
			exp.printStackTrace();
		}
		
	}
	
	@Override
	public boolean initialCheck(String name, Properties serverProp) 
	{
		String requestID = serverProp.getProperty("requestID");
		Vector modifiedKeys = (Vector) serverProp.get("modifiedKeys");
		// Skips updates whose only change is the timestamp: requestID "Property Update" with
		// modifiedKeys ["lastUpdateTime"] returns false, but ["lastUpdateTime","status"] goes on.
		if (requestID.equals("Property Update") && modifiedKeys.size() == 1 && modifiedKeys.contains("lastUpdateTime"))
		{
		    return false;
		}
		// The region comes from the "webnms" property, falling back to a lookup by object name; if
		// both are null the check fails, otherwise the result is stored under "region".
		String regionName = serverProp.getProperty("webnms");
		if(regionName==null)
		{
			regionName=DistributedNocUtil.getInstance().getRegionName(name);			
		}
		if(regionName==null)
		{
			return false;
		}
		serverProp.setProperty("region",regionName);
		
		return true;
	}
	@Override
	public void sendData(Element elt, String regionName)
	{
		DataObject dataObj=DataObjectUtil.getDataObject(elt);
		// With no session for the region, the data is dropped without any log.
		SPPNOCSession session = SPPNOCHandler.getInstance().getSession(regionName);
		if(session!=null)
		{
			session.sendDataToPeer(dataObj, DataTransferID.TOPOLOGY);
		}
		
	}
	
	/**
	 * This overload ignores all its arguments and sends nothing.
	 */
	@Override
	public void sendData(Element elt, String regionName, String entityId,
	    String entityType, String requestType)
	{
		
	}
	@Override
	public void sendDataAtLast(Element elt,String regionName) {
		
		// Nothing is deferred here; it behaves exactly like sendData.
		sendData(elt,regionName);
		
	}
	@Override
    public void addObject(ManagedObject obj,String region) {
        // A null or blank region is logged and returns before anything is persisted or added.
        if(region==null||region.trim().equals(""))
        {
            OpManagerLogger.DISTERR.fail("No Region specified for this MO : "+obj, null);
            return;
        }
        
        long moID=obj.getMoID();
        try
        {
            Properties moProps=obj.getProperties();
            com.adventnet.persistence.DataObject dO=new WritableDataObject();
            // Row choice: type WirelessAccessPoint adds only the MANAGEDOBJECTID row. Category
            // WirelessAccessPoint adds that row only when getMoID returns -1, and adds the
            // device-details row only when updateAddedTimeForWLC returns false. Every other object
            // gets both rows.
            if("WirelessAccessPoint".equals(moProps.getProperty("type")))
            {
                Row row=new Row("MANAGEDOBJECTID");
                row.set("MOID", moID);
                dO.addRow(row);
            }
            else if("WirelessAccessPoint".equals(moProps.getProperty("category")))
            {
                if(RestAPIV2Util.getMoID(String.valueOf(moID))==-1){
                Row row=new Row("MANAGEDOBJECTID");
                row.set("MOID", moID);
                dO.addRow(row);
				}
                if(!(MODBUtil.getInstance().updateAddedTimeForWLC(obj, true)))
                {
                	Row ddRow=new Row("OPMDEVICEDETAILS");
                    ddRow.set("MOID", moID);
                    ddRow.set("ADDED_TIME", System.currentTimeMillis());
                    dO.addRow(ddRow);
                }
            }
            else
            {
                Row row=new Row("MANAGEDOBJECTID");
                row.set("MOID", moID);
                dO.addRow(row);
                Row ddRow=new Row("OPMDEVICEDETAILS");
                ddRow.set("MOID", moID);
                ddRow.set("ADDED_TIME", System.currentTimeMillis());
                dO.addRow(ddRow);
            }
            // These object kinds also get an AvailabilityElementID row keyed by the same MOID.
            if((obj instanceof OpManagerObject)||(obj instanceof IpAddress)||(obj instanceof PortObject)||(obj instanceof InetService)||(obj instanceof UrlObject)||(obj instanceof KempVSObject)||(obj instanceof KempRSObject) || ("SWITCHSTACK".equals(obj.getType())) || (obj instanceof LBVSObject) ||(obj instanceof LBPMObject)){
            	 Row elmRow = new Row("AvailabilityElementID");
                 elmRow.set("ELEMENTID", moID);
                 dO.addRow(elmRow);	
            }
           
            // All collected rows go in one add; a DataAccessException is only logged, and the
            // topology add below still runs.
            DataAccess.add(dO); 
        }
        catch(DataAccessException e1)
        {
            OpManagerLogger.DISTERR.fail("Exception while persisting MOID for the MO : "+obj,e1);
        }
        
        
        String name = obj.getName();
        SPPNOCSession session = SPPNOCHandler.getInstance().getSession(region);
        // Stays 0 without a session; e.g. a status change time of 1000 with a session diff of 250
        // becomes 1250.
        long timeDiff = 0;
        if(session!=null){
        	timeDiff=session.getTimeDiff();
        }
        
        
        // Status polling is turned off for objects received from a region.
        obj.setStatusPollEnabled(false);
        obj.setStatusChangeTime(obj.getStatusChangeTime()+timeDiff);
        obj.setStatusUpdateTime(obj.getStatusUpdateTime()+timeDiff);
        
        if(obj instanceof Network)
        {
            Network net = (Network) obj;
            // Networks are stored with discovery turned off.
            net.setDiscover( false );
            OpManagerLogger.DISTOUT.log("Adding Network : "+net.getName(),4);
        }
        try
        {
            boolean added = false;
            try
            {
                if((obj instanceof Node)||(obj instanceof IpAddress))
                {
                    DBServer.comapi.clearMemory();
                }
                // SNMP load balancers are put into a cache before the topology add, so the entry
                // exists even if the add fails. The matching sysOID goes to addKempLBCache, and a
                // vendor-name match goes to addLBCache.
                if(obj instanceof OpManagerObject && ( (OpManagerObject)obj) .getIsSNMP() && "LoadBalancer".equals(((OpManagerObject)obj).getCategory()))//No I18N
                {
            	   	OpManagerObject opmObj = (OpManagerObject) obj;
            	    if(".1.3.6.1.4.1.12196.250.10".equals(opmObj.getSysOID()))//No I18N
                    {
                         LoadBalancerUtil.getInstance().addKempLBCache(obj.getName(), obj.getMoID());
                    }
                    else if("F5 Networks".equals(OpManagerUtil.getInstance().getVendorName(opmObj.getVendorID())))//No I18N
                    {
                         LoadBalancerUtil.getInstance().addLBCache(obj.getName(), obj.getMoID());
                    }
                }
                // Any exception from the add is treated the same as a false result.
                added = NmsWrapperUtil.getTopoAPI().addObject(obj);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                added = false;
            }
            if((!added)&&(obj instanceof OpManagerObject)){
            	// Only OpManagerObject instances get a second attempt.
            	added = reAddDevice(obj);//Retry readding
            	}
            if(! added)
            {
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "Reverting back the added Map Object for  MO : "+name+" from region : "+region);//No I18N
                // Undoes the MOID details persisted above, so a failed add leaves no ID rows
                // behind.
                DiscoveryUtil.getInstance().revertMOIDDetails(moID);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

	/**
	 * Returns false without retrying when the object's IP is 0.0.0.0. Otherwise it calls
	 * isDeviceStrayEntriesFound, ignores its result, and adds the object again; any exception is
	 * logged and yields false.
	 */
	private boolean reAddDevice(ManagedObject obj) {
		boolean added = false;
		try
		{
			DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Going to Re-add the device : " + obj.getName());
			String devName = obj.getName();
			String devIP = ((TopoObject)obj).getIpAddress();
			String defaultIpAddress = "0.0.0.0";//No I18N
			String probeID = String.valueOf(obj.getProbeID());
			if(devIP.equals(defaultIpAddress))
			{
				added = false;
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Re-add Object Failed for the device " + obj.getName() + " : Device ipaddress being " + defaultIpAddress);
			}
			else
			{
				DiscoveryUtil.getInstance().isDeviceStrayEntriesFound(devName, devIP, probeID);
				added = NmsWrapperUtil.getTopoAPI().addObject(obj);
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Device " + obj.getName() + "Re-added : " + added);
			}
		}
		catch (Exception e) 
		{
			DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Exception occured while re-adding device " + obj.getName() + ":" + e.getMessage());//NO I18N
			e.printStackTrace();
									
		}
		return added;
	}
	/**
	 * Returns the given value unchanged.
	 */
	@Override
	public boolean isStatusPollEnabled(boolean previous)
	{
		return previous;
	}
	
	@Override
	public long getStatusChangeTime(ManagedObject obj,String region)
	{
		// Applies the same session time offset that addObject adds, or returns the raw value when
		// no session exists.
		SPPNOCSession session = SPPNOCHandler.getInstance().getSession(region);
		if(session!=null)
		{
			return obj.getStatusChangeTime()+session.getTimeDiff();
		}
		return obj.getStatusChangeTime();
	}
	
	@Override
	public long getStatusUpdateTime(ManagedObject obj,String region)
	{
		SPPNOCSession session = SPPNOCHandler.getInstance().getSession(region);
		if(session!=null)
		{
			return obj.getStatusUpdateTime()+session.getTimeDiff();
		}
		return obj.getStatusUpdateTime();
	}
	@Override
	public int getModuleID()
	{
		return DataTransferID.TOPOLOGY;
	}

	@Override
	public DataObject getData(DataObject dataObj) {
		// Returns the same object it received, without conversion.
		return dataObj;
	}
	@Override
	public void shutDown()
	{
		try{
			SPPNOCHandler.getInstance().deRegister(DataTransferID.TOPOLOGY);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Clearing the handle lets a later getInstance create and register a new listener.
		handle=null;
	}

}
