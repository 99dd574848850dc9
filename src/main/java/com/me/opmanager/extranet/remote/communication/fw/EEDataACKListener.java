package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.ack.EEACKConstants;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;
import com.me.opmanager.itomee.fw.ack.EEACKUtil;
import com.me.opmanager.itomee.fw.ack.EEDataRequestStatusCache;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Listens for data acknowledgements (DATA_ACK). On a probe it also periodically
 * requests the status of pending data.
 */
public class EEDataACKListener implements ModuleListener {
	private static EEDataACKListener ackHandler = null;

	public static boolean initialized = false;
	// On a probe: the data IDs sent to the central by priority, until it acknowledges them, and
	// those it acknowledged, until it answers their status.
	private static final Map<Integer, List<String>> SENT = new ConcurrentHashMap<Integer, List<String>>();
	private static final Set<String> RECEIVED = ConcurrentHashMap.newKeySet();
	ScheduledExecutorService executorService = null;

	/**
	 * Private because instances are built only through getInstance. Registration runs before
	 * initialized is set, so a failed registration is only printed and the module is still marked
	 * initialized.
	 */
	private EEDataACKListener() {
		registerForResponse();

		// Only role 2 polls for pending data. The first run comes after 60 s, then every 300 s, on
		// a single thread, so runs never overlap.
		if (NmsUtil.getServerRole() == 2) {
			executorService = Executors.newSingleThreadScheduledExecutor();
			Runnable healthChecker = () -> getStatusForPendingData();
			executorService.scheduleAtFixedRate(healthChecker, 60, 300, TimeUnit.SECONDS);
			OpManagerLogger.DISTOUT.log("EE Data Acknowledgement:: Separate Thread started for Pending data status update ", 1);
		}

		initialized = true;
		OpManagerLogger.DISTOUT.log("EE Data Acknowledgement Module initialized", 1);
	}

	/**
	 * Synchronized so that concurrent callers cannot create two listeners and register twice.
	 * After shutDown clears ackHandler, the next call builds and registers a fresh instance.
	 */
	public static synchronized EEDataACKListener getInstance() {
		return ackHandler == null ? (ackHandler = new EEDataACKListener()) : ackHandler;

	}

