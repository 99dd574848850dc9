/*
 * Runs a data comparison between a central server and its probes through one singleton that holds
 * every SyncHandler. On central, startSync collects each handler's data for a probe and sends it
 * over. The probe, receiving it through setRequest and handleSync, runs the issue rectifiers
 * first, then has each sync handler compare central's data with its own and act on the result, and
 * returns those maps. Back on central, handleSync stores the reply for the report, lets each
 * handler act on its part and clears the probe's throttle entry.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EEDataSyncHandler implements ModuleListener
{
	/**
	 * In minutes: runs repeat every 720 minutes, that is twelve hours, starting 30 minutes after
	 * the scheduler is set up.
	 */
	private static final long SYNC_HANDLER_INTERVAL=720;
	private static final long SYNC_HANDLER_INITIAL_DELAY=30;

	private static EEDataSyncHandler handler=null;
	/**
	 * Probe name to the millisecond time a full request was last sent; startSync refuses another
	 * within 15 minutes, and a handled reply removes the entry.
	 */
	private Map<String, Long> lastRequestTime= new HashMap<>();
	/**
	 * Keyed by handler class name, or by table key for table-wise handlers; insertion order fixes
	 * the run order, and registering the same key again replaces the earlier handler.
	 */
	private Map<String, SyncHandler> syncHandlers=new LinkedHashMap<>();

	/**
	 * Run before the sync handlers; doSyncAction only compares for keys found in syncHandlers, so
	 * these are never passed to compareData.
	 */
	private Map<String, SyncHandler> issueRectifiers=new LinkedHashMap<>();

	private EEDataSyncHandler()
	{
		initializeHandlers();
		try
		{
			// The listener is registered with one of two transport APIs, chosen by the server role
			// value; a failure is logged and construction carries on.
			if(NmsUtil.getServerRole() == 1)
			{
				SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
			}
			else if(NmsUtil.getServerRole() == 2)
			{
				NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
			}
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to register for the data sync", e);
		}

		// The periodic sync starts only on a central server, and only when the JVM property
		// performSync is exactly "true".
		if("true".equals(System.getProperty("performSync", "false")) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral))
		{
			initializeScheduler();
		}
	}

	private void initializeHandlers()
	{
		// Registration order is run order: the rectifier first, then devices, interfaces, alerts,
		// PD and the table-wise handlers.
		registerForSyncIssueRectification(new WrongIDSyncHandler());
		
		registerForSyncHandling(new DeviceSyncHandler());
		registerForSyncHandling(new InterfaceSyncHandler());
		registerForSyncHandling(new AlertSyncHandler());
		registerForSyncHandling(new PDSyncHandler());
		
		loadTableWiseSyncHandler();

	}

	
	private void loadTableWiseSyncHandler(){
		try{
			String key=null;
			for(Iterator iterator=TableWiseSyncDetails.getInstance().table.keySet().iterator();iterator.hasNext();){
				key=(String) iterator.next();
				String[] data=TableWiseSyncDetails.getInstance().table.get(key);
				// Many TableWiseSyncHandler instances share one class, so each is registered under
				// its table key instead of the class name.
				registerForSyncHandling(key,new TableWiseSyncHandler(key,data[0],data[1]));
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Synchronized, so the constructor with its registrations and scheduler runs only once.
	 */
	public static synchronized EEDataSyncHandler getInstance()
	{
		return handler=handler==null ? new EEDataSyncHandler() : handler;
	}

	public void initializeScheduler()
	{
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		Runnable syncHandlerScheduler = () -> {
			getProbeListAndStartSync();
		};
		// The Thread is only handed to the executor as a Runnable, so its run method executes on
		// the executor's single thread and the Thread itself is never started.
		Thread SyncHandlerThreadScheduler = new Thread(syncHandlerScheduler, "Thread-syncHandlerScheduler");

		executorService.scheduleAtFixedRate(SyncHandlerThreadScheduler, SYNC_HANDLER_INITIAL_DELAY, SYNC_HANDLER_INTERVAL, TimeUnit.MINUTES);
		OpManagerLogger.DISTOUT.log("Data Sync Scheduler Initialised",1);
	}

	public void getProbeListAndStartSync()
	{
		// Joins every probe's PROBEID into one comma-separated string, the format startSync
		// splits; probes 3 and 7 give "3,7".
		List probeList=OpmeeHandler.getInstance().getProbeList();
		String probeId = "";
		for (Iterator it = probeList.iterator(); it.hasNext();)
		{
			HashMap probeData = (HashMap) it.next();
			if(probeId.equals(""))
			{
				probeId = probeData.get("PROBEID").toString();
			}
			else
			{
				probeId = probeId+","+probeData.get("PROBEID");
			}
		}
		OpManagerLogger.DISTOUT.log("DataSync Initiated for the list of probes :: "+probeId,1);
		startSync(probeId, false);
	}



	/**Register SyncHandler to start Sync*/
	public void registerForSyncHandling(SyncHandler object)
	{
		syncHandlers.put(object.getClass().getName(),object);
	}
	public void registerForSyncHandling(String className, SyncHandler object){
		syncHandlers.put(className, object);
	}
	/**Register SyncHandler that rectifies inconsistencies before sync data is compared*/
	public void registerForSyncIssueRectification(SyncHandler object)
	{
		issueRectifiers.put(object.getClass().getName(),object);

	}

	/**
	 * Synchronized only while the worker thread is created and started; the sync itself runs on
	 * that thread, so the caller returns at once.
	 */
	public synchronized void handleSync(DataObject dataObject){
		
		Map<String, Map> data = (Map) dataObject.getObjectData();

		String regionID = dataObject.getRegionID();
		Properties dataProps=dataObject.getUserProperties();
		
		// Report-only when the property holds the string "true"; results are then gathered and
		// sent, but no performAction and no extra device sync runs.
		boolean isReportAlone=dataProps.get("isReportAlone") !=null &&  "true".equals(dataProps.get("isReportAlone"));

		try {
			
			OpManagerLogger.DISTOUT.log("Sync data request recevied",1);
			OpManagerLogger.DISTOUT.log("Does the PerformAction configured :: "+!isReportAlone,1);

			Runnable syncHandler = () -> {
				if(NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe){
					try{
	
						// The probe finds its own ID from its region ID, and each handler's
						// getData uses that ID.
						long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(NOCServerCommAPI.getInstance().getRegionID());

						Map dataMap = new HashMap();
						for(Map.Entry<String, SyncHandler> entry : issueRectifiers.entrySet())
						{
							doSyncAction(entry, probeID, data, dataMap, isReportAlone);

							String className= entry.getKey();
						
							// After doSyncAction has stored the rectifier's probe-side map and,
							// unless report-only, acted on it, central's entries are merged into
							// that map, replacing matching keys, so the reply holds both sides.
							Map centralData=data.get(className);
							Map probeData =(Map) dataMap.get(className);
							probeData.putAll(centralData);
						}
						
						for (Map.Entry<String, SyncHandler> entry : syncHandlers.entrySet())
						{
							// Each sync handler compares central's map with the probe's own, and
							// the resulting operation map is what goes back.
							doSyncAction(entry, probeID, data, dataMap,isReportAlone);
						}
	
						DataObject dObj= DataObjectUtil.getDataObject(dataMap);
						dObj.setRegionID(regionID);
						dObj.setUserProperties(dataProps);
	
						ITOMEEDataTransfer.getInstance().sendData(dObj, getModuleID(), 0);
						
						if (!isReportAlone) {
							try{
								// Runs only after a full request, when NCMEEUtil reports a valid
								// installation and the server role is 2; its failure is logged
								// separately, since the reply has already been sent.
								if(NCMEEUtil.getInstance().isValidInstallation() && NmsUtil.getServerRole() == 2){
									RESTApiQueryUtil.getInstance().syncProbeDevicesToCentral();
								}
							}
							catch(Exception exx){
								OpManagerLogger.DISTERR.fail("Exception in NCMEE Sync Operation", exx);
							}
						}
	
			}catch(Exception e1){
				e1.printStackTrace();
			}
				
		}
		else if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)
		{	
			// Central stores the reply under its region ID, the probe name set in startSync, and
			// generateReport later reads it by that name.
			EEDataSyncUtil.getInstance().addOrUpdateRow(regionID, "Data received from Probe ", data);
			if (!isReportAlone) {
				for (Map.Entry<String, Map> entry : data.entrySet()) {
					String className = entry.getKey();
					Map centralData = entry.getValue();
					// Only keys of registered sync handlers act; rectifier results are stored but
					// not acted on here.
					if (syncHandlers.containsKey(className)) {
						SyncHandler handle = syncHandlers.get(className);
						handle.performAction(centralData);
					}
				}
			}
		}

		// Reached on both sides; on central it removes the probe-name entry recorded by startSync,
		// lifting the 15-minute block before it runs out.
		lastRequestTime.remove(regionID);
		};
		Thread syncHandlerThread = new Thread(syncHandler, "SyncHandler-"+regionID);
		syncHandlerThread.start();

		}
		catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
		}

	}

	/**
	 * Fills one handler's entry in dataToBeReturned. On a probe, a registered sync handler gets
	 * compareData(central map, own data); rectifiers, and any call on central, just get getData.
	 * Unless report-only, the handler then acts on that same map.
	 */
	private void doSyncAction(Map.Entry entry,long probeID,Map dataFromCentral, Map dataToBeReturned,boolean isReportAlone){
		String className = (String) entry.getKey();
		SyncHandler handle = (SyncHandler) entry.getValue();
		Map syncMap= null;
		if (NmsUtil.isProbe && syncHandlers.containsKey(className))
		{
			syncMap = handle.compareData((Map) dataFromCentral.get(className), handle.getData(probeID));
		}
		else
		{
			syncMap= handle.getData(probeID);
		}
		OpManagerLogger.DISTOUT.log("Sync data "+(syncMap),4);
		dataToBeReturned.put(className, syncMap);
		if (!isReportAlone) {
			handle.performAction(syncMap);
		}

	}

	public String startSync(String probeIDs){
		return startSync(probeIDs, false);
	}
	/**
	 * Handles each probe ID in turn. A probe that is down, has pending files or got a full request
	 * within 15 minutes gets an error message for the client and is skipped. A null or blank probe
	 * name returns at once, and later IDs are not processed.
	 */
	public synchronized String startSync(String probeIDs, boolean isReportAlone)
	{
		String[] probeIDsList = probeIDs.split(",");

		for(String probeId : probeIDsList)
		{
			String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
			try {	
				OpManagerLogger.DISTOUT.log("Start Sync involked for Probe "+probeName,1);
	
				if(probeName==null || probeName.trim().equals("")){
					OpManagerLogger.DISTOUT.log("Sync not started since Probe Name is Empty or null :: "+probeName,1);
					return "";
				}
				if (!DistributedNocUtil.getInstance().isProbeUp(probeName)) {
					DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg3"),  OpmeeHandler.getInstance().getProbeDisplayName(probeName)));
					OpManagerLogger.DISTERR.fail("Probe " + probeName + " is down so unable to send request ", null);
				}
				else if (EEDataSyncUtil.getInstance().hasPendingFiles(probeName) && EEDataSyncUtil.getInstance().hasPendingFiles()) {
					DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg1"), OpmeeHandler.getInstance().getProbeDisplayName(probeName)));
					OpManagerLogger.DISTERR.fail(" Unable to send request to Probe :: since Probe has pending files", null);
				}
				else if(!isReportAlone && lastRequestTime.containsKey(probeName) && lastRequestTime.get(probeName) > (System.currentTimeMillis()-(15*60*1000))){
					DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg2"), OpmeeHandler.getInstance().getProbeDisplayName(probeName)));
					OpManagerLogger.DISTERR.fail(" Unable to send request to Probe :: " + probeName + " since a previous request is in progress ::  " + lastRequestTime.get(probeName), null);
				}
				else{
					Map data=new HashMap();
	
					long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
					for(Map.Entry<String, SyncHandler> entry : issueRectifiers.entrySet()) {
						// With no central data to pass, each rectifier only reads its data and,
						// unless report-only, acts on it.
						doSyncAction(entry, probeID, null, data, isReportAlone);
					}
					for(Map.Entry<String, SyncHandler> entry : syncHandlers.entrySet()) 
					{
						String className = entry.getKey();
						SyncHandler handle = entry.getValue();
						// Sync handlers only read here; comparing and acting happen on the probe.
						data.put(className,  handle.getData(probeID));
					}
					OpManagerLogger.DISTOUT.log("Start Sync involked for Probe "+probeName+" Data created in Central :: ",1);
		
					DataObject dObj = DataObjectUtil.getDataObject(data);
					Properties dataProps=new Properties();
					EEDataSyncUtil.getInstance().addOrUpdateRow(probeName, "Request send to Probe", null);
					
					if (isReportAlone) {
						dataProps.put("isReportAlone", "true");						
					}
					dObj.setUserProperties(dataProps);
					// The region ID carries the probe name; the probe echoes it back, and central
					// uses it as its report and throttle key.
					dObj.setRegionID(probeName);
					ITOMEEDataTransfer.getInstance().sendData("add", dObj, getModuleID(), probeName);
					// Recorded only after the send completes without an exception.
					lastRequestTime.put(probeName, System.currentTimeMillis());
				}
			}
			catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurred ", e);
			}
		}
		return "";
	}

	public int getModuleID()
	{
		// The same ID is used to register for notifications and to send data, so requests and
		// replies both reach this listener.
		return DataTransferID.SYNC_DATA;
	}

	public Properties setRequest(DataObject dataObject)
	{
		handleSync(dataObject);
		// The acknowledgement goes back as soon as handleSync has started its worker thread,
		// before the sync finishes.
		return EEFrameworkUtil.sendACKResponse();
	}

	public void shutDown()
	{
	}

	public void generateReport(String probeID, HttpServletRequest request, HttpServletResponse response)
	{
		String file = null;
		String fileName = null;
		String probe = OpmeeHandler.getInstance().getProbeName(probeID);
		// Only a probe ID other than "-1" gets a file name, built from the current millis and the
		// probe's display name inside the temp directory.
		if (!"-1".equals(probeID))
		{
			fileName = "DiagnosticsReport_" + System.currentTimeMillis() + "_"+ OpmeeHandler.getInstance().getProbeDisplayName(probe) + ".xls";
			file = FileConstants.OPM_TEMP_DIR + File.separator + fileName;
		}

		XSSFWorkbook wb = new XSSFWorkbook();
		Map<String,Map> data = EEDataSyncUtil.getInstance().getReportData(probe);
		for(Map.Entry<String, Map> entry : data.entrySet()) {
			String className = entry.getKey();
			Map centralData = entry.getValue();
			SyncHandler handle= null;
			// Stored keys may belong to either registry, so the handler comes from syncHandlers or
			// else from the rectifiers, and its module name becomes the sheet name.
			if (syncHandlers.containsKey(className))
			{
				handle = syncHandlers.get(className);
			}
			else
			{
				handle= issueRectifiers.get(className);
			}
		
			XSSFSheet sheet = null;
			try
			{
				sheet = wb.createSheet(handle.getModule());
				handle.addDataInReport(wb, sheet, centralData);
			}
			catch (Exception e)
			{
				// A failing module is logged, and the remaining modules still get their sheets.
				OpManagerLogger.DISTERR.fail("Error occurred :: for Module :: " + handle.getModule() + " :: " , e);
			}
		}

		XLUtil xlUtil = new XLUtil();
		// The workbook is encrypted into the file, then written to the response as a spreadsheet
		// download.
		xlUtil.encryptXLSX(wb, file, "Temp Reports");
		XLUtil.saveFile(file, fileName, response, "application/vnd.ms-excel", "Temp Reports");
	}

	private void performSelfRepair() {
		
	}
}
