/*
 * Receives NFA device notifications from probes on the NFA_DEVICE_DETAILS channel and dispatches
 * them by operation type. setRequest adds the DataObject's region ID to the notification map under
 * "regionId", and every handler reads the region from that entry. Device additions and runtime
 * config updates go to CentralDeviceReceiver. Count details and two regional properties go to
 * CentralUtil. The device and config paths then reload license count caches, and on an MSP central
 * that is not an RMM central they also update per-customer element counts. Every request is
 * acknowledged; the lazily built singleton registers on construction.
 */
package com.me.opmanager.itomee.nfa.noc;

import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.central.CentralDeviceReceiver;
import com.adventnet.opmeenfa.service.central.CentralUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMEENFADeviceDetailsListener implements ModuleListener{

	/**
	 * Read without a lock on the fast path of getInstance and set under the class lock. shutDown
	 * sets it back to null.
	 */
	private static OPMEENFADeviceDetailsListener instance = null;

	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");//No I18N

	public static final String OPERATION_TYPE_STRING = "OperationType";//No I18N
	public static final String RESOURCE_OBJECT_STRING = "ResourceObject";//No I18N
	public static final String ADDITIONAL_PARAMETERS_STRING = "AdditionalParameters";	//No I18N

	public static final int OPERATION_10MIN_NEW_DEVICE_DETAILS = 1;
	public static final int OPERATION_1MIN_DEVICE_CONFIG_DETAILS = 2;
	public static final int NFA_COUNT_DETAILS = 3;
	public static final int OPERATION_IMMEDIATE_DEVICE_CONFIG_DETAILS = 4;
	public static final int OPERATION_PROBE_126275MIGRATION_STATUS = 51;
	public static final int OPERATION_HIGHPERF_CSTORE_VERSION = 52;

	private OPMEENFADeviceDetailsListener(){
		registerForResponse();
	}

	/**
	 * Double-checked creation. If an instance exists it is returned at once. Otherwise the null
	 * check is repeated inside the class lock, so a caller that waited on the lock reuses the
	 * instance built by the first caller instead of constructing and registering another.
	 */
	public static OPMEENFADeviceDetailsListener  getInstance(){
		if(instance!=null){
			return instance;
		}
		synchronized (OPMEENFADeviceDetailsListener.class) {
			if(instance==null){
				instance = new OPMEENFADeviceDetailsListener();
			}
		}
		return instance;
	}

	private void registerForResponse(){
		try
		{
			OPMEENFALOGGER.info("Registering OPMEENFADeviceDetailsListener from OPMEE NFA Addon");
			SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NFA_DEVICE_DETAILS, this);
		}
		catch (Exception e) {
			e.printStackTrace();//No I18N
		}
	}

	@Override
	public int getModuleID() {
		return DataTransferID.NFA_DEVICE_DETAILS;
	}

	@Override
	public void shutDown() {
		SPPNOCHandler.getInstance().deRegister(DataTransferID.NFA_DEVICE_DETAILS);
		instance = null;
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
		String regionId = dataObject.getRegionID();
		if(regionId != null){
			// When the DataObject has no region ID, the key is never added, and each handler reads
			// null as its region.
			notifyMap.put("regionId", regionId);//No I18N
		}
		// A missing OperationType entry fails on unboxing with a NullPointerException before any
		// handler runs.
		int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
		switch (operationType) {

		case OPERATION_10MIN_NEW_DEVICE_DETAILS:{
			handleAddRouter(notifyMap);
			break;
		}

		case OPERATION_1MIN_DEVICE_CONFIG_DETAILS:{
			handleConfigDetails(notifyMap);
			break;
		}
		
		case NFA_COUNT_DETAILS:{
            handleUpdateCount(notifyMap);
            break;
        }
		
		case OPERATION_IMMEDIATE_DEVICE_CONFIG_DETAILS:{
			handleImmediateConfigDetails(notifyMap);
			break;
		}
		
		case OPERATION_PROBE_126275MIGRATION_STATUS:{
            handle126275MigrationStatus(notifyMap);
            break;
        }
		
		case OPERATION_HIGHPERF_CSTORE_VERSION:{
            handleHighPerfCStoreVersion(notifyMap);
            break;
        }
		// Unknown operation codes are skipped but still acknowledged.
		default:{
			break;
		}
		}
		return EEFrameworkUtil.sendACKResponse();
	}

	@SuppressWarnings("unchecked")
	private void handleAddRouter(HashMap<String, Object> notifyMap){
		String regionId = (String) notifyMap.get("regionId");//No I18N
		// The payload must be a LinkedHashMap. A plain HashMap here throws ClassCastException
		// outside the try block, which ends setRequest without the cache reloads.
		LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String,Object> )notifyMap.get(RESOURCE_OBJECT_STRING);//No I18N
		HashMap<String, Object> additionalParams = (HashMap<String,Object>)notifyMap.get(ADDITIONAL_PARAMETERS_STRING);//No I18N
		OPMEENFALOGGER.log(Level.INFO, "Going to handle 10 Min scheduler - add device");//No I18N
		try{
			CentralDeviceReceiver.getInstance().updateDeviceDetails(regionId, deviceDetailsMap, additionalParams);
		}catch(Exception e){
			e.printStackTrace();
			return;
		} finally {
			NetFlowUtil.getInstance().populateCache();
			LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			// Only an MSP central that is not an RMM central updates element counts. It records
			// action "Add" for product "NFA", for the customer that getCustomerIDVsProbeName
			// returns for this region.
			if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
				MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Add", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0);//No I18N
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handleConfigDetails(HashMap<String, Object> notifyMap){
		String regionId = (String) notifyMap.get("regionId");//No I18N
		LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String,Object> )notifyMap.get(RESOURCE_OBJECT_STRING);//No I18N
		HashMap<String, Object> additionalParams = (HashMap<String,Object>)notifyMap.get(ADDITIONAL_PARAMETERS_STRING);//No I18N
		OPMEENFALOGGER.log(Level.INFO, "Going to handle 1 Min scheduler - runtime config update");//No I18N
		try{
			CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(deviceDetailsMap, additionalParams);
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
		finally {
			LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
			if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
				// Records "Manage Update" instead of "Add". Unlike handleAddRouter, this path does
				// not repopulate the NetFlowUtil cache.
				MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Manage Update", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0);//No I18N
			}
		}

	}
	
	/**
	 * Same body as handleConfigDetails apart from its log text. It is reached through operation
	 * code 4 instead of 2.
	 */
	@SuppressWarnings("unchecked")
    private void handleImmediateConfigDetails(HashMap<String, Object> notifyMap){
        String regionId = (String) notifyMap.get("regionId");//No I18N
        LinkedHashMap<String, Object> deviceDetailsMap = (LinkedHashMap<String,Object> )notifyMap.get(RESOURCE_OBJECT_STRING);//No I18N
        HashMap<String, Object> additionalParams = (HashMap<String,Object>)notifyMap.get(ADDITIONAL_PARAMETERS_STRING);//No I18N
        OPMEENFALOGGER.log(Level.INFO, "Going to handle immediate - runtime config update");//No I18N
        try{
            CentralDeviceReceiver.getInstance().updateRuntimeConfigDetails(deviceDetailsMap, additionalParams);
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }
        finally {
            LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount("Manage Update", OpmeeHandler.getInstance().getCustomerIDVsProbeName(regionId), "NFA", null, 0);//No I18N
            }
        }

    }
	
	private void handle126275MigrationStatus(HashMap<String, Object> notifyMap){
		 String regionId = (String) notifyMap.get("regionId");
		 // The payload must be an Integer, and any other type throws a ClassCastException.
		 Integer currentStatus = (Integer) notifyMap.get(RESOURCE_OBJECT_STRING);
	     try {
	            // Stored as text under a fixed regional property key. A status of 3 is saved as
	            // "3", and a null status becomes "null" through String.valueOf.
	            CentralUtil.getInstance().updateRegionalProperties(regionId, "PROBE_126275MIGRATION_STATUS",  String.valueOf(currentStatus));
	        } 
	        catch (Exception e) {
	         e.printStackTrace();
	        }
	        
	}
	
	private void handleHighPerfCStoreVersion(HashMap<String, Object> notifyMap){
        String regionId = (String) notifyMap.get("regionId");
        String version = (String) notifyMap.get(RESOURCE_OBJECT_STRING);
        try {
               // The version string is passed on unchanged, including null.
               CentralUtil.getInstance().updateRegionalProperties(regionId, "PROBE_HIGHPERF_CSTORE_VERSION",  version);
           } 
           catch (Exception e) {
            e.printStackTrace();
           }
           
   }
	
	 private void handleUpdateCount(HashMap<String, Object> notifyMap){
	        String regionId = (String) notifyMap.get("regionId");
	        // The cast does not check the key and element types. A map with other types only fails
	        // when CentralUtil reads its entries.
	        HashMap<Integer,Long[]> countDetailsMap = (HashMap<Integer,Long[]>) notifyMap.get(RESOURCE_OBJECT_STRING);
	        // A null or empty map returns quietly, with no log and no regional update.
	        if(countDetailsMap == null || countDetailsMap.isEmpty()){
	            return;
	        }	        
	        try {
	            // Because the arguments go in an Object array, the message is only formatted when
	            // FINER logging is enabled.
	            OPMEENFALOGGER.log(Level.FINER, "RegionID : {0}, countDetailsMap : {1} ", new Object[]{regionId,countDetailsMap});
	            CentralUtil.getInstance().updateRegionalCountDetails(regionId, countDetailsMap);
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }

}