	private void registerForResponse() {
		try {
			// Role 2 registers with NOCServerCommAPI and role 1 with SPPNOCHandler. Any other role
			// registers nothing.
			if (NmsUtil.getServerRole() == 2) {
				NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.DATA_ACK, this);
			} else if (NmsUtil.getServerRole() == 1) {
				SPPNOCHandler.getInstance().registerForNotification(DataTransferID.DATA_ACK, this);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Description : This module sends no request; always returns null. On a probe, the central's
	 * acknowledgement (AckData) of a data ID covers the data sent before it in the same priority:
	 * the central has received it. The central answers the probe's pending data IDs with their
	 * statuses; the probe moves the processed ones to the audit table and the failed ones it sent
	 * to the failures table.
	 */
	@Override
	public Properties setRequest(DataObject dataObject) {
		if (NmsUtil.getServerRole() == 2 && dataObject.getDataType() == DataObject.ELEMENT) {
			String ackID = dataObject.getElementData().getAttribute("ACK_DATA_ID");
			for (List<String> ids : SENT.values()) {
				synchronized (ids) {
					if (ids.contains(ackID)) {
						for (Iterator<String> it = ids.iterator(); it.hasNext();) {
							String dataID = it.next();
							if (getNumber(dataID) <= getNumber(ackID)) {
								RECEIVED.add(dataID);
								it.remove();
							}
						}
					}
				}
			}
		} else if (NmsUtil.getServerRole() == 2) {
			Map<Integer, List> statuses = (Map) dataObject.getObjectData();
			moveStatus(statuses.get(EEACKConstants.DATA_PROCESSED_IN_CENTRAL), EEACKConstants.DATA_PROCESSED_IN_CENTRAL, EEACKConstants.EEDTAUDIT_TABLE);
			List failed = new ArrayList(statuses.getOrDefault(EEACKConstants.DATA_FAILED_IN_CENTRAL, new ArrayList()));
			failed.retainAll(RECEIVED);
			moveStatus(failed, EEACKConstants.DATA_FAILED_IN_CENTRAL, EEACKConstants.EEDTFAILURES_TABLE);
		} else if (NmsUtil.getServerRole() == 1 && dataObject.getObjectData() instanceof List) {
			List ids = new ArrayList((List) dataObject.getObjectData());
			Map<Integer, List> statuses = new HashMap(EEACKHandler.getInstance().getACKforProbe(dataObject.getRegionID()));
			statuses.values().forEach(ids::removeAll);
			Map<Integer, List> stored = EEACKUtil.getInstance().getStatusForDataIDs(ids);
			stored.forEach((status, list) -> statuses.computeIfAbsent(status, k -> new ArrayList()).addAll(list));
			try {
				ITOMEEDataTransfer.getInstance().sendData(dataObject.getRegionID(), DataObjectUtil.getDataObject(statuses), DataTransferID.DATA_ACK);
			} catch (NotSerializableException e) {
				OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Unable to send the pending data status :: ", e);
			}
		}
		return null;
	}

	/**
	 * On a probe, the batch just sent to the central: its data IDs wait for the central's
	 * acknowledgement, by priority.
	 */
	public static void sent(List batch, int priority) {
		List<String> ids = SENT.computeIfAbsent(priority, p -> new ArrayList<String>());
		synchronized (ids) {
			for (Object dataObject : batch) {
				ids.add(((DataObject) dataObject).getDataID());
			}
		}
	}

	/**
	 * On the central, a probe's queued data object was taken by its module listener (processed) or
	 * lost: the outcome goes to the central's audit or failures table and to the probe's next
	 * status answer.
	 */
	public static void recordOutcome(DataObject dataObject, String probeName, boolean taken) {
		if (dataObject.getDataID() == null) {
			return;
		}
		int status = taken ? EEACKConstants.DATA_PROCESSED_IN_CENTRAL : EEACKConstants.DATA_FAILED_IN_CENTRAL;
		EEACKHandler handler = EEACKHandler.getInstance();
		handler.createStatusCache(dataObject, status, probeName);
		handler.updateStatus(dataObject.getDataID(), status, System.currentTimeMillis(), taken ? "" : "Lost: the probe is invalid or no listener is registered for module id. " + dataObject.getNotificationType());
		if (taken) {
			handler.addToTable(dataObject.getDataID(), EEACKConstants.EEDTAUDIT_TABLE, true);
		}
		handler.returnACKtoProbe(dataObject.getDataID(), probeName, status);
	}

	/**
	 * Moves the probe's pending data (rows of the status table) with the central's status to the
	 * given table.
	 */
	private void moveStatus(List dataIDs, int status, String tableName) {
		if (dataIDs == null) {
			return;
		}
		Map<String, EEDataRequestStatusCache> rows = EEACKUtil.getInstance().loadRequestMap(dataIDs, status);
		for (EEDataRequestStatusCache row : rows.values()) {
			row.setProbeName(NOCServerCommAPI.getInstance().getRegionID()).setDataProcessedTime(System.currentTimeMillis());
		}
		List keys = new ArrayList(rows.keySet());
		RECEIVED.removeAll(keys);
		EEACKHandler.getInstance().addAllCache(rows);
		EEACKHandler.getInstance().addToTable(keys, tableName);
		EEACKHandler.getInstance().removeFromTable(keys, EEACKConstants.EEDTSTATUS_TABLE);
	}

	/**
	 * The number of a data ID "<region>_<n>".
	 */
	private static long getNumber(String dataID) {
		return Long.parseLong(dataID.substring(dataID.lastIndexOf('_') + 1));
	}

	private void checkAndRemoveFileTableEntries() {
		try {

			OpManagerLogger.EE_ERR_TRACKER.log("EEACK :: Cleanup/delete from Database for the Files  :: ", 1);
			DataAccess.delete("EERFTStatus", (Criteria) null);

		} catch (Exception e) {
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception while deleting the Unwanted File entries :: ", e);
		}
	}

	/**
	 * Description : This method returns the module associated with this class
	 */
	@Override
	public int getModuleID() {
		return DataTransferID.DATA_ACK;
	}

	/**
	 * Called from the scheduler. Exceptions are caught and logged so that one failed run does not
	 * cancel later runs.
	 */
	private void getStatusForPendingData() {
		try {

			if (NmsUtil.getServerRole() == 2) {
				EEACKUtil.getInstance().getPendingIDs(true);

			}
		} catch (Exception e) {
			OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception while sending the pending data IDs :: ", e);

		}
	}

	@Override
	public void shutDown() {
		// Deregistration is keyed on NmsUtil.isProbe, not on the server role used when
		// registering.
		if (NmsUtil.isProbe) {
			NOCServerCommAPI.getInstance().deRegister(DataTransferID.DATA_ACK);
		}
		if (executorService != null) {
			executorService.shutdown();

		}
		// Both the flag and the singleton are reset, so the next getInstance starts a new
		// executor.
		initialized = false;
		ackHandler = null;
	}

}
