/*
 * Forwards topology changes from this regional server to the central server, tagging each message
 * with the region ID. The behaviour it plugs into AbstractTopoNotifier decides which updates are
 * sent (initialCheck), how they are sent, and how objects are added and timestamped. Construction
 * registers for the TOPOLOGY module and caches the region ID. registerWithTopoAPI must be called
 * separately to receive local topology events. sendBulkData packs many devices into one
 * TopologyBulk message.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.remote.communication.di.AbstractTopoNotifier;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegionalTopoListener extends AbstractTopoNotifier{
    /**
     * The constructor is public, so instances outside getInstance also register for notifications.
     */
    public RegionalTopoListener() {
        this.initialize();
    }
    
    public static RegionalTopoListener handle = null;
    /**
     * Cached region ID; initialCheck fetches it again if it was still null at initialize.
     */
    String regionID = null;
    
    public static synchronized RegionalTopoListener getInstance() {
        if(handle == null) {
            handle = new RegionalTopoListener();
        }
        return handle;
    }
    
    public void initialize() {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.TOPOLOGY,this);
            regionID = NOCServerCommAPI.getInstance().getRegionID();
        }catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    /**
     * Registers both as a TopoAPI observer and as a topo listener.
     */
    public void registerWithTopoAPI() {
        try {
            NmsWrapperUtil.registerWithTopoAPI(this);
            NmsWrapperUtil.getTopoAPI().addTopoListener(this);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
   
    /**
     * Decides whether an update is forwarded. For "StatusPollEnabled Update", a lone modified key
     * means nothing else changed, so it is dropped; otherwise statusPollEnabled is removed from
     * modifiedKeys and the rest is sent. For "Property Update", the update is dropped only when
     * statusPollEnabled is the sole modified key. For requests starting with "Added", webNMS is
     * set to the region ID.
     */
    public boolean initialCheck(String name, Properties serverProp) {
        final String requestID = serverProp.getProperty("requestID");
        Vector modifiedKeys = (Vector)serverProp.get("modifiedKeys");
        if(requestID.equals("StatusPollEnabled Update")) {
            if(modifiedKeys.size() == 1) {
                return false;
            }else{
                modifiedKeys.removeElement("statusPollEnabled");
            }
        }else if(requestID.equals("Property Update")){
            if(modifiedKeys.size() == 1 && modifiedKeys.contains("statusPollEnabled")) {
                return false;
            }
        }
        if(requestID.startsWith("Added")) {
            if(regionID == null) {
                regionID = NOCServerCommAPI.getInstance().getRegionID();
            }
            serverProp.setProperty("webNMS",regionID);
        }
        return true;
    }
    /**
     * Like the two-argument sendData, but also passes the entity id, type and request type to the
     * transfer layer.
     */
    public void sendData(Element elt, String regionName, String entityId, String entityType, String requestType) {
        elt.setAttribute("region", NOCServerCommAPI.getInstance().getRegionID());
        DataObject dataObj = DataObjectUtil.getDataObject(elt);
        ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.TOPOLOGY, 1,entityId,entityType,requestType);
    }

    public void sendData(Element elt, String regionName) {
        elt.setAttribute("region", NOCServerCommAPI.getInstance().getRegionID());
        DataObject dataObj = DataObjectUtil.getDataObject(elt);
        ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.TOPOLOGY, 1);
    }
    
    /**
     * Identical to sendData except that it passes 3 instead of 1 to the transfer layer.
     */
    public void sendDataAtLast(Element elt, String regionName) {
        elt.setAttribute("region", NOCServerCommAPI.getInstance().getRegionID());
        DataObject dataObj = DataObjectUtil.getDataObject(elt);
        ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.TOPOLOGY, 3);
    }
    
    /**
     * Each device becomes one Topology child whose single Properties value encodes every key and
     * value. For example {name=a, type=b} gives "name#opmp#a#opmpp#type#opmp#b#opmpp#", in
     * whatever order the Properties iterate. An empty list still sends an empty TopologyBulk.
     */
    public void sendBulkData(List<OpManagerObject> devicesList) {
        Properties objProp = null;
        Document doc = XmlParseUtil.createNewDocument();
        Element elem = XmlParseUtil.createNode(doc, new Properties(), "TopologyBulk");
        doc.appendChild(elem);
        for(OpManagerObject opmObj : devicesList) {
            objProp = opmObj.getProperties();
            StringBuffer sb = new StringBuffer();
            for(Map.Entry entry : objProp.entrySet()) {
                sb.append(entry.getKey());
                sb.append("#opmp#");
                sb.append(entry.getValue());
                sb.append("#opmpp#");
            }
            Properties opmProp = new Properties();
            opmProp.setProperty("Properties", sb.toString());
            Element devElem = XmlParseUtil.createNode(doc, opmProp, "Topology");
            // Records the concrete class of each object in the message.
            devElem.setAttribute("implClassName", opmObj.getClass().getName());
            elem.appendChild(devElem);
        }
        elem.setAttribute("region", NOCServerCommAPI.getInstance().getRegionID());
        elem.setAttribute("requestID", "BulkAdded");
        DataObject dataObj = DataObjectUtil.getDataObject(elem);
        ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.TOPOLOGY, 1);
    }
    
    /**
     * Stamps the update and change times with the current time before adding the object; an add
     * failure is printed and not rethrown.
     */
    public void addObject(ManagedObject obj, String region) {
        obj.setStatusUpdateTime(System.currentTimeMillis());
        obj.setStatusChangeTime(System.currentTimeMillis());
        try {
            NmsWrapperUtil.getTopoAPI().addObject(obj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the flag as given.
     */
    public boolean isStatusPollEnabled(boolean val) {
        return val;
    }
    
    /**
     * The region and object are ignored; the status change time is always the local current time.
     */
    public long getStatusChangeTime(ManagedObject obj, String region) {
        return System.currentTimeMillis();
    }
    
    public long getStatusUpdateTime(ManagedObject obj, String region) {
        return System.currentTimeMillis();
    }
    
    
    public int getModuleID() {
        return DataTransferID.TOPOLOGY;
    }
    
    /**
     * Returns the incoming data unchanged.
     */
    public DataObject getData(DataObject dataObj) {
        return dataObj;
    }
    
    /**
     * The TopoAPI unregister is skipped when no TopoAPI is available; handle is cleared even if
     * deregistration throws.
     */
    public void shutDown() {
        try {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.TOPOLOGY);
            if(NmsWrapperUtil.getTopoAPI() != null) {
                NmsWrapperUtil.getTopoAPI().unregister(this);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        handle = null;
    }

}
