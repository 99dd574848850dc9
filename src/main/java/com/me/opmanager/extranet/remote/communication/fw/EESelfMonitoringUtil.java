/*
 * Registers the self-monitoring polled data and supplies the measurements and alerts behind it.
 * The single instance is built lazily by getInstance. It resolves host details and collects
 * monitor and instance names by reflecting over its own MONITOR_ and INSTANCE_ constants. It then
 * picks a test file path from the server role and adds any polled data the poll table lacks, after
 * waiting for PollAPI. The timing methods measure a central round trip, a serialized write of the
 * test file and a read of that same file, so a read only succeeds after a write. The event methods
 * compare a request with the severity of an existing alert, send an event only on a change of
 * state, and return true only when they raise one.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UnprocessedFileUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncUtil;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This is an util to add the required polling-data for probe/central's self-monitoring<br>
 * <br>The self-monitoring polled-data(i.e., with policyName EESelfMonitor) 
 * is added to the polleddata table in this class
 * <br>
 * <br>It also measures the central round trip time, the file write and file read time,
 * lists the unprocessed files and raises/clears the processing delay, unprocessed files
 * and BCP failure alerts.
 */
public class EESelfMonitoringUtil {

	//protocol of the self-monitoring polled data
	private static final String PROTOCOL = "EE_SM_POLL";

	//provides unique instance 
	private static EESelfMonitoringUtil eesmUtil = null;

	/** i.e., list of self-monitoring polled data to be added to polleddata table */
	private List pdNames = null;

	/** instances of each self-monitored polled data */
	private String[] instanceList = null;

	/**
	 * Set once by the constructor; hostName becomes the DNS name of every polled data added here.
	 */
	private String hostName = null;
	private String ipAddress = null;

	//private constructor instance
	private EESelfMonitoringUtil() {

		//intialize the data related to probe
		try{
			// An exception anywhere here skips every later step, leaving the remaining fields null
			// and no polled data added.
			hostName = InetAddress.getLocalHost().getHostName();
			ipAddress = InetAddress.getLocalHost().getHostAddress();

			pdNames = getPDs();
			instanceList = getInstanceList();
			// Role 1, which getPDs and getInstanceList also single out, keeps the test file under
			// buffer; every other role uses communication.
			String dir = (NmsUtil.getServerRole() == 1) ? "buffer" : "communication";
			testFilePath = FileHandler.getFilePath( dir + File.separator + "testFile.dmp" );
			//will add the polled data for the first time
			addSMPolledData();

		}catch(Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}

	}
	/**
	 * Although declared after the constructor, this initializer runs before the constructor body,
	 * so the path set there is not overwritten with null.
	 */
	private String testFilePath = null;

	/**
	 * This returns only instance for this class
	 * any class can call this function and can store the instance to re-use , i.e., later calls to this function will return the same instance
	 * @return instance of this class
	 */
	public static EESelfMonitoringUtil getInstance() {
		// The first call builds the instance, which blocks until PollAPI is initialized and
		// registers polled data; later calls return the stored instance.
		return (eesmUtil = (eesmUtil == null) ? new EESelfMonitoringUtil() : eesmUtil );
	}


