/*
 * Loads the NCM settings tables from central into a probe at startup. Creating the single instance
 * registers it with NOCServerCommAPI for the startup transfer and immediately sends a request
 * naming this server's region. getDataForProbe assembles the reply side: either the full contents
 * of those tables or an Error element. The reply comes back through setRequest, which adds the
 * rows or logs the error. shutDown deregisters and clears the instance, so a later getInstance
 * registers and requests the data again.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * NCM startup download (2601): a fresh probe asks central for the NCM settings central keeps alike
 * on every probe, and adds the rows central answers with.
 */
public class NCMEEStartupDownloadListener implements ModuleListener {

    private static final Logger LOGGER = Logger.getLogger(NCMEEStartupDownloadListener.class.getName());

    /**
     * The tables whose changes central hands on to every probe (NCMEESettingsListener: show
     * commands, configlets, criteria, tags and tag custom columns).
     */
    private static final String[] NCM_SETTINGS_TABLES = { "NCMShowCommands", "NCMTemplate", "CustExcludeCriteria", "NCMTag", "NCMTagCustomColumnDetails" };

    private static NCMEEStartupDownloadListener instance = null;

    private NCMEEStartupDownloadListener() {
        // Registration comes before the request so that the reply, delivered through setRequest,
        // finds a listener already registered.
        registerForResponse();
        requestDataFromCentral();
    }

    public static synchronized NCMEEStartupDownloadListener getInstance() {
        if (instance == null) {
            instance = new NCMEEStartupDownloadListener();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            // Unlike the other NCM listeners, there is no role or installation check here, so
            // creating this listener attempts registration on any server.
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.NCM_START_UP_DOWNLOAD, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Central answers the request with this listener's notification type, so the answer comes to
     * setRequest.
     */
    private void requestDataFromCentral() {
        try {
            // The request is a small XML tree: a root carrying the region ID and one child that
            // flags the request and names notification type 2601. That type is written as a
            // literal rather than taken from DataTransferID.
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("NCMStartUpDownloadRequest");
            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("NCMStartUpDownloadRequest", "true");
            request.setAttribute("notificationType", String.valueOf(2601));
            root.appendChild(request);
            // A failure to build or send the request is only logged. The constructor still
            // completes, and no new request is sent until a new instance is created.
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(root), DataTransferID.NCM_START_UP_DOWNLOAD, 0);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while requesting the NCM startup data from Central", e);
        }
    }

    /**
     * Central side: every row of the NCM settings tables, or an "Error" element when they cannot
     * be sent. A table this server's database does not have is left out.
     */
    public static DataObject getDataForProbe(String regionID) {
        try {
            com.adventnet.persistence.DataObject dObj = new WritableDataObject();
            // regionID appears only in log messages, so every region receives the same tables.
            for (String tableName : NCM_SETTINGS_TABLES) {
                try {
                    // A null Row asks for the table as a whole. Each table is appended to one
                    // DataObject, so the reply carries up to five tables together.
                    dObj.append(DataAccess.get(tableName, (Row) null));
                } catch (DataAccessException e) {
                    LOGGER.log(Level.WARNING, "NCM startup data for " + regionID + " leaves out " + tableName + " :: " + e.getMessage());
                }
            }
            return DataObjectUtil.getDataObject(dObj);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the NCM startup data for " + regionID, e);
            Properties error = new Properties();
            error.setProperty("Error", "Error while reading the NCM startup data : " + e.getMessage());
            return DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(error, "Error")));
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // An ELEMENT payload is the Error reply from getDataForProbe. Its text is read from the
        // Error property and only logged, leaving the local tables untouched.
        if (dataObject.getDataType() == DataObject.ELEMENT) {
            LOGGER.log(Level.SEVERE, "NCM startup data not received from Central :: " + XmlParseUtil.getProperties(dataObject.getElementData()).getProperty("Error"));
        } else {
            try {
                // Rows are only added, not looked up and updated as NCMEEDeviceTemplateListener
                // does, and the whole object goes in one call. An exception is logged and the ACK
                // still follows.
                DataAccess.add((com.adventnet.persistence.DataObject) dataObject.getObjectData());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while adding the NCM startup data from Central", e);
            }
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return DataTransferID.NCM_START_UP_DOWNLOAD;
    }

    @Override
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(DataTransferID.NCM_START_UP_DOWNLOAD);
        // Clearing the instance means a later getInstance registers and requests the startup data
        // again.
        instance = null;
    }

}
