/*
 * Tracks the acknowledgement status of each data item and file and writes it to the database in
 * batches. Callers record status in requestCacheMap, keyed by DataID or file ID, and queue keys
 * per table in insertMap and deleteMap. Every 10 seconds, dbOperation swaps those queues out under
 * the instance lock and passes the keys, with the cache, to EEACKUtil for the actual writes and
 * deletes. probeMap collects per-probe acknowledgements, which getACKforProbe hands out once. On a
 * probe (role 2), the DataID counter resumes from the highest number already stored.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.itomee.OpmeeDistributionHandler;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EEACKHandler
{

	/**
	 * EEACKUtil reads the rows to write from this map by key, which is why updateStatus ignores
	 * any ID that is not cached.
	 */
	private Map<String,EEDataRequestStatusCache>requestCacheMap = new ConcurrentHashMap<String,EEDataRequestStatusCache>();
	
	/**
	 * Pending keys per table name. dbOperation replaces both maps wholesale, so they are only
	 * changed inside synchronized methods or blocks.
	 */
	private Map<String,List> insertMap = new ConcurrentHashMap<String,List>();
	private Map<String,List> deleteMap = new ConcurrentHashMap<String,List>();
	
	/**
	 * Maps a probe name to a status code, and that status code to the IDs acknowledged with it.
	 */
	private Map<String,Map<Integer,List>> probeMap = new ConcurrentHashMap<String,Map<Integer,List>>();
	
	/**
	 * Counter behind getDataID; it starts at 0 unless loadDataID replaces it.
	 */
	private AtomicLong dataID = new AtomicLong(0);

	private Thread ackDBOperationThread = null;
	private ScheduledFuture scheduledTask = null;
	private ScheduledExecutorService executorService = null;

	private static EEACKHandler handler = null;

	/**
	 * Avoiding direct instances
	 */
	private EEACKHandler(){
		doInitialize();
	}

	/**
	 * Lazily creates the single instance; the first call also starts the 10-second database
	 * writer.
	 */
	public static synchronized EEACKHandler getInstance(){
		return handler == null ? handler = new EEACKHandler():handler;
	}

	private void doInitialize(){
		executorService = Executors.newSingleThreadScheduledExecutor();
		ackDBOperationThread = new Thread(dbOperationRunnable, "Thread-ACKDBOperationHandler");
		// The Thread object is only used as a Runnable here, so dbOperation runs on the executor's
		// own thread: once at once, then every 10 seconds.
		scheduledTask = executorService.scheduleAtFixedRate(ackDBOperationThread, 0L, 10, TimeUnit.SECONDS);
		// Only a probe moves failed data to the database and resumes the DataID counter; elsewhere
		// the counter starts from 0, so the first ID number is 1.
		if(NmsUtil.getServerRole() == 2){
		    EEACKUtil.getInstance().moveFailedDataToDataBase();
		    loadDataID();
		}
		OpManagerLogger.DISTOUT.log("EE Acknowledgement framework is Initialized.. ",1);
	}

	/**
	 * Merges the given status entries into the cache, replacing any entries with the same keys.
	 */
	public void addAllCache(Map newData){
		requestCacheMap.putAll(newData);
	}

	/**
	 * DataIDs have the form region_number. From the newest row (by DataCreatedtime) of EEDTStatus,
	 * the current audit table and EEDTFailures, the number after the last underscore is taken, and
	 * the largest becomes the counter. Example: newest IDs R_40 and R_42, plus an empty table,
	 * give 42; the increment at the end makes it 43, and the next getDataID returns R_44. If all
	 * three tables are empty, the base is 0.
	 */
	private void loadDataID(){
		String strDataID=null;
		ResultSet rs = null;
		try{
		    String query = "SELECT DATAID from "+EEACKConstants.EEDTSTATUS_TABLE+" Order by DataCreatedtime DESC";
		    rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
		    if(rs.next()) {
				strDataID = rs.getString("DATAID");
			}
		    long maxDataID = 0;
		    long parsedID = 0;
		    if(strDataID!=null){
		    	String dataIDSplit[] = strDataID.split("_");
		        int lastIndex = dataIDSplit.length;
		        maxDataID = Long.parseLong(dataIDSplit[lastIndex-1]);
		    	strDataID=null;
		    }
		    query = "SELECT DATAID from "+ EEAckDynamicTableHandler.getInstance().getCurrentrequestAuditTable() +" Order by DataCreatedtime DESC";
		    rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
		    if(rs.next()) {
				strDataID = rs.getString("DATAID");
			}
		    if(strDataID!=null) {
				String[] dataIDSplit = strDataID.split("_");
		        int lastIndex = dataIDSplit.length;
		        parsedID = Long.parseLong(dataIDSplit[lastIndex - 1]);
		        maxDataID = parsedID > maxDataID ? parsedID : maxDataID;
		        strDataID=null;
			}
		    
		    query = "SELECT DATAID from "+EEACKConstants.EEDTFAILURES_TABLE+" Order by DataCreatedtime DESC";
		    rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
		    if(rs.next()) {
				strDataID = rs.getString("DATAID");
			}
		    if(strDataID!=null){
		        String[] dataIDSplit = strDataID.split("_");
		        int lastIndex = dataIDSplit.length;
		        parsedID = Long.parseLong(dataIDSplit[lastIndex-1]);
		        maxDataID = parsedID > maxDataID ? parsedID : maxDataID;
		        strDataID=null;
		    }
		    this.dataID = new AtomicLong(maxDataID);
		    OpManagerLogger.DISTOUT.log("EEACKFW :: Last DataID :: "+this.dataID, 1);
		} catch(Exception e){
		    OpManagerLogger.DISTERR.fail("EEACKFW :: Error occurred while loading DataID from Database :: ",e);
		    // Without the stored maximum the count goes on from the clock's milliseconds, above the
		    // numbers that earlier runs counted to, so no DataID is given out twice.
		    this.dataID = new AtomicLong(System.currentTimeMillis());
		} finally {
		    try {
		    	if (rs != null) {
					rs.close();
				}
		    } catch(Exception ee){
		    	ee.printStackTrace();
		    }
		}
		// Runs on both the success and the clock-based path, so the first getDataID afterwards
		// returns the base plus 2.
		dataID.incrementAndGet();
	}
	
	/**
	 * Each call takes a new number from the atomic counter, so concurrent callers get distinct
	 * numbers; the region prefix is read on every call.
	 */
	public String getDataID(){
		return NOCServerCommAPI.getInstance().getRegionID()+"_"+dataID.incrementAndGet();
	}
	
	/**
	 * Method to create status cache for EE data request
	 * @param dObj
	 * @param status
	 */
	public void createStatusCache(DataObject dObj,int status,String probeName){
		// Data without a DataID is not tracked, and an existing entry with the same ID is
		// replaced.
		if(dObj.getDataID() != null){
			EEDataRequestStatusCache cache = new EEDataRequestStatusCache(dObj.getDataID(), status, dObj.getEntityId(), dObj.getEntityType(), dObj.getRequestType(), dObj.getCreatedTime(), dObj.getNotificationType());
			cache.setProbeName(probeName);
			requestCacheMap.put(dObj.getDataID(), cache);
		}
	}
	
	/**
	 * File entries are keyed by file ID and queued for EERFTStatus in the next batch, rather than
	 * written at once.
	 */
	public void createStatusCache(String probeName, String fileID,int status){
		if(fileID != null){
			EEDataRequestStatusCache cache = new EEDataRequestStatusCache(probeName, fileID, status);
			requestCacheMap.put(fileID, cache);
			addToTable(fileID, EEACKConstants.EERFTSTATUS_TABLE, true);
			
		}
	}
	
	public void updateStatus(String dataID,int status){
		updateStatus(dataID,status,0);
	}
	
	public void updateStatus(String dataID,int status,long time){
		updateStatus(dataID, status, time, "");
	}
	
	public void updateStatus(String dataID,int status,long time, String description){
		if(!requestCacheMap.containsKey(dataID)){
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: DataID is not present in the JVM Cache .. ",null);
			OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data missing in Cache ", "DataID :: "+dataID+" Missing in JVM Cache ");
			return;
		}
		// Before the description is stored, commas and single quotes are removed, and text longer
		// than 499 characters is cut to its first 498. Null or empty descriptions are stored as
		// given.
		if(description != null && !"".equals(description)){
			description = description.replaceAll(",", "");
			description = description.replaceAll("'", "");
			if(description.length() > 499) {
				description = description.substring(0, 498);
			}
		}
		// The zero time passed by the shorter overloads is stored as the processed time too.
		requestCacheMap.get(dataID).setStatus(status).setDescription(description).setDataProcessedTime(time);
		// Failures are written to EEDTFailures immediately, not batched.
		if(status == EEACKConstants.DATA_FAILED_IN_CENTRAL){
			addToTable(dataID, EEACKConstants.EEDTFAILURES_TABLE, false);
		}
	}
	
	/**
	 * Marks each cached ID as moved to the file system with its file name, then queues the whole
	 * list for EEDTStatus. IDs missing from the cache are logged and reported, but they remain in
	 * the queued list.
	 */
	public void updateStatus(List dataIDs,String fileName){
		for(Object id:dataIDs){
			String dataID = (String)id;
			if(!requestCacheMap.containsKey(dataID)){
				OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: DataID is not present in the JVM Cache .. ",null);
				OpmeeDistributionHandler.getInstance().addErrorEntry("EE Data missing in Cache ", "DataID :: "+dataID+" Missing in JVM Cache ");
				continue;
			}
			requestCacheMap.get(dataID).setStatus(EEACKConstants.DATA_MOVED_TO_FILE_SYSTEM).setFileName(fileName);
		}
		addToTable(dataIDs, EEACKConstants.EEDTSTATUS_TABLE);
	}


	
	/**
	 * Deletions are only queued; dbOperation performs them after the inserts of the same round.
	 */
	public synchronized void removeFromTable(String key, String tableName){
		if(!deleteMap.containsKey(tableName)) {
			deleteMap.put(tableName, new ArrayList());
		}
		deleteMap.get(tableName).add(key);
	}
	
	public synchronized void removeFromTable(List keys, String tableName){
		if(!deleteMap.containsKey(tableName)) {
			deleteMap.put(tableName, new ArrayList());
		}
		deleteMap.get(tableName).addAll(keys);
	}
	
	public synchronized void addToTable(List keys, String tableName){
		if(!insertMap.containsKey(tableName)) {
			insertMap.put(tableName, new ArrayList());
		}
		insertMap.get(tableName).addAll(keys);
	}
	
	/**
	 * With isBatchInsert false, the row is written at once through EEACKUtil on the caller's
	 * thread; with true, it is queued for the next 10-second round. Exceptions from the direct
	 * write are printed and not rethrown.
	 */
	public void addToTable(String key, String tableName, boolean isBatchInsert){
		try {
			List keys = new ArrayList();
			keys.add(key);
			if(!isBatchInsert) {
				EEACKUtil.getInstance().addDataToTable(tableName, keys, requestCacheMap);
			} else {
				addToTable(keys, tableName);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to store the ID of the data/file processed with their status
	 * Here the probeName will be the key of this Map and it will hold the status 
	 * and the data already failed/ successfully processed in central
	 * @param dataID
	 * @param probeName
	 * @param status
	 */
	public synchronized void returnACKtoProbe(String dataID, String probeName,int status){
		// Duplicate IDs for the same probe and status are kept as repeated entries in the list.
		if(!probeMap.containsKey(probeName)){
			probeMap.put(probeName, new ConcurrentHashMap<Integer,List>());
		}
		Map<Integer,List> statusMap = probeMap.get(probeName);
		if(!statusMap.containsKey(status)) {
			statusMap.put(status,new ArrayList());
		}
		statusMap.get(status).add(dataID);
	}
	
	/**
	 * Hands over everything collected for the probe and starts a fresh map in its place, so each
	 * acknowledgement is returned only once; an unknown probe gets an empty map.
	 */
	public synchronized Map getACKforProbe(String probeName){
		if(!probeMap.containsKey(probeName)){
			return new ConcurrentHashMap<>();
		}
		Map<Integer,List> statusMap = probeMap.get(probeName);
		probeMap.put(probeName, new ConcurrentHashMap<Integer,List>());
		return statusMap;
	}
	
	public void dbOperation(){
		try{
			Map<String,List> tempInsertMap = null;
			// The queues are copied and replaced under the lock, so callers can keep queuing while
			// the database work below runs without holding it.
			synchronized (this) {
				tempInsertMap = new ConcurrentHashMap(insertMap);
				insertMap = new ConcurrentHashMap();
			}
			for(String tableName : tempInsertMap.keySet()){
				// Each table's insert is tried separately, so one failing table does not stop the
				// others; the failed keys are not put back in the queue.
				try {
					EEACKUtil.getInstance().addDataToTable(tableName,tempInsertMap.get(tableName),requestCacheMap);
				} catch(Exception e){
					e.printStackTrace();
				}
			}	
			
			Map<String,List> tempDeleteMap = null;
			synchronized (this) {
				tempDeleteMap = new ConcurrentHashMap(deleteMap);
				deleteMap = new ConcurrentHashMap();
			}
			// Deletes have no per-table catch, so an exception ends the remaining deletes of this
			// round.
			for(String tableName :tempDeleteMap.keySet()){
				EEACKUtil.getInstance().deleteDataFromTable(tableName, tempDeleteMap.get(tableName));
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private Runnable dbOperationRunnable = () -> {
		dbOperation();
	};
	
	/**
	 * Stops future scheduled runs, then flushes whatever is still queued on the calling thread.
	 */
	public void shutdown() {
		executorService.shutdown();
		dbOperation();
	}
	
}
