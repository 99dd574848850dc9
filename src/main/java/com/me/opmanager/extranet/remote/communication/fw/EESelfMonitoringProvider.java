/*
 * Handles self-monitoring polls by dispatching each polled entry on its name. For eeBasicMonitor
 * it stores one sample for each instance name (ROUND_TRIP_TIME, FILE_READ, FILE_WRITE) with values
 * taken from EESelfMonitoringUtil. The other known names ask EESelfMonitoringUtil to create events
 * for unprocessed files, for each probe's last data processing and for the central BCP error code,
 * and to send mail when it says so. Unknown names are only logged.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.dbchecks.CentralDBChecks;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class EESelfMonitoringProvider implements ProtocolProvider {

	/**
	 * Entries are handled in order inside one try block, so an exception from one entry skips the
	 * rest of the batch and is only printed.
	 */
	@Override
	public void collectData(Vector pdatas) {
		try
		{
			@SuppressWarnings("unused")
			ArrayList properties            = new ArrayList();
			Enumeration<PolledData> enu    = pdatas.elements();
			while (enu.hasMoreElements()) {
				PolledData pd  = enu.nextElement();				
				performAction(pd);
			}
		}catch(Exception ex ){
			ex.printStackTrace();
		}

	}
	
	public void performAction(PolledData pd) {
		String name = pd.getName();
		double value=0.0;
		switch (name) {
			case "eeBasicMonitor" :
				String[] list = EESelfMonitoringUtil.getInstance().getInstanceList();
				for( String instance : list ){
					// Each instance gets its own CollectedInfo stamped with the poll's agent and
					// the current time, then goes to StoreData.
					CollectedInfo colInfo = new CollectedInfo();
					colInfo.setAgent(pd.getAgent());
					colInfo.setTime(System.currentTimeMillis());
				   switch (instance) {
					case "ROUND_TRIP_TIME":
						value = EESelfMonitoringUtil.getInstance().getCentralResponseTime(); 
					   break;
					case "FILE_READ":
						value = EESelfMonitoringUtil.getInstance().getFileReadSpeed(); 
					   break;
					case "FILE_WRITE":
						value = EESelfMonitoringUtil.getInstance().getFileWriteSpeed(); 	   
					   break;
					}
				   colInfo.setValue(pd, value, instance);
				   new StoreData(colInfo);
				 }
				break;
			case "eeUnProcessedFolderMonitor" :
				HashMap<String, String> map = EESelfMonitoringUtil.getInstance().getUnprocessedFileList();
				// The total is taken out of the map so that sendMail gets the remaining entries
				// and the total as separate arguments.
				String totalCount  = map.remove("totalFilesCount");
				boolean sendMail = EESelfMonitoringUtil.getInstance().createUnProcessedFolderEvent(totalCount);
				if(sendMail){
					EESelfMonitoringUtil.getInstance().sendMail(map, totalCount);
				}
				break;
			case "EE last data processing monitor":
				// Runs one slowness check for each probe name that OpmeeHandler returns.
				Vector probeList = OpmeeHandler.getInstance().getAllProbeNames();
				for( int index=0; index<probeList.size();index++){
					EESelfMonitoringUtil.getInstance().createProcessingSlownessEvent((String)probeList.get(index));
				}
				break;
			case "Central BCP Monitor": 
					int bcpErrorCode = CentralDBChecks.getInstance().getCentralBCPErrorCode();
					// sendMail is reused from the folder case; mail goes out only when
					// createBCPFailureEvent returns true.
					sendMail = EESelfMonitoringUtil.getInstance().createBCPFailureEvent(bcpErrorCode);
					if(sendMail){
						EESelfMonitoringUtil.getInstance().sendMail(bcpErrorCode);
					}
				break;	
			default:
				OpManagerLogger.DISTOUT.log("Unwanted PD = " + name + ", Unable to Process.", 3);
				break;
			}
		}
}
