/*
 * Synchronises the probe's configuration files with the central server as XML messages. The
 * Download section of conf/SPPCommunication.xml lists FILE entries. downLoadFromNOC walks them and
 * builds a DownloadRequest for each through downloadFiles and getFileFromServer. On a fresh start
 * it waits until setRequest, the listener for DOWNLOAD_REQUEST replies, writes the returned XML
 * under rootDir and sets downloadedFile. Entries flagged localUpdate by updateXmlWithUploadInfo
 * carry the local file's content as an upload instead. A reply marked as a license download is
 * also applied on a background thread.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.itom.framework.usermgmnt.ITOMUserUtil;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton listener; getInstance builds the one instance that registers itself for
 * DOWNLOAD_REQUEST replies.
 */
public class SPPConfDownload implements ModuleListener
{
    private static SPPConfDownload handle= null;//NO I18N
    /**
     * True once the last downLoadFromNOC pass has finished its loop, or when there is nothing to
     * download.
     */
    private boolean downloadComplete = false;
    /**
     * Handshake flag between the thread that sends a request and the thread that runs setRequest;
     * volatile so the waiting loop sees the change.
     */
    private volatile boolean downloadedFile   = false;
    /**
     * The Download element of the settings file. It is shared with updateXmlWithUploadInfo, so
     * both lock on it while walking or changing its children.
     */
    private Element root             = null;
    private String rootDir="";
    /**
     * Lets the first license download during a fresh start skip the popup and module update.
     */
    private boolean isLicenseDownloadedAtStartup= false;
	/**
	 * Synchronized so concurrent first calls create and register only one instance.
	 */
	public static synchronized SPPConfDownload getInstance()
    {
        if (handle== null)
        {
            handle= new SPPConfDownload();
        }
        return handle;
    }

