/*
 * Periodically reports the probe's status to the central server from one lazily created instance.
 * Construction reads the interval, starts a one-thread scheduler and queues the first run five
 * seconds later. Each run sends a status request, records the region's last contact time on
 * success, and requeues itself after statusUpdateTime seconds. shutDown stops the scheduler and
 * clears the instance, so a later getInstance builds a new one.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

import org.w3c.dom.Element;

public class ProbeStatusUpdater implements Runnable {
    /**
     * Interval in seconds, replaced from settings at construction. A value set through
     * setStatusUpdateTime applies at the next rescheduling and in the next request's
     * UpdatePollInterval.
     */
    private int statusUpdateTime = 60;
    private boolean shutdown = false;
    Scheduler scheduler = null;
    private static ProbeStatusUpdater statusUpdater= null;
	
    private ProbeStatusUpdater() {
        initialize();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one scheduler.
     */
    public static synchronized ProbeStatusUpdater getInstance(){
        if(statusUpdater == null){
            statusUpdater = new ProbeStatusUpdater();
        }
        return statusUpdater;
    }
            
    private void initialize() {
        statusUpdateTime = NmsWrapperUtil.getProbeStatusUpdateInterval();

        try {
			scheduler = Scheduler.createScheduler("probeStatusUpdater",1);
			scheduler.start();
			scheduler.scheduleTask(this,System.currentTimeMillis() + 5000);
			OpManagerLogger.DISTOUT.log("Probe Status Updater Thread intiated",1);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
    }
    
    @Override
    public void run() {
        
        boolean centralCallSuccess = ITOMEEDataTransfer.getInstance().sendData(createStatusRequest(), DataTransferID.PROBE_STATUS, 0);
        if(centralCallSuccess){
            OpManagerLogger.DISTOUT.log("Region last contact time updated",4);
            DistributedProbeUtil.setLastUpdateTimeOfRegion();
        }
        // Requeues whether or not the send succeeded; with an interval of 60 the next run starts
        // 60000 ms after this one finishes sending.
        scheduler.scheduleTask(this, System.currentTimeMillis() + statusUpdateTime*1000);
    }
    
    private DataObject createStatusRequest(){
        Properties prop = new Properties();
        prop.put("RegionID",NOCServerCommAPI.getInstance().getRegionID());
        prop.put("ProbeStatusUpdate","true"); //No I18N
        prop.put("UpdatePollInterval",Integer.toString(statusUpdateTime)); //No I18N
        //Probe's current time, sent to central
        prop.put("regionCurrentTime", String.valueOf(System.currentTimeMillis())); //No I18N
        Element sendElt = XmlParseUtil.createNodeFromProperties(prop, "Status");//No I18N
        Element element = XmlParseUtil.createDocElement(sendElt);
        return DataObjectUtil.getDataObject(element);
    }
    
    public void setStatusUpdateTime(int interval){
        this.statusUpdateTime = interval;
    }
    
	public void shutDown() {
		shutdown = true;
		try {
			if(scheduler != null) {
			scheduler.stopThis();
			scheduler.cleanUp();
			}
		}
		catch(Exception e) {
		}
		statusUpdater = null;
	}        
}
