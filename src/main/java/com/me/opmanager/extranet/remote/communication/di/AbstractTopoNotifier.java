/*
 * Carries topology changes between this server and a peer in both directions. On the sending side,
 * topology events reach update() and deleteObject(), which filter them and turn them into
 * "Topology" XML elements. Each element carries a requestID attribute and goes out through the
 * subclass's sendData. On the receiving side, setRequest() reads the same element shape back,
 * dispatches on requestID, and changes the local topology database through NmsWrapperUtil. It then
 * adjusts audit entries, device caches, endpoint and license counts and business-view symbols.
 * Both send paths need initialCheck to pass first and to leave a "region" entry in the Properties
 * it is given.
 */
package com.me.opmanager.extranet.remote.communication.di;

import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Abstract base whose subclasses decide the routing (initialCheck, sendData) and local insertion
 * (addObject); this class holds the shared message building and the handling of incoming requests.
 */
public abstract class AbstractTopoNotifier implements TopoActionListener, TopoListener, ModuleListener
{
	public  Vector moCache = new Vector();

	/**
	 * Shared by every instance: maps an object name to the name of the parent that marked it
	 * deleted. Each constructor call replaces the map, so entries held before the newest
	 * construction are lost.
	 */
	private static  Hashtable deletedObjsHash = null;
	private Vector toSendCallback = new Vector();
	
	Pattern p = Pattern.compile("(.*)#opmp#(.*)");
	Pattern modulesPattern = Pattern.compile("ncm|nfa|fwa");
	
	protected AbstractTopoNotifier()
	{
		deletedObjsHash = new Hashtable();
	}
	
	/**
	 * Returns the status change time to stamp on an object that is updated from a peer in the
	 * given region. setRequest calls it only when the incoming properties contain
	 * statusChangeTime; getStatusUpdateTime below plays the same role for statusUpdateTime.
	 */
	public abstract long getStatusChangeTime(ManagedObject obj,String region);
	public abstract long getStatusUpdateTime(ManagedObject obj,String region);
	
	/**
	 * Receives the object's statusPollEnabled value from before the peer's properties are applied;
	 * the result is written back after they are applied.
	 */
	public abstract boolean isStatusPollEnabled(boolean previous);
	/**
	 * Gatekeeper for both outgoing paths. update() and deleteObject() read "region" from the same
	 * Properties afterwards, so an implementation that returns true must put the region there.
	 */
	public abstract boolean initialCheck(String mainObj,Properties prop);
	public abstract void sendData(Element elt,String regionName);
	/**
	 * The five-argument form is the one both send paths use. The entity id is the object name
	 * (update) or the parent key (deleteObject), and the task type is the object type or
	 * "Devices".
	 */
	public abstract void sendData(Element elt,String regionName,String eeEntityID,String taskType,String requestType);
	public abstract void sendDataAtLast(Element elt,String regionName);
	/**
	 * Inserts a received object locally. BulkAddRunnable calls it from pool threads, so one bulk
	 * request can cause several concurrent calls.
	 */
	public abstract void addObject(ManagedObject obj,String region);
	public abstract DataObject getData(DataObject dO);
	
