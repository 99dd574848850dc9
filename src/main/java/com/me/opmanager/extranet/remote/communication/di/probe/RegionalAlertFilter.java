/*
 * Runs on a probe server as both an alert filter and a listener for EVENT data from the central
 * server. filter(Alert) turns the alert's event into an XML element and hands it to
 * ITOMEEDataTransfer, unless the alert's category or alarm code is excluded. setRequest applies
 * what the central server sends. Object data becomes a persistence add, update or delete, and an
 * AlarmOperation element picks up or unpicks a local alert. Each path returns an ACK, except an
 * unexpected exception, which returns an ACK carrying "2 :: " and the message.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.FilterClient;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.text.MessageFormat;
import java.util.Properties;

import org.w3c.dom.Element;

public class RegionalAlertFilter implements FilterClient,ModuleListener{

	
	/**
	 * Every new instance registers itself during construction.
	 */
	public RegionalAlertFilter()
	{
		initialize();
	}
	
	private void initialize()
	{
		// Registration only happens on server role 2, which the code below treats as the probe.
		if(NmsUtil.getServerRole()==2)
		{
			try {
				NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.EVENT,this);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Exception while registering for Alert updates from Central Server ",e);
			}
		}
	}

	/**
	 * Empty; all setup is done in the constructor.
	 */
	public void init()
	{
	}
	/**
	* Logs the event and passes it on unchanged.
	*/
	public Event filter(Event event)
	{
		NmsLogMgr.eventAudit.log("EF - RegionalAlertForwarder executed : "+event.getEntity(),4);
		
		return  event;
	}
	/**
	* Forwards the alert's event to the central server unless its category or alarm code is excluded.
	* The alert itself is returned unchanged.
	*/
	public Alert filter(Alert alert)
	{
		if(NmsUtil.getServerRole()==2)//probe server
		{
			NmsLogMgr.ALERT_AUDITUSER.log("AF - RegionalAlertForwarder executed : "+alert.getEntity(),4);
			if(DistributedProbeUtil.isAlertFilterEnabled())
			{
			    boolean sendAlarmToCentral = true;
			    String alarmCode = alert.getProperties().getProperty("ALARMCODE");
		        // matches needs the whole category to match, so "MailServer" is excluded but
		        // "MailServerX" is not.
		        if(alert.getCategory().matches("SelfMonitoring|LogicalGroup|MailServer"))
		        {
		            sendAlarmToCentral = false;
		        }
		        else if(alarmCode != null && (alarmCode.startsWith("Network_Connectivity") || alarmCode.equalsIgnoreCase("FILEINTEGRITY_EXTERNALFILES") || alarmCode.equalsIgnoreCase("FILEINTEGRITY_PRODUCTFILES")))
		        {
		            sendAlarmToCentral = false;
		        }
		        if(sendAlarmToCentral){
					Event event = alert.getEvent();
					Properties eventProp = event.getProperties();
					// The local id is dropped and the probe's region ID added before the
					// properties are serialized.
					eventProp.remove("id");
					eventProp.setProperty("region", NOCServerCommAPI.getInstance().getRegionID());
					Element elt = XmlParseUtil.createNodeFromProperties(eventProp, "Event");
					// Records the concrete event class name alongside the properties.
					elt.setAttribute("implClassName",event.getClass().getName());
					Element element = XmlParseUtil.createDocElement(elt);
					DataObject dataObj = DataObjectUtil.getDataObject(element);
					sendData(dataObj);
				}
				else
				{
				    OpManagerLogger.DISTERR.fail("SelfMonitoring event with entity :"+alert.getEntity()+" is not pushed to CentralServer", null);
				}
			}
		}
		return alert;
	}
	private void sendData(DataObject dataObj)
	{
		// sendEventsImmediate selects mode 1, otherwise mode 2.
		if(DistributedProbeUtil.sendEventsImmediate)
		{
			ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.EVENT, 1);
		}
		else
		{
			ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.EVENT, 2);
		}
	}
	
	@Override
	public int getModuleID()
	{
		return DataTransferID.EVENT;
	}

	@Override
	public Properties setRequest(DataObject dataObject)
	{
		try {
			// For object data, the operation type picks the persistence call; other operation
			// types do nothing, and an ACK is returned either way.
			if(dataObject.getDataType()==DataObject.OBJECT){
				Object incomingDO=dataObject.getObjectData();
				switch(dataObject.getOperationType())
				{
					case DataObject.ADD :
						com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) incomingDO;
						DataAccess.add(dObj);
						break;
					case DataObject.UPDATE_CRITERIA :
						UpdateQuery uQuery = (UpdateQuery) incomingDO;
						DataAccess.update(uQuery);
						break;
					case DataObject.DELETE_CRITERIA :
						Criteria dCriteria = (Criteria) incomingDO;
						DataAccess.delete(dCriteria);
						break;
					default :
						break;
				}
				return EEFrameworkUtil.sendACKResponse(); 
			}
			// Element data other than AlarmOperation falls through to the final ACK with no
			// action.
			Element elt = dataObject.getElementData();
			if(elt.getNodeName().equals("AlarmOperation"))
			{
				Properties prop = XmlParseUtil.getProperties(elt);
				String entity = prop.getProperty("entity");
				String userName = prop.getProperty("userName");
				
				AlertAPI api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
				Alert alert = null;
				try {
					// A null result means the alert is not available, and an ACK is returned with
					// no change.
					alert = api.checkOutIfAvailable(entity);
				} catch (Exception ex)
				{
					OpManagerLogger.DISTERR.fail(NmsUtil.GetString("Unable to checkout alert whose entity is "+entity),ex);
					try{
						if(alert!=null){
							api.unlock(alert);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					return EEFrameworkUtil.sendACKResponse();
				}
				if(alert==null)
				{
					return EEFrameworkUtil.sendACKResponse();
				}
				String errMsg = null;
				try {
					// Operation 39 sets the picker from "who" and 40 sets "Unacknowledge"; any
					// other code changes nothing, and the finally block still unlocks the
					// checked-out alert.
					switch(Integer.parseInt(prop.getProperty("operation")))
					{
						case 39://pickup
							errMsg="Error when processing pickup alert operation from central server for the entity : {0} by {1} ";
							alert.setWho(prop.getProperty("who"));
							EventMgr.getFaultMgr().updateAlert(alert,"rmiuser",true,false);
							break;
						case 40://unpickup
							errMsg="Error when processing unpick alert operation from central server for the entity : {0} by {1} ";
							alert.setWho("Unacknowledge");
							EventMgr.getFaultMgr().updateAlert(alert,"rmiuser",true,false);
							break;
					}
				} catch (Exception e)
				{
					OpManagerLogger.DISTERR.fail(MessageFormat.format(NmsUtil.GetString(errMsg),new String[]{entity,userName}),e);
				}finally{
					try {
						api.unlock(alert);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// Only exceptions not caught by the inner handlers reach this point.
			return EEFrameworkUtil.sendACKResponse("2 :: "+ex.getMessage());
		}
		return EEFrameworkUtil.sendACKResponse(); 
	}
	@Override
	public void shutDown() {
		
		
	}

	
}
