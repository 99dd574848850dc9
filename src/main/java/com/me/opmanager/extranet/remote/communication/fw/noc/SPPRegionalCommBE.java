/*
 * Connects regional probes to the central server: probes push data through transferDataToNOC and
 * pull replies through transferDataToReg. Requests with priority 0 are answered at once, either by
 * a branch for their notification type or by processOnDemandRequest. Other data goes into a
 * disk-backed buffer, and its data ID is recorded per region. One chain of short-lived threads
 * drains that buffer into SPPNOCHandler. A second thread sends a DATA_ACK to a probe each time its
 * recorded data ID changes. shutDown stops both loops, writes the ID tables to DataID.dmp so the
 * constructor can reload them, and clears the singleton.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.appmanager.install.APMPluginConstants;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.api.MSPRequestDispatcher;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.UserScopeSyncUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.DumpBufferData;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Created only through getInstance; the constructor starts the background threads, so building a
 * second object would start a second set of loops.
 */
public class SPPRegionalCommBE implements SPPRegionalCommAPI {

    /**
     * Single shared instance; shutDown sets it back to null, so the next getInstance builds a new
     * object and reloads the saved IDs.
     */
    private static SPPRegionalCommAPI handle = null;
    /**
     * Queue of probe data with priority above 0, filled by transferDataToNOC and drained by
     * scheduleData.
     */
    private Buffer buffer = null;
    /**
     * Set once by shutDown; the data loop, the ID loop and transferDataToNOC all check it and stop
     * or refuse work.
     */
    private boolean shutDownSignal = false;
    /**
     * True while a scheduleData pass runs; shutDown waits on it before saving IDs and closing the
     * buffer.
     */
    private boolean processing = false;
    /**
     * Latest data ID queued per region for priority 1 and 2; the ID thread reads it, and the
     * constructor and storeDataID load and save it.
     */
    private Hashtable hpDataID; //<dmsID,dataID>
    /**
     * Last data ID already acknowledged per key; processIDs compares against it so each new ID is
     * acknowledged once.
     */
    private Hashtable updatedHPDataID; //<dmsID,dataID>
    /**
     * Same role as hpDataID for priorities above 2.
     */
    private Hashtable lpDataID;
    private Hashtable updatedLPDataID;
    private DumpBufferData dumpBufferData;
    /**
     * Set by loadFromFile when DataID.dmp cannot be read; exposed through isDataIDFileCorrupted.
     */
    private boolean dataIDFileCorrupted = false;
    /**
     * Upper bound on SPPNOCHandler's buffer size; the drain loops stop handing data over once the
     * handler holds more than this.
     */
    private int handler_size;

    /**
     * Restores the ID tables, opens the buffers, then starts the background work; the data loop
     * starts only when not in central repair mode.
     */
    private SPPRegionalCommBE() throws RemoteException {

        String dataID = FileHandler.getFilePath("communication" + File.separator + "DataID.dmp");
        FileHandler fileHandler = new FileHandler(dataID);

        if (fileHandler.exists()) {
            // The saved vector holds the hp table first and the lp table second, the order
            // storeDataID writes; each remove(0) moves the next table to index 0.
            Vector v = loadFromFile(new FileHandler(dataID));
            // A corrupted state file yields no vector; start with empty tables then
            hpDataID = v != null ? (Hashtable) v.remove(0) : new Hashtable();
            lpDataID = v != null ? (Hashtable) v.remove(0) : new Hashtable();
        } else {
            hpDataID = new Hashtable();
            lpDataID = new Hashtable();
        }

        updatedHPDataID = new Hashtable();
        updatedLPDataID = new Hashtable();
        // The main buffer is opened before any thread starts, because scheduleData reads it
        // straight away.
        buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 5, 0);
        ListenerRegistration.pendingDataBuffer = Buffer.createBuffer(FileHandler.getFilePath("pendingbuffer"), 1, 0);
        OpManagerLogger.DISTERR.log("Status of enableDataLossPrevention Property :: " + System.getProperty("enableDataLossPrevention"), 1);
        // Read once here, so later changes to the system property or the probe count take effect
        // only on a new instance.
        handler_size = getHandlerBufferSize();
        // In repair mode the dump replay runs first, and setRetryDumpFinished starts the data loop
        // later; the ID loop below starts in both cases.
        if (NmsWrapperUtil.isCentralRepairMode()) {
            retryDumpBufferData();
        } else {
            scheduleDataUpdate();
        }