    /**
     * Registers before loading settings, so replies are routed here even if the settings file
     * fails to load and root stays null.
     */
    private SPPConfDownload()
    {
        registerForResponse();
        rootDir=PureUtils.rootDir;
        // Normalises separators and adds a trailing slash, e.g. "C:\app" becomes "C:/app/", so
        // paths can be joined by plain concatenation.
        rootDir =rootDir.replace(File.separatorChar, '/');
        if (!rootDir.endsWith("/"))//NO I18N
        {
            rootDir+="/";//NO I18N
        }
        // The files to download are the FILE entries of the Download section of the communication settings.
        try {
            root = (Element) XmlParseUtil.getXmlDocument(new File(rootDir + "conf/SPPCommunication.xml")).getElementsByTagName("Download").item(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the root directory directly, neither registering for replies nor loading the settings;
     * with root null, downLoadFromNOC returns an empty list at once.
     */
    public SPPConfDownload(String rmeDir)
    {
        rootDir=rmeDir;
        rootDir =rootDir.replace(File.separatorChar, '/');
        if (!rootDir.endsWith("/"))//NO I18N
        {
            rootDir+="/";//NO I18N
        }
    }
    
    public void registerForResponse()
    {
        try
        {
            NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.DOWNLOAD_REQUEST, this);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
    }

    public boolean isDownloadComplete()
    {
        return downloadComplete;
    }

    public void setDownloadComplete(boolean completed)
    {
        downloadComplete = completed;
    }

    /**
     * Returns the destination names of non-local entries fetched successfully. Without freshStart
     * only entries with localUpdate="true" are handled. A successful upload sets the entry's flag
     * back to "false", so the next pass does not send it again.
     */
    public synchronized ArrayList downLoadFromNOC(boolean freshStart){
    
    	  ArrayList toReturn=new ArrayList();
    	  try {
    		 
	        downloadComplete=false;
	        boolean dumpFile=false;
	        if(root==null){
	            downloadComplete=true;
	            return toReturn;
	        }
	        synchronized(root){
	        NodeList child=root.getChildNodes();
	        for(int i=0;i<child.getLength();i++)
	        {
	            Node childNode=child.item(i);
	            if(childNode.getNodeType()!=Node.ELEMENT_NODE) continue;
	            Element elt=(Element) childNode;
		        String nocPath= elt.getAttribute("nocDir").trim();//NO I18N
		        String regPath= elt.getAttribute("regionDir").trim();//NO I18N
		        String fileName= elt.getAttribute("fileName").trim();//NO I18N
		        String destFileName= elt.getAttribute("destFileName").trim();//NO I18N
		        String localUpdateStr = elt.getAttribute("localUpdate").trim();//NO I18N
		        boolean localUpdate= false;
		        // An entry without destFileName keeps its source name, as FILE entries added by
		        // updateXmlWithUploadInfo do.
		        if(destFileName.equals("")) destFileName=fileName;//NO I18N
		        if(localUpdateStr.equalsIgnoreCase("true")){
		            localUpdate = true;
		            dumpFile=true;            
		        }else if(!freshStart) continue;
		        if(downloadFiles(nocPath,regPath,fileName,destFileName,localUpdate,freshStart)){
		            if(!localUpdate) toReturn.add(destFileName);
		            else elt.setAttribute("localUpdate","false");//NO I18N
		        }
	        }
	        }
	        // Skipped if an exception leaves the loop early, since the catch below does not set
	        // it.
	        downloadComplete=true;
    	  }catch(Exception e){e.printStackTrace();}
    	  return toReturn;
    	}

	/**
	 * Builds the server path and the local directory, e.g. nocPath "conf" becomes "conf/" and
	 * regPath "conf" becomes rootDir + "conf/".
	 */
	public synchronized boolean downloadFiles(String nocPath,String regPath,String fileName,String destFileName,boolean localUpdate,boolean freshStart){
	
	  try{
		StringBuffer noc =new StringBuffer(nocPath);
		if(!nocPath.endsWith("/")) noc.append("/");//NO I18N
		StringBuffer reg =new StringBuffer(50);
		reg.append(rootDir);
		reg.append(regPath);
		if(!regPath.endsWith("/")) reg.append("/");//NO I18N
		// Cleared before sending so the wait in getFileFromServer needs a reply to this request,
		// not an earlier one.
		downloadedFile = false;
		return getFileFromServer(noc.toString(),reg.toString(),fileName,destFileName,localUpdate,freshStart);
	  }catch(Exception e){e.printStackTrace();}
	  return false;
	}
	/* Downloads files given the relative path on the server
	 * and local path on the probe.
	 */
	     
	private boolean getFileFromServer(String src, String dest,String fileName,String destFileName,boolean localUpdate,boolean freshStart){
	   // A new request document root, separate from the root field holding the settings.
	   Element root=null;
      try{
    	
	    Document doc = XmlParseUtil.createNewDocument();
	    root=doc.createElement("DownloadRequest");//NO I18N
	    root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	    doc.appendChild(root);
	    Element request= doc.createElement("Element");//NO I18N
        request.setAttribute("downloadRequest","true");//NO I18N
        request.setAttribute("warmstart","false");//NO I18N
        request.setAttribute("notificationType",String.valueOf(DataTransferID.DOWNLOAD_REQUEST));//NO I18N
        request.setAttribute("destFileName",destFileName);//NO I18N
        request.setAttribute("fileName",fileName);//NO I18N
        request.setAttribute("nocPath",src);//NO I18N
        // dest is under rootDir; the reply is written to rootDir + probePath, so the path goes relative.
        request.setAttribute("probePath",dest.substring(rootDir.length()));//NO I18N
        // For an upload the current local file is sent inside the request, with its DTD name when
        // it has one.
        if(localUpdate){
           request.setAttribute("localUpdate","true");//NO I18N
           //Do Update with xml if it is local update
           String xmlName=dest+fileName;
           File file= new File(xmlName);
           String dtdname = XmlParseUtil.getDTDName(file);
           if (dtdname!=null)
           {
                request.setAttribute("dtdName",dtdname);//NO I18N
           }
           Element rootnode=XmlParseUtil.getXmlDocument(file,false);
           if(rootnode!=null)
            {
                // The node is cloned and imported because it belongs to another document and
                // cannot be appended to this one directly.
                Element toAppend = (Element)rootnode.cloneNode(true);
                Node n=doc.importNode(toAppend, true);
                request.appendChild(n);
            }
        }
        else
        {
            request.setAttribute("localUpdate","false");//NO I18N
        }
	    root.appendChild(request);
	    DataObject dataObject = DataObjectUtil.getDataObject(root);
	    // If the first send with 0 as its last argument fails, it is tried once more with 1; false
	    // from both is returned as the result.
	    boolean sendStatus = ITOMEEDataTransfer.getInstance().sendData(dataObject, DataTransferID.DOWNLOAD_REQUEST, 0);
	    if(!sendStatus){
	        sendStatus = ITOMEEDataTransfer.getInstance().sendData(dataObject, DataTransferID.DOWNLOAD_REQUEST, 1);
	    }
        // With freshStart true and the request sent, this spins until setRequest sets downloadedFile,
        // with no timeout;
        // if no response ever arrives the caller and the object's lock stay held indefinitely.
        while (!downloadedFile && freshStart && sendStatus)   //When it is not a first start up, the request may be sent and not waited for response.
        {
            try{Thread.sleep(10);}catch( Exception e){}
        }
        return sendStatus;
      }catch(Exception e){e.printStackTrace();}
      return false;
    }

    /* Overrides the setRequest method of the class ModuleListener,
     *  this is a notification listener for any downloadRequest.
     *
     *@return Properties the acknowledgement response.
     *@params DataObject dataObject the received response.
     */

    @Override
    public Properties setRequest(DataObject dataObject)
    {
        // Object-typed data is only acknowledged; just element data carries a file.
        if(dataObject.getDataType() == DataObject.OBJECT)
        {
                return EEFrameworkUtil.sendACKResponse();
        }
        Element elt1 = dataObject.getElementData();
        Element fileDoc=XmlParseUtil.getFirstChild(elt1);
        
        try
        {
            String localUpdate=fileDoc.getAttribute("localUpdate");//NO I18N
            String fileName=fileDoc.getAttribute("fileName");//NO I18N
            // A reply to an upload writes nothing; it only releases the waiting sender.
            if(localUpdate!=null&&localUpdate.equals("true")){
                downloadedFile = true;
                OpManagerLogger.DISTOUT.log("Uploaded file : "+fileName+" to Central Server",1); //No I18N
                return EEFrameworkUtil.sendACKResponse();
            }
            String message=fileDoc.getAttribute("message");//NO I18N
            String probePath=fileDoc.getAttribute("probePath");//NO I18N
            String destFileName=fileDoc.getAttribute("destFileName");//NO I18N
            String dtdname = fileDoc.getAttribute("dtdName");//NO I18N
            String encoding = fileDoc.getAttribute("encoding");
            String isLicenseDownload = fileDoc.getAttribute("isLicenseDownload");
            // E.g. rootDir "/opt/app/", probePath "conf/" and destFileName "a.xml" give
            // "/opt/app/conf/a.xml".
            String dir = rootDir+probePath+destFileName;
            // A probePath such as "../other/" resolves outside rootDir, so nothing is written;
            // downloadedFile is still set so a waiting sender returns.
            if(!isWithinRootDir(dir.replace('\\', '/'))){
                OpManagerLogger.DISTOUT.log("Skipped file : "+fileName+" from Central Server, destination outside "+rootDir,1); //No I18N
                downloadedFile = true;
                return EEFrameworkUtil.sendACKResponse();
            }
            Element fileDocs=XmlParseUtil.getFirstChild(fileDoc);
            Document doc=XmlParseUtil.createNewDocument();
            if(doc==null) return EEFrameworkUtil.sendACKResponse();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMImplementation domImpl = doc.getImplementation();

            // A DOCTYPE with the given system id is written only when the name is not blank.
            if(dtdname!=null && dtdname!="" && dtdname.equals("")==false && dtdname.equals(" ")==false)//NO I18N
            {
                DocumentType doctype = domImpl.createDocumentType("doctype",null,dtdname);//NO I18N

                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());

            }
            if(fileDocs!=null){
                // adoptNode moves the file's root element out of the received message into the new
                // document before it becomes its root.
                doc.adoptNode(fileDocs);
                doc.appendChild(fileDocs);
            }
            // Makes sure a temp_license folder and the target file exist before the transform
            // writes to it.
            if (isLicenseDownload!=null && isLicenseDownload.equalsIgnoreCase("true")){
                try {
                    File licenseDir = new File(rootDir+ "temp_license");
                    if(!licenseDir.isDirectory()){
                        licenseDir.mkdirs();
                    }
                    // Backslashes become slashes except on Windows, where both work.
                    if(System.getProperty("os.name").toLowerCase().indexOf("win")==-1){
                        dir=dir.replace('\\', '/');
                    }
                    File licenseFile = new File(dir);
                    if(!licenseFile.exists()){
                        licenseFile.createNewFile();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(dir);
            
            
            // Uses the encoding the reply names, defaulting to ISO-8859-1 when it is missing or
            // blank.
            if((encoding != null) && (!encoding.trim().equals(""))){
            	transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            }else{
            	transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            }
            
            transformer.transform(source, result);
            OpManagerLogger.DISTOUT.log("Downloaded file : "+fileName+" from Central Server to "+dir,1); //No I18N
            
            if(isLicenseDownload!=null && isLicenseDownload.equalsIgnoreCase("true")){
                final String licenseFileName = destFileName;
                // The license is applied on its own thread so the acknowledgement returns without
                // waiting for it.
                final Thread licenseApplyThread= new Thread(new Runnable() {
                    @Override     
                    public void run() {
                        try {
                            boolean isPreviousEvalUser = LicenseUtil.isEvaluationUserNew();
                            boolean licenseApplied =LicenseQueryUtil.getInstance().applyLicense(licenseFileName);
                            if(licenseApplied){
                                if(isPreviousEvalUser && LicenseUtil.isSubscriptionUser() && !ITOMUserUtil.isSuperAdminPWDChanged && OpManagerServerUtil.systemSettingsProps.get("UM_SuperAdminAccLockTime") == null) {
                                    // Stores a lock time seven days ahead, now plus 604800000 ms,
                                    // only if none is set yet.
                                    OpManagerServerUtil.addToSystemSettings("UM_SuperAdminAccLockTime", String.valueOf(System.currentTimeMillis()+ TimeUnit.DAYS.toMillis(7)));
                                }
                                ITOMUserUtil.updateSuperAdminPwdStatus();
                            }
                            // The first license download during a fresh start sets the flag and
                            // returns before the restart popup and module update; later downloads
                            // run them.
                            if(NOCServerCommAPI.getInstance().isFreshStart() && !isLicenseDownloadedAtStartup){
                                isLicenseDownloadedAtStartup = true;
                                return;
                            }
                            if(licenseApplied && isPreviousEvalUser && LicenseUtil.isSubscriptionUser() && CertificateUtil.getInstance().checkPortRedirectionAllowed() && !CertificateUtil.isTomcatRedirectEnabled) {
                                UserUtil.getInstance().showLicenseHTTPSRestartPopup();
                            }
                            if(NmsUtil.isOPMProbe){
                                UserUtil.getInstance().updateVisibleModulesForSuperAdmin();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                licenseApplyThread.start();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Set even after an exception above, so a sender waiting in getFileFromServer is always
        // released once a reply arrives.
        downloadedFile = true;
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links. Path.startsWith compares whole name
     * parts, so "/opt/app2/x" is not inside "/opt/app".
     */
    private boolean isWithinRootDir(String path) throws IOException
    {
        File base = new File(rootDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Marks the FILE entry matching all three of fileName, probePath and nocPath for upload, or
     * appends a new marked FILE entry if none matches. Returns false only when no settings were
     * loaded. The next downLoadFromNOC pass sends it.
     */
    public boolean updateXmlWithUploadInfo(String fileName, String probePath, String nocPath){
        if(root==null) return false;
        synchronized(root){
        Element updateInfo = null;
        NodeList child=root.getChildNodes();
        for(int i=0;i<child.getLength();i++)
        {
            Node childNode=child.item(i);
            if(childNode.getNodeType()!=Node.ELEMENT_NODE) continue;
            Element elt=(Element) childNode;
            String noc_path= elt.getAttribute("nocDir").trim();//NO I18N
            String reg_path= elt.getAttribute("regionDir").trim();//NO I18N
            String file_name= elt.getAttribute("fileName").trim();//NO I18N
            if(fileName.equals(file_name))
            {
                if(probePath.equals(reg_path))
                {
                    if(nocPath.equals(noc_path))
                    {
                        // An entry already marked returns at once without changes.
                        if(elt.getAttribute("localUpdate").trim().equalsIgnoreCase("true")){//NO I18N
                            return true;
                        }
                        else
                        {
                            updateInfo=elt;
                            break;    
                        }
                    }
                }
            }
        }
        if(updateInfo!=null) {
            updateInfo.setAttribute("localUpdate", "true");//NO I18N
        }else{
            Document doc = root.getOwnerDocument();
            updateInfo = doc.createElement("FILE");//NO I18N
            updateInfo.setAttribute("nocDir", nocPath);//NO I18N
            updateInfo.setAttribute("regionDir", probePath);//NO I18N
            updateInfo.setAttribute("fileName", fileName);//NO I18N
            updateInfo.setAttribute("localUpdate", "true");//NO I18N
            root.appendChild(updateInfo);
        }
        }
        return true;
    }


    @Override
    public int getModuleID(){
        // The data type this listener was registered for, so replies of that type reach
        // setRequest.
        return DataTransferID.DOWNLOAD_REQUEST;
    }

    @Override
    public void shutDown(){
        // Deregisters and clears the singleton, so the next getInstance builds a fresh instance
        // that registers again.
        NOCServerCommAPI.getInstance().deRegister(DataTransferID.DOWNLOAD_REQUEST);
        handle=null;
    }
}
