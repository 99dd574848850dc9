/*
 * Mirrors polling changes between this regional server and the central server. The other side's
 * add, modify and remove requests for polled data arrive through setRequest and are applied to the
 * local poll manager, with times shifted by the region's time difference. Local polled-data events
 * queue their properties in inQ. The single-thread scheduler's run drains that queue, every 60
 * seconds or sooner once 200 entries wait. Polling-object deletes and period changes are sent at
 * once. getInstance builds and initializes the singleton; registerWithPollAPI must run separately
 * before PollAPI events arrive and before shutDown can deregister.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollUnitObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

public class RegionalPollUnitObserver implements ModuleListener, PollUnitObserver, Runnable{
    
    /**
     * Shared singleton; shutDown clears it so the next getInstance builds and initializes a fresh
     * observer.
     */
    public static RegionalPollUnitObserver observer = null;
    
    /**
     * Pending PolledData properties added by update; run swaps the whole list for a new one under
     * syncObj rather than clearing it.
     */
    private ArrayList inQ = new ArrayList();
    private Object syncObj = new Object();
    private Scheduler scheduler = null;
    /**
     * Set only by registerWithPollAPI and used by shutDown to deregister.
     */
    PollAPI api = null;
    
    /**
     * initialize runs only when the instance is first created, so registration and scheduler start
     * happen once per singleton.
     */
    public static synchronized RegionalPollUnitObserver getInstance() {
        if(observer == null) {
            observer = new RegionalPollUnitObserver();
            observer.initialize();
        }
        return observer;
    }
    
    public void initialize(){
        try{
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.POLLED_DATA, this);
            scheduler = Scheduler.createScheduler("RegionalPollUnitObserver_QHandler", 1);
            scheduler.start();
            // The first queue flush happens one minute after start; run then reschedules itself.
            scheduleTask(60000l);
        }catch (Exception exp) {
            exp.printStackTrace();
        }
    }
    
    public void registerWithPollAPI() {
        try {
            api = (PollAPI) NmsWrapperUtil.getAPI("PollAPI");
            api.register(this);  
        } catch(Exception ex) {
            ex.printStackTrace();            
        }        
    }
    
    
    
    /**
     * Handles polled-data changes sent from the other side. A deleted parent object short-circuits
     * with an ACK carrying the "11 ::" message. The "type" property is removed before the
     * properties are copied onto the PolledData, so it never becomes a polled-data attribute.
     */
    public Properties setRequest(DataObject dataObj) {
        Element elt = dataObj.getElementData();
        Properties pdProp = XmlParseUtil.getProperties(elt);
        String parentObj = pdProp.getProperty("parentObj");
        if(parentObj != null && RegionalTopoListener.getInstance().isManagedObjectDeleted(parentObj)) {
            OpManagerLogger.DISTERR.fail("Parent Object : "+parentObj+" deleted. Hence PolledData updation not handled",null);
            return EEFrameworkUtil.sendACKResponse("11 :: Parent Object : "+parentObj+" deleted. Hence PolledData updation not handled");
        }
        String type = (String)pdProp.remove("type");
        PolledData pd = new PolledData();
        TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        long timeDiff = 0l;
        RegionalServerInfo rsInfo= null;
        // A lookup failure leaves rsInfo null, so timeDiff stays 0 and times are applied
        // unshifted.
        try
        {
            rsInfo = (RegionalServerInfo)topoApi.getByName(NOCServerCommAPI.getInstance().getRegionID());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(rsInfo != null)
        {
            timeDiff = rsInfo.getTimeDiff();
        }
        String lastTimeValue = pdProp.getProperty("lastTimeValue");
        if(lastTimeValue != null){
            // Shifts the sender's timestamp into local time, for example a lastTimeValue of 1000
            // with a timeDiff of 50 becomes 1050.
            lastTimeValue = Long.parseLong(lastTimeValue)+timeDiff + ""; 
            pdProp.setProperty("lastTimeValue", lastTimeValue);
        }
        pd.setProperties(pdProp);
        // The plain PolledData is built first only to read the multiple flag; it is then rebuilt
        // as a MultiplePolledData from the same properties.
        if(pd.getIsMultiplePolledData()) {
            pd = new MultiplePolledData();
            pd.setProperties(pdProp);
        }
        // The change is applied in memory only (save flag off), matching the false flag passed to
        // modifyPoll and removePoll.
        pd.setSave(false);
        pd.setTimeVal(pd.getTimeVal()+timeDiff);
        // Each action has its own try block, so a failing poll-manager call is printed and an ACK
        // is still returned.
        try {
            if(type.equals("ADDED")) {
                Collector.pollmgr.addPoll(pd);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
            try {
                if(type.equals("MODIFIED")) {
                    PolledData tmpPD = Collector.pollmgr.getPolledData(pd.getKey());
                    // A MODIFIED request for a key the poll manager does not hold is ignored
                    // instead of being added.
                    if(tmpPD != null) {
                    Collector.pollmgr.modifyPoll(pd,false);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        try {
            if(type.equals("REMOVED")) {
                Collector.pollmgr.removePoll(pd, false);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    
    /**
     * Queues local polled-data changes for the other side. The SelfMonitoring and FOSSelfMonitor
     * policies are never forwarded. The community is blanked before the properties leave this
     * server.
     */
    public void update(int type, PolledData pd) {
        if("SelfMonitoring".equals(pd.getPolicyName())||"FOSSelfMonitor".equals(pd.getPolicyName())){
            return;
        }
        Properties pdProp = pd.getProperties();
        pdProp.setProperty("community","");
        pdProp.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
        String graphId = pd.getGraphID();
        if(graphId != null) {
            pdProp.setProperty("GRAPHID", graphId);
        }
        // Event codes 22, 21 and 26 set ADDED, MODIFIED and REMOVED; any other code queues the
        // properties without a type.
        if(type == 22) {
            pdProp.setProperty("type", "ADDED");
        }
        if(type == 21) {
            pdProp.setProperty("type", "MODIFIED");
        }
        if(type == 26) {
            pdProp.setProperty("type", "REMOVED");
        }
        // Logs from a copy of the properties, so the entry that goes onto the queue is not the
        // object being read here.
        Properties debugProps  = (Properties)pdProp.clone();
        MonitoringLogger.printLog(1, "RegionalPDObs :: RegionID | "+debugProps.get("regionID")+" | "+ debugProps.get("type")+" | "+debugProps.get("id") + " | "+debugProps.get("GRAPHID")+" | "+ debugProps.get("name") + "\t"+ debugProps.get("agent") + "\t"+ debugProps.get("oid") + " | "+debugProps);
        synchronized(syncObj) {
            inQ.add(pdProp);
        }
        // Once 200 entries wait and fewer than two tasks are scheduled, a flush is pulled forward
        // to 100 ms instead of waiting for the minute cycle.
        if(inQ.size()>=200 && scheduler.getNumTasks() < 2) {
            scheduleTask(100l);
        }
    }
    
    /**
     * Polling-object events are sent immediately rather than queued. Code 33 sends a DELETE by
     * name. Code 32 sends updatePO only when the CommonCriteria properties hold a non-empty
     * pollingPeriod; anything else returns silently.
     */
    public void update(int type,PollingObject po) {
        OpManagerLogger.DISTOUT.log("RegionalPollUnitObserver >> update call is invoked for type :: "+type,4);
        if(type == 33) {
            Properties props = new Properties();
            props.setProperty("pollingObjectName",po.getName().trim());
            props.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
            props.setProperty("type", "DELETE");
            try {
                Element ele = XmlParseUtil.createNodeFromProperties(props,"PollingObject");
                sendData(ele);
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else if(type == 32){
            try{
                Properties props = new Properties();
                props.setProperty("pollingObjectName",po.getName().trim());
              Properties poProps = (Properties)po.getProperties().get("CommonCriteria");
              if(poProps == null)
              {
                  return;
              }
              String pollPeriod = poProps.get("pollingPeriod")!=null?(String)poProps.get("pollingPeriod"):null;
              if(pollPeriod != null && !pollPeriod.equals(""))
              {
              props.setProperty("pollingPeriod",pollPeriod);
              props.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
              props.setProperty("type", "updatePO");
              Element ele = XmlParseUtil.createNodeFromProperties(props,"PollingObject");
              sendData(ele);
              OpManagerLogger.DISTOUT.log("PollingObject update call sent to Central :: " +props,4);
              }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    public void update(Vector v) {
    }
        
    
    public void update(XMLNode node) {
    }
    
    public int getModuleID() {
        return DataTransferID.POLLED_DATA;
    }
    
    /**
     * Undoes both registrations and clears the singleton; without registerWithPollAPI the api call
     * throws, and the exception is printed.
     */
    public void shutDown() {
        try {
            api.deRegister(this);
            scheduler.removeTask(this);
        }catch (Exception exp) {
            exp.printStackTrace();
        }
        NOCServerCommAPI.getInstance().deRegister(DataTransferID.POLLED_DATA);
        observer = null;
    }
    
    /**
     * Wraps the node in its own document before converting it to the framework DataObject.
     */
    private void sendData(Element ele) {
        Element element = XmlParseUtil.createDocElement(ele);
        DataObject dataObj = DataObjectUtil.getDataObject(element);
        ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.POLLED_DATA, 1);
    }
    /**
     * Converts a persistence DataObject to the framework type; a conversion failure is logged
     * before the send.
     */
    public void sendDO(com.adventnet.persistence.DataObject dObj) {
        DataObject sendDo = null;
        try {
            sendDo = DataObjectUtil.getDataObject(dObj);
        } catch(Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to send monitor data to CENTRAL_SERVER : "+dObj.toString(),e);
        }
        ITOMEEDataTransfer.getInstance().sendData(sendDo, DataTransferID.POLLED_DATA, 1);
    }
    
    /**
     * Swapping the list under the lock lets update keep adding while this thread sends. Each entry
     * becomes one PolledData node and one separate send.
     */
    public void run() {
        try {
        ArrayList processQ = null;
            synchronized(syncObj) {
                processQ = inQ;
                inQ = new ArrayList();
            }
            for(int i=0;i<processQ.size();i++) {
                Properties pdProps = (Properties)processQ.get(i);
                Element elt = XmlParseUtil.createNodeFromProperties(pdProps,"PolledData");
                sendData(elt);
            }
            processQ = null;
        } finally {
            if(scheduler.getNumTasks() == 0) {
                scheduleTask(60000l);
            }
        }
    }
    /**
     * The scheduler takes an absolute time, so the delay is added to the current clock.
     */
    private void scheduleTask(long delay) {
        scheduler.scheduleTask(this, System.currentTimeMillis()+delay);
    }
}
