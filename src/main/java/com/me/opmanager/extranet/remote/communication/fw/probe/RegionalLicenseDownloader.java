/*
 * Obtains and applies a license on a server running in the probe role. It first tries a license
 * file left in the temp_license folder; otherwise it starts the embedded persistence layer, reads
 * the central server's address and the auth key from the database, asks the central server or its
 * standby for a license over HTTP or HTTPS, writes the returned XML under the installation root
 * and validates it. downloadAndValidateLicense drives the flow through runStandAlone,
 * postPopulation, initialize, getLicenseDO and storeLicense. The instance fields carry state
 * between these calls: connection details, the auth key and region ID, the stored file path and
 * the applied flag. A successful apply restarts the service.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RegisterLicenseCMD;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class RegionalLicenseDownloader extends StandAlonePersistence implements LicenseValidatorIfc
{
	/**
	 * Full path of the license file written by storeLicense; postPopulation hands this same path
	 * to the validator.
	 */
	String dir = null;
	/**
	 * Set by the temp file check, by a failover license update in getLicenseDO, or by validating
	 * the downloaded file; it decides whether the service restarts and whether the failover flags
	 * are cleared.
	 */
	boolean isLicenseApplied = false;
	String authKey = null;
	String centralProtocol = "";
	int centralPort;
	String centralHostName = "";
	/**
	 * Standby central connection, loaded from the same row; getLicenseDO copies it over the
	 * primary fields when only the standby answers.
	 */
	String secondaryCentralProtocol = "";
	int secondaryCentralPort;
	String secondaryCentralHostName = "";
	String regionID          = "";
    private ITOMFosUtil itomFosUtil;
    /**
     * True only when failover is enabled and a serving node IP is recorded; computed in
     * runStandAlone before postPopulation runs.
     */
    private boolean isNewFailoverAndMasterisAlive;
	private static Logger logger = Logger.getLogger(RegionalLicenseDownloader.class.getName());
	
	/**
	 * Must run after the database is started, since both steps query tables; an empty table leaves
	 * the defaults in place (empty strings, port 0, null key).
	 */
	private void initialize() throws Exception{
		this.getCentralDetails();
		this.getAuthKey();
	}
	
	/**
	 * Reads the server role from the interface list and, when it names the probe initializer
	 * class, records role 2 in NmsUtil as a side effect; a missing list or any other role returns
	 * false.
	 */
	public boolean isProbeServer() { 
		Properties serverType = NmsUtil.loadInterfacesList();
		if(serverType != null){
			if(serverType.getProperty("serverRole", "").equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")){
				NmsUtil.setServerRole(2);
				return true;
			}
		}
		return false;
	}

	public boolean downloadAndValidateLicense()
	{
		// Set as a JVM-wide system property before any validation or database start, so code that
		// reads it later in this process sees it.
		System.setProperty("skipOpmPreProcessor", "true");
		File file = new File(PureUtils.rootDir+"temp_license"+File.separator+"AdventNetLicense.xml");
                if(file.exists()){
                    logger.log(Level.INFO,"License already exists under temp_license:: applying the same");
                    // A previously downloaded file is tried first; if it fails validation, the
                    // flow still falls through to a fresh download.
                    isLicenseApplied = RegisterLicenseCMD.getInstance().parseAndValidate(file.getAbsolutePath());
                }
		if(!isLicenseApplied)
                {
			runStandAlone();
		}
		logger.log(Level.INFO,"isLicense applied in Probe ::"+isLicenseApplied);
		// The restart happens only after a successful apply, whichever path produced it.
		if(isLicenseApplied){
		  ShutDownServer.restartService();
		}
		return isLicenseApplied;
	}

	private DataObject getLicenseDO() throws Exception{
		try{
			// The primary is tried first, and the standby only when it has a non-empty host name.
			// When neither answers, the failover path may still mark the license applied, but null
			// is returned so postPopulation stores nothing.
			if(!checkWebServerConnection (centralHostName,centralPort,centralProtocol)){
				if(secondaryCentralHostName == null || secondaryCentralHostName.equals("") || !checkWebServerConnection(secondaryCentralHostName,secondaryCentralPort,secondaryCentralProtocol)){
                                       if(isNewFailoverAndMasterisAlive && itomFosUtil.handleLicenseUpdate())
                                    {
                                        isLicenseApplied=true;
                                    }
						return null;
					}else{
						// Overwriting the primary fields sends the request below to the standby;
						// later calls on this instance also see the standby as primary.
						centralHostName = secondaryCentralHostName;
						centralPort     = secondaryCentralPort;
						centralProtocol = secondaryCentralProtocol;
					}
			}
			SPPRegionalCommIfc connObject = null;
			// This match is exact and case-sensitive, so any value other than lowercase http,
			// including HTTP, uses the HTTPS request class.
			if("http".equals(centralProtocol)){
				connObject = new SPPHttpRequest(centralHostName,centralPort);
			}
			else{
				connObject = new SPPHttpsRequest(centralHostName,centralPort);
			}
			connObject.initialize(null);
			Element ale = formLicenseDataObject();

			DataObject dataObj = DataObjectUtil.getDataObject(ale);
			// The auth key read from EEPIKDetails goes with the request; it stays null if that
			// table was empty.
			dataObj.setAuthKey(authKey);

			return connObject.write(dataObj);
		}catch (Exception e) 
		{
			// Logged and rethrown, so the catch in postPopulation ends the attempt.
			logger.log(Level.INFO,"Exception in getting license from Central::"+e.getMessage());
			throw e;
		}
	}

	private void getAuthKey() throws Exception{
		try{
			SelectQuery sq = new SelectQueryImpl( new Table("EEPIKDetails") );
			sq.addSelectColumn(new Column( "EEPIKDetails", "*" ) );
			com.adventnet.persistence.DataObject dataObj = DataAccess.get(sq);
			// Only the row returned by getRow is read; an empty table leaves authKey and regionID
			// unchanged.
			if(!dataObj.isEmpty()){
				Row row = dataObj.getRow("EEPIKDetails");
				authKey = (String) row.getOriginalValue("AUTHKEY");			
				regionID = (String) row.getOriginalValue("REGIONID");
			}
		}catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception in getting Data from DB::"+e.getMessage());
			throw e;
		}
	}

	private void getCentralDetails() throws Exception{
		try{
			SelectQuery sq = new SelectQueryImpl( new Table("CentralDetails") );
			sq.addSelectColumn(new Column( "CentralDetails", "*" ) );
			com.adventnet.persistence.DataObject dataObj = DataAccess.get(sq);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getRow("CentralDetails");
				centralHostName = (String) row.getOriginalValue("NOCSERVERNAME");
				centralProtocol = (String) row.getOriginalValue("NOCSERVERPROTOCOL");
				// Ports are stored as strings; a null or non-numeric value, including an unset
				// standby port, makes parseInt throw and aborts initialize.
				centralPort	= Integer.parseInt((String) row.getOriginalValue("NOCSERVERPORT"));
				secondaryCentralHostName = (String) row.getOriginalValue("STANDBYNOCSERVERNAME");
				secondaryCentralProtocol = (String) row.getOriginalValue("STANDBYNOCSERVERPROTOCOL");
				secondaryCentralPort	= Integer.parseInt((String) row.getOriginalValue("STANDBYNOCSERVERPORT"));
			}

		}catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception in getting Data from DB::"+e.getMessage());
			throw e;
		}
	}

	/**
	 * Builds a Root element carrying the region ID and priority 0, with one getLicense child
	 * carrying the region ID and notification type 13; if document creation fails, the error is
	 * logged and null may be returned.
	 */
	private Element formLicenseDataObject(){
		Element root = null;
		try{
			Document doc = XmlParseUtil.createNewDocument();
			root = doc.createElement("Root");
			root.setAttribute("regionID",regionID);
			root.setAttribute("priority",String.valueOf(0));
			Element rootlet = doc.createElement("getLicense");
			rootlet.setAttribute("regionID",regionID);
			doc.appendChild(root);

			rootlet.setAttribute("notificationType",String.valueOf(13));
			root.appendChild(rootlet);
		}catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception in forming license DO::"+e.getMessage());
		}
		return root;
	}

	/**
	 * Probes the connection-check servlet and returns true only if a response line contains
	 * Successfully together with the central server marker. A line with Successfully but without
	 * the marker throws inside the try, which is logged and yields false; reaching the end of the
	 * stream also yields false.
	 */
	private static boolean checkWebServerConnection(String host, int port, String strProtocol)
	{

		URL url = null;
		HttpURLConnection uc = null;
		HttpsURLConnection httpsuc = null;
		InputStream content = null;
		BufferedReader in = null;
		try
		{
			url = new URL(strProtocol + "://" + host + ":" + port + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
			if ( strProtocol.equalsIgnoreCase("https")) {
				// Over HTTPS, a connection to the bare host and port is opened first and passed to
				// the certificate manager, so the server certificate is handled before the servlet
				// URL itself is opened.
				httpsuc = (HttpsURLConnection) (new URL(strProtocol + "://" + host + ":" + port )).openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
                                OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc,true);
				httpsuc = (HttpsURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
                                EEFrameworkUtil.setHNV(httpsuc);
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
				// Five-second connect and read timeouts bound how long an unreachable host can
				// block this check.
				httpsuc.setConnectTimeout(5000);
				httpsuc.setReadTimeout(5000);
				content = httpsuc.getInputStream();
			}
			else {
				uc = (HttpURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);
				uc.setConnectTimeout(5000);
				uc.setReadTimeout(5000);
				content = uc.getInputStream();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in creating URL object with Central::"+e.getMessage());
		}
		try
		{	
			in = new BufferedReader(new InputStreamReader(content));
			String line = null;
			while((line = in.readLine()) != null)
			{
				if(line.indexOf("Successfully") != -1)
				{
					if(line.indexOf("OpManagerCentral") == -1)
					{
						throw new Exception("Server Contacting OpManager/OpManagerProbe server.");
					}
					else
					{
						return true;
					}
				}
			}
			return false;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in establishing connection with Central::"+e.getMessage());
			return false;
		}
		finally
		{
			// Close errors are ignored, and whichever connection was opened is disconnected.
			try
			{
				if(in != null)
				{
					in.close();
				}
			}
			catch(Exception e)
			{
			}
			if(uc != null)
			{
				uc.disconnect();
			}      
			if( httpsuc != null )
			{
				httpsuc.disconnect();
			} 
		}
	}


	/**
	 * Unpacks the reply: the first child element of the payload carries the target path attributes
	 * and a flag, and its own first child is the license document to write. Returns true only when
	 * isLicenseDownload is true and the write succeeds; with the flag false, the file is still
	 * written but false is returned, so nothing is validated.
	 */
	private boolean storeLicense(DataObject dataObject){
		boolean isLicenseDownload = false;
		try{
			Element elt = (Element) dataObject.getElementData();

			Element fileDoc = XmlParseUtil.getFirstChild(elt);
			
			fileDoc.getAttribute("fileName");
			String probePath = fileDoc.getAttribute("probePath");
			String destFileName = fileDoc.getAttribute("destFileName");
			String dtdname = fileDoc.getAttribute("dtdName");
			String encoding = fileDoc.getAttribute("encoding");

			// Example: rootDir /opt/app/, probePath conf/ and destFileName lic.xml give
			// /opt/app/conf/lic.xml; because this is plain concatenation, the attributes must
			// carry their own separators.
			dir = PureUtils.rootDir + probePath + destFileName;

			isLicenseDownload = Boolean.valueOf(fileDoc.getAttribute("isLicenseDownload")).booleanValue();
			if(isLicenseDownload){
				try{
					File licenseDir = new File(PureUtils.rootDir+"temp_license");
					if(!licenseDir.isDirectory()){
						licenseDir.mkdirs();
					}
					
				    // On non-Windows hosts, backslashes from the reply become forward slashes
				    // before the path is checked and used.
				    if(System.getProperty("os.name").toLowerCase().indexOf("win") == -1){
				    	dir = dir.replace('\\', '/');
					}
				    
					// Canonical containment check; a probePath such as ../../etc resolves outside
					// the root and stops the store before any file is created.
					if(!isInsideRootDir(dir)){
						logger.log(Level.INFO,"License file path is outside the installation directory ::"+dir);
						return false;
					}
					File licenseFile = new File(dir);
					if(!licenseFile.exists()){
						licenseFile.createNewFile();
					}
				}catch (Exception ex) {
					logger.log(Level.INFO,"Exception in storing the License file ::"+ex.getMessage());
				}
			}


			Element fileDocs = XmlParseUtil.getFirstChild(fileDoc);

			Document doc = XmlParseUtil.createNewDocument();

			if(doc == null){
				return false;
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			DOMImplementation domImpl = doc.getImplementation();
			// A doctype is emitted only for a non-blank DTD name, which becomes the system
			// identifier of the output.
			if(!(dtdname != null && dtdname != "" && !dtdname.equals("") && !dtdname.equals(" "))){

			}else{
				DocumentType doctype = domImpl.createDocumentType("doctype", null, dtdname);
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}

			if(fileDocs!= null){
				// The license element belongs to the reply's document, so it must be adopted
				// before it can become the new document's root.
				doc.adoptNode(fileDocs);
                            doc.appendChild(fileDocs);   
			}
			

			// Checked again here because this point is reached even when the flag is false and the
			// earlier check was skipped.
			if(!isInsideRootDir(dir)){
				logger.log(Level.INFO,"License file path is outside the installation directory ::"+dir);
				return false;
			}
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(dir);
			// Default encoding used when the reply gives none.
			if(encoding == null || encoding.trim().equals(""))
				encoding = "ISO-8859-1";
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.transform(source, result);

			if(isLicenseDownload){
				return true;
			}else{
				return false;
			}
		}catch (Exception e) 
		{
			logger.log(Level.INFO,"Exception while storing license ::"+e.getMessage());
			return false;
		}
	}
        
	/**
	 * Canonicalizing both paths resolves .. segments and symbolic links, and Path.startsWith
	 * compares whole name elements, so /opt/app2 is not treated as inside /opt/app.
	 */
	private static boolean isInsideRootDir(String path) throws IOException {
		File base = new File(PureUtils.rootDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}

	/**
	 * Starts the embedded database through the inherited startServer, checks the failover state,
	 * then downloads and applies in postPopulation. The finally block runs in every case, so the
	 * database is stopped even if startup or the download fails.
	 */
	public void runStandAlone(){
		try{
			startServer();
			itomFosUtil = ITOMFosUtil.getInstance();
			isNewFailoverAndMasterisAlive = itomFosUtil.isMickeyFosEnabled() && ITOMFosDbUtil.getServingNodeIP()!=null;
			postPopulation();
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception while starting DB ::"+e.getMessage());
		}finally 
		{
			try{
                                logger.log(Level.INFO,"is new Failover configured and master is alive ::"+isNewFailoverAndMasterisAlive , 3);
                                // A failed apply is recorded as a system property before the
                                // database stops.
                                if(!isLicenseApplied){
                                    System.setProperty("eelicense.download.dbstopped","true");
				}else
                                {
                                        if(isNewFailoverAndMasterisAlive)
                                        {
                                            // clear the pending license flags for this node
                                            Boolean isPrimary = itomFosUtil.isPrimary();
                                            // The node's role selects which pair of pending flags
                                            // to read; each flag is deleted only if present.
                                            String isUpdated = itomFosUtil.getFosParamsValueFromDB(isPrimary? "UPDATE_LICENSE_IN_PRIMARY" :"UPDATE_LICENSE_IN_SECONDARY");
                                            logger.log(Level.INFO,"is UPDATE_LICENSE key Present  :: "+isUpdated, 3);
                                            if(isUpdated != null)
                                            {
                                                itomFosUtil.deleteFromFosParam(isPrimary? "UPDATE_LICENSE_IN_PRIMARY" :"UPDATE_LICENSE_IN_SECONDARY");
                                            }
                                            String isApply = itomFosUtil.getFosParamsValueFromDB(isPrimary? "APPLY_LICENSE_IN_PRIMARY" :"APPLY_LICENSE_IN_SECONDARY");
                                            logger.log(Level.INFO,"is APPLY_LICENSE key Present  :: "+isApply, 3);
                                            if(isApply != null)
                                            {
                                                itomFosUtil.deleteFromFosParam(isPrimary? "APPLY_LICENSE_IN_PRIMARY" :"APPLY_LICENSE_IN_SECONDARY");
                                            } 
                                        }
                                    }
				// Runs last, after the flag cleanup, because that cleanup reads and deletes rows
				// through the database.
				stopDB();
			}catch (Exception e) {
				logger.log(Level.INFO,"Exception while stopping DB server::"+e.getMessage());
			}					
		}
	}

	/**
	 * Runs while the database is up: it loads the details, requests the license, and validates the
	 * stored file only when storeLicense returns true. A null reply ends quietly, and any
	 * exception is logged without being rethrown.
	 */
	public void postPopulation(){
		try{ 
			initialize();
			DataObject dataObj = getLicenseDO();
			if(dataObj == null){
				return;
			}else{
				if(storeLicense(dataObj)){
					isLicenseApplied = RegisterLicenseCMD.getInstance().parseAndValidate(dir);
				}
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception in post operation Downloading and Applying license::"+e.getMessage());
		}
	}
}