	/**
	 * Converts one topology event into a message for the peer. Filler notifications are dropped
	 * first, then initialCheck must pass. An add or delete sends every property of the object; any
	 * other request sends only the modified keys plus the name.
	 */
	public void update(TopoNotificationEvent evt)
	{
		ManagedObject obj = evt.getNewManagedObject();
		if (obj == null ) { obj = evt.getOldManagedObject(); }
		String objClassName = obj.getClassname();
		// Events for these container and grouping classes are never forwarded.
		if(objClassName.equals("RegionalServerInfo") || objClassName.equals("ManagedGroupObject") || objClassName.equals("RackObject") || objClassName.equals("FloorObject") || objClassName.equals("LogicalGroupObject") || objClassName.equals("APMObject"))
		{
			return;
		}
		String name  = obj.getName();
		String requestID = evt.getUpdateType();
		Vector modifiedKeys = evt.getModifiedPropertyKeys();
				
		// A plain status update is dropped unless the object is an Interface, its state key
		// changed, or its state equals 3.
		if(requestID.equals("Status Update") && !"Interface".equals(obj.getType()) && !modifiedKeys.contains("state") && obj.getState() != 3)
		{
			OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name="+name+", modifiedKeys="+modifiedKeys+" is dropped as it is additional notifcation",3);
			return;
		}
		else if(requestID.equals("Property Update"))
		{
			// Property updates that touch any of these four keys are treated as duplicates of
			// separate notifications and dropped.
			if(modifiedKeys.contains("status") || modifiedKeys.contains("managed") || modifiedKeys.contains("statusPollEnabled") || modifiedKeys.contains("discover"))
			{
				OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name "+name+" is dropped as it is additional notifcation for special properties",4);
				return;
			}
			if(obj instanceof UPSObject)
			{
				// For a UPS object, one matching key among these readings is enough to drop the
				// whole update, even if other keys changed too.
				List<String> upsList = new ArrayList<>(Arrays.asList("outputCurrent", "outputVolts", "lastSelfTestDate", "runtimeRemaining", "linkStatus", "batteryStatus", "lastSelfTestResult", "batteryHealth", "model"));
				for (String key : upsList) {
					if(modifiedKeys.contains(key)){
						OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name "+name+" is dropped as it is additional notifcation for UPS properties",4);
						return;
					}
				}
			}
		}
		// Carries the event details into initialCheck, which can also write back into it (the
		// region is read from it below).
		Properties serverProp = new Properties();
		serverProp.put("modifiedKeys", modifiedKeys);
		serverProp.setProperty("requestID",requestID);

		if(obj.getWebNMS() != null)
		{
			serverProp.setProperty("webnms",obj.getWebNMS());
		}
		if(!(initialCheck(name,serverProp)))
		{
			OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type "+requestID+" invoked for name "+name+" is dropped as initial check is failed",4);
			return;
		}
		// Null if initialCheck did not set it; the value goes straight into sendData.
		String regionName = serverProp.getProperty("region");
		Element elt = null; 
		Properties prop = obj.getProperties();
		
		if(obj != null && requestID.equals("Status Update") && ( (obj instanceof SnmpNode) || (obj instanceof Node) ) ){
			OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending status to central for :: Name: "+obj.getName()+", DisplayName: "+obj.getDisplayName()+", Status: "+obj.getStatus()+", State: "+obj.getState()+", DebounceCount: "+((OpManagerObject)obj).getDebounceCount()+", Managed : "+obj.getManaged()+", DeviceReachable : "+(obj.getUserProperty("DeviceReachable") != null ? obj.getUserProperty("DeviceReachable") : "userProps is null"),3);
		}
		
		// Any request type starting with "Added" sends the full object. setRequest rebuilds it on
		// the peer from implClassName.
		if(requestID.startsWith("Added"))
		{
			// The audit entry is best effort; a failure is printed and the add is still sent.
			try{
				
				 if(obj instanceof Node) {
					DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "Add device request sent to central for the device : "+obj.getName());
					Map auditOperations = OpManagerServerUtil.auditOperations;
					Properties auditProps = new Properties();
					auditProps.put("MOID",-1);
					auditProps.put("LEVEL",1);
					auditProps.put("USERNAME","System");
					auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
					auditProps.put("TIME",System.currentTimeMillis()+"");
					auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.adddevice")+"");
					auditProps.put("DESCRIPTION","Add device request sent to central for the device : "+obj.getName());
					AuditUtil.getInstance().auditEntry(auditProps);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			// Fills webNMS from serverProp only when the object itself lacks it; this writes into
			// the properties of the live object.
			String webNMS = prop.getProperty("webNMS");
			if(webNMS == null)
			{
				webNMS = serverProp.getProperty("webNMS");
				if(webNMS != null)
				{
					prop.setProperty("webNMS",webNMS);	
				}
			}
			OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: ADDING OBJECT : "+obj.getName(),4);
			// implClassName lets the receiver call Class.forName(...).newInstance(), so the class
			// needs a public no-argument constructor on the peer.
			elt = XmlParseUtil.createNodeFromProperties(prop,"Topology");
			elt.setAttribute("implClassName",obj.getClass().getName()); 
			if(obj != null && obj.getClassname().equals("OpManagerObject")) {
				OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending addObject data to central for :: Name: "+obj.getName()+", DisplayName: "+obj.getDisplayName(),3);
			}
		}
		else if(requestID.equals("Deleted"))
		{
			// Deletes also send every property and the class name; setRequest needs the class to
			// tell Interfaces apart and to choose the delete mode.
			elt = XmlParseUtil.createNodeFromProperties(prop,"Topology");
			elt.setAttribute("implClassName",obj.getClass().getName()); 

		}
		else
		{
			// Other updates send a delta. Each modified key is copied, and a key missing from the
			// object is sent as "", so the receiver sees it as cleared rather than absent.
			Properties toSend = new Properties();
			try
			{
				
				int size = modifiedKeys.size();
				for(int i=0;i<size;i++)
				{
					String propName =(String) modifiedKeys.elementAt(i);	
					toSend.setProperty(propName,prop.getProperty(propName,""));
				}
				if(size > 0)
				{
					// When state changed, the local state change time goes along unless it is -1.
					// The receiver applies it only when it is positive, and removes it from the
					// properties it applies.
					if(modifiedKeys.contains("state"))
					{
						long stateChangeTime = obj.getStateChangeTime();
						if(stateChangeTime != -1L)
						{
							toSend.setProperty("stateChangeTime",String.valueOf(obj.getStateChangeTime()));
						}
					}
				}
			}
			catch(Exception ex)
			{
				OpManagerLogger.DISTERR.fail("Error in AbstractTopoNotifier.update :  Could not update object props, problem getting the modified properties. The requestID :"+requestID+" for Object : "+obj.getName(),ex);
				// A failure while collecting the delta drops the event without sending anything.
				return;
			}			
			OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The requestID "+requestID+" for name "+obj.getName()+" with props "+NmsUtil.getLogMOProps(toSend),4);
			// Added after the delta so the receiver can check out the object by name; setRequest
			// removes it again before comparing.
			toSend.setProperty("name", name);
			elt = XmlParseUtil.createNodeFromProperties(toSend,"Topology");
		}		
		elt.setAttribute("requestID",requestID);
		Element element = XmlParseUtil.createDocElement(elt);
		sendData(element,regionName,name,obj.getType(),requestID);	
	}

	/**
	 * Turns a delete notification tree into one "Bulk Delete" request keyed by a parent. Returns
	 * false only when initialCheck rejects the key; true covers both "sent" and "nothing to send".
	 */
	public boolean deleteObject(XMLNode node)
	{
		Hashtable attributes = null;
		Hashtable tempAttributes = null;
		String parentKey = null;
		String level = null;
		Vector childNodes = node.getChildNodes();
		
		// Only the first PROPS, LEVEL and DATA child of each kind is used; later duplicates are
		// ignored.
		for(Enumeration en = childNodes.elements();en.hasMoreElements();)
		{
			XMLNode child = (XMLNode) en.nextElement();
			if( child != null) 
			{
				if(child.getNodeName().equalsIgnoreCase("PROPS"))
				{
					if(attributes == null)
					{	
						attributes = child.getAttributeList(); 
					}
					OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: The attribute of PROPS child: "+attributes,4);
				}
				else if(child.getNodeName().equalsIgnoreCase("LEVEL"))
				{
					if(level == null)
					{
						level = (String) child.getAttribute("level");
					}
				}
				else if(child.getNodeName().equalsIgnoreCase("DATA"))
				{
					if(tempAttributes == null)
					{
						tempAttributes = child.getAttributeList();
					}
				}
			}
		}
		// DATA attributes are used only when no PROPS child exists.
		if(attributes == null)
		{
			attributes = tempAttributes;
		}
		if(attributes == null)
		{
			return true;
		}
		// Chooses the parent key. If parentNet is present, it is used only when isNode is "true";
		// otherwise the key stays null and nothing is sent. Without parentNet the lookup falls
		// back from parentkey to groupNames to parentObjectKey.
		String parentNet = (String)attributes.get("parentNet");
		if( parentNet != null)
		{
			String isNode = (String)attributes.get("isNode");
			if(( isNode != null) && isNode.equals("true"))
			{
				parentKey =  parentNet;
				OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Node deletion notification of nw deletion "+parentKey,4);
			}
		}
		else
		{
			parentKey = (String)attributes.get("parentkey");
			if( parentKey == null)
			{
				parentKey = (String)attributes.get("groupNames");
			}
			if((parentKey == null))
			{
				parentKey = (String)attributes.get("parentObjectKey");
			}
		}

		if(parentKey == null)
		{
			return true;
		}
		String requestID = "Bulk Delete";
		Properties serverProp = new Properties();
		// An empty modifiedKeys vector mirrors the shape update() gives initialCheck.
		serverProp.put("modifiedKeys",new Vector());
		serverProp.setProperty("requestID",requestID);
		if(!(initialCheck(parentKey,serverProp)))
		{
			OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG:  Initial check failed returning",4);
			return false;
		}
		String regionName = serverProp.getProperty("region");
		Properties toSend = new Properties();
		toSend.setProperty("parentKey",parentKey);
		if(level != null)
		{
			toSend.setProperty("level",level);
		}
		// The receiving side puts this key back into the same WLCTopoUtil set for the duration of
		// its delete, and removes it afterwards.
		if(WLCTopoUtil.stopAdvanceMonitoringAPS != null && WLCTopoUtil.stopAdvanceMonitoringAPS.contains(parentKey)) {
			OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete send, adding skipCustomFieldsDeleton for the device -- "+parentKey,4);
			toSend.setProperty("skipCustomFieldsDeletion", "true");
		}
		Element elt = XmlParseUtil.createNodeFromProperties(toSend, "Topology");
		elt.setAttribute("requestID",requestID);
		if(requestID.equals("Bulk Delete Callback Response"))
		{
			OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete call back send, the regionName "+regionName,4);
			Element element = XmlParseUtil.createDocElement(elt);
			sendDataAtLast(element,regionName);
		}
		else
		{
			OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete send, the regionName" + regionName,4);
			Element element = XmlParseUtil.createDocElement(elt);
			// parentKey was always set above, so the "Devices" default does not come into play
			// here.
			String eeEntityID = toSend.getProperty("parentKey", "Devices");
			sendData(element,regionName,eeEntityID,"Devices",requestID);
		}
		// Audit is best effort, like the other audit blocks in this class.
		try{
			if(parentKey != null && !parentKey.equals("")){
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "Delete device request sent to central for the device : "+(toSend != null ? toSend.toString()  : "null"));
				Map auditOperations = OpManagerServerUtil.auditOperations;
				Properties auditProps = new Properties();
				auditProps.put("MOID",-1);
				auditProps.put("LEVEL",1);
				auditProps.put("USERNAME","System");
				auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
				auditProps.put("TIME",System.currentTimeMillis()+"");
				auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
				auditProps.put("DESCRIPTION","Delete request sent to central for the device : "+(toSend != null ? toSend.toString() : "null"));
				AuditUtil.getInstance().auditEntry(auditProps);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+": Delete Request sent to central for: "+(toSend != null ? toSend.toString() : "null"),3);
		return true;
	}
	
	/**
	 * Writes one name-to-parent entry under the shared map's lock; Hashtable rejects null keys or
	 * values, and that exception is printed and swallowed.
	 */
	private void populateDBHash(String key, String value)
	{
		synchronized(AbstractTopoNotifier.deletedObjsHash)
		{
			try
			{
				AbstractTopoNotifier.deletedObjsHash.put(key,value);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same as the single-key form, but one bad key (null or not a String) fails only its own put;
	 * the rest of the vector is still recorded.
	 */
	private static void populateDBHash(Vector keys, String value)
	{
		synchronized(AbstractTopoNotifier.deletedObjsHash)
		{
			int size = keys.size();
			for(int i=0;i<size;i++)
			{
				try
				{
					AbstractTopoNotifier.deletedObjsHash.put((String)keys.elementAt(i),value);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Chains more names to a parent only when that parent is already a key in the map. For
	 * example, with "net1" present, keys [n1, n2] become n1→net1 and n2→net1; otherwise nothing is
	 * stored.
	 */
	public static void populateDeletedObjectsCache(Vector keys, String value)
	{
		try
		{
			if(AbstractTopoNotifier.deletedObjsHash.containsKey(value))
			{
				populateDBHash(keys, value);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies one request from the peer and always answers with an ACK Properties. A message
	 * argument marks a problem; the plain form means success. Bulk request types are handled first
	 * and do not need a name. Every other type needs "name" and ends in one of three paths: add,
	 * delete, or check out and update.
	 */
	public Properties setRequest(DataObject dataObj)
	{
		// Only element-based data objects are handled; an object payload is acknowledged unread.
		if (dataObj.getDataType() == DataObject.OBJECT)
        {
        	return EEFrameworkUtil.sendACKResponse("AbstractTopoNotifier :: Received DO is object");
        }
		Element elt = dataObj.getElementData();
		Properties prop     =  XmlParseUtil.getProperties(elt);
		String name = prop.getProperty("name");
		String region       = elt.getAttribute("region");
		String requestID    = elt.getAttribute("requestID");
		// The peer's state change time is taken out of the properties here, so it is never applied
		// as an ordinary property or compared in areSameObjects.
		String stateChangeTimeInProps = prop.getProperty("stateChangeTime");
		long stateChangeTime = -1L;
		if(stateChangeTimeInProps != null)
		{
			stateChangeTime = Long.valueOf(stateChangeTimeInProps);
		}
		prop.remove("stateChangeTime");
		ManagedObject obj = null;
		boolean isInterface = false;
		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditProps = new Properties();
		auditProps.put("MOID",-1);
		auditProps.put("LEVEL",1);
		auditProps.put("USERNAME","System");
		auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
		// "BulkDelete" (no space) carries the device names joined by "#opmpp#". A missing
		// deviceList throws inside this try and comes back as an ACK with the exception's message.
		if(requestID.equals("BulkDelete")){
			try{
				String deviceList = prop.getProperty("deviceList");
				if(deviceList.isEmpty()){
					DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+deviceList+":: devices");
					return EEFrameworkUtil.sendACKResponse(requestID+" :: Device List is Empty.");
				}
				String[] devices = deviceList.split("#opmpp#");
				// Endpoint and allocated-license counts are adjusted before DeleteDevices runs;
				// the isRMMCentral and isMSPCentral checks keep these two updates exclusive.
				if(NmsUtil.isRMMCentral && devices.length > 0) {
					RMMEndpointsUtil.getInstance().updateEndpointCountOnBulkDeletion(devices);
				}
				if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && devices.length > 0) {
					
					MSPAllocatedLicenseQueryUtil.getInstance().handleBulkDelete(requestID, devices);
				}
				DeleteDevices dv = new DeleteDevices();
				dv.delete(devices);
				
				if(NmsUtil.isOPMPlusCentral) {
					OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache after delete devices ",4);
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
				}
				
				try{
					DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: Call from set request :: requestID : "+requestID+" :: Invoked delete device for the devices :: "+deviceList);
					auditProps.put("TIME",System.currentTimeMillis()+"");
					// Arrays.toString gives "[a, b]"; trimming the first and last characters
					// leaves "a, b" for the audit description.
					String devList = Arrays.toString(devices);
					devList = devList.substring(1, devList.length()-1);
					auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
					DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps, devList,"webclient.audit.deletedevice.success");
				}catch(Exception e){
					e.printStackTrace();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return EEFrameworkUtil.sendACKResponse(requestID+" :: Exception : "+ex.getMessage());
			}
			return EEFrameworkUtil.sendACKResponse();
		}
		else if(requestID.equals("Bulk Delete"))
		{
			// "Bulk Delete" is what deleteObject() sends. A null parentKey falls straight through
			// to a success ACK, and an empty one gets its own ACK message.
			String parentKey = prop.getProperty("parentKey");
			String level = prop.getProperty("level");
			String skipCustomFieldsDeletion = prop.getProperty("skipCustomFieldsDeletion");
			if(parentKey != null)
			{
				if(parentKey.isEmpty()){
					DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+parentKey+":: parentKey");
					return EEFrameworkUtil.sendACKResponse(requestID+" :: is returned due to empty");
				}
				Long siteId = null;
				try
				{	
					// Marks the key in the shared WLCTopoUtil set so other code can see this
					// delete is in progress; the finally block below removes it on every exit.
					if(skipCustomFieldsDeletion != null && "true".equals(skipCustomFieldsDeletion)) {
						WLCTopoUtil.stopAdvanceMonitoringAPS.add(parentKey);
					}
					
					// The site id is read before deletion because the object is gone afterwards.
					// If getByName returns null, the exception is swallowed by the catch below and
					// the ACK still reports success.
					if(NmsUtil.isMSPCentral){						
						obj = NmsWrapperUtil.getTopoAPI().getByName(parentKey);
						siteId = obj.getSiteID();
					}
					
					Vector containers = NmsWrapperUtil.getContainersOfNetwork(parentKey);
					if(containers.size() > 0){
						OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete No. of containers: "+containers.size()+ "Containers list: "+containers,4);
					}
					
					// moid, category and the interface names are read from the caches while the
					// device still exists. They are passed to the group status handling after
					// deleteObjectAndSubElements has removed it. For a non-device key moid stays
					// -1.
					Long moid = -1L;
					String category = null;
					Map interfaceMoNames = null;
					boolean isDevice = false;
					
		            if(parentKey != null){
						
						DeviceTopoUtil.getInstance();
						isDevice = DeviceTopoUtil.isDevice(parentKey, true);						
						if(isDevice){
							
							interfaceMoNames = InterfaceHandlingDBUtil.getInstance().getInterfaceMoNames(parentKey);
							
							DeviceCache deviceProp = DeviceCacheHandler.getInstance().getDevice(parentKey);
							if(deviceProp != null){
								
								category = deviceProp.getCategory();
								moid = deviceProp.getMoID();
							}
						}
					}
					
					// The level limits the delete depth when the sender supplied one;
					// Integer.parseInt fails on a non-numeric level and falls into the catch.
					if(level != null)
					{
						DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: Call from setRequest :: requestID: "+requestID+":: Going to delete object and sub elements with parentkey and level :: parentKey : "+parentKey+" ,level : "+level);
						NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey,Integer.parseInt(level));
					}
					else
					{
						DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: requestID: "+requestID+":: Going to delete object and sub elements with parentkey alone :: parentKey : "+parentKey);
						NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey);
					}
					
					if((NmsUtil.isOPMCentral_OR_OPMPlusCentral) && isDevice){
						LogicalGroupUtil.getInstance().handleGroupStatusAfterMoDeletion(parentKey, category, String.valueOf(moid), interfaceMoNames);
					}
					
					if(NmsUtil.isRMMCentral){
						// obj is the object fetched by name above; its managed flag is still
						// readable after the topology delete.
						if(siteId != null && obj.getManaged()){
							RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0, siteId, moid);
						}
					}
					
					if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral ){						
						MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), ((OpManagerObject)obj).getCategory(), -1);
					}
					
					if(NmsUtil.isOPMPlusCentral) {
						OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after Bulk delete devices ",4);
						LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
					}
					
					try{
						auditProps.put("TIME",System.currentTimeMillis()+"");
						auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
						auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"),parentKey));
						AuditUtil.getInstance().auditEntry(auditProps);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally {
					if(WLCTopoUtil.stopAdvanceMonitoringAPS.contains(parentKey)){
						WLCTopoUtil.stopAdvanceMonitoringAPS.remove(parentKey);
					}
				}
			}
			return EEFrameworkUtil.sendACKResponse();
		}
		else if(requestID.equals("Bulk Delete Callback Response"))
		{
			String parentKey = prop.getProperty("parentKey");
			if( parentKey != null)
			{
				OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete Callback received for parentKey : "+parentKey,4);
			}
			return EEFrameworkUtil.sendACKResponse();
		}
		else if(requestID.equals("BulkAdded"))
		{
			// Each nested Topology element is one object to add. They are handed to a pool, and
			// the ACK returns without waiting for the adds to finish.
			NodeList nodeList = elt.getElementsByTagName("Topology");
			int length = nodeList.getLength();
			// Ten threads up to 200 elements, then ten more per full 254 elements, capped at 300
			// and never above the element count. For example, 500 elements give 10 + (500/254)*10
			// = 20 threads, and 5 elements give 5.
			int threadCount=10;
			if(length > 200) {
				 threadCount += ((length/254)*10);
			}
			threadCount = threadCount > 300 ? 300 : threadCount;
			threadCount = length < threadCount ? length : threadCount;
			// Math.max keeps the pool at one thread when the list is empty, because a fixed pool
			// of zero threads is rejected.
			ExecutorService discoverySchedule = Executors.newFixedThreadPool(Math.max(threadCount, 1));

			for(int i=0; i<length; i++) {
				Element elem = (Element) nodeList.item(i);
				discoverySchedule.execute(new BulkAddRunnable(elem,region));
			}
			// shutdown only stops new submissions; the queued adds still run.
			discoverySchedule.shutdown();
			return EEFrameworkUtil.sendACKResponse();
		}
		
		if(name == null)
		{

			OpManagerLogger.DISTERR.fail("Invalid MO being sent : "+elt,null);
			return EEFrameworkUtil.sendACKResponse("AbstractTopoNotifier :: Invalid MO being sent");	
		}
		
		// Rebuilds the object from implClassName and the received properties, then hands it to
		// addObject. After that come the audit, cache, endpoint-count, license and business-view
		// bookkeeping, each gated by the server-role flags.
		if(requestID.startsWith("Added"))
		{
			try
			{
				obj = (ManagedObject)Class.forName(elt.getAttribute("implClassName")).newInstance();
				OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : "+name,4);
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("Error while adding Object : "+name,null);
				return EEFrameworkUtil.sendACKResponse(requestID+" :: Error while adding Object : "+e.getMessage());
			}
			obj.setName(name);
			// Only a positive time is applied; -1 or a missing value leaves the new object's
			// default.
			if (stateChangeTime >  0L) 
			{
				obj.setStateChangeTime(stateChangeTime);
			}
            obj.setProperties(prop);
        	addObject(obj,region);
        	try{
				if(obj instanceof Node)
				{
					DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: Call from setRequest :: requestID : "+requestID+" :: Added Object :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
					auditProps.put("TIME",System.currentTimeMillis()+"");
					auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.adddevice")+"");
			        auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),((TopoObject)obj).getIpAddress()));
			        AuditUtil.getInstance().auditEntry(auditProps);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(NmsUtil.isMSPCentral && (obj instanceof OpManagerObject)){
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: requestID: "+requestID+":: Going to add object to cache in MSPCentral :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
				// Under isMSPCentral every added OpManagerObject also goes into the device cache
				// under the sender's region.
				DeviceCacheHandler.getInstance().addDevice((OpManagerObject)obj, region);
			}
			
			if(NmsUtil.isRMMCentral){
				// Only managed objects count toward endpoints: OpManagerObjects plus DISK and
				// IpSlaMonitor types.
				if(obj.getManaged() && ((obj instanceof OpManagerObject ) || obj.getType().equals("DISK") || obj.getType().equals("IpSlaMonitor"))){				
					RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(1,Long.valueOf(obj.getSiteID()));
				}
			}
			/*
			Handle Element Management
			 */	
			
			try
			{
				// Allocated element counts go up by one only for managed OpManagerObject or
				// UrlObject additions; errors here do not stop the add.
				if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && obj.getManaged()){ 
					
					if(obj instanceof OpManagerObject){
						OpManagerObject opmObj = (OpManagerObject)obj;
						MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), opmObj.getCategory(), 1);
					}
					if(obj instanceof UrlObject){
						
						MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), null, 1);
					}
				}
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
			
			if(NmsUtil.isOPMPlusCentral && ((obj instanceof OpManagerObject) || obj.getType().equals("DISK")) ) {
				OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after adding devices /disk ",4);
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}
			BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
			bvRuntime.addMapSymbols(obj);
			
			return EEFrameworkUtil.sendACKResponse();
		}
		else if(requestID.equals("Deleted"))
		{
			// An empty name is acknowledged as success without touching the topology.
			if(name.isEmpty()){
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+name+":: name");
				return EEFrameworkUtil.sendACKResponse();
			}
			try
			{
				// An instance of the sent class is built only to learn its type and carry its name
				// and properties for the delete calls; no stored object is fetched.
				obj = (ManagedObject)Class.forName(elt.getAttribute("implClassName")).newInstance();
				if("Interface".equals(obj.getType())){
					isInterface = true;
				}
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("Error while deleting Object : "+name,e);
				return EEFrameworkUtil.sendACKResponse(name+" :: Error while deleting Object : "+e.getMessage());
			}
			obj.setName(name);
			obj.setProperties(prop); 
			try
			{
				// A failed lock aborts the delete and is reported in the ACK.
				NmsWrapperUtil.getTopoAPI().lock(obj,3,  DBServer.topodb.getLockTimeout());          
			}
			catch(Exception e)
			{
				OpManagerLogger.DISTERR.fail("Locking failed for : "+name,null);
				return EEFrameworkUtil.sendACKResponse(name+" :: Locking failed : "+e.getMessage());
			}              
			try
			{
				// Nodes use a different second argument to deleteObject than other objects and are
				// the only deletes audited. Delete errors are printed, and processing continues.
				if(obj instanceof Node)
				{
					NmsWrapperUtil.getTopoAPI().deleteObject(obj,false,true);
					try{
						DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: requestID: "+requestID+":: Deleted Node :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
						auditProps.put("TIME",System.currentTimeMillis()+"");
						auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletedevice")+"");
						auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"),((TopoObject)obj).getIpAddress()));
						AuditUtil.getInstance().auditEntry(auditProps);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else
				{
					NmsWrapperUtil.getTopoAPI().deleteObject(obj,true,true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(obj instanceof Node){
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: requestID: "+requestID+":: Going to delete PD for MO :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
			}
			// Polled data is removed even when the topology delete above failed; the isInterface
			// flag comes from the built instance's type.
			deletePDForMO(name,isInterface);

			if(NmsUtil.isMSPCentral && (obj instanceof OpManagerObject)){
				DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO, "AbstractTopoNotifier:: requestID: "+requestID+":: Going to remove object from MSPCentral's cache :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
				DeviceCacheHandler.getInstance().removeDevice(obj);
			}

			// These counts use the managed flag and ids of the instance built from the received
			// properties, not of the stored object.
			if(NmsUtil.isRMMCentral){
				if(((obj instanceof OpManagerObject) || obj.getType().equals("IpSlaMonitor")) && obj.getManaged()){					
					RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0,Long.valueOf(obj.getSiteID()),Long.valueOf(obj.getMoID()));
				}
			}
			
			try
			{
				
				if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && obj.getManaged()){					
					if(obj instanceof OpManagerObject){
						
						OpManagerObject opmObj = (OpManagerObject)obj;
						MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), opmObj.getCategory(), -1);
					}
					if(obj instanceof UrlObject){
						
						MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), null, -1);
					}
				}
			}
			catch(Exception excp)
			{
				excp.printStackTrace();
			}
			
			if(NmsUtil.isOPMPlusCentral && ((obj instanceof OpManagerObject) || obj.getType().equals("DISK")) ) {
				OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after deleting devices /disk ",4);
				LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			}
			
			return EEFrameworkUtil.sendACKResponse();
		}
		// Every remaining request type updates an existing object. checkOut fetches it under a
		// lock, and the finally block below unlocks it on every exit from this block, including
		// the early ACK returns.
		try
		{
			try
			{
				obj = DBServer.topodb.checkOut(name,DBServer.topodb.getLockTimeout());
			}
			catch(Exception e)	
			{
				OpManagerLogger.DISTERR.fail("Error while retrieving Object : "+name,e);
				return EEFrameworkUtil.sendACKResponse(name+" :: Error while retrieving Object : "+e.getMessage());
			}
			if(obj == null)
			{
				OpManagerLogger.DISTERR.fail("Invalid MO being sent : "+name,null);
				return EEFrameworkUtil.sendACKResponse(name+" :: Invalid MO");
			}
			// Business-view symbols are refreshed for rediscovers, and for updates that carry a
			// category. This runs before the peer's properties are applied, so it uses the stored
			// object's current category.
			if((requestID.toLowerCase().indexOf("rediscover") != -1) || (requestID.toLowerCase().indexOf("update") != -1 && prop != null && prop.getProperty("category") != null)){
				BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(obj, ((OpManagerObject)obj).getCategory());
			} 
			if (stateChangeTime >  0L) 
			{
				obj.setStateChangeTime(stateChangeTime);
			}
			// Refresh replaces the object's properties and refreshes it through TopoAPI. A false
			// result is only logged, and success is still acknowledged.
			if(requestID.equals("Refresh"))
			{
				OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: refresh received for name : "+name,4);
				// A copy is kept for the failure log messages.
				Properties propToLog = (Properties)prop.clone();
				obj.setProperties(prop); 
				boolean status = false;
				try
				{
					status = NmsWrapperUtil.getTopoAPI().refreshObject(obj);
				}
				catch(Exception e)
				{
					OpManagerLogger.DISTERR.fail("Error while refreshing Object : "+propToLog,e);
					return EEFrameworkUtil.sendACKResponse(requestID+" :: Error while refreshing Object : "+e.getMessage());
				}
				if(!status)
				{
					OpManagerLogger.DISTERR.fail("Refresh Node Operation failed for : "+propToLog,null);
				}
				return EEFrameworkUtil.sendACKResponse();
			}
			// The name is removed so that it is neither compared nor applied as a changed
			// property.
			prop.remove("name");
			OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: "+requestID+"  received for name : "+name+" with props "+NmsUtil.getLogMOProps(prop),4);
			
			// Nothing is written when every incoming value already matches the stored one; an
			// empty property set counts as matching.
			if(areSameObjects(prop,obj.getProperties()))
			{
				OpManagerLogger.DISTOUT.log("Central Sync Skipped as both are same objects : "+name,1);
				
				return EEFrameworkUtil.sendACKResponse();
			}

			boolean previous = obj.getStatusPollEnabled();
			boolean managed	= obj.getManaged();
			if(prop.containsKey("managed"))
			{
				String managedStrFromPeer = prop.getProperty("managed");
				// new Boolean(String) is true only for "true" in any letter case; anything else,
				// null included, is false.
				boolean managedFromPeer = new Boolean(managedStrFromPeer);
				if(managed == managedFromPeer)	
				{
					// With a matching managed flag and exactly three entries left, the request
					// brings nothing else worth applying. With more entries, the flag is removed
					// and the rest is applied below.
					if(prop.size() == 3)		
					{
						return EEFrameworkUtil.sendACKResponse();
					}
					prop.remove("managed");
				}
				else
				{
					// With a differing flag and three entries left, the flag and the sent status
					// are applied directly. A missing or non-numeric status fails inside the try,
					// and the request is still acknowledged.
					if(prop.size() == 3)
					{
						try
						{
							NmsWrapperUtil.getTopoAPI().setManaged(name,managedFromPeer);
							OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: going to update status for name : "+name,4);
							NmsWrapperUtil.getTopoAPI().updateStatus(name,Integer.parseInt(prop.getProperty("status")));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						return EEFrameworkUtil.sendACKResponse();
					}
					// For a Network, a Manage Update changes the managed flag of the whole network
					// through setManagedAll and skips the general update. Other objects fall
					// through and get the flag with their other properties.
					if(requestID.equals("Manage Update"))
					{
						if(obj instanceof Network)
						{
							Vector nodes = new Vector();
							Vector interfaces = new Vector();
							try
							{
								nodes = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(name);
								interfaces = NmsWrapperUtil.getTopoAPI().getInterfacesOfNetwork(name);
							}
							catch(Exception e)
							{
								OpManagerLogger.DISTERR.fail("Error while obtaining interface/Node list using TopoAPI "+name,null);
							}
						try
						{
							NmsWrapperUtil.getTopoAPI().setManagedAll((Network)obj,managedFromPeer);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						return EEFrameworkUtil.sendACKResponse();
						}
					}
				}
			}
			try
			{
				if(requestID.equals("ReSyncMO")){
					OpManagerLogger.DISTOUT.log("ReSync MO >>> Probe Props ::: "+NmsUtil.getLogMOProps(prop),1);
					OpManagerLogger.DISTOUT.log("ReSync MO >>> Central Props ::: "+NmsUtil.getLogMOProps(obj.getProperties()),1);
				}
			}catch(Exception e){}
			// Peer values overwrite the stored ones key by key before the subclass hooks run, so
			// those hooks see the updated object.
			obj.setProperties(prop);
			obj.setStatusPollEnabled(isStatusPollEnabled(previous));
			// The time fields are not taken from the peer as they arrive; the subclass recomputes
			// them for the region.
			if(prop.containsKey("statusChangeTime"))
			{
				obj.setStatusChangeTime(getStatusChangeTime(obj,region));
			}  
			if(prop.containsKey("statusUpdateTime"))
			{
				obj.setStatusUpdateTime(getStatusUpdateTime(obj,region));
			}
			  
			try
			{
				// The write to the database happens first. Count and license adjustments run only
				// if it succeeds; if it fails, the exception message is returned in the ACK.
				NmsWrapperUtil.getTopoAPI().updateObject(obj,false,true);
				
				if(NmsUtil.isRMMCentral){	
					if(requestID.equals("Manage Update")){
						if((obj instanceof OpManagerObject) || obj.getType().equals("IpSlaMonitor") || obj.getType().equals("DISK") ){
							RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(obj.getManaged()? 1 : 0,Long.valueOf(obj.getSiteID()),Long.valueOf(obj.getMoID()));
						}
					}
				}
				
				try
				{
					
					// Every successful update reports +1 when managed and -1 otherwise, together
					// with the requestID, to the allocated-license counter.
					if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral ) {
						
						if(obj instanceof OpManagerObject){
							
							OpManagerObject opmObj = (OpManagerObject)obj;
							MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), opmObj.getCategory(), obj.getManaged()? 1 : -1);
						}
						if(obj instanceof UrlObject){
							
							MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), null, obj.getManaged()? 1 : -1);
						}
					}
				}
				catch(Exception excp)
				{
					excp.printStackTrace();
				}
				
				if(NmsUtil.isOPMPlusCentral && requestID.equals("Manage Update") && ((obj instanceof OpManagerObject) || obj.getType().equals("DISK")) ) {
					OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after manage/unmanage action ",4);
					LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
				}
				
				OpManagerLogger.DISTOUT.log("Sync Object updated in Central : "+name,1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return EEFrameworkUtil.sendACKResponse("Abstract Topo Notifier :: "+e.getMessage());
			}	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return EEFrameworkUtil.sendACKResponse("Abstract Topo Notifier :: "+ex.getMessage());
		}
		finally
		{
			// obj is null when checkOut threw; unlock's own catch absorbs that case.
			unlock(obj);
		}
		return EEFrameworkUtil.sendACKResponse();
	}
	
	/**
	 * Unlock errors are printed and never passed on, so they cannot replace the ACK chosen above.
	 */
	private void unlock(ManagedObject mo)
	{
		try{	
		DBServer.topodb.unlock(mo);
		}catch(Exception ex){ex.printStackTrace();}
	}
	  
	/**
	 * Looks up PollAPI by name and deletes the polled data kept for the object; a failure is
	 * logged and does not affect the delete's ACK.
	 */
	private void deletePDForMO(String name,boolean isInterface)
	{
		PollAPI api = (PollAPI)NmsUtil.getAPI("PollAPI");
		try
		{
			api.deletePoll(name,isInterface);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to delete PolledData for the deleted MO : "+name,e);
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether any parent of the object is already in the deleted-objects map. On a match,
	 * the object itself is recorded under that parent, so children can be traced and cleared
	 * together.
	 */
	private boolean isParentObjectDeleted(ManagedObject obj)
	{
		boolean toRet = false;
		if(deletedObjsHash.size() == 0)
		{
			return false;
		}
		// An IpAddress is matched on its parent network, a Node on any of its parent networks, and
		// every other object on its parent key.
		if(obj instanceof IpAddress)
		{
			String parentNet = ((IpAddress )obj).getParentNet();
			if(parentNet != null)
			{
				if(deletedObjsHash.containsKey(parentNet))
				{
					populateDBHash(obj.getName(),parentNet);
					return true;
				}
			}
		}
		else if(obj instanceof Node)
		{
			Vector parentNets = ((Node )obj).getParentNets();
			if(isDeletedAll(parentNets,obj.getName()))
			{
				return true;
			}
		}
		else
		{
			String parentObjectKey = obj.getParentKey();
			try
			{
				if((parentObjectKey != null) && deletedObjsHash.containsKey(parentObjectKey))
				{
					populateDBHash(obj.getName(),parentObjectKey);
					return true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stops at the first parent network found in the map and records the node under it. One
	 * deleted network is enough, even if the node has several.
	 */
	private boolean isDeletedAll(Vector parentNets,String nodeName)					
	{
		for(Enumeration en = parentNets.elements();en.hasMoreElements();)
		{
			String parentNet = (String) en.nextElement();
			if( deletedObjsHash.containsKey(parentNet) )
			{
				populateDBHash(nodeName,parentNet);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only if the exact name is a key in the shared map; errors count as not deleted.
	 */
	public boolean isManagedObjectDeleted(String objName)
	{
		try
		{
			if(deletedObjsHash.size() == 0)
			{
				return false;
			}
			return deletedObjsHash.containsKey(objName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes a key, then recursively every entry that points to it. For example, with B→A and
	 * C→B, clearing A removes A, then B, then C.
	 */
	private void clearDeletedObjectCache(String objKey)
	{
		try
		{
			deletedObjsHash.remove(objKey);				/* remove the given key */
			if(deletedObjsHash.containsValue(objKey))	/* recursively clear the entries whose value is the given key */
			{
				for(Enumeration en = deletedObjsHash.keys();en.hasMoreElements();)
				{
					String key = (String) en.nextElement();
					String value = (String) deletedObjsHash.get(key);
					if(value.equals(objKey))
					{
						clearDeletedObjectCache(key);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the flag to each name separately; one failure is printed and the remaining names are
	 * still processed.
	 */
	public static void setManaged(String[] objs,boolean isManaged)					
	{
		for(int i=0;i<objs.length;i++)
		{
			String objName = objs[i];
			try
			{
				NmsWrapperUtil.getTopoAPI().setManaged(objName,isManaged);				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/*************************** TopoListener implementation *************************/
	public void shutDown()
	{}
/********************** End of implementation to TopoListener*/
	private boolean areSameObjects(Properties propsFromPeer,Properties objProps)
	{
		// True when every peer key exists locally with an equal value. Keys present only on the
		// stored object are ignored, so a partial delta can match.
		for(Enumeration en = propsFromPeer.keys();en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			String valueHere = objProps.getProperty(key);
			if((valueHere == null) || !(propsFromPeer.getProperty(key).equals(valueHere)))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * One element of a BulkAdded request, processed on a pool thread. It uses the outer class's
	 * pattern and addObject.
	 */
	class BulkAddRunnable implements Runnable {
		Element elem;
		String region;

		BulkAddRunnable(Element elem, String region){
				this.elem = elem;
				this.region = region;
		}
		/**
		 * Only addObject, the node audit and the business-view symbols run here; the Added path in
		 * setRequest additionally updates caches, counts and the license cache.
		 */
		public void run() {
			ManagedObject obj=null;
			Properties objProp = new Properties();
			try{
				obj = (ManagedObject)Class.forName(elem.getAttribute("implClassName")).newInstance();

				// Properties arrive as one attribute of "#opmpp#"-separated items. Each item is
				// split into key and value by the pattern. Items without "#opmp#" are skipped
				// silently.
				String objPropStr = elem.getAttribute("Properties");
				String[] items = objPropStr.split("#opmpp#");
				int propLength = items.length;
				for(int j=0; j<propLength; j++){

					String moProp = items[j];
					Matcher m = p.matcher(moProp);
					if(m.find()){
						objProp.put(m.group(1),m.group(2));
					}
				}
				OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : "+objProp.getProperty("name"), 4);
			}
			catch(Exception e){
				OpManagerLogger.DISTERR.fail("Error while adding Object : "+objProp.getProperty("name"),null);
				return;
			}
			// A "name" missing from the parsed items leaves the object without a name.
			obj.setName(objProp.getProperty("name"));
	    	obj.setProperties(objProp);

	    	addObject(obj,region);
	    	try{
				if(obj instanceof Node)
				{
					Properties auditProps = new Properties();
					Map auditOperations = OpManagerServerUtil.auditOperations;
					auditProps.put("MOID",-1);
					auditProps.put("LEVEL",1);
					auditProps.put("USERNAME","System");
					auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
					auditProps.put("TIME",System.currentTimeMillis()+"");
					auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.adddevice")+"");
					auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),((TopoObject)obj).getIpAddress()));
					AuditUtil.getInstance().auditEntry(auditProps);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
			bvRuntime.addMapSymbols(obj);
	    }
	}
}