        scheduleIDUpdate();
    }

    /**
     * Runs DumpBufferData on its own thread and keeps the object in a field so shutDown can stop
     * it.
     */
    private void retryDumpBufferData() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                dumpBufferData = new DumpBufferData();
                dumpBufferData.callMain(null);
            }
        });
        t.start();
    }

    /**
     * Casts the API-typed singleton to this class; it returns null if getInstance could not build
     * one.
     */
    public static SPPRegionalCommBE getCommBEInstance() {
        return (SPPRegionalCommBE) getInstance();
    }

    /**
     * Clears repair mode and runs one data pass on the calling thread; that pass schedules the
     * next one on a new thread, so the call returns after one pass.
     */
    public void setRetryDumpFinished() {
        OpManagerLogger.DISTOUT.log("Dump Buffer Data finished : ", 2);
        NmsWrapperUtil.setCentralRepairMode(false);
        scheduleData();
    }

    /**
     * Each data pass runs on a fresh thread; scheduleData calls this again at its end, so there is
     * a chain of threads rather than one long loop.
     */
    private void scheduleDataUpdate() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                scheduleData();
            }
        });
        t.start();
    }

    /**
     * Starts the one long-running acknowledgement thread; it ends once shutDownSignal is set.
     */
    private void scheduleIDUpdate() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                scheduleID();
            }
        });
        t.start();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; if the constructor throws,
     * handle stays null and the next call tries again.
     */
    public synchronized static SPPRegionalCommAPI getInstance() {
        if (handle == null) {
            try {
                handle = new SPPRegionalCommBE();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return handle;
    }

    /**
     * One pass of the data pump: it waits for the modules, runs the halt and recovery checks, and
     * drains a buffer while the handler has room and the DB is up, then schedules the next pass.
     */
    private void scheduleData() {

        // Once shutDown has begun, no new pass starts, so processing stays false and shutDown can
        // go on.
        if (shutDownSignal) {
            return;
        }
        try {
            SPPNOCHandler handler = SPPNOCHandler.getInstance();
            // Set before the module wait, so shutDown also waits for a pass that is still blocked
            // there.
            processing = true;
            NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
            // With no DB connection the pass only sets the halt flag and pauses 5 seconds; the 100
            // ms re-schedule then tries again.
            if (!NmsUtil.isDBConnectionAlive) {

                OpManagerLogger.DISTERR.fail("DB Connection is not alive so halt data processing is set as true during data read process", null);
                SPPNOCHandler.halt_data_processing = true;
                Thread.sleep(5000);
            } else if (SPPNOCHandler.halt_data_processing) {
                if (handler.getBufferSize() == 0) {
                    SPPNOCHandler.halt_data_processing = false;
                } else {
                    OpManagerLogger.DISTERR.fail("DB Connection is alive but halt data processing is set as true, the buffer Size is :: " + handler.getBufferSize() + " ::  so checking for 1 minute & resetting the count as 0", null);
                    // Polls up to 20 times, 5 seconds apart; if the handler buffer is still not
                    // empty after the 20th check, its size is forced to 0 so processing can
                    // resume.
                    int count = 0;
                    while (count < 20 && handler.getBufferSize() != 0) {
                        Thread.sleep(5000);
                        count++;
                    }
                    if (count == 20) {
                        OpManagerLogger.DISTERR.fail("Resetting the buffer size to start data processing", null);
                        handler.setBufferSize(0);
                    }
                }
            } else if (!SPPNOCHandler.halt_data_processing) {
                DataObject dataObject;
                String regionID;
                // Entries in the handler's pending buffer are sent before the main buffer; while
                // any are present, the main buffer is not read in this pass.
                if (!SPPNOCHandler.pendingDataBuffer.isEmpty()) {
                    do {
                        // The loop ends when the buffer is empty, when the handler holds more than
                        // handler_size, or when the DB drops; for example, with handler_size 5 and
                        // 6 entries in the handler, nothing more is taken this pass.
                        if (!SPPNOCHandler.pendingDataBuffer.isEmpty() && (handler.getBufferSize() <= handler_size) && NmsUtil.isDBConnectionAlive) {
                            dataObject = (DataObject) SPPNOCHandler.pendingDataBuffer.get();
                            regionID = dataObject.getRegionID();
                            try {
                                handler.publish(dataObject, regionID);
                            } catch (Exception e) {
                                OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
                            }
                        } else {
                            break;
                        }
                    } while (!(shutDownSignal));
                } else {
                    do {
                        // A publish failure is only logged; the entry has already been taken by
                        // get, so the loop goes on with the next one.
                        if (!buffer.isEmpty() && (handler.getBufferSize() <= handler_size) && NmsUtil.isDBConnectionAlive) {
                            dataObject = (DataObject) buffer.get();
                            regionID = dataObject.getRegionID();
                            try {
                                handler.publish(dataObject, regionID);
                            } catch (Exception e) {
                                OpManagerLogger.DISTERR.fail("Error occurred when sending data to module :: ", e);
                            }
                        } else {
                            break;
                        }
                    } while (!(shutDownSignal));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even after an exception, so shutDown is never left waiting.
        processing = false;

        // The 100 ms pause limits how fast passes repeat when the buffers are empty or the handler
        // is full.
        if (!(shutDownSignal)) {
            try {
                Thread.sleep(100);
                scheduleDataUpdate();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Once a second, both ID tables are checked for IDs that have not yet been acknowledged.
     */
    private void scheduleID() {
        while (!(shutDownSignal)) {
            processIDs(hpDataID, true);
            processIDs(lpDataID, false);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }


    public boolean shutDownCalled() {
        return shutDownSignal;
    }

    /**
     * Acknowledges each key whose current data ID differs from the last one sent; for example, hp
     * {R1: 7} with nothing sent yet sends 7, the next second sends nothing, and after
     * transferDataToNOC stores 8 it sends 8.
     */
    private void processIDs(Hashtable dataIDTable, boolean hpID) {
        // Reused for every key; only ACK_DATA_ID is set, and each key overwrites it, so no value
        // carries over between keys.
        Properties propIDs = new Properties();

        for (Enumeration ids = dataIDTable.keys(); ids.hasMoreElements();) {
            String dmsID = ids.nextElement().toString();
            String dataID = dataIDTable.get(dmsID).toString();
            String updatedDataID = null;
            if (hpID) {
                updatedDataID = (String) updatedHPDataID.get(dmsID);
                // The sent table is updated before the comparison, so each ID is offered to
                // sendData once whether or not the send succeeds.
                updatedHPDataID.put(dmsID, dataID);
            } else {
                updatedDataID = (String) updatedLPDataID.get(dmsID);
                updatedLPDataID.put(dmsID, dataID);
            }

            if (!dataID.equals(updatedDataID)) // Sending DataAck only when data Id is changed
            {
                propIDs.setProperty("ACK_DATA_ID", dataID);
                Element elt = XmlParseUtil.createNodeFromProperties(propIDs, "AckData");
                Element element = XmlParseUtil.createDocElement(elt);
                DataObject dataObj = DataObjectUtil.getDataObject(element);
                ITOMEEDataTransfer.getInstance().sendData(dmsID, dataObj, DataTransferID.DATA_ACK);
            }
        }
    }

    /**
     * Answers a priority-0 request: notification types 14, 13, 357 and the full-licence flag are
     * checked first, then the boolean attributes warmStart, downloadRequest and
     * startupDownloadRequest choose a handler, in that order.
     */
    private DataObject processOnDemandRequest(DataObject dataObject) {

        String regionID = dataObject.getRegionID();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        // Object payloads carry no XML to inspect, so they go straight to the handler and get no
        // reply.
        if (dataObject.getDataType() == DataObject.OBJECT) {
            handler.publish(dataObject);
            return null;
        }
        Element root = dataObject.getElementData();
        if (root == null) {
            return null;
        }
        // All flags are attributes of the root's first child; DOM getAttribute returns an empty
        // string for a missing attribute, so the equals calls below do not need null checks.
        Element elem = XmlParseUtil.getFirstChild(root);
        String warmStart = elem.getAttribute("warmStart");
        String downloadRequest = elem.getAttribute("downloadRequest");
        String startupDownloadRequest = elem.getAttribute("startupDownloadRequest");
        String notificationType = elem.getAttribute("notificationType");
        String ncmDownloadRequest = elem.getAttribute("NCMStartUpDownloadRequest");
        String userDODownloadRequest = elem.getAttribute("UserDODownloadRequest");
        String userEntityGetRequest = elem.getAttribute("UserEntityGetRequest");
        String getAllLicenseData = elem.getAttribute("getAllLicenseData");

        // Probe details are rebuilt from the SP and FP child elements and stored for the region
        // before the patch-version reply and the licence check are made.
        if (notificationType.equals(String.valueOf(14))) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);
            HashMap probeDetails = new HashMap();
            NodeList spNodeList = elem.getElementsByTagName("SP");
            int listLen = spNodeList.getLength();
            HashMap spDetails = new HashMap();
            for (int i = 0; i < listLen; i++) {
                Node node = spNodeList.item(i);
                // Every SP element writes the same key, so with several SP elements the last one
                // read is the value kept.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    spDetails.put("sp_name_version", ((Element) node).getAttribute("sp_name_version"));
                }
            }
            NodeList fpNodeList = elem.getElementsByTagName("FP");
            listLen = fpNodeList.getLength();
            HashMap fpDetails = new HashMap();
            for (int i = 0; i < listLen; i++) {
                Node node = fpNodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // FP entries map each name attribute to its version attribute; a repeated name
                    // keeps its last version.
                    fpDetails.put(((Element) node).getAttribute("name"), ((Element) node).getAttribute("version"));
                }
            }
            probeDetails.put("SP", spDetails);
            probeDetails.put("FP", fpDetails);
            SPPNOCHandler.getInstance().setProbeDetails(regionID, probeDetails);
            OpManagerLogger.DISTOUT.log("Patch Version request Element got from DMS (" + regionID + ") is  " + elem, 4);
            DataObject dataObj = handler.processPatchVersionRequest(elem);
            LicenseQueryUtil.getInstance().checkAndUpdateLicenseToProbe(regionID);
            OpManagerLogger.DISTOUT.log("Patch Version response Element to be sent to DMS (" + regionID + ") ", 4);
            return dataObj;
        }
        // A download request tagged 13 goes to NocDownloadHandler below, not to the licence reply.
        if (notificationType.equals(String.valueOf(13)) && downloadRequest.isEmpty()) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);
            DataObject dataObj = LicenseQueryUtil.getInstance().getLicenseDOForProbe(regionID, "AdventNetLicense.xml");
            return dataObj;
        }
        // Replies with a Root element whose child has isValidProbe="true".
        if (notificationType.equals(String.valueOf(357))) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, notificationType);
            // Replies that the probe is reachable from central
            Element head = null;
            try {
                Document doc = XmlParseUtil.createNewDocument();
                head = doc.createElement("Root");
                doc.appendChild(head);
                Element child = doc.createElement("Element");
                child.setAttribute("isValidProbe", "true");
                head.appendChild(child);
                return DataObjectUtil.getDataObject(head);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("true".equals(getAllLicenseData)) {
            return NocLicenseListener.getInstance().getCompleteLicenseCountDetails(dataObject);
        }


        // The checks are case-sensitive: warmStart of exactly "true" or "false" goes to
        // processRegionIdRequest; otherwise downloadRequest of "true" or "false" goes to
        // NocDownloadHandler; otherwise startupDownloadRequest of "true" or "false" goes to
        // StartUpDownloadHandler; a value such as "True" counts as absent.
        if (!(warmStart.equals("false") || warmStart.equals("true"))) {
            if (!(downloadRequest.equals("false") || downloadRequest.equals("true"))) {
                // Reached only when none of the three flags is "true" or "false"; the NCM,
                // user-data, user-entity and publish branches below are tried in that order.
                if (!(startupDownloadRequest.equals("false") || startupDownloadRequest.equals("true"))) {
                    // NCM startup data for the probe
                    if ("true".equals(ncmDownloadRequest)) {
                        DataObject dataObj = NCMEEStartupDownloadListener.getDataForProbe(regionID);
                        // Each reply copies the request's notification type, region ID and
                        // priority, so the probe can match it to its request.
                        dataObj.setNotificationType(dataObject.getNotificationType());
                        dataObj.setRegionID(dataObject.getRegionID());
                        dataObj.setDataPriority(dataObject.getDataPriority());

                        return dataObj;
                    }

                    // User management data for the probe
                    if ("true".equals(userDODownloadRequest)) {
                        DataObject dataObj = DownloadUserMgmntDOAtStartup.getDataForProbe(regionID);
                        dataObj.setNotificationType(dataObject.getNotificationType());
                        dataObj.setRegionID(dataObject.getRegionID());
                        dataObj.setDataPriority(dataObject.getDataPriority());
                        return dataObj;
                    }
                    if ("true".equals(userEntityGetRequest)) {
                        try {
                            OpManagerLogger.DISTOUT.log("Get User Entities data request received in Central from Probe ::: " + regionID, 3);
                            boolean isNewProbe = Boolean.parseBoolean(elem.getAttribute("isNewProbe"));
                            HashMap<String, Object> bvData = UserScopeSyncUtil.getInstance().getBVDataForProbe(regionID, isNewProbe);
                            DataObject dataObj = DataObjectUtil.getDataObject(bvData);
                            dataObj.setNotificationType(dataObject.getNotificationType());
                            dataObj.setRegionID(dataObject.getRegionID());
                            dataObj.setDataPriority(dataObject.getDataPriority());
                            OpManagerLogger.DISTOUT.log("User Entities data sent to Probe ::: " + regionID, 3);
                            return dataObj;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    } else {
                        // Plain data for an unknown region gets a shutdown response instead of
                        // being published; a publish failure returns null, the same as success.
                        if (handler.getSession(regionID) == null) {
                            return handler.sendShutdownResponse();
                        }

                        try {
                            handler.publish(dataObject);
                        } catch (Exception e) {
                            return null;
                        }
                        return null;
                    }
                } else {
                    // Here startupDownloadRequest is "true" or "false"; both values give the same
                    // startup payload.
                    DataObject dataObj = StartUpDownloadHandler.getInstance().constructDO();
                    dataObj.setNotificationType(dataObject.getNotificationType());
                    dataObj.setRegionID(dataObject.getRegionID());
                    dataObj.setDataPriority(dataObject.getDataPriority());
                    return dataObj;
                }
            }
            // Here downloadRequest is "true" or "false" and warmStart was neither.
            return NocDownloadHandler.getInstance().processDownloadRequest(elem);
        }
        // Here warmStart is "true" or "false".
        return handler.processRegionIdRequest(elem);

    }

    /**
     * Entry point for data sent by a probe; a reply, if any, goes back as the return value, and
     * queued data returns null.
     */
    public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException {
        // An empty RemoteException during shutdown tells the probe that central is not taking
        // data, so nothing is queued after the buffer is closed.
        if (shutDownSignal) {
            throw new RemoteException();
        }
        DataObject dataObj = null;
        // Data-dictionary requests are handled at any priority: the reply holds the table
        // definition for the TableName attribute, with tableName also set as a user property.
        if (dataObject.getNotificationType() == DataTransferID.DATADICTIONARY) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, dataObject.getNotificationType() + "");
            Element root = dataObject.getElementData();
            if (root == null) {
                return null;
            }
            Element elem = XmlParseUtil.getFirstChild(root);
            String TableName = elem.getAttribute("TableName");
            try {
                TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(TableName);
                dataObj = DataObjectUtil.getDataObject(tabDef);
                dataObj.setNotificationType(dataObject.getNotificationType());
                Properties p = new Properties();
                p.setProperty("tableName", TableName);
                dataObj.setUserProperties(p);
                return dataObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else if (dataObject.getNotificationType() == DataTransferID.MSP_RESPONSE && dataObject.getDataPriority() == 0) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, dataObject.getNotificationType() + "");
            try {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null && userProps.getProperty("regReqID") != null) {
                    MSPRequestDispatcher.getInstance().addResponseMap(userProps, (byte[]) dataObject.getObjectData());
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else if (dataObject.getNotificationType() == DataTransferID.MSP_REQUEST && dataObject.getDataPriority() == 0) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, dataObject.getNotificationType() + "");
            try {
                // Returns the region's pending MSP request, or null when it has none.
                Map reqObj = MSPRequestDispatcher.getInstance().getRequestDetails(regionID);
                if (reqObj == null) {
                    return null;
                }
                dataObj = DataObjectUtil.getDataObject(reqObj);
                dataObj.setNotificationType(dataObject.getNotificationType());
                return dataObj;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else if (dataObject.getNotificationType() == 25 && dataObject.getDataPriority() == 0) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, dataObject.getNotificationType() + "");
            try {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null) {
                    MSPUtil.getInstance().updateDeviceDetails(userProps);
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }else if (dataObject.getNotificationType() == 26 && dataObject.getDataPriority() == 0) {
            DataCollectionAudit.getInstance().increamentModuleDataCount(regionID, dataObject.getNotificationType() + "");
            try {
                Properties userProps = dataObject.getUserProperties();
                if (userProps != null) {
                    MSPUtil.getInstance().updateProbeDetails(userProps);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }else if(dataObject.getNotificationType() == DataTransferID.APM_PLUGIN && dataObject.getDataPriority() == 0){
            try {
                Properties request = (Properties) dataObject.getObjectData();
                Properties props = new Properties();
                OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : " + request.getProperty("operation"));
                // Version and edition are added only when the plugin is installed; otherwise only
                // isAPMInstalledInCentral=false is sent.
                if ("getInstallationInfo".equals(request.getProperty("operation"))) {
                    boolean isAPMPluginInstalled = CommonUtil.isAppManagerInstalled();
                    int version = CommonUtil.actual_plugin_build_no;
                    APMPluginConstants.EDITIONS edition = CommonUtil.getAPMPluginEdition();
                    props.setProperty("isAPMInstalledInCentral", String.valueOf(isAPMPluginInstalled));
                    if(isAPMPluginInstalled) {
                        props.setProperty("version", String.valueOf(version));
                        props.setProperty("edition", String.valueOf(edition));
                    }
                    OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : getInstallationInfo | Properties : " + props.toString());

                } else if ("getRegistrationProperties".equals(request.getProperty("operation"))) {
                    props.setProperty("port", String.valueOf(CommonUtil.getAPMSSLPort()));
                    String probeKey = AppManagerRequestUtil.getAPMProbeKey();
                    props.setProperty("probeKey", probeKey );
                    OpManagerLogger.printLog(1, "SPPRegionalCommBE.transferDataToNOC() | Operation : getInstallationInfo | Probe key non null : " + (probeKey != null));
                }
                return DataObjectUtil.getDataObject(props, true);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Anything not handled above lands here: priority 0 is answered at once, and any other
        // priority is queued.
        int priority = dataObject.getDataPriority();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();

        if (priority == 0) { // On demand request
            dataObj = processOnDemandRequest(dataObject);
        } else {
            dataObject.getFileID();
            // The data ID is recorded only after the add succeeds, so an ID is never acknowledged
            // for data that was not queued.
            if (!buffer.add(dataObject)) {
                throw new RemoteException("Failed to add data in Queue");
            }
            // The queued batch is acknowledged to its probe by scheduleID.
            (priority <= 2 ? hpDataID : lpDataID).put(regionID, dataObject.getDataID());
        }
        return dataObj;
    }

    /**
     * Long poll from the probe: it returns data already stored for the region's session, or blocks
     * in waitForData and returns whatever is stored afterwards, which may still be null.
     */
    public DataObject transferDataToReg(String regionID) {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        if (session == null) {
            return handler.sendShutdownResponse();
        }
        // Marks the session as recently polled before any wait, so a waiting probe still counts as
        // active.
        session.setLastUpdateTime(System.currentTimeMillis(), false);
        DataObject dataObj = session.getStoredData();
        if (dataObj == null) {
            session.waitForData();
            dataObj = session.getStoredData();
        }
        return dataObj;
    }

    /**
     * Drops the head entry of the region's session buffer; if the region has no session, nothing
     * happens.
     */
    public void deleteBuffer(String regionID) {
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(regionID);
        if (session != null) {
            session.getBuffer().deleteFirst();
        }
    }

    /**
     * Returns false, not true, when no buffer exists.
     */
    public boolean isBufferEmpty() {
        return buffer != null ? buffer.isEmpty() : false;
    }

    /**
     * Order matters: stop the loops, wait for the running data pass, then save the IDs and close
     * the buffer so no pass uses them afterwards.
     */
    public void shutDown() {

        shutDownSignal = true;
        // Only the data pass is waited for; the ID thread stops within about a second on its own.
        while (processing) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        // Saves the queued IDs so the next start can keep acknowledging from where it stopped.
        storeDataID();
        buffer.close();
        SPPNOCHandler.getInstance().shutDown();
        if (dumpBufferData != null) {
            dumpBufferData.shutDown();
        }
        // Clears the singleton so a later getInstance builds a fresh instance and reloads
        // DataID.dmp.
        handle = null;
    }

    /**
     * Delegates to the main buffer; this fails if called before the buffer exists.
     */
    public int getPendingFileCount() {
        return buffer.getPendingFilesCount();
    }

    /**
     * Buffer type 1 is reset as a BatchBuffer and any other type as a NormalBuffer; it returns
     * true even when the reset throws.
     */
    public boolean resetBuffer() {
        try {
            if (buffer.getType() == 1) {
                ((BatchBuffer) buffer).resetFileCounts();
            } else {
                ((NormalBuffer) buffer).resetFileCounts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the hp table and then the lp table in one vector, the order the constructor reads
     * them back.
     */
    public void storeDataID() {
        Vector v = new Vector();
        v.add(hpDataID);
        v.add(lpDataID);
        saveToFile(v, new FileHandler(FileHandler.getFilePath("communication" + File.separator + "DataID.dmp")));
    }

    /**
     * Serialises the vector to the file's stream; it logs and returns false on any failure, and
     * both streams are closed in every case.
     */
    private boolean saveToFile(Vector persistV, FileHandler file) {

        OutputStream fout = null;
        ObjectOutputStream out = null;

        try {
            fout = file.getOutputStream();
            out = new ObjectOutputStream(fout);
            out.writeObject(persistV);
            out.flush();
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to save state " + file.getName(), e);
            return false;
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        out = null;
        fout = null;
        return true;
    }

    /**
     * Reads back the vector written by saveToFile; any failure sets dataIDFileCorrupted, logs the
     * file, notifies the client and returns null.
     */
    private Vector loadFromFile(FileHandler file) {

        InputStream fin = null;
        ITOMObjectInputStream oin = null;
        Vector persistV = null;
        try {
            fin = file.getInputStream();
            oin = new ITOMObjectInputStream(fin);
            oin.setClassName("java.util.Vector");
            persistV = (Vector) oin.readObject();
        } catch (Exception e) {
            dataIDFileCorrupted = true;
            OpManagerLogger.DISTERR.fail("State File corrupted " + file.getName(), e);
            DistributedNocUtil.getInstance().sendErrMsgtoClient(NmsUtil.GetString("webclient.enterprise.datafile.corrupted")); //No I18N
        } finally {
            try {
                if (oin != null) {
                    oin.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return persistV;
    }

    /**
     * True only if this instance failed to read DataID.dmp at start-up.
     */
    public boolean isDataIDFileCorrupted() {
        return dataIDFileCorrupted;
    }

    /**
     * Starts from 5 and uses ee_datatransfer_buffer_size only if it lies between 5 and the
     * regional server count; for example, 8 with 10 servers gives 8, 3 gives 5, and 8 with 4
     * servers gives 5.
     */
    private int getHandlerBufferSize() {
        int bufferThreadCount = 5;
        String count = "";
        try {
            int probe_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            count = System.getProperty("ee_datatransfer_buffer_size");
            // An unset or blank property keeps the default of 5.
            if (count != null && !count.trim().equals("")) {
                bufferThreadCount = Integer.parseInt(count.trim());
            }
            // With fewer than 5 regional servers no value can pass this check, so the result is
            // always 5.
            if (bufferThreadCount < 5 || bufferThreadCount > probe_count) {
                bufferThreadCount = 5;
            }
        } catch (NumberFormatException ne) {
            OpManagerLogger.DISTERR.fail("Number misconfigured for ee_datatransfer_buffer_size in System Property :: " + count, null);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while parsing the ", e);
        }
        OpManagerLogger.DISTOUT.log("Enterprise request handler size: " + bufferThreadCount, 2);
        return bufferThreadCount;
    }
}
