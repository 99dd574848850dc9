/*
 * Sends data objects, criteria, update queries and small XML events across the NOC link, and
 * chooses the route by server role. Its many sendData overloads add defaults (operation ADD,
 * priority 3, no request params) and fall through to a few paths. With role 2, the data goes to
 * NOCServerCommAPI.sendData with a transfer id and priority. In the public sendDataObj, any other
 * role fans the data out to probes through SPPNOCHandler, while the region-based path sends only
 * with role 1. Persistence DataObjects, criteria, queries and DOM elements are wrapped by
 * DataObjectUtil.getDataObject first. Operation strings are turned into operation types by
 * setOperationType, and setRequestParams tags the entity id, entity type and request type, each
 * cut to 50 characters.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.NotSerializableException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ITOMEEDataTransfer {

    private static ITOMEEDataTransfer itomeeDataTransfer = null ;

    /**
     * Lazy, synchronized singleton; the instance holds no state, so every method depends only on
     * its arguments and the server role.
     */
    public static synchronized ITOMEEDataTransfer getInstance() {
        if(itomeeDataTransfer == null){
            itomeeDataTransfer = new ITOMEEDataTransfer() ;
        }
        return itomeeDataTransfer;
    }

    private ITOMEEDataTransfer() {
        //Singleton
    }

    /**
     * Defaults the operation to DataObject.ADD; the next overload then adds priority 3.
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj ,int monitorID){
        return sendData(dObj,monitorID, DataObject.ADD);
    }

    /**
     * Sends the data object through the NOC server connection.
     * @param dObj - Data Object to be sent
     * @param monitorID - Transfer ID of the Data Object passed in first Argument
     * @param operationID - operation type set on the sent data object
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj ,int monitorID, int operationID){
        return sendData(dObj,monitorID, operationID, 3);
    }

    /**
     * Sends the data object through the NOC server connection.
     * @param dObj - Data Object to be sent
     * @param monitorID - Transfer ID of the Data Object passed in first Argument
     * @param operationID - operation type set on the sent data object
     * @param priority - priority of the transfer
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj ,int monitorID, int operationID, int priority){
        return sendData(dObj, monitorID, operationID, priority, null, null, null);
    }

    /**
     * Sends the data object through the NOC server connection.
     * @param dObj - Data Object to be sent
     * @param monitorID - Transfer ID of the Data Object passed in first Argument
     * @param operationID - operation type set on the sent data object
     * @param priority - priority of the transfer
     * @param entityId - the id of the entity the request is targeted to
     * @param entityType - the type of the entity identified by entity id
     * @param requestType - the type of the request (modify/delete etc)
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj ,int monitorID, int operationID, int priority, String entityId, String entityType, String requestType){
        try{
            // The operation type and request params are set before the role check, so with any
            // role other than 2 the object is still wrapped and tagged but nothing is sent and
            // false is returned.
            DataObject sendDo = DataObjectUtil.getDataObject(dObj);
            sendDo.setOperationType(operationID);
            setRequestParams(sendDo, entityId, entityType, requestType);
            if(NmsUtil.getServerRole() == 2)
            {
                return NOCServerCommAPI.getInstance().sendData(sendDo,monitorID, priority);
            }
        } catch (Exception e) {
            // Wrapping or sending failures are printed and reported to the caller as false, not
            // rethrown.
            e.printStackTrace();
        }
        return false;
    }

    public boolean  sendData(String operation,DataObject dataObj,int moduleID,String probe){
        // Sets the operation type from the string; sendDataObj sets it again from the same string,
        // so the result does not change.
        setOperationType(operation, dataObj);
        return sendDataObj(operation, dataObj, moduleID, probe, 3, null, null, null);
    }

    public boolean  sendData(String operation,DataObject dataObj,int moduleID,String probe, int priority){
        setOperationType(operation, dataObj);
        return sendDataObj(operation, dataObj, moduleID, probe, priority, null, null, null);
    }

    /**
     * Region-targeted send that waits for normal dispatch; it goes only through the private
     * sendDataObj, which sends only with role 1.
     */
    public boolean sendData(String regionID ,DataObject dataObj , int moduleID){
        return sendData(regionID, dataObj, moduleID, false);
    }

    public boolean sendData(String regionID ,DataObject dataObj , int moduleID, boolean sendImmediately){
        return sendDataObj(regionID, dataObj, moduleID, sendImmediately, null, null, null);
    }

    /**
     * Accepts any object and wraps it first; a failure to wrap or send returns false.
     */
    public boolean sendData(String operation,Object dataObj,int moduleID,String probe) {
        try {
            DataObject sendDo = DataObjectUtil.getDataObject(dataObj);
            return sendDataObj(operation, sendDo, moduleID, probe, 3, null, null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean sendData(String operation,Object dataObj,int moduleID,String probe, int priority) {
        try {
            DataObject sendDo = DataObjectUtil.getDataObject(dataObj);
            return sendDataObj(operation, sendDo, moduleID, probe, priority, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds an XML payload with the root AlterTable and one Element child carrying the column
     * description attributes. A null fieldLength goes through String.valueOf(Object) and is
     * written as the text "null".
     */
    public boolean sendData(String operation, String tableName, String aliasName, String dataType, Integer fieldLength, int moduleID, String probes,String level,String entityId, String entityType, String requestType) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("AlterTable");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("aliasName", aliasName);
        request.setAttribute("fieldLength", String.valueOf(fieldLength));
        request.setAttribute("dataType", dataType);
        request.setAttribute("tableName", tableName);
        request.setAttribute("Level", level);
        root.appendChild(request);
        DataObject sendDo  = DataObjectUtil.getDataObject(root);
        try {
            setOperationType(operation, sendDo);
            // Passes priority 3 and the given probe list; with a null list the non-role-2 path
            // sends to every probe name listed.
            return sendDataObj(operation, sendDo, moduleID, probes, 3, entityId, entityType, requestType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean  sendData(DataObject dObj ,int transferId, int priority){
        return sendData(dObj, transferId, priority, null, null, null);
    }

    /**
     * The object is sent as given, with no wrapping and no operation type set here, so the caller
     * must have set them.
     */
    public boolean  sendData(DataObject dObj ,int transferId, int priority, String entityId, String entityType, String requestType){
        setRequestParams(dObj, entityId, entityType, requestType);
        if (NmsUtil.getServerRole() == 2) {
                return NOCServerCommAPI.getInstance().sendData(dObj,transferId, priority);
        }
        return false;
    }

    public boolean updateData(com.adventnet.persistence.DataObject dObj ,int monitorID){
        // Marks the object as UPDATE and sends it at priority 2, not the default 3 used elsewhere.
        return sendData(dObj,monitorID, DataObject.UPDATE, 2);
    }

    /**
     * Sends a delete criteria through the NOC server connection.
     * @param criteria - Criteria Object to be sent
     * @param monitorID - Transfer ID of the Criteria Object passed in first Argument
     */
    public boolean sendDeleteCriteria(Criteria criteria ,int monitorID){
        return sendDeleteCriteria(criteria, monitorID, 3);
    }

    public boolean sendDeleteCriteria(Criteria criteria ,int monitorID, int priority){
        return sendDeleteCriteria(criteria, monitorID, priority, null, null, null);
    }
    
    public boolean sendDeleteCriteria(Criteria criteria, int monitorID, int priority, String entityId, String entityType, String requestType){
    	DataObject sendDo = null;
		try {
			// A NotSerializableException from wrapping is rethrown unchecked, so unlike the other
			// senders this one can throw to the caller.
			sendDo = DataObjectUtil.getDataObject(criteria);
	        sendDo.setOperationType(DataObject.DELETE_CRITERIA);
	        setRequestParams(sendDo, entityId, entityType, requestType);
	        // The role is checked after wrapping and tagging; with any role other than 2 the built
	        // object is dropped and false is returned.
	        if (NmsUtil.getServerRole() != 2) {
	            return false;
	        }
	        return NOCServerCommAPI.getInstance().sendData(sendDo,monitorID, priority);
		} catch (NotSerializableException e) {
			throw new RuntimeException(e); //should never occur
		}
    }

    public boolean sendDataObj(String operation,DataObject dataObject,int moduleId, String probe, int priority, String entityId, String entityType, String requestType) {
        if(NmsUtil.getServerRole()==2) {
            // Existing user properties are kept, and only the "Operation" key is added or
            // overwritten.
            Properties p = dataObject.getUserProperties();
            if (p == null) {
                p = new Properties();
            }
            p.setProperty("Operation", operation);
            dataObject.setUserProperties(p);
            setOperationType(operation, dataObject);
            dataObject.setNotificationType(moduleId);
            setRequestParams(dataObject, entityId, entityType, requestType);
            // Only on this branch is the local region id written on the object; the probe argument
            // is ignored here.
            dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            return NOCServerCommAPI.getInstance().sendData(dataObject,moduleId, priority);

        } else {
            String probeStr = "";
            if (probe == null) {
                Vector probeVec = OpmeeHandler.getInstance().getAllProbeNames();
                // With no probe given, all probe names from OpmeeHandler are joined, for example
                // "p1,p2"; an empty list gives "", the loop below never runs, and false is
                // returned.
                probeStr = probeVec.isEmpty() ? "" : joinWithCommas(probeVec);
            } else {
                probeStr = probe;
            }
            Properties p = dataObject.getUserProperties();
            boolean dataTransfer = false;
            if (p == null) {
                p = new Properties();
            }
            p.setProperty("Operation", operation);
            dataObject.setUserProperties(p);
            setOperationType(operation, dataObject);
            dataObject.setNotificationType(moduleId);
            setRequestParams(dataObject, entityId, entityType, requestType);
            try {
                // StringTokenizer skips empty tokens, so "p1,,p2" yields two sends.
                StringTokenizer strTok = new StringTokenizer(probeStr, ",");
                while (strTok.hasMoreTokens()) {
                    String probeName = strTok.nextToken();
                    // Each probe gets its own clone sent immediately, so per-peer handling cannot
                    // affect the next send; the value returned is the result of the last probe's
                    // send, so for "p1,p2" it comes from p2.
                    dataTransfer = SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObject.clone(), moduleId, true);
                }
                return dataTransfer;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }

    private boolean sendDataObj(String regionID,DataObject dataObj,int moduleID, boolean sendImmediately, String entityId, String entityType, String requestType){
        setRequestParams(dataObj, entityId, entityType, requestType);
        // The region id is used as the peer name, and only role 1 sends; no operation type or user
        // properties are set on this path.
        if(NmsUtil.getServerRole() == 1)
        {
            return SPPNOCHandler.getInstance().sendDataToPeer(regionID, dataObj, moduleID, sendImmediately);
        }
        return false;
    }

    private String joinWithCommas(Vector vec)
    {
          String probeStr = "";
          Enumeration e = vec.elements();
          while(e.hasMoreElements())
          {
              // Each element is appended through string concatenation, so a null element becomes
              // "null" instead of throwing.
              probeStr +=e.nextElement()+",";
          }
          // Removes the trailing comma: [a, b] builds "a,b," and returns "a,b"; an empty vector
          // returns "".
          probeStr = probeStr.equals("")?"":probeStr.substring(0, probeStr.length()-1);
          return probeStr;
    }

    /**
     * Sends an UpdateQuery through the NOC server connection.
     * @param updateQuery - UpdateQuery object to be sent
     * @param monitorID - Transfer ID of the UpdateQuery object passed in first Argument
     */
    public boolean sendUpdateQuery(UpdateQuery updateQuery ,int monitorID){
        return sendUpdateQuery(updateQuery, monitorID, 3);
    }

    public boolean sendUpdateQuery(UpdateQuery updateQuery ,int monitorID, int priority){
        return sendUpdateQuery(updateQuery, monitorID, priority, null, null, null);
    }

    public boolean sendUpdateQuery(UpdateQuery updateQuery ,int monitorID, int priority, String entityId, String entityType, String requestType){
        // Unlike sendDeleteCriteria, the role is checked before wrapping, so other roles return
        // false without building anything.
        if(NmsUtil.getServerRole() == 2)
        {
            try {
                DataObject sendDo = DataObjectUtil.getDataObject(updateQuery);
                // Marks the payload as an UPDATE_CRITERIA operation, the same type
                // setOperationType gives for the string "updateQuery".
                sendDo.setOperationType(DataObject.UPDATE_CRITERIA);
                setRequestParams(sendDo, entityId, entityType, requestType);
                return NOCServerCommAPI.getInstance().sendData(sendDo,monitorID, priority);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean sendIPSLAViewCreationEvent(String mapName, String sourceDevice, List targetDeviceList, String type, String customerID, String entityId, String entityType, String requestType){
        if(NmsUtil.getServerRole() == 2)
            {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("IPSLAViewCreationEvent");
            // The probe id is the batch start id turned into text; together with regionID it names
            // the sender for the receiving side.
            root.setAttribute("probeID", NmsUtil.getBatch_StartID()+"");

            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("mapName", mapName);
            request.setAttribute("sourceDevice", sourceDevice);
            // Targets are sent as one comma-joined attribute, so a device name that contains a
            // comma cannot be told apart from two devices.
            String deviceList = convertListToString(targetDeviceList);
            request.setAttribute("targetDeviceList", deviceList);
            request.setAttribute("type", type);
            request.setAttribute("customerID", customerID);
            root.appendChild(request);
            DataObject sendDo  = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, entityId, entityType, requestType);
            // The event always goes under IPSLA_MONITOR_DATA at priority 3, whatever the caller
            // passes; other roles return false.
            return  NOCServerCommAPI.getInstance().sendData(sendDo, DataTransferID.IPSLA_MONITOR_DATA, 3);
        }
        return false;
    }

    /**
     * Produces the same comma-joined form as joinWithCommas. A null list throws
     * NullPointerException.
     */
    private String convertListToString(List deviceList){
        Iterator it = deviceList.iterator();
        StringBuffer sbuff = new StringBuffer();
        while(it.hasNext()){
            // A null element throws NullPointerException here, where joinWithCommas would write
            // "null".
            sbuff.append(it.next().toString()+",");
        }
        String s = sbuff.toString();
        s = s.isEmpty() ? "" : s.substring(0,s.length()-1);
        return s;
    }

    public boolean sendIPSLADeleteEvent(String mapName,String symbol, String entityId, String entityType, String requestType){
        if(NmsUtil.getServerRole() == 2)
        {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("IPSLAViewDeleteEvent");
            root.setAttribute("probeID", NmsUtil.getBatch_StartID()+"");

            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("mapName", mapName);
            // The symbol attribute is left out instead of being written empty when no symbol is
            // given.
            if(symbol!=null){
                request.setAttribute("symbol", symbol);
            }
            root.appendChild(request);
            DataObject sendDo  = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, entityId, entityType, requestType);
            return NOCServerCommAPI.getInstance().sendData(sendDo, DataTransferID.IPSLA_MONITOR_DATA, 3);
        }
        return false;
    }

    public boolean sendFileFolderAlarm(Long id,long devId,int transferID, String entityId, String entityType, String requestType){
        if(NmsUtil.getServerRole() == 2)
        {
            Document doc = XmlParseUtil.createNewDocument();
            // The payload names the monitor and device in MonitorId and DeviceId; a null id is
            // written as the text "null".
            Element root = doc.createElement("AlarmDeleteEvent");
            root.setAttribute("probeID", NmsUtil.getBatch_StartID()+"");

            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("MonitorId", String.valueOf(id));
            request.setAttribute("DeviceId",String.valueOf(devId));
            root.appendChild(request);
            DataObject sendDo  = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, entityId, entityType, requestType);
            // Sent under the caller's transfer id at fixed priority 3, only with role 2.
            return NOCServerCommAPI.getInstance().sendData(sendDo,transferID,3);
        }
        return false;
    }
    
    

    public boolean sendQueryEvent(String query, int transferID) {
        // Defaults to priority 3 and no request params.
        return sendQueryEvent(query, transferID, 3, null, null, null);
    }
    
    public boolean sendQueryEvent(String query, int transferID, int priority, String entityId, String entityType, String requestType) {
    	if(NmsUtil.getServerRole() == 2)
    	{
    		
    		Document doc = XmlParseUtil.createNewDocument();
    		Element root = doc.createElement("QueryEvent");
    		root.setAttribute("probeID", NmsUtil.getBatch_StartID()+"");    		
    		root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
    		doc.appendChild(root);
    		Element request = doc.createElement("Element");
    		// The query text travels unchanged as a single XML attribute, and the DOM serializer
    		// escapes special characters.
    		request.setAttribute("Query", query);
    		root.appendChild(request);
    		DataObject sendDo  = DataObjectUtil.getDataObject(root);
    		setRequestParams(sendDo, entityId, entityType, requestType);
    		return NOCServerCommAPI.getInstance().sendData(sendDo,transferID, priority);
    	}
    	return false;
    }

    public void setOperationType(String operation, DataObject dObj) {
        // Matching ignores case; any other string, such as "delete", becomes DELETE_CRITERIA, and
        // a null operation throws NullPointerException.
        if(operation.equalsIgnoreCase("add")) {
            dObj.setOperationType(DataObject.ADD);
        } else if(operation.equalsIgnoreCase("update")) {
            dObj.setOperationType(DataObject.UPDATE);
        } else if(operation.equalsIgnoreCase("updateQuery")) {
            dObj.setOperationType(DataObject.UPDATE_CRITERIA);
        } else {
            dObj.setOperationType(DataObject.DELETE_CRITERIA);
        }
    }

    public void setRequestParams(DataObject dataObject, String entityId, String entityType, String requestType)
    {
        // Null arguments leave the object's current values as they are, so a later call with nulls
        // does not clear earlier tags.
        if(entityId != null){
            entityId = trimString(entityId);
            dataObject.setEntityId(entityId);
        }
        if(entityType != null){
            entityType = trimString(entityType);
            dataObject.setEntityType(entityType);
        }
        if(requestType != null){
            requestType = trimString(requestType);
            dataObject.setRequestType(requestType);
        }
    }

    private String trimString(String toBeTrimmed)
    {
        // Keeps at most the first 50 characters: a 60-character id is cut to 50, and a
        // 20-character id stays as it is.
        return toBeTrimmed.substring(0,Math.min(toBeTrimmed.length(),50));
    }


}
