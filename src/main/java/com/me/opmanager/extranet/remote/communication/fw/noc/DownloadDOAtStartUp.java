/*
 * Downloads the probe's initial database rows from the central server once at startup, acting as a
 * singleton listener for the DOWNLOAD_AT_STARTUP transfer. populateDOFromCS builds and sends an
 * XML request, then polls every second until setRequest, called back with the response, either
 * sets dataPopulated or asks for a resend; no more than two attempts are made. On a data response,
 * setRequest adds ConfFileToModule rows, strips some script rows, stores everything through
 * DataAccess and makes sure each conf XML file has an entry in conf-files.xml. The flags
 * dataPopulated and sendRequest and the downloadAttempt counter are shared between the sending
 * thread and that callback. Any failure that is not retried shuts the region down with an error
 * message.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.oauth.OAuthUtil;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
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
import com.me.opmanager.itomee.EESettingsSyncUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadDOAtStartUp implements ModuleListener
{

    /**
     * Created lazily by getInstance and set back to null by shutDown.
     */
    private static DownloadDOAtStartUp dd = null;
    /**
     * Set by setRequest only after the rows are stored and conf-files.xml is updated; it ends the
     * wait loop in populateDOFromCS and decides whether the region is shut down afterwards.
     */
    private boolean dataPopulated;
    /**
     * True while a send is still needed; it is cleared after each send and set again either by
     * setRequest on a retryable error reply or by the finally block when the send failed.
     */
    private boolean sendRequest = true;
    /**
     * TransformerFactory implementation named explicitly when conf-files.xml is written back.
     */
    private static final String TRANSFORMER_FACTORY_CLASS = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    /**
     * Number of finished send attempts; the send loop and the retry check in setRequest both stop
     * at two.
     */
    private int downloadAttempt = 0;
    
    /**
     * Registration failure is only logged, so construction still succeeds.
     */
    private DownloadDOAtStartUp()
    {
        try
        {
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.DOWNLOAD_AT_STARTUP, this);
        }
        catch(Exception exp)
        {
            log("Error while registering for response for : DOWNLOAD_AT_STARTUP", exp);
        }
    }

    /**
     * Synchronized so that concurrent first callers share one instance and register for
     * notification only once.
     */
    public static synchronized DownloadDOAtStartUp getInstance()
    {
        if (dd == null)
        {
            dd = new DownloadDOAtStartUp();
        }
        return dd;
    }

    /**
     * Each attempt sends with third argument 0, resends with 1 if that send reports failure, then
     * waits. Example: a "Error while Creating DO" reply arrives while downloadAttempt is 0, so
     * setRequest sets sendRequest and the wait ends; finally raises the count to 1 and the loop
     * sends again. If the same error comes back at count 1, the count reaches 2, the loop stops,
     * and the region is shut down because dataPopulated is still false.
     */
    public void populateDOFromCS()
    {
    	boolean sendStatus = false;
        while(sendRequest && (downloadAttempt < 2)) {
        	try {
	            Document doc = XmlParseUtil.createNewDocument();
	            Element root = doc.createElement("StartUpDownloadRequest");
	            // The region ID is sent so the central server can pick the rows for this probe.
	            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	            doc.appendChild(root);
	            Element request = doc.createElement("Element");
	            request.setAttribute("startupDownloadRequest", "true");
	            request.setAttribute("warmstart", "false");
	            request.setAttribute("notificationType", String.valueOf(DataTransferID.DOWNLOAD_AT_STARTUP));
	            root.appendChild(request);
	            // Wraps the XML root in the transport DataObject that sendData expects.
	            DataObject dataObject = DataObjectUtil.getDataObject(root);
	            sendStatus = ITOMEEDataTransfer.getInstance().sendData(dataObject, DataTransferID.DOWNLOAD_AT_STARTUP, 0);
	            if(!sendStatus) {
	            	sendStatus = ITOMEEDataTransfer.getInstance().sendData(dataObject, DataTransferID.DOWNLOAD_AT_STARTUP, 1);
	            }
	            // Cleared before waiting so that only setRequest can set it again, which breaks
	            // the wait and starts another attempt.
	            sendRequest = false;
	            // When a send went out, wait until the response is processed or a resend is requested
	            while(sendStatus && !dataPopulated && !sendRequest) {
	                try {
						// An interrupt is swallowed, so it does not end the wait.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
	            }
	        }catch(Exception e){
	        	log("Exception occured while creating request for Downloading DO from Central " , e);
	        }
        	finally{
	        	// Runs after every attempt. When the send did not succeed, including when an
	        	// exception was thrown before sending, it asks for a retry while one attempt
	        	// remains.
	        	downloadAttempt++;
				if(downloadAttempt < 2 && !sendStatus) {
					sendRequest = true;
				}
				OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp :: isDataPopulated ? "+dataPopulated+" downloadAttempts = "+downloadAttempt+" do we have to send request ? "+sendRequest, 3);
	        }
        }
        // Covers every exit without stored data: both sends failed, attempts ran out, or the
        // response could not be processed.
        if(!dataPopulated) {
        	showMaintenancePage("Exception occured while Downloading DO from Central ");
        }
    }

    @Override
    public int getModuleID() {
        return DataTransferID.DOWNLOAD_AT_STARTUP;
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
    	boolean errorInProcess = false;
    	String error = null;
        if(dataObject.getDataType() == DataObject.ELEMENT) 
    	{
    		errorInProcess = true;
    		Element elt = dataObject.getElementData();
            Properties prop = XmlParseUtil.getProperties(elt);
            error = prop.getProperty("Error");
            OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp :: Error ? "+error , 3);
            // Only this error, arriving while attempts remain, causes a resend instead of a
            // shutdown; any other error text shuts the region down.
            if( error.contains("Error while Creating DO") && (downloadAttempt < 2) ) {
            	sendRequest = true;
            	errorInProcess = false;
            }
    	}else {
	        com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObject.getObjectData();
	        try
	        {
	            // These steps change dObj before DataAccess.add, so the ConfFileToModule rows are
	            // stored with the rest and the removed script rows never reach the database.
	            appendConfFileToModuleDO(dObj);
	            // Remove Script related details from Central
	            removeRunBookScriptDetailsFromCentralDO(dObj);
	            if(NmsUtil.isMSPProbe) {
	                removeCustomScriptDetailsFromCentralDO(dObj);
	            }
	            DataAccess.add(dObj);
	            updateProbeConfFileXml();
	            // Not reached if any earlier step throws, so the wait loop keeps running until the
	            // next check sees an error-driven shutdown or the flag.
	            dataPopulated = true;
	            // Caches are reloaded only on a fresh start of a probe that takes part in settings
	            // sync.
	            if(EESettingsSyncUtil.isValidProbeForSettingsSync() && NmsUtil.isFreshStart()) {
	                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.setRequest() :: Going to check whether general settings table have been received from central to probe.", 3);
	                loadGeneralSettingsCache(dObj);
	            }
	            OpManagerLogger.DISTOUT.log("The DO's were downloaded from Central Server ", 4);
	        }
	        catch(Exception e)
	        {
	        	errorInProcess = true;
	            OpManagerLogger.DISTERR.fail("Error while populating data for request : DOWNLOAD_AT_STARTUP :: dObj" + dObj, e);
	            error = "Error while populating data for request : DOWNLOAD_AT_STARTUP";
	        }
    	}
        
        if(errorInProcess) {
        	showMaintenancePage(error);
        }
        
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * True only when the table has at least one row; an exception from getRows is logged and
     * treated as no data.
     */
    private boolean checkDataExistsInDO(com.adventnet.persistence.DataObject dObj, String tableName) {
        java.util.Iterator tableRows = null;
        try {
            tableRows = dObj.getRows(tableName);
            if(!tableRows.hasNext()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.checkDataExistsInDO() : Exception occurred :: " + e.getMessage(), 3);
        }
        return false;
    }

    /**
     * Reloads each in-memory settings cache whose table arrived with rows; the SMS cache is
     * reloaded if any one of its three tables has rows. An exception stops the remaining checks
     * and is only logged.
     */
    private void loadGeneralSettingsCache(com.adventnet.persistence.DataObject dObj) {
        try {
            if(checkDataExistsInDO(dObj, "MailServer")) {
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in MailServer table, going to load MailServer cache", 3);
                RelationalMailServer.getInstance().postMailServerConfig(null);
            }
            if(checkDataExistsInDO(dObj, "SMPPSettings") || checkDataExistsInDO(dObj, "SMSParams") || checkDataExistsInDO(dObj, "GatewaySMSSettings")) {
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in either SMPPSettings, SMSParams or GatewaySMSSettings table, going to load SMSServer cache", 3);
                SMSUtility.getInstance().loadSMSCache();
            }
            if(checkDataExistsInDO(dObj, "ProxyServerConfig")) {
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in ProxyServerConfig table, going to load ProxyServer cache", 3);
                ProxyUtil.getInstance().updateProxyPostHandle();
            }
            if(checkDataExistsInDO(dObj, "OAuthProviderDetails")) {
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in OAuthProviderDetails table, going to load OAuthProvider cache", 3);
                OAuthUtil.updateOAuthDetailsInProbe();
                OAuthUtil.loadAllOAuthDetails();
            }
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() : Exception occurred :: " + e.getMessage(), 3);
        }
    }
    
    /**
     * Adds one ConfFileToModule row per ConfFile row, linking its FILEID to the OpManager module
     * id. The id is 0 when no such module exists. The rows are appended into dObj so the later
     * DataAccess.add stores them.
     */
    private void appendConfFileToModuleDO(com.adventnet.persistence.DataObject dObj) throws Exception {
        com.adventnet.persistence.DataObject confFileModuleDO = new WritableDataObject();
        long opManagerModuleId = getOpManagerModuleId();
        java.util.Iterator confFileFromCentral = dObj.getRows("ConfFile");
        while(confFileFromCentral.hasNext()) {
            Row confFileRow = (Row)confFileFromCentral.next();
            Row confFileModuleRow = new Row("ConfFileToModule");
            confFileModuleRow.set("FILEID", confFileRow.get("FILEID"));
            confFileModuleRow.set("MODULE_ID", opManagerModuleId);
            confFileModuleDO.addRow(confFileModuleRow);
        }
        dObj.append(confFileModuleDO);
    }
    
    /**
     * Builds the file list from ten fixed names plus every ConfFile url in the probe conf file,
     * with "do/" removed. For example, url "do/Foo.xml" becomes "Foo.xml", and
     * updateMickeyConfFile adds the "do/" back when matching.
     */
    private void updateProbeConfFileXml() throws Exception {
        ArrayList<String> files = new ArrayList<String>();
        files.add("CustomFieldType.xml");//No I18N
        files.add("criteriaoptions.xml");//No I18N
        files.add("WMIData.xml");//No I18N
        files.add("ApplicationServices.xml");//No I18N
        files.add("IntfTemplateDefinition.xml");//No I18N
        files.add("GraphInfoData.xml");//No I18N
        files.add("SysLogRules.xml");//No I18N
        files.add("ProcessTemplates.xml");//No I18N
        files.add("TrapProcessorDetails.xml");//No I18N
        files.add("ScriptMonitor.xml");//No I18N
        File confFilesProbeXml = new File(FileConstants.CONF_FILES_PROBE_XML);
        DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
        Document doc = docBuilder.parse(confFilesProbeXml);
        NodeList confFileNodes = doc.getElementsByTagName("ConfFile");
        for(int i =0;i < confFileNodes.getLength(); i++) {
            Node confFileNode = confFileNodes.item(i);
            Node urlAttribute = confFileNode.getAttributes().getNamedItem("url");//No I18N
            String nodeValue = urlAttribute.getNodeValue();
            String xmlName = nodeValue.replace("do/", "");//No I18N
            files.add(xmlName);
        }
        OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateProbeConfFileXml() -- files ---> " + files, 3);
        updateMickeyConfFile(files);
    }

    /**
     * Finds the UVHValues row whose PATTERN is "ScriptDetails.SCRIPTID:1" and uses its GENVALUES
     * as the SCRIPTID of the ScriptDetails rows to delete. Then it drops that UVHValues row as
     * well. dObj is left unchanged if no such row exists.
     */
    private void removeRunBookScriptDetailsFromCentralDO(com.adventnet.persistence.DataObject dObj) throws DataAccessException {
        Criteria condition = new Criteria(new Column("UVHValues", "PATTERN"), "ScriptDetails.SCRIPTID:1", QueryConstants.EQUAL); //No I18N
        Row firstRow = dObj.getRow("UVHValues", condition);//No I18N
        if(firstRow == null) {
            return;
        }
        Object scriptId = firstRow.get("GENVALUES");//No I18N
        Criteria scriptRow = new Criteria(new Column("ScriptDetails", "SCRIPTID"),scriptId, QueryConstants.EQUAL);//No I18N
        dObj.deleteRows("ScriptDetails", scriptRow);//No I18N
        dObj.deleteRow(firstRow);
    }
    
    /**
     * Builds a SCRIPTID criteria from the ids 101 to 104 with comparison constant 9, and deletes
     * the matching ScriptDetails rows; the caller runs this only on MSP probes.
     */
    private void removeCustomScriptDetailsFromCentralDO(com.adventnet.persistence.DataObject dObj) throws DataAccessException {
        ArrayList<Long> scriptArr = new ArrayList<Long>();
        scriptArr.add(101L);
        scriptArr.add(102L);
        scriptArr.add(103L);
        scriptArr.add(104L);
        Criteria scriptRow = new Criteria(new Column("ScriptDetails", "SCRIPTID"),scriptArr.toArray(), 9);//No I18N
        dObj.deleteRows("ScriptDetails", scriptRow);//No I18N
    }
    
    /**
     * Returns MODULE_ID of the Module row named OpManager, or 0 if there is no such row.
     */
    private long getOpManagerModuleId() throws DataAccessException {
        long moduleId = 0;
        com.adventnet.persistence.DataObject dobj = DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), "OpManager", QueryConstants.EQUAL));//No I18N
        Row moduleRow = dobj.getFirstRow("Module");//No I18N
        if(moduleRow != null) {
            moduleId = (Long)moduleRow.get("MODULE_ID");//No I18N
        }
        return moduleId;
    }
    
    /**
     * For each name, it looks for a ConfFile element whose url is "do/" plus the name and appends
     * one with DataAccessPopulationHandler if none is found. Any failure is logged and rethrown,
     * so setRequest treats the download as failed even though DataAccess.add has already stored
     * the rows.
     */
    private void updateMickeyConfFile(ArrayList<String> xmlFiles) throws Exception
    {
        String confFile= System.getProperty("server.dir")+File.separator+"conf"+File.separator+"OpManager"+File.separator+"conf-files.xml";
        FileOutputStream fos = null;
        
        Document doc = null;
        Element rootElem = null;
        boolean save = false;
        try
        {
            OpManagerLogger.DISTOUT.log("Entering : DownloadDOAtStartUp.updateMickeyConfFile()", 3);
            doc = XmlUtil.getSafeDocumentBuilder().parse(confFile);
            rootElem = doc.getDocumentElement();

            // The NodeList from getElementsByTagName is live in DOM, so an element appended for a
            // repeated name is found when that name comes up again and is not added twice.
            NodeList childElementList = rootElem.getElementsByTagName("ConfFile"); //No I18N
            Iterator<String> iterator = xmlFiles.iterator();
            while(iterator.hasNext()) {
                String fileName = iterator.next();
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: fileName ::"+fileName, 3);
                boolean exists = false;
                for(int j= 0;j < childElementList.getLength(); j++) {
                    Element confElm = (Element) childElementList.item(j);
                    NamedNodeMap nodeMap = confElm.getAttributes();
                    for (int i = 0; i < nodeMap.getLength(); i++) {
                        Node node = nodeMap.item(i);
                        if(node.getNodeName().equals("url") && node.getNodeValue().equals("do/"+fileName)) {
                            OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() [do/"+fileName+"] entry already exists in conf-files.xml" , 3);
                            exists = true;
                            break;
                        }
                    }
                    if(exists){
                        break;
                    }
                }
                OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: fileName ::"+fileName+" :: exists in conf-files.xml? "+exists, 3);
                if(!exists) {
                    save = true;
                    Element procElem = doc.createElement("ConfFile"); //No I18N
                    procElem.setAttribute("url", "do/"+fileName); //No I18N
                    procElem.setAttribute("handlerclass", "com.adventnet.persistence.xml.DataAccessPopulationHandler"); //No I18N
                    rootElem.appendChild(procElem);
                }
            }
            // The file is rewritten only when at least one entry was added; the output stream is
            // opened here, right before the transform.
            if(save) {
                Source src = new DOMSource(rootElem);
                fos = new FileOutputStream(new File(confFile));

                Result dest = new StreamResult(fos);
                Transformer transformer;
                transformer = TransformerFactory.newInstance(DownloadDOAtStartUp.TRANSFORMER_FACTORY_CLASS, null).newTransformer();

                transformer.setOutputProperty("indent", "yes");
                transformer.transform(src, dest);
            }
            OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: updated successfully", 3);
        }
        catch(Exception ex)
        {
            OpManagerLogger.DISTERR.fail("Error in DownloadDOAtStartUp.updateMickeyConfFile", ex);
            throw new Exception("Error in DownloadDOAtStartUp.updateMickeyConfFile", ex);
        }finally{
            // Closes the stream on every path; errors while closing are ignored.
            if(fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e){
                }
            }

        }
    }

    @Override
    public void shutDown()
    {
        SPPNOCHandler.getInstance().deRegister(DataTransferID.DOWNLOAD_AT_STARTUP);
        dd = null;
    }

    private void log(String msg, Exception e) {
        OpManagerLogger.DISTERR.fail(msg, e);
    }
    
    /**
     * Shuts the region down with the error text, the argument 10 and the startup-download failure
     * key. A failure here is only logged.
     */
    private void showMaintenancePage(String error)
    {
    	try {
			NOCServerCommAPI.getInstance().shutDownRegion(error, 10, "EE_STARTUP_DOWNLOAD_FAILED"); //No I18N
		}
		catch (Exception ex) 
		{
			OpManagerLogger.DISTERR.fail("Error while populating data for request : DOWNLOAD_AT_STARTUP :: ", ex);
		}
    	
    }
    
}
