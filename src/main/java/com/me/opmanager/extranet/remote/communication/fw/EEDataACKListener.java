package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.ack.EEACKConstants;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;
import com.me.opmanager.itomee.fw.ack.EEACKUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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
	 * acknowledgement (AckData) of a data ID covers the pending data up to that ID: it moves from
	 * the status table to the audit table.
	 */
	@Override
	public Properties setRequest(DataObject dataObject) {
		if (NmsUtil.getServerRole() == 2 && dataObject.getDataType() == DataObject.ELEMENT) {
			long ackNumber = getNumber(dataObject.getElementData().getAttribute("ACK_DATA_ID"));
			List acked = new ArrayList();
			for (Object dataID : (List) EEACKUtil.getInstance().getPendingIDs().get("DATAID")) {
				if (getNumber((String) dataID) <= ackNumber) {
					acked.add(dataID);
				}
			}
			EEACKHandler.getInstance().addAllCache(EEACKUtil.getInstance().loadRequestMap(acked, EEACKConstants.DATA_SEND_TO_CENTRAL));
			EEACKHandler.getInstance().addToTable(acked, EEACKConstants.EEDTAUDIT_TABLE);
			EEACKHandler.getInstance().removeFromTable(acked, EEACKConstants.EEDTSTATUS_TABLE);
		}
		return null;
	}

	/**
	 * The number of a data ID "<region>_<n>".
	 */
	private long getNumber(String dataID) {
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