	/**
	 * 
	 * This will return the pd's to be added to polleddata table
	 * @return a List of String containing PD component
	 */
	private List getPDs() {
		List toRet = new ArrayList();
		// field.get(null) only works for static fields, so instance fields throw inside the try
		// and are skipped after a stack trace.
		Field[] fields = this.getClass().getDeclaredFields();

		for( Field field : fields ){
			try{
				String id = field.getName();
				// On role 1 the result holds all four MONITOR_ values; on any other role it holds
				// only eeBasicMonitor. Order follows getDeclaredFields, which Java does not
				// specify.
				if(CENTRAL_ONE_HOUR_MONITORS.contains(id)){
					if( NmsUtil.getServerRole() == 1 ){
						toRet.add( field.get(null) );
					}
				}else if( id.contains("MONITOR_") ){
					toRet.add( field.get(null) );
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toRet;
	}

	public static final String MONITOR_EE_BASIC = "eeBasicMonitor";
	public static final String MONITOR_EE_UNPROCESSED = "eeUnProcessedFolderMonitor";
	public static final String MONITOR_EE_PROCESSING_DELAY = "EE last data processing monitor";

	public static final String INSTANCE_CENTRAL_LATENCY = "ROUND_TRIP_TIME";
	public static final String INSTANCE_STATE_FILE_WRITE = "FILE_WRITE";
	public static final String INSTANCE_STATE_FILE_READ = "FILE_READ";

	public static final String MONITOR_CENTRAL_BCP_ISSUE = "Central BCP Monitor";

	// holds both monitor names and the field names they are looked up by in getPDs()
	public static final List CENTRAL_ONE_HOUR_MONITORS = Arrays.asList( 
			new String[]{
				MONITOR_EE_UNPROCESSED,
				MONITOR_EE_PROCESSING_DELAY, 
				"MONITOR_EE_UNPROCESSED", 
				"MONITOR_EE_PROCESSING_DELAY",
				MONITOR_CENTRAL_BCP_ISSUE,
				"MONITOR_CENTRAL_BCP_ISSUE"} );

	/** waits until the pollapi is initialized and returns it */
	private PollAPI getPollAPI(){
		PollAPI pollAPI = null;
		try{
			pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			// Rechecks every 100 ms with no time limit, so the caller, the constructor included,
			// blocks until PollAPI exists and reports itself initialized; once found, the same
			// object is rechecked rather than fetched again.
			while ( pollAPI == null || !pollAPI.isInitialized() ){
				try{
					Thread.sleep(100);
					pollAPI = (pollAPI == null) ? (PollAPI) NmsUtil.getAPI("PollAPI") : pollAPI;
					OpManagerLogger.DAIO_ERR.log( "PollAPI : "+pollAPI,3);
				}catch(Exception ex) {
					OpManagerLogger.DAIO_ERR.logException(ex, 3);
				}
			}
		}catch(Exception ex) {
			OpManagerLogger.DAIO_ERR.logException(ex, 3);
		}
		return pollAPI;
	}

	/** adds the polled data objects to the polled data table , one for each name in the pdNames list */
	private void addSMPolledData(){

		OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil:: addSMPolledData", 3);

		PollAPI pollAPI = getPollAPI();

		Iterator itr = pdNames.iterator();
		String monitorName = "";
		// Names already in the table are skipped, so repeated runs add only missing monitors; if
		// the lookup fails it returns an empty map and every name is attempted.
		Set existingMonitors = getExistingEEPds().keySet();
		while(itr.hasNext()) {
			try{
				monitorName = (String) itr.next();
				if(existingMonitors.contains( monitorName  )) {
					OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.addEESelfMonitorPD() :: ["+monitorName+"] already exists in polleddata.",3);
					continue;
				}
				OpManagerLogger.DAIO_ERR.log("EESelfMonitoringUtil::  adding "+monitorName, 3);
				PolledData pd = new PolledData();
				pd.setAgent( "localhost" );
				// On role 2 the agent is replaced by the region ID from NOCServerCommAPI.
				if( NmsUtil.getServerRole() == 2 ){
					pd.setAgent( NOCServerCommAPI.getInstance().getRegionID() );
				}
				pd.setDnsName( hostName );
				pd.setName( monitorName );
				// The policy name must equal POLICY_NAME, which getExistingEEPds filters on, and
				// the OID must match the key deletePoller builds.
				pd.setPolicyName( "EESelfMonitor" );
				pd.setParentObj("localhost");
				pd.setOid( "2.2.1"+".16");
				pd.setId( PollMgr.getNextPollId());
				// The first poll is due 2 * 1 * 60 * 1000 = 120000 ms, two minutes, after
				// creation.
				pd.setTimeVal(System.currentTimeMillis()+(2 * 1 * 60 * 1000));
				pd.setProtocol( PROTOCOL );
				// The unprocessed-folder monitor is stored inactive; every other monitor starts
				// active.
				if(monitorName.equals("eeUnProcessedFolderMonitor")){
					pd.setActive(false);
				}else{
					pd.setActive(true);
				}
				// Monitors in CENTRAL_ONE_HOUR_MONITORS get period 3600 and the rest get 900; for
				// example, eeBasicMonitor gets 900.
				if(CENTRAL_ONE_HOUR_MONITORS.contains(monitorName)){
					pd.setPeriod(3600);
				}else{
					pd.setPeriod(900);
				}

				pollAPI.addPoll( pd );

				OpManagerLogger.DAIO_ERR.log("EE SelfMonitoringUtil::  added "+monitorName+" successfully",3);

			}catch(Exception ex) {
				// Each name has its own try, so a failed add is logged and the loop moves on to
				// the next name.
				OpManagerLogger.DAIO_ERR.logException(ex, 3);
				OpManagerLogger.DAIO_ERR.log("EE SelfMonitoringUtil:: Failed to add " + monitorName,3);	
			}
		}
	}


	public void deletePoller(String probeName){
		PollAPI  pollAPI = getPollAPI();

		// Joins eeBasicMonitor, the lower-cased probe name and the OID that addSMPolledData sets,
		// separated by tabs; for example, Probe1 gives eeBasicMonitor, probe1 and 2.2.1.16. A null
		// probeName throws before the try, out to the caller.
		String pollKey = MONITOR_EE_BASIC+"\t"+probeName.toLowerCase()+"\t2.2.1.16";

		try{
			pollAPI.removePoll(pollKey);
			OpManagerLogger.DISTOUT.log("EESelfMonitoring ProbePoller for "+probeName+" has been deleted ",3);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * This will get the existing self-monitoring PD's in the polleddata table
	 * @return map containing pd names as keys & the polled data as values
	 */
	private Map<String, PolledData> getExistingEEPds(){
		Map<String, PolledData> existingPDs = new HashMap<String, PolledData>();
		try{
			// When two entries share a name, the later one in the vector replaces the earlier in
			// the map.
			Vector<PolledData> pds = getPollAPI().getObjects("PolledData", getEESPOLLPDCriteria());
			if(pds!=null && !pds.isEmpty()){
				for(PolledData existingPD:pds){
					existingPDs.put(existingPD.getName(), existingPD);
					// Inactive entries are only logged and still count as existing, so
					// addSMPolledData will not re-add them.
					if(!existingPD.getActive()){
						OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil-PD " + existingPD.getName() + " status() is false ",3);
					}
				}
			}
			OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.getExistingEEPds() :: existingPDs :: "+existingPDs,3);
		}catch(Exception e){
			OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.getExistingEEPds() :: Error occured ",3);
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
		return existingPDs;
	}

	/**
	 * @return a criteria containing the self-monitoring policy name filter
	 */
	private Properties getEESPOLLPDCriteria(){

		Properties matchProp = new Properties();
		matchProp.setProperty("policyName", POLICY_NAME);

		// On role 1 only entries with agent localhost match, which is the agent addSMPolledData
		// sets on that role.
		if( NmsUtil.getServerRole() == 1 ){
			matchProp.setProperty("agent", "localhost");
		}
		return matchProp;

	}

	private static final String POLICY_NAME = "EESelfMonitor";


	/** provides a list containing the instance of each self-monitored polled data*/
	public String[] getInstanceList(){

		// Returns the array once the constructor has stored it; the constructor's own call finds
		// the field still null and builds it.
		if( instanceList != null ){
			return instanceList;
		}

		List<String> toRet = new ArrayList<String>();
		Field[] fields = this.getClass().getDeclaredFields();

		for( Field field : fields ){

			try{

				String id = field.getName();
				// Picks the three INSTANCE_ constants: on role 1 the result is FILE_WRITE and
				// FILE_READ, on other roles ROUND_TRIP_TIME as well, in getDeclaredFields order.
				if( id.contains("INSTANCE_") ){
					String val = (String)field.get(null);
					if( val.equals(INSTANCE_CENTRAL_LATENCY) ){

						// communication latency to be ignored for central server
						if( NmsUtil.getServerRole() == 1 ){
							continue;
						}

					}
					toRet.add( val );
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		String [] li = new String[ toRet.size() ];
		li = toRet.toArray( li );

		return li;

	}


	/** returns the total time taken(in ms) for a successfull connection check to the central */
	public double getCentralResponseTime(){

		double toRet = 0.0;
		try{
			// Measures wall-clock milliseconds around one checkConnection call; if it throws, 0.0
			// is returned, the same value an instant check would give.
			long startTime = System.currentTimeMillis();
			DistributedProbeUtil dpUtil = new DistributedProbeUtil();
			dpUtil.checkConnection();
			toRet = (System.currentTimeMillis() - startTime);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return toRet;

	}

	public double getFileWriteSpeed(){

		OutputStream fout = null;
		java.io.ObjectOutputStream out = null;
		
		// Builds a 1,000,000-character string and a vector of 10,000 references to it before the
		// timer starts, so only the write is timed. Java serialization writes a repeated object
		// once and back-references the rest, so the file holds one copy of the string plus
		// handles.
		StringBuilder sb = new StringBuilder(1000000);
		for(int i=0;i<1000000;i++){
			sb.append('a');
		}
		String s = new String(sb);
		Vector persistV = new Vector();
		for(int i=0;i<1000*10;i++) {
			persistV.add(s);
		}
		// Holds the start time until the write finishes, then the elapsed milliseconds.
		double writeTime = System.currentTimeMillis();
		try{
		
			String fileName = NmsWrapperUtil.smbFileFormat(testFilePath);
			

			FileHandler fHandle = new FileHandler(fileName);			
			// Creates the file first only when its share type is not 3, the network share is
			// reported disconnected and the file is missing.
			if(fHandle.getSharedFileType(fileName) != 3 && FileHandler.isNetworkShareDisconnected() && !fHandle.exists() ) {
				fHandle.createNewFile();
			} 
			
			fout = new FileHandler(fileName).getOutputStream();
			out = new java.io.ObjectOutputStream( fout );
			out.writeObject(persistV);			
			
			out.flush();
			
			// Elapsed time is taken after flush but before the streams close; any exception yields
			// 0.0 instead.
			writeTime = System.currentTimeMillis() - writeTime;
			return writeTime;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fout!=null) {
					fout.close();
				}
				if(out!=null) {
					out.close();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return 0.0;
	}

	public double getFileReadSpeed(){

		InputStream fin = null;
		ITOMObjectInputStream oin = null;
		Vector persistV = null;
		double readTime = System.currentTimeMillis();
		// Reads back the file that getFileWriteSpeed writes at testFilePath, so it must run after
		// a write; a missing or unreadable file throws and yields 0.0. The timing covers opening
		// the stream and deserializing the whole vector.
		File toRetFile = new File(testFilePath);

		try{
			
			fin = new FileHandler(NmsWrapperUtil.smbFileFormat(toRetFile.toString())).getInputStream();
			
			oin = new ITOMObjectInputStream( fin );
			persistV = (Vector) oin.readObject();
			
			readTime = System.currentTimeMillis() - readTime;
			return readTime;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(oin != null) {
					oin.close();
				}
				if(fin != null) {
					fin.close();
				}
				
				
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}
		
        	
	
		return 0.0;
	}

	/**
	 * 
	 * @return File list of unprocessed files
	 * This method receives the total number of unprocessed files along with region id and it's corresponding unprocessed files count.
	 */
	public HashMap<String, String> getUnprocessedFileList() {
		
		DataMgmtHandler dataMgmthandlerInstance = DataMgmtHandler.getInstance();
		// Category 2 is treated as the hourly cleanup interval and 3 as the daily one, and they
		// are passed daily first.
		long hourlydata = dataMgmthandlerInstance.getCleanupInterval(2);
		long dailydata = dataMgmthandlerInstance.getCleanupInterval(3);
		HashMap<String, String> map = UnprocessedFileUtil.getInstance().getUnprocessedFileList( dailydata, hourlydata );
		// The error entry is logged and removed, so callers receive only the counts.
		if(map.get("error") != null) {
			OpManagerLogger.DAIO_ERR.log(map.remove( "error" ),3);
		}
		OpManagerLogger.DAIO_ERR.log("unprocessed folder = "+map,4);
		return map;	
	}

	public static void sendMail(HashMap<String, String> map, String totalCount) {
		OpManagerLogger.DISTOUT.log("Sending unprocessed files list mail for mail for "+ map, 3);
		OpManagerUtil.getInstance().getActiveMailProps();
		try {			
			String mailSubject = NmsUtil.GetString("opmee.unprocessedfolder.file.subject");
			String mailMessage = "";
			// Writes one line per key, as key, two spaces, value, then a newline; for example,
			// {r1=5} gives "r1  5". HashMap iteration decides the line order.
			Iterator itr = map.keySet().iterator();
			while(itr.hasNext()) {
				String regionid = itr.next().toString();
				mailMessage = mailMessage + regionid + "  "+map.get( regionid )+"\n";
			}
			// The format arguments are product name, totalCount, the built lines and support
			// email, in places 0 to 3, and the mail is sent as PLAIN text.
			OpManagerUtil.getInstance().sendMail(MessageFormat.format(NmsUtil.GetString("opmee.unprocessedfolder.file.mail"),
					RebrandingUtil.getInstance().getRebrandProps().getProperty("productName"), totalCount, mailMessage,
					RebrandingUtil.getInstance().getRebrandProps().getProperty("supportEmail")),
					null, "PLAIN", null, mailSubject, null, null, null); 
		} catch (Exception e) {
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
	}


	public boolean createProcessingSlownessEvent(String probeName){
		boolean returnVal = false;
		try{
			// The alert is keyed by probeName plus _Processing_Delay; when no alert exists, the
			// current severity counts as clear.
			Alert alert = EventMgr.getFaultMgr().getAlert(probeName+"_Processing_Delay");
			int severity = SeverityInfo.getInstance().getClear();
			if( alert != null ){
				severity = alert.getSeverity();	
			}
			String text = "";			
			// The cases are checked in order. No pending files for the probe clears the alert. A
			// probe that is up while pending files exist raises severity 1. Any remaining file
			// clears. Clearing an alert that is already clear, or raising one already at 1,
			// returns false without an event.
			if( !EEDataSyncUtil.getInstance().hasPendingFiles( probeName ) ){
				if(SeverityInfo.getInstance().isClear(severity)){
					OpManagerLogger.DAIO_ERR.log("For Probe :: "+probeName+" the Processing slowness alert is already in Clear state",4);
					return false;
				}else{
					severity = SeverityInfo.getInstance().getClear();
					text = MessageFormat.format(  NmsUtil.GetString("opmee.processing.delay.clear"), OpmeeHandler.getInstance().getProbeDisplayName( probeName ));
				}
			}else if( DistributedNocUtil.getInstance().isProbeUp( probeName ) && EEDataSyncUtil.getInstance().hasPendingFiles() ){
				if(severity == 1){
					OpManagerLogger.DAIO_ERR.log("Probe Processing already in Critical state alert not raised.",4);
					return false;
				}else{
					//will generate alert to be sent 
					severity = 1;
					text = MessageFormat.format(  NmsUtil.GetString("opmee.processing.delay.alert"), OpmeeHandler.getInstance().getProbeDisplayName( probeName ));
					returnVal = true;
				}
			}else if( EEDataSyncUtil.getInstance().hasAnyFile() ){
				if(SeverityInfo.getInstance().isClear(severity)){
					OpManagerLogger.DAIO_ERR.log("For Probe :: "+probeName+" the Processing slowness alert is already in Clear state",4);
					return false;
				}else{
					severity = SeverityInfo.getInstance().getClear();
					text = MessageFormat.format(  NmsUtil.GetString("opmee.processing.delay.clear"), OpmeeHandler.getInstance().getProbeDisplayName( probeName ));
				}
			}else{
				return false;
			}
			// Only a raise returns true; a clear sends the event but returns false.
			OpManagerServerUtil.generateEvent("localhost",//hostname
					severity,//severity
					probeName + "_Processing_Delay", //eventID
					"Probe", //modulename
					text, //message
					"PROCESSING_SLOWNESS", //alarmKey
					OpmeeHandler.getInstance().getProbeDisplayName( probeName ), //hostname only
					"PROCESSING_SLOWNESS", //alarmkey
					-1L );
		}catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex,3);
		}
		return returnVal;
	}

	public boolean createUnProcessedFolderEvent(String totalCount){
		boolean returnVal = false;
		try{
			Alert alert = EventMgr.getFaultMgr().getAlert("Central_ArchiveFiles_Unprocessed");
			int severity = SeverityInfo.getInstance().getClear();
			
			if( alert != null ) { 
				severity = alert.getSeverity();
			}
			String text = ""; 
			// Only the exact string 0 clears. Any other value, including null or 00, raises
			// severity 1 with the count in the text, unless the alert is already at 1.
			if("0".equals(totalCount)){
				if(SeverityInfo.getInstance().isClear(severity)){
					OpManagerLogger.DAIO_ERR.log("Unprocessed event Previous state is clear alert not raised."+totalCount,4);
					return false;
				}else{
					severity = SeverityInfo.getInstance().getClear();
					text = NmsUtil.GetString("opmee.unprocessedfolder.file.clear");
				}
			}else{
				if(severity == 1){
					OpManagerLogger.DAIO_ERR.log("Unprocessed event Previous state is critical alert not raised."+totalCount,4);
					return false;
				}else{
					//will generate alert to be sent 
					severity = 1;
					text = MessageFormat.format(NmsUtil.GetString("opmee.unprocessedfolder.file.alert"),totalCount);
					returnVal = true;
				}
			}
			OpManagerServerUtil.generateEvent("OpManager",//hostname
			severity,//severity
			"Central_ArchiveFiles_Unprocessed", //eventID
			"SelfMonitoring", //modulename
			text, //message
			"Central_ArchiveFiles_Unprocessed", //alarmKey
			"OpManager", //hostname only
			"Central_ArchiveFiles_Unprocessed", //alarmkey
			-1L );
		}catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex,3);
		}
		return returnVal;
	}

	public boolean createBCPFailureEvent(int bcpErrorCode) {
		boolean returnVal = false;
		try{
			// The severity and ALARMCODE property of any existing SQL_BCP_Error alert decide
			// whether an event is sent.
			Alert alert = EventMgr.getFaultMgr().getAlert("SQL_BCP_Error");
			int severity = SeverityInfo.getInstance().getClear();
			String alarmCode = "";
			String previousAlarmCode = "";
			if( alert != null ){
				severity = alert.getSeverity();
				previousAlarmCode = alert.getProperties().getProperty("ALARMCODE");
			}
			String message = ""; 
			if(bcpErrorCode == 0) {
				if(SeverityInfo.getInstance().isClear(severity)) {
					return false;
				} else {
					severity = SeverityInfo.getInstance().getClear();
					message = NmsUtil.GetString("webclient.bcp.alert.clear");
					alarmCode = "BCP_Working_Properly";
				}
			} else {
				// Codes 1 to 4 pick a message and alarm code; any other non-zero code leaves both
				// empty and still goes on to the raise check.
				if(bcpErrorCode == 1) {
					message = NmsUtil.GetString("UnableToStartMessage_BCP_Files_Missing");
					alarmCode = "BCP_Files_Missing";
				} else if(bcpErrorCode == 2) {
					message = NmsUtil.GetString("UnableToStartMessage_BCP_Not_Running");
					alarmCode = "BCP_Not_Running";
				} else if(bcpErrorCode == 3) {
					message = NmsUtil.GetString("UnableToStartMessage_Windows_Authentication_Fails");
					alarmCode = "BCP_Windows_Authentication_Failure";
				} else if(bcpErrorCode == 4) {
					message = NmsUtil.GetString("UnableToStartMessage_BCP_Version_Mismatch");
					alarmCode = "BCP_Version_Mismatch";
				}
				// A repeat is suppressed only when the alert is at 1 with the same code. For
				// example, a critical BCP_Not_Running followed by code 3 raises again as
				// BCP_Windows_Authentication_Failure and returns true. A missing previous code
				// never matches.
				if(severity == 1 && alarmCode.equalsIgnoreCase(previousAlarmCode)) {
					OpManagerLogger.DAIO_ERR.log("BCP failure event previous state is critical. Hence alert is not raised."+previousAlarmCode,4);
					return false;
				} else {
					//will generate alert to be sent 
					severity = 1;
					returnVal = true;
				}
			}
			OpManagerServerUtil.generateEvent("OpManager",
					severity, 
					"SQL_BCP_Error",
					"SelfMonitoring",
					message,
					alarmCode,
					"OpManager",
					"SQL_BCP_FILE");
		}catch(Exception ex){
			OpManagerLogger.DAIO_ERR.logException(ex,3);
		}
		return returnVal;
	}


	public static void sendMail(int bcpErrorCode) {
		OpManagerLogger.DISTOUT.log("Sending BCP failure mail for bcpErrorCode "+ bcpErrorCode, 3);
		OpManagerUtil.getInstance().getActiveMailProps();
		try {			
			String mailSubject = NmsUtil.GetString("webclient.bcp.failure.mail.subject");
			String mailMessage = "";
			// Uses the same code-to-message mapping as createBCPFailureEvent; for 0 or any other
			// code the message is empty. The format arguments are product name, message and
			// support email, and the mail is sent as HTML.
			if(bcpErrorCode == 1) {
				mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Files_Missing");
			} else if(bcpErrorCode == 2) {
				mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Not_Running");
			} else if(bcpErrorCode == 3) {
				mailMessage = NmsUtil.GetString("UnableToStartMessage_Windows_Authentication_Fails");
			} else if(bcpErrorCode == 4) {
				mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Version_Mismatch");
			}
			OpManagerUtil.getInstance().sendMail(null,
					MessageFormat.format(NmsUtil.GetString("webclient.bcp.failure.mail"), RebrandingUtil.getInstance().getRebrandProps().getProperty("productName"), mailMessage, RebrandingUtil.getInstance().getRebrandProps().getProperty("supportEmail")),
					"HTML", null, mailSubject, null, null, null); 
		} catch (Exception e) {
			OpManagerLogger.DAIO_ERR.logException(e, 3);
		}
	}

}
