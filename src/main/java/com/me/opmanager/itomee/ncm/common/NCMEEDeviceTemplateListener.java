/*
 * Receives NCM table changes sent between servers and applies them to the local database.
 * getInstance builds one shared listener, and its constructor registers it for notifications
 * according to the server role. Incoming data objects reach setRequest, which reads the operation
 * code from the payload map and then either writes the carried rows or deletes by the carried
 * criteria. The integrations and inventory listeners pass their messages to this instance too, so
 * this handling serves three transfer types. shutDown deregisters the listener and clears the
 * instance, so a later getInstance registers afresh.
 */
package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class NCMEEDeviceTemplateListener implements ModuleListener {

    /**
     * Keys of the payload map: the operation code, the persistence DataObject holding the rows to
     * store, and the Criteria for a delete.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String DATA_CRI_STRING = "Criteria";

    public static final int OPERATION_ADD_UPDATE_TEMPLATE = 1;
    public static final int OPERATION_DELETE_TEMPLATE = 2;

    private static NCMEEDeviceTemplateListener instance = null;

    /**
     * Registration happens here, so obtaining the instance is what makes the listener receive
     * notifications.
     */
    private NCMEEDeviceTemplateListener() {
        registerForResponse();
    }

    public static synchronized NCMEEDeviceTemplateListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceTemplateListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            // Role 1 registers with SPPNOCHandler and role 2 with NOCServerCommAPI. Any other
            // role, or an installation that NCMEEUtil rejects, registers nothing and so receives
            // nothing. shutDown repeats the same test so it deregisters from the same place.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
        // The map must hold an Integer under this key, because unboxing a missing value throws
        // before any handling. A code other than 1 or 2 matches no case and is still acknowledged.
        int operationType = (int) notifyMap.get(OPERATION_TYPE_STRING);
        switch (operationType) {
            case OPERATION_ADD_UPDATE_TEMPLATE:
                handleAddUpdateOfTable(notifyMap);
                break;
            case OPERATION_DELETE_TEMPLATE:
                handleDeleteOfTable(notifyMap);
                break;
        }
        // Both handlers catch their own exceptions, so the sender gets an acknowledgement even
        // when the write or delete failed.
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Stores every row of the received DataObject: a row whose key is already stored replaces that
     * row's values, any other row is added. One call serves both adding and editing.
     */
    public void handleAddUpdateOfTable(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get(DATA_OBJECT_STRING);
            for (String tableName : dObj.getTableNames()) {
                Iterator<Row> rows = dObj.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    // Looks up the stored row using the received row. When the returned object has
                    // no rows for the table, the received row is treated as new.
                    com.adventnet.persistence.DataObject storedDO = DataAccess.get(tableName, row);
                    if (storedDO.containsTable(tableName)) {
                        Row storedRow = storedDO.getFirstRow(tableName);
                        // Every column the received row reports is copied onto the stored row, so
                        // those columns end up holding the sender's values.
                        for (String columnName : row.getColumns()) {
                            storedRow.set(columnName, row.get(columnName));
                        }
                        // Each row is written by its own call. An exception stops the loop at that
                        // row: earlier rows stay stored and later ones are never processed.
                        storedDO.updateRow(storedRow);
                        DataAccess.update(storedDO);
                    } else {
                        storedDO.addRow(row);
                        DataAccess.add(storedDO);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDeleteOfTable(HashMap<String, Object> notifyMap) {
        try {
            Criteria cri = (Criteria) notifyMap.get(DATA_CRI_STRING);
            DataAccess.delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER;
    }

    @Override
    public void shutDown() {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
        }
        // Clearing the instance lets the next getInstance build a new listener, which registers
        // again.
        instance = null;
    }

}
