/*
 * Polls regional servers as a ProtocolProvider. collectData checks out each named topology object,
 * works out a status from how long ago its session last updated, and hands it to checkProbeStatus.
 * When that status changes, checkProbeStatus raises an up or down event, sends mail, updates probe
 * state and caches, and saves the object. The shared flag isCountDifferent records whether any
 * probe changed during the pass, and after the loop one connection-status message goes to the
 * client. Each checked-out object is unlocked in finally, even when it is skipped or fails.
 */
package com.me.opmanager.extranet.remote.topo.server.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RegionalServerTester implements ProtocolProvider {

	/**
	 * Fetched again for every probe, and read by checkProbeStatus when it saves the updated
	 * object.
	 */
	private TopoAPI api = null;
	/**
	 * Built up across every checkProbeStatus call in one collectData pass, then reset before the
	 * client is notified.
	 */
	private boolean isCountDifferent = false;

    public void collectData(Vector pdatas) {
        for (int i = 0; i < pdatas.size(); i++) {
			String probeName = (String) pdatas.elementAt(i);
            api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			RegionalServerInfo regionalObj = null;
			try {
                regionalObj = (RegionalServerInfo) api.checkOut(probeName);
                // On an MSP central server, unmanaged probes are not checked; the continue still
                // runs finally, so the object is unlocked.
                if (NmsUtil.isMSPCentral && regionalObj != null && !regionalObj.getManaged()) {
					continue;
				}
				checkProbeStatus(regionalObj);
			} catch (Exception e) {
				e.printStackTrace();
				// An exception skips only this probe; the finally block unlocks it and the pass goes on.
				continue;
			} finally {
				try {
					api.unlock(regionalObj);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// At most one notification is sent per pass, however many probes changed.
		if (isCountDifferent) {
			isCountDifferent = false;
			try {
				DistributedNocUtil.getInstance().sendConnectionStatustoClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void checkProbeStatus(RegionalServerInfo regionalObj) {
		String name = regionalObj.getName();

        String displayName = regionalObj.getDisplayName();
		SPPNOCHandler handler = SPPNOCHandler.getInstance();
		SPPNOCSession session = handler.getSession(name);
		long updateTime = session.getLastUpdateTime();
		long currentTime = System.currentTimeMillis();

		// Seconds since the session's last update, truncated; a gap of 125,400 ms gives 125.
		int updatedTimeDiff = (int) ((currentTime - updateTime) / 1000);
		int previousStatus = regionalObj.getStatus();
		int status = getStatusOfRegional(regionalObj.getPollInterval(),updatedTimeDiff);
		boolean isStatusDiff = DistributedNocUtil.getInstance().changeStatus(status, name);
		// Once set, the flag stays true for the rest of the pass.
		isCountDifferent = isCountDifferent ? true: isStatusDiff;
        boolean statusUpdateOccurred = false;
        
        // If the stored status is 4 and the new status is not clear, only the cache is marked
        // down. No event is raised and the stored status is not rewritten, so this branch is taken
        // again on every later non-clear pass.
        if (previousStatus == 4 && !NmsWrapperUtil.getSeverityInfo().isClear(status)) {
            OpmeeHandler.getInstance().updateProbeStatusCache(name, false);
            statusUpdateOccurred = true;
        }
		else if (status != previousStatus) {
			isCountDifferent = true;
			InputEvent eventObj = new InputEvent();
			Properties eventProp = new Properties();
			eventProp.put("entity", name);
			eventProp.put("source", name);
            eventProp.put("displayName", displayName);
			eventProp.put("severity", Integer.toString(status));
            eventProp.put("category", "Probe");
            eventProp.put("webNMS", name);
			if (NmsWrapperUtil.getSeverityInfo().isClear(status)) {
				eventProp.put("text", NmsUtil.GetString("Communication with the Central Server has been restored"));
				eventProp.put("EVENTTYPE", "Probe Communication Reestablished");
                eventProp.put("ALARMCODE", "PROBE_UP_" + name);
                RegionalServerHandler.getInstance().updateProbeState(OpmeeHandler.getInstance().getCustomerIDVsProbeName(name), name, "Success"); //No I18N
                OpmeeHandler.getInstance().updateProbeStatusCache(name, true);
			} else {
				RMEUtil.getFormatedTimeString(updatedTimeDiff - regionalObj.getPollInterval());
				// The down text carries the session's last update time as a date.
				eventProp.put("text", MessageFormat.format(NmsUtil.GetString("webclient.central.communicationlost"), new Date(session.getLastUpdateTime())));
				eventProp.put("EVENTTYPE", "Probe Communication Lost");
				eventProp.put("ALARMCODE", "PROBE_DOWN_" + name);
                    RegionalServerHandler.getInstance().updateProbeState(OpmeeHandler.getInstance().getCustomerIDVsProbeName(name), name, "Probe down"); //No I18N
                    OpmeeHandler.getInstance().updateProbeStatusCache(name, false);
			}
			eventProp.getProperty("text");
			eventProp.put("time", currentTime +"");
			eventObj.setProperties(eventProp);
            EventAPI eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
            try {
                String alarmCode = (String) eventProp.get("ALARMCODE");
                // The mail type follows the alarm code prefix chosen above: PROBE_UP means
                // running, anything else means down.
                boolean isRunning = alarmCode.contains("PROBE_UP") ? true : false;
				eventAPI.addEvent(eventObj);
                if (isRunning) {
                    DistributedProbeUtil.sendMail(name, regionalObj.getDisplayName(), updateTime, DistributedProbeUtil.RUNNING, -1, -1);
                } else {
                    DistributedProbeUtil.sendMail(name, regionalObj.getDisplayName(), updateTime, DistributedProbeUtil.DOWN, -1, -1);
                }
            } catch (Exception ex) {
				OpManagerLogger.DISTERR.fail("Exception while adding event for DMS obj"+ex.getMessage(),null);
			}
			// Saving the new status makes it the previousStatus for the next pass. A failed save
			// is logged, and the cache is still reinitialised.
			try {
				regionalObj.setStatus(status);
				api.updateObject(regionalObj, true, true);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Exception while updating probe status from RS tester for probe : " + name, e);
			}
            statusUpdateOccurred = true;
		}

        // The cache is rebuilt at most once per probe check, and only after a change.
        if (statusUpdateOccurred) {
            OpmeeHandler.getInstance().reInitializeCache();
        }
	}

	/**
	 * A probe is clear while its gap is under twice the poll interval, otherwise severity 1. With
	 * a 300 s interval, 599 s is clear and 600 s gives 1.
	 */
	private int getStatusOfRegional(int pollInterval,long updatedTimeDiff) {
		if(updatedTimeDiff < (2 * pollInterval)) {
			return (SeverityInfo.getInstance()).getClear();
		}
		return 1;
	}

}
