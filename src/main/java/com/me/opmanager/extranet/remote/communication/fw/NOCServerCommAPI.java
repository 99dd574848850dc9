/*
 * Holds the probe's settings for reaching its central server in one lazily created instance:
 * primary and standby host, port and protocol, switch-over, retry and re-establish intervals,
 * region ID and customer details. The constructor loads them from NOCServerDetails.xml.
 * checkNOCProperties must run before the numeric getters are relied on. It either overwrites the
 * values from the CentralDetails table or inserts the file values as that table's first row. It
 * then normalises the numbers, checks the region managed-object and auth-key rows, and asks for a
 * restart or shutdown on bad configuration. The send, register and publish methods look up the
 * SPPRegionalHandler session keyed by the current primary host and port, so changing those values
 * redirects later calls. Archive files are copied under generated names before sending, and an
 * authentication key is moved from a properties file into the EEPIKDetails table.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.start.checks.FileCorruptionHandler;
import com.adventnet.tools.update.FileUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NOCServerCommAPI {
    
  /**
   * The single instance handed out by getInstance; creating it reads the XML file, so the first
   * call does file I/O.
   */
  private static NOCServerCommAPI nocdetails = null;
  /**
   * String values under keys such as "NOCServerPort" and "RegionID"; the numeric getters parse
   * them. It is created only when loadNOCServerXml finds a root element, and every accessor
   * assumes that has happened.
   */
  private Properties nocProps = null;
  private Properties customerInfo = null;
  /**
   * Stays true unless checkNOCProperties finds no region name; isFreshStart returns its negation
   * and isRegionRegistered passes it to the session lookup.
   */
  private boolean warmStart = true;
  /**
   * Set by the first two-argument shutDownRegion call, so at most one InvalidConfig thread is ever
   * started.
   */
  private boolean shutDown = false;
  private String fileName = FileConstants.NOCSERVERDETAILS_XML;
  /**
   * Static, so the archive path is resolved once when the class loads and is shared by all
   * callers.
   */
  private static  String dataDirName = FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data");
  
  private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");  
  /**
   * Used with matches(), so the whole name must consist of letters, digits, underscores or
   * whitespace, with at least one character.
   */
  private Pattern probeNamePattern = Pattern.compile("[\\p{L}\\p{N}_\\s]+");
  
  /**
   * These four are written only by updateTimeZone when the central zone ID differs from the
   * probe's; when the IDs match, handleTZ turns false and the other three keep their earlier
   * values.
   */
  private String centralTimeZone = "";
  private String probeTimeZone = "";
  private boolean handleTZ = false;
  private int timeDiff = 0;
  /**
   * The limit is shared by validatedProbeName and both configuration checks; the constructor
   * raises it to 50 for the RMM cases.
   */
  private int probeNameMaxLength = 15;
  /**
   * Caches the key read from EEPIKDetails by getAuthKey; while it is null, each call looks again.
   */
  private String authKey = null;	//Used for storing temp value
  
  private NOCServerCommAPI()
  {
	// The limit must be raised before loadNOCServerXml runs. That method validates the region name
	// against it, so with the default 15 a 20-character RMM name would be blanked.
	if( System.getProperty("isRMM", "false").equals("true") || NmsUtil.isRMMProbe || isRMMEdition()) {
	  probeNameMaxLength = 50;
    }
	loadNOCServerXml();
  }
  
  /**
   * Synchronized so that concurrent first calls build only one instance; the other methods take no
   * lock.
   */
  public static synchronized NOCServerCommAPI getInstance(){
	if(nocdetails == null){
	  nocdetails = new NOCServerCommAPI();
	}
	return nocdetails;
  }
  
  private boolean isNocInDB(){
	ResultSet rs = null;
	try{
	  String query = "select * from CentralDetails";
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  // Any single row counts as present. A query error also yields false, which makes
	  // checkNOCProperties insert the file values.
	  if(rs.next()){
		return true;
	  }
	  else
		return false;
	}
	catch(Exception e){
	  e.printStackTrace();
	  return false;
	}
	finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	}
  }
  
  /**
   * Reads only the first row of CentralDetails, CustomerInfo and RegionalServerInfo. Each table
   * has its own try block, so a failure in one still lets the others load.
   */
  private void populateFromDB(){
	//CentralDetails db table. 
	ResultSet rs = null;
	try{
	  String query = "select * from CentralDetails";
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  if(rs.next()){
		nocProps.put("NOCServerName", rs.getString("NOCSERVERNAME"));
		nocProps.put("NOCServerPort", rs.getString("NOCSERVERPORT"));
		// An invalid or over-long region name becomes "", which the empty-ID check in
		// checkNOCProperties later rejects.
		nocProps.put("RegionID", validatedProbeName(rs.getString("REGIONID")));
		nocProps.put("StandByNOCServerName", rs.getString("STANDBYNOCSERVERNAME"));
		nocProps.put("StandByNOCServerPort", rs.getString("STANDBYNOCSERVERPORT"));
		nocProps.put("SwitchOverInterval", rs.getString("SWITCHOVERINTERVAL"));
		nocProps.put("ReEstablishInterval", rs.getString("REESTABLISHINTERVAL"));
		nocProps.put("Retries", rs.getString("RETRIES"));
		nocProps.put("NOCProtocol", rs.getString("NOCSERVERPROTOCOL"));
		nocProps.put("StandbyNOCProtocol", rs.getString("STANDBYNOCSERVERPROTOCOL"));
		nocProps.put("CSTIMEZONE", rs.getString("CSTIMEZONE"));
		// Time-zone fields are derived before the file rewrite, so they are set even if writing
		// the file throws.
		updateTimeZone(rs.getString("CSTIMEZONE"));
		// Copies the DB host and port values into the XML and switches InitImpl to match the DB
		// protocol. It throws on failure, and the catch below ends only this first block.
		updateNOCServerFile(rs.getString("NOCSERVERPORT"), rs.getString("NOCSERVERPROTOCOL"), rs.getString("NOCSERVERNAME"),
		rs.getString("STANDBYNOCSERVERPORT"), rs.getString("STANDBYNOCSERVERPROTOCOL"), rs.getString("STANDBYNOCSERVERNAME"));
	  }
	}
	catch(Exception e){
	  e.printStackTrace();
	}
	finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	}
	
	//CustomerInfo db table table.
	try{
	  String query = "select * from CustomerInfo";
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  if(rs.next()){
		  String customerName = rs.getString("CustomerName");
		  String organisation = rs.getString("Organisation");
		  String contactPerson = rs.getString("ContactPerson");
		  String contactEmail = rs.getString("ContactEmail");
		  long customerID = rs.getLong("CustomerID");
		  // Customer fields are recorded only when a name is present; the others are optional.
		  // CustomerID is stored even when getLong returns 0 for a missing value.
		  if(customerName != null && !customerName.equals("")){
			  customerInfo.setProperty("CustomerName", customerName);
			  if(organisation != null && !organisation.equals("")){
				  customerInfo.setProperty("Organisation", organisation);
			  }
			  if(contactPerson != null && !contactPerson.equals("")){
				  customerInfo.setProperty("ContactPerson", contactPerson);
			  }
			  if(contactEmail != null && !contactEmail.equals("")){
				  customerInfo.setProperty("ContactEmail", contactEmail);
			  }
			  customerInfo.setProperty("CustomerID", String.valueOf(customerID));
		  }
	  }
	}catch(Exception e){
	  e.printStackTrace();
	}finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	}
		
	try{
	  String query = "select * from RegionalServerInfo";
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  if(rs.next()){
		long startID = rs.getLong("startID");
		// Only a positive startID is kept, so 0 or a missing value leaves any startID read from
		// the XML untouched.
		if(startID > 0){
		  customerInfo.setProperty("startID", String.valueOf(startID));
		}
	  }
	}catch(Exception e){
	  e.printStackTrace();
	}finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	}
	
  }
  
  private void updateNocPropInDB(String colName, String colValue){
	PreparedStatement stmt = null;
	try{
	  // The column name is spliced into the statement text and only the value is bound. With no
	  // WHERE clause, every CentralDetails row takes the value.
	  stmt = NmsUtil.relapi.getPreparedStatement("Update CentralDetails set "+colName+" = ?");
	  stmt.setString(1, colValue);
	  stmt.execute(); 
	}catch(Exception e){
	  e.printStackTrace();
	}
	finally {
	  if(stmt != null) {
		try {
		  stmt.close();
		}
		catch(Exception e) {e.printStackTrace();}
	  }
	}
  }
  
  private void updateDB(String standbyHost, String standbyPort, String switchOver, String retries, String probeName){
	PreparedStatement stmt = null;
	try{
	  // Only rows whose REGIONID equals the given name change; other columns such as the protocols
	  // are left as they are.
	  String sbuf = "Update CentralDetails set STANDBYNOCSERVERNAME = ?,STANDBYNOCSERVERPORT = ?,SWITCHOVERINTERVAL = ?,RETRIES = ? where REGIONID = ?";
	  stmt =  NmsUtil.relapi.getPreparedStatement(sbuf);
	  stmt.setString(1, standbyHost);
	  stmt.setString(2, standbyPort);
	  stmt.setString(3, switchOver);
	  stmt.setString(4, retries);
	  stmt.setString(5, probeName);
	  stmt.execute();
	}catch(Exception e){
	  e.printStackTrace();
	}
	finally{
	  if(stmt != null){
		try{
		  stmt.close();
		}catch(Exception ex){ex.printStackTrace();}
	  }
	}
  }

  
  private void populateFromFile(Properties prop){
	PreparedStatement stmt = null;
	String protocol = null;
	try{
	  // The protocol comes from the InitImpl class name and fills both the primary and the standby
	  // protocol columns.
	  String nocProtocol = SPPCommParser.getInstance().getMainProperty("InitImpl");
	  if(nocProtocol != null && nocProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")){
		protocol = "https";
	  }
	  else{
		protocol = "http";
	  }
	  // Eleven positional values with no column list, so their order must follow the table's
	  // column order.
	  String sbuf = "Insert into CentralDetails Values (?,?,?,?,?,?,?,?,?,?,?)";
	  stmt =  NmsUtil.relapi.getPreparedStatement(sbuf);
	  stmt.setString(1, protocol);
	  stmt.setString(2, (String)prop.get("NOCServerName"));
	  stmt.setString(3, (String)prop.get("NOCServerPort"));
	  stmt.setString(4, protocol);
	  stmt.setString(5, (String)prop.get("StandByNOCServerName"));
	  // An empty standby port or interval is stored as "0". A missing key makes .equals throw, the
	  // catch prints it, and no row is inserted.
	  stmt.setString(6, (((String)prop.get("StandByNOCServerPort")).equals(""))?"0":(String)prop.get("StandByNOCServerPort"));
	  stmt.setString(7, (((String)prop.get("ReEstablishInterval")).equals(""))?"0":(String)prop.get("ReEstablishInterval"));
	  stmt.setString(8, (((String)prop.get("SwitchOverInterval")).equals(""))?"0":(String)prop.get("SwitchOverInterval"));
	  stmt.setString(9, (((String)prop.get("Retries")).equals(""))?"0":(String)prop.get("Retries"));
	  stmt.setString(10, (String)prop.get("RegionID"));
	  // The probe's own default zone ID is stored as the central zone for a row created from the
	  // file.
	  stmt.setString(11, TimeZone.getDefault().getID());
	  stmt.execute();
	}catch(Exception e){
	  e.printStackTrace();
	}
	finally{
		if(stmt != null){
			try{
				stmt.close();
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
  }
  
  /**
   * Applies only when a CentralDetails row already exists, and matches it by the current region
   * ID.
   */
  public void updateNOCDetailsInDB(String standbyHost, String standbyPort, String switchOver, String retries){
	if(isNocInDB()){//Update will have to be done only if central is present in DB.
	  updateDB(standbyHost, standbyPort, switchOver, retries, getRegionID());
	}
  }
  
  /**
   * Rebuilds both Properties objects from scratch on each successful parse. If the root is null,
   * the old objects, or null on the first call, stay in place.
   */
  private void loadNOCServerXml(){
	try
	{
		File file = new File(fileName);
		Element root = XmlParseUtil.getXmlDocument(file);
		
		if(root != null)
		{
			nocProps = new Properties();
			customerInfo = new Properties();
			NodeList list = root.getElementsByTagName("Details");
			int len = list.getLength();
			// If the file has several Details elements, each overwrites the same keys, so the last
			// one wins.
			for(int i = 0; i < len; i++)
			{
				Node node = list.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elt = (Element)node;
					nocProps.put("NOCServerName", elt.getAttribute("NOCServerName"));
					nocProps.put("NOCServerPort", elt.getAttribute("NOCServerPort"));
					// The DMSID attribute is trimmed and then validated, so "  probe_1 " becomes
					// "probe_1" while "probe-1" becomes "".
					nocProps.put("RegionID", validatedProbeName(elt.getAttribute("DMSID").trim()));
					nocProps.put("StandByNOCServerName", elt.getAttribute("StandByNOCServerName"));
					nocProps.put("StandByNOCServerPort", elt.getAttribute("StandByNOCServerPort"));
					nocProps.put("SwitchOverInterval", elt.getAttribute("SwitchOverInterval"));
					nocProps.put("ReEstablishInterval", elt.getAttribute("ReEstablishInterval"));
					nocProps.put("Retries", elt.getAttribute("Retries"));
					// The XML carries no protocol; it is inferred from InitImpl and used for both
					// primary and standby.
					String protocolImpl = SPPCommParser.getInstance().getMainProperty("InitImpl");
					String protocol = "http";
					if(protocolImpl != null && protocolImpl.equals("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")){
					  protocol = "https";
					}
					nocProps.put("NOCProtocol", protocol);
					nocProps.put("StandbyNOCProtocol",protocol);
				}
			}
			
			NodeList custInfoList = root.getElementsByTagName("CustomerDetails");
			int length = custInfoList.getLength();
			for(int j = 0; j < length; j++){
				Node customerNode = custInfoList.item(j);
				if(customerNode.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element)customerNode;
					String customerName = element.getAttribute("CustomerName");
					String organisation = element.getAttribute("Organisation");
					String contactPerson = element.getAttribute("ContactPerson");
					String contactEmail = element.getAttribute("ContactEmail");
					String startID = element.getAttribute("startID");
					// A CustomerDetails entry without a name is skipped. Later entries overwrite
					// only the keys they supply, so an email from an earlier entry survives when a
					// later one has none.
					if(customerName == null || customerName.equals(""))
					  continue;
					customerInfo.setProperty("CustomerName", customerName);
					if(organisation != null && !organisation.equals(""))
					  customerInfo.setProperty("Organisation", organisation);
					if(contactPerson != null && !contactPerson.equals(""))
					  customerInfo.setProperty("ContactPerson", contactPerson);
					if(contactEmail != null && !contactEmail.equals(""))
					  customerInfo.setProperty("ContactEmail", contactEmail);
					if(startID != null && !startID.equals(""))
					  customerInfo.setProperty("startID", startID);
				}
			}
		}
	}catch(Exception e){
		// Any read or parse error is logged and reported to FileCorruptionHandler with code 1001.
		NmsLogMgr.MISCERR.fail("Error in loading NOCServerDetails.xml ",e);
		FileCorruptionHandler.getInstance().handleError(1001);
	}
  }
  
  private void updateDBFromFile(Properties prop){
	PreparedStatement stmt = null;
	String protocol = null;
	try{
	  String nocProtocol = SPPCommParser.getInstance().getMainProperty("InitImpl");
	  String sbuf = "UPDATE CentralDetails Set NOCSERVERPROTOCOL = ?, NOCSERVERNAME = ?, NOCSERVERPORT = ?";
	  if(nocProtocol != null && nocProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")){
		protocol = "https";
	  }
	  else{
		protocol = "http";
	  }
	  Vector<String> values = new Vector<String>();
	  values.add(protocol);
	  values.add(String.valueOf(prop.get("NOCServerName")));
	  values.add(String.valueOf(prop.get("NOCServerPort")));
	  if(!(prop.get("StandByNOCServerName") == null) && !(prop.get("StandByNOCServerName").equals(""))){
		String standbyProtocol = SPPCommParser.getInstance().getMainProperty("StandbyInitImpl");
		if(standbyProtocol == null)
		  standbyProtocol = protocol;
		else
		  standbyProtocol = (standbyProtocol.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit"))?"https":"http";
		sbuf = sbuf+",STANDBYNOCSERVERPROTOCOL = ?, STANDBYNOCSERVERNAME = ?, STANDBYNOCSERVERPORT = ?, REESTABLISHINTERVAL = ?, SWITCHOVERINTERVAL = ?,RETRIES = ?";
		values.add(standbyProtocol);
		values.add(String.valueOf(prop.get("StandByNOCServerName")));
		values.add(String.valueOf((prop.get("StandByNOCServerPort").equals(""))?"0":prop.get("StandByNOCServerPort")));
		values.add(String.valueOf((prop.get("ReEstablishInterval").equals(""))?"0":prop.get("ReEstablishInterval")));
		values.add(String.valueOf((prop.get("SwitchOverInterval").equals(""))?"0":prop.get("SwitchOverInterval")));
		values.add(String.valueOf((prop.get("Retries").equals(""))?"0":prop.get("Retries")));
	  }
	  stmt = ConnectionPool.getInstance().getConnection().prepareStatement(sbuf);
	  for(int i = 0; i < values.size(); i++){
		stmt.setString(i+1, values.get(i));
	  }
	  stmt.execute();
	}catch(Exception e){
	  e.printStackTrace();
	}
	finally{
		if(stmt != null){
			try{
				stmt.close();
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
  }
  
  public boolean checkNOCProperties(){
	boolean isRegionMOPresent = false;
	boolean isAuthPresent = false;
	int moCount          = 0;
	String error = null;
	// When a DB row exists, its values replace those just read from the XML. Otherwise the XML
	// values become the new CentralDetails row.
	boolean nocDBFlag = isNocInDB();
	if(nocDBFlag){//CentralDetails table.
	  populateFromDB();
	}
	else{//NOCServerDetails.xml
	  populateFromFile(nocProps);
	}
	
	String nsp = (String)nocProps.get("NOCServerPort");
	try{
	  Integer.parseInt(nsp);
	}catch(NumberFormatException nfe){
	  error = "NOCServerPort-"+nsp;
	  OpManagerLogger.DISTERR.fail("NOCServerPort is misconfigured."+error,null);
	  // The three-argument shutDownRegion requests a restart and returns after its pause, so the
	  // checks below still run.
	  shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}
	// A port of zero or below becomes "0". For example, "-5" is stored as "0", and the
	// getNOCServerPort()==0 check further down then requests a restart.
	if((nocProps.get("NOCServerPort").equals(""))||(Integer.parseInt((String)nocProps.get("NOCServerPort")) <= 0)){
	  nocProps.put("NOCServerPort", "0");
	}
	// Without a standby host, the standby port, switch-over interval and retries are forced to
	// "0"; ReEstablishInterval is left alone.
	if((nocProps.get("StandByNOCServerName").equals(""))){
	  nocProps.put("StandByNOCServerPort", "0");
	  nocProps.put("SwitchOverInterval", "0");
	  nocProps.put("Retries", "0");
	  OpManagerLogger.DISTOUT.log(" StandByNOCServer Name is not specified in the NOCServerDetails.xml file.",1);
	}
	
	// A non-numeric standby port is reset to "0" so that getStandByNOCServerPort can parse it
	// later.
	try{
	  if((nocProps.get("StandByNOCServerPort").equals(""))||(Integer.parseInt((String)nocProps.get("StandByNOCServerPort")) <= 0)){
		nocProps.put("StandByNOCServerPort", "0");
	  }
	}catch(NumberFormatException nfe){
	  OpManagerLogger.DISTERR.fail("The StandByNOCServerPort is not given Or the given StandByNOCServerPort is invalid. Please mention a proper port number",null);
	  nocProps.put("StandByNOCServerPort", "0");
	}
	// Here and in the next two blocks a non-numeric value is only logged and kept; the matching
	// getters then return 0 through their own catch.
	try{
	  if((nocProps.get("SwitchOverInterval").equals(""))||(Integer.parseInt((String)nocProps.get("SwitchOverInterval")) < 0)){
		nocProps.put("SwitchOverInterval", "0");
	  }
	}catch(NumberFormatException nfe){
	  OpManagerLogger.DISTERR.fail("The given SwitchOverInterval is Invalid. Please mention a proper SwitchOverInterval.",null);
	}
	try{
	  if((nocProps.get("Retries").equals(""))||(Integer.parseInt((String)nocProps.get("Retries")) < 0)){
		nocProps.put("Retries", "0");
	  }
	}catch(NumberFormatException nfe){
	  OpManagerLogger.DISTERR.fail("The given Retries value is invalid. Please mention a proper value.",null);
	}
	
	try{
	  if((nocProps.get("ReEstablishInterval").equals(""))||(Integer.parseInt((String)nocProps.get("ReEstablishInterval")) < 0)){
		nocProps.put("ReEstablishInterval", "0");
	  }
	}catch(NumberFormatException nfe){
	  OpManagerLogger.DISTERR.fail("The given ReEstablishInterval value is invalid. Please mention a proper value.",null);
	}
	
	String name = null;
	
	//ManagedObject db table.
	ResultSet rs = null;
	// Every Region row is read and the last NAME wins; isRegionMOPresent records that at least one
	// exists.
	try{
	  String query = "select NAME from ManagedObject where TYPE='Region'";
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  while(rs.next()){
		name = rs.getString("NAME");
		isRegionMOPresent = true;
	  }
	  //Check whether the table has any entries
	  query = "select count(*) as COUNT from ManagedObject";
	  // The total count tells a fresh database (zero rows) apart from one that has lost only its
	  // Region row.
	  rs = ConnectionPool.getInstance().executeQueryStmt(query);
	  if(rs.next()) {
		  moCount = rs.getInt("COUNT");
	  }
	  // Read in the same try block, so an earlier query failure leaves isAuthPresent false.
	  isAuthPresent = isKeyInDB();
	}
	catch(Exception e){
	  e.printStackTrace();
	}
	finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	}
	//Region MO is missing while other MOs exist, so add it back
	if( !isRegionMOPresent && (moCount > 0) ) {
		OpManagerLogger.DISTOUT.log("ManagedObject entry for Probe is missing",1);
		// If reinsertion fails, a restart is requested; name is still set below, so the region
		// checks continue with it.
		if( !NmsWrapperUtil.insertRegionMo((String)nocProps.get("RegionID")) ) {
			// Cannot add REGION MO, Probe Will not work since it needs a Region MO.
			getInstance().shutDownRegion("MO Entry Missing", 10, "EE_TABLE_ENTRY_MISSING");
		}
		name = (String)nocProps.get("RegionID");
	}
	// A Region row without an EEPIKDetails entry leads to a restart request with code 10.
	if( isRegionMOPresent && !isAuthPresent ) {
		OpManagerLogger.DISTOUT.log("EEPIKDetails Table entry for Probe is missing",1);
		getInstance().shutDownRegion("Authentication Key Missing", 10, "EE_TABLE_ENTRY_MISSING");
	}
	// A null name means nothing identifies the region in the DB, so the else branch marks a fresh
	// start.
	if(name != null){
	  // This is the only path that returns false: the region was flagged as removed, and the
	  // shutdown runs with exit code 0.
	  String message = checkForRegionStatus(name);
	  if(message != null){
		shutDownRegion(message);
		return false;
	  }
	  // The DB object name replaces the region ID, validated the same way as the file and DB
	  // values.
	  nocProps.put("RegionID", validatedProbeName(name));
	  try
		{
			File file = new File(fileName);
			// The XML is reparsed here so that DMSID can be written back with the raw name.
			DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
			Document doc = builder.parse(file);
			Element root = doc.getDocumentElement();
			root.normalize();
			Element ch = XmlParseUtil.getFirstChild(root);
			ch.setAttribute("DMSID", name);
			// The DOCTYPE's file name is kept when saving. A document without a DOCTYPE makes
			// getSystemId throw, the catch prints it, and the file is not rewritten.
			DocumentType docType = doc.getDoctype();
			String dtdName = getDTDName(docType.getSystemId());
			String encoding = doc.getInputEncoding();
			if(encoding == null) 
				encoding = "UTF-8";
			XmlParseUtil.saveDocument(doc, file, encoding, dtdName);
		}catch(Exception e){
		  e.printStackTrace();
		}
	}
	else{
	  // No region name means the probe has not registered before.
	  warmStart = false;
	}
	// Each failed check requests a restart and goes on to the next one. Every call rewrites the
	// error file, so the last failing check is the one recorded there.
	if(getNOCServerName().equals("")) {
	  error = "NOCServerName-"+getNOCServerName();
	  OpManagerLogger.DISTERR.fail("NOCServerName is misconfigured",null);
	  shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}
	if(getNOCServerPort() == 0) {
	  error = "NOCServerPort-"+getNOCServerPort();
	  OpManagerLogger.DISTERR.fail("NOCServerPort is misconfigured."+error,null);
	  shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}
	if(getRegionID().equals("")) {
	  error = "Region-"+getRegionID();
	  OpManagerLogger.DISTERR.fail("DMS ID/Region ID is misconfigured",null);
	  shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}  
	// The reserved name is rejected in any letter case.
	if(getRegionID().equalsIgnoreCase("DEFAULTDMS")) {
	  error = "Region-"+getRegionID();
	  OpManagerLogger.DISTERR.fail("DEFAULTDMS is a reserved word. \nPlease configure the NOCServerDetails.xml properly and start the DMS.",null);
	  shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}  
	// checkString also lets spaces through, besides letters, digits and underscores.
	if(!checkString(getRegionID()))
	{
		error = "Region-"+getRegionID();
		OpManagerLogger.DISTERR.fail("The DMS ID should have only alphanumeric and underscore('_') characters. "+error,null);
		shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}
	if( getRegionID().length() > probeNameMaxLength)
	{
		error = "Region-"+getRegionID();
		OpManagerLogger.DISTERR.fail("Number of Characters in the DMS ID has exceeded "+probeNameMaxLength+", hence the DMS will be shutting down. "+error,null);
		shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	}
	// The customer name is checked only when one was loaded.
	if(customerInfo.getProperty("CustomerName") != null){
	  if(!checkString(customerInfo.getProperty("CustomerName")))
	  {
		error = "CustomerName-"+customerInfo.getProperty("CustomerName");
		OpManagerLogger.DISTERR.fail("The CustomerName should have only alphanumeric and underscore('_') characters.. "+error,null);
		shutDownRegion(error, 10, "EE_NOC_CONF_FAILURE");
	  }
	}
	
	// True is returned even after a restart has been requested; callers learn of those only
	// through the shutdown itself.
	return true;
  }
  
  /**
	* Writes the central server details to NOCServerDetails.xml and updates the InitImpl in SPPCommParser.
	*/
  public void updateNOCServerFile(String primaryServerPort, String primaryProtocol, String primaryServerName, String standbyServerPort, String standbyProtocol, String standbyServerName) throws Exception{
	// Rewrites the whole file from the parsed root; the values in nocProps are left for the caller
	// to set.
	try{
		File file = new File(fileName);
		Element root = XmlParseUtil.getXmlDocument(file);
		root.normalize();
		Element ch = XmlParseUtil.getFirstChild(root);
		ch.setAttribute("NOCServerName", primaryServerName);
		ch.setAttribute("NOCServerPort", primaryServerPort);

		// The standby attributes are written only when nocProps already holds a non-blank standby
		// name, whatever the arguments contain.
		if(!(nocProps.get("StandByNOCServerName") == null) && !((String)nocProps.get("StandByNOCServerName")).trim().equals("")){
			ch.setAttribute("StandByNOCServerName", standbyServerName);
			ch.setAttribute("StandByNOCServerPort", standbyServerPort);
		}
		TransformerFactory fac = TransformerFactory.newInstance();
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT,"yes");
		// The DOCTYPE is fixed to NOCServerDetails.dtd and the file is written as ISO-8859-1;
		// saveFile writes UTF-8 instead.
		trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"NOCServerDetails.dtd");
		trans.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
		DOMSource domSource = new DOMSource(root);
		StreamResult result = new StreamResult(new File(fileName));
		
		trans.transform(domSource, result);
		// "http" in any letter case selects the HTTP init class and anything else the HTTPS one.
		// If editInitImpl reports false, a bare Exception is raised.
		if(!SPPCommParser.getInstance().editInitImpl(primaryProtocol.equalsIgnoreCase("http")?"com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit":"com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")){
		  throw new Exception();
		}
	}catch(Exception e){
		// Every failure is logged and rethrown, so callers such as populateFromDB see it.
		OpManagerLogger.DISTERR.fail("Exception occured during updating central configurations in files",null);
		throw e;
	}
  }
  
  /**
   * Runs the same tests as checkNOCProperties but stops at the first failure and only reports it,
   * without shutting down. An empty "ErrorMessage" means all tests passed.
   */
  public Properties checkStartupNocProperties(){
	Properties p = new Properties();
	String nsp = (String)nocProps.get("NOCServerPort");
	String errorMessage = "";
	if(getNOCServerName().equals("")) {
	  errorMessage = "The NOCServerName may be misconfigured.";
	  p.setProperty("ErrorMessage", errorMessage);
	  return p;
	}
	try{
	  // An empty or non-numeric port fails here; unlike checkNOCProperties, a port of zero or
	  // below is not rejected.
	  Integer.parseInt(nsp);
	}catch(NumberFormatException nfe){
	  errorMessage = "The NOCServerPort may be misconfigured";
	  p.setProperty("ErrorMessage", errorMessage);
	  return p;
	}
	if(getRegionID().equals("")) {
	  errorMessage = "The DMS ID may be misconfigured.";
	  p.setProperty("ErrorMessage", errorMessage);
	  return p;
	}
	if(getRegionID().equalsIgnoreCase("DEFAULTDMS")) {
	  errorMessage = "DEFAULTDMS is a reserved word.";
	  p.setProperty("ErrorMessage", errorMessage);
	  return p;
	}
	if(!checkString(getRegionID()))
	{
		errorMessage = "The DMS ID should have only alphanumeric and underscore('_') characters.";
		p.setProperty("ErrorMessage", errorMessage);
		return p;
	}
	if( getRegionID().length() > probeNameMaxLength)
	{
		errorMessage = "Number of Characters in the DMS ID should not exceed "+probeNameMaxLength;
		p.setProperty("ErrorMessage", errorMessage);
		return p;
	}
	p.setProperty("ErrorMessage", errorMessage);
	return p;
  }
  
  /**
   * Keeps the part after the last "/" or, failing that, the last "\". For example
   * "conf/NOCServerDetails.dtd" gives "NOCServerDetails.dtd", and a name with no separator is
   * returned unchanged.
   */
  private String getDTDName(String fileName){
	int index = fileName.lastIndexOf("/");
	if(index < 0)
	  index = fileName.lastIndexOf("\\");
	if(index >= 0)
	  fileName = fileName.substring(index+1);
	return fileName;
  }
  
  /**
   * Returns a localised message when the region's "shutdown" property is "true" in any letter
   * case, otherwise null. A query error also yields null, so startup proceeds.
   */
  private String checkForRegionStatus(String regName){
	String shutdown = null;
	ResultSet rs = null;
	PreparedStatement ps = null;
	try{
	  String query = "select PROPVAL from TOPOUSERPROPS where PROPNAME='shutdown' AND NAME= ?";
	  ps = NmsUtil.relapi.getConnection().prepareStatement(query);
	  ps.setString(1, regName);
	  rs = ps.executeQuery();
	  // With several matching rows, the last PROPVAL read decides.
	  while(rs.next()){
		shutdown = rs.getString("PROPVAL");
	  }
	}
	catch(Exception e){
	  e.printStackTrace();
	}
	finally{
	  try{
		if(rs != null)
		  rs.close();
	  }catch(Exception ex){}
	  
	  if(ps != null){
		try{
		  ps.close();
		}catch(Exception ex1){}
	  }
	}
	if(shutdown != null && shutdown.equalsIgnoreCase("true"))
		return NmsUtil.GetString("DMS is already removed from Central Server.\nPlease reinitialize and restart the DMS.");
	return null;
  }
  
  public String getCSTimeZone( ) {
	return (String)nocProps.get("CSTIMEZONE");
  }
  
  /**
   * Repeating the current zone does nothing. Otherwise memory, then the DB column, then the
   * derived offset fields are updated, in that order.
   */
  public void setCSTimeZone( String csTimeZone ) {
	if( nocProps.get("CSTIMEZONE") != null && nocProps.get("CSTIMEZONE").toString().equals(csTimeZone) ) {
	  return;
	}
	nocProps.put("CSTIMEZONE", csTimeZone);
	updateNocPropInDB("CSTIMEZONE", csTimeZone);
	updateTimeZone( csTimeZone );
  }
  
  /**
   * Zone IDs are compared, not offsets. For example, central "Asia/Kolkata" against probe "UTC"
   * gives csOffset 19800000 and probeOffset 0, so timeDiff is 19800000 ms, centralTimeZone "+5:30"
   * and probeTimeZone "+0:0".
   */
  private void updateTimeZone( String csTimeZone ) {
	handleTZ = !csTimeZone.equals( NmsUtil.getTimeZoneID() );
	if( handleTZ ) {
	  long millis      = System.currentTimeMillis();
	  // Offsets are taken at the current instant, so daylight-saving shifts count as of the time
	  // of the call.
	  int csOffset     = TimeZone.getTimeZone( csTimeZone ).getOffset(millis);
	  int probeOffset  = TimeZone.getDefault().getOffset(millis);
	  timeDiff = csOffset - probeOffset;
	  centralTimeZone  = calculateTimeZone( csOffset );
	  probeTimeZone    =  calculateTimeZone( probeOffset );	
	}
  }
  
  /**
   * Builds sign, hours and minutes with no zero padding.
   */
  private String calculateTimeZone( int offset ){
	String timeZone = "";
	if( offset >=0 ) {
	  timeZone = "+";
	}
	// Integer division truncates toward zero. An offset of -12600000 gives -210 minutes, hours -3
	// and minutes -30, so the result is "-3:-30".
	int totalminutes = offset / 60000;
	int hours = totalminutes / 60;
	int minutes = totalminutes % 60;
	timeZone = timeZone+hours+":"+minutes;
	return timeZone;
  }
  
  public boolean getHandleTimeZone( ) {
	return handleTZ;
  }
  
  public String getCentralTimeZone( ) {
	return centralTimeZone;
  }
  
  public String getProbeTimeZone( ) {
	return probeTimeZone;
  }
  
  public int getTimeDiff( ) {
	return timeDiff;
  }
  
  public String getNOCProtocol(){
	return (String)nocProps.get("NOCProtocol");
  }
  
  public String getStandbyNOCProtocol(){
	return (String)nocProps.get("StandbyNOCProtocol");
  }
  
  public void setNOCProtocol(String nocProtocol){
	nocProps.put("NOCProtocol", nocProtocol);
  }
  
  
  public void setStandbyNOCProtocol(String standbyNocProtocol){
	nocProps.put("StandbyNOCProtocol", standbyNocProtocol);
  }
  
  public String getNOCServerName()
  {    
	return (String)nocProps.get("NOCServerName");
  }
  
  /**
   * Throws NumberFormatException on a non-numeric or missing value; checkNOCProperties normalises
   * the port before this is relied on.
   */
  public int getNOCServerPort()
  {    
	return Integer.parseInt((String)nocProps.get("NOCServerPort"));
  }
  
  public String getRegionID()
  {    
	return (String)nocProps.get("RegionID");
  }
  
  public String getRegionDisplayName(){
	return OpmeeHandler.getInstance().getProbeDisplayName(getRegionID());
  }
  
  public long getProbeID() {
	return OpmeeHandler.getInstance().getProbeIDForProbeName(getRegionID());
  }
  
  public String getStandByNOCServerName()
  {    
	return (String)nocProps.get("StandByNOCServerName");
  }
  
  public int getStandByNOCServerPort()
  {    
	return Integer.parseInt((String)nocProps.get("StandByNOCServerPort"));
  }
  
  /**
   * Here and in getRetries and getReEstablishInterval, a missing or non-numeric value yields 0
   * instead of an exception.
   */
  public int getSwitchOverInterval(){
	int switchOverInt = 0;
	try{
	  switchOverInt = Integer.parseInt((String)nocProps.get("SwitchOverInterval"));
	}catch(NumberFormatException e){}
	return switchOverInt;
  }
  
  public int getRetries(){
	int retries = 0;
	try{
	  retries = Integer.parseInt((String)nocProps.get("Retries"));
	}catch(NumberFormatException e){}
	return retries;
  }
  
  public int getReEstablishInterval(){
	int interval = 0;
	try{
	  interval = Integer.parseInt((String)nocProps.get("ReEstablishInterval"));
	}catch(NumberFormatException e){}
	return interval;
  }
  
  /**
   * These setters change only memory; the DB and XML keep their values until other methods write
   * them.
   */
  public void setNOCServerName(String serverName){
	nocProps.put("NOCServerName", serverName);
  }
  
  public void setNOCServerPort(int port){
	nocProps.put("NOCServerPort", port+"");
  }
  
  public void setStandByNOCServerName(String serverName){
	nocProps.put("StandByNOCServerName", serverName);
  }
  
  public void setStandByNOCServerPort(int port){
	nocProps.put("StandByNOCServerPort", port+"");
  }
  
  public void setSwitchOverInterval(int interval){
	nocProps.put("SwitchOverInterval", interval+"");
  }
  
  public void setRetries(int retries){
	nocProps.put("Retries", retries+"");
  }
  
  public void setReEstablishInterval(int reEstablishInterval){
	nocProps.put("ReEstablishInterval", reEstablishInterval+"");
  }
  
  //methods called by Modules to send data to NOC 
  protected boolean sendData(DataObject dataObject, int notificationType)
  {
	// Sends with the default priority 3.
	return sendData(dataObject, notificationType,3);
  }
  
  protected boolean sendData(DataObject dataObject, int notificationType,int priority)
  {
	// The session is looked up by the current primary host and port on each call, so calls made
	// after setNOCServerName or setNOCServerPort go to the new peer.
	SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort());
	return session.sendDataToPeer(dataObject, notificationType, priority);
  }
  
  // Called by Modules to send the file pointed to by fileName to the NOC Server
  public boolean sendFile(String fileName, int notificationType, int priority) 
  {
	// Takes a file name and returns the session's result unchanged.
	SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort());
	return session.sendFileToPeer(fileName, notificationType, priority);
  }
  
  public boolean sendFiles(Vector<String> files, int notificationType, int priority)
  {
	// The names are passed as given; copyAndSendHPFile(s) pass bare names relative to the archive
	// directory.
	SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort());
	return session.sendFilesToPeer(files, notificationType, priority);
  }
    
  
  //method called by Modules for All Regional level Handler registration
  public boolean registerForNotification(int notificationType,ModuleListener listener) throws Exception
  {
	// Returns true whenever the session call does not throw.
	SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort());
	session.registerForNotification(notificationType, listener);
	return true;
  }
  
  public void deRegister(int notificationType)
  {
	// The only caller here that tolerates a missing session.
	SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort());
	if(session != null)
	  session.deRegister(notificationType);
  }
  
  /**
   * With a DB row, values are refreshed from the DB. Otherwise the XML is reread into new
   * Properties objects and inserted as the first row.
   */
  public void update(){
	if(isNocInDB()){
	  populateFromDB();
	}
	else{
	  loadNOCServerXml();
	  populateFromFile(nocProps);
	}
  }
  
  public boolean publish(DataObject dataObject)
  {
	return SPPRegionalHandler.getInstance().publish(getNOCServerName(),getNOCServerPort(),dataObject);
  }
  
  public boolean isRegionRegistered(){
	// Only the session lookup's side effects count; its return value is ignored and the result
	// comes from the static ID_REQUEST_OVER flag.
	SPPRegionalHandler.getInstance().getSession(getNOCServerName(),getNOCServerPort(),warmStart);
	return SPPRegionalSession.ID_REQUEST_OVER;
  }
  
  public void updateSession(){
	SPPRegionalHandler.getInstance().updateSession(getNOCServerName(), getNOCServerPort(),getStandByNOCServerName(), getStandByNOCServerPort());
  }
  
  public Properties getCustomerInfo(){
	// Returns the field itself, so callers share and can change the live customer values.
	return customerInfo;
  }
  
  public void shutDownRegion(String message){
	// Exit code 0 is used.
	shutDownRegion(message,0);
  }
  public void shutDownRegion(String message, int exitID){
	// Later calls are ignored even when they pass a different exit code.
	if(!shutDown){
	  shutDown = true;
	  new InvalidConfig(message, exitID);
	}
  }
  
  /**
   * Used on start-up checks 
   * @param message error message
   * @param exitID exit code
   * @param check name of the failed check
   */
  public void shutDownRegion(String message, int exitID,String check){
        // Records the failed check and its message in the error properties file. Code 10 asks the
        // service to restart, while any other code goes through the one-time shutdown thread.
        LOGGER.log(Level.INFO, "Probe Startup Check failed. shuting down due to Error {0} . Refer Distout/Disterr logs", message);
	Properties prop = new Properties();
	prop.setProperty("Check", check);
	prop.setProperty("Error", message);

	// The stream is closed by try-with-resources before the catch runs.
	try (OutputStream output = new FileOutputStream(FileConstants.EE_ERROR_PROPERTIES)){	            
	prop.store(output, null);
	if(exitID ==  10)
	{
	    ShutDownServer.restartService();
	} else
	{
	    shutDownRegion(message,exitID);
	}
	// The pause gives the restart or shutdown time to start. Any exception, including an
	// interrupt, is only printed.
	Thread.sleep(5000);//Wait for the shutdown to take effect.
	}catch(Exception io){
	  io.printStackTrace();
	}
  }
  
  /**
   * This method is used for checking specified DMS ID & CustomerName
   * @param validate
   * @return boolean
   */
  private boolean checkString(String validate)
  {
	// Any character that is neither a letter nor a digit must be "_" or " ". An empty string
	// passes.
	for(int i = 0;i < validate.length();i++)
	{
	  char ch = validate.charAt(i);
	  Character c = null ;
	  if(!Character.isLetterOrDigit(ch))
	  {
		c = new Character(ch);
		if((!c.toString().equals("_"))&&(!c.toString().equals(" ")))
		{
		  return false;
		}
	  }
	}
	return true;
  }
  
  /**
   * Starts itself from its constructor, so shutdown runs on a separate thread and the caller
   * returns at once.
   */
  private class InvalidConfig extends Thread{
	String errorMessage = null;
	int exitID          = 0;
	public InvalidConfig(String message, int id){
	  errorMessage = message;
	  exitID = id;
	  start();
	}
	public void run(){
	  OpManagerLogger.DISTERR.fail(errorMessage, null);
	  // Logs the message first, then stops the server with the stored exit code.
	  new ShutDownServer().shutDownNMSServer(true,exitID);
	}
  }
  
  //Start ID used when the regional server registers with the central server.
  long startID = 0;
  public void setStartID(long startID){
	// This field is separate from the "startID" entry kept in customerInfo.
	this.startID = startID;
  }
  public long getStartID(){
	return this.startID;
  }
  public boolean isFreshStart(){
	// True only after checkNOCProperties found no region name.
	return !warmStart;
  }
  
  /**
   * Overwrites the XML from the given root with a fixed DOCTYPE. Errors are printed and not passed
   * on.
   */
  public void saveFile(Element root) {
	try
	{
		// Save the document to the disk file
		TransformerFactory fac = TransformerFactory.newInstance();
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT,"yes");
		trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"NOCServerDetails.dtd");
		trans.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
		DOMSource domSource = new DOMSource(root);
		// The file's URI path is used as the output system ID.
		StreamResult result = new StreamResult(new File(fileName).toURI().getPath());
		trans.transform(domSource, result);
	}catch(Exception e) {
		e.printStackTrace();
	}
  }
  
  public void updateNOCDetails(String tagName, String elementName, String elementValue){
	  updateNOCDetails(tagName, elementName, elementValue, "Add");
  }
  /**
   * "Delete" removes the attribute where present. Any other operation adds or overwrites it, so
   * updateNOCDetails("Details","Retries","3") sets Retries="3" on every Details element.
   */
  public void updateNOCDetails(String tagName, String elementName, String elementValue, String operation){
	try
	{
		File file = new File(fileName);
		Element root = XmlParseUtil.getXmlDocument(file);
		
		if(root != null)
		{
			// Every element with the tag name is changed, not only the first.
			NodeList list = root.getElementsByTagName(tagName);
			int len = list.getLength();
			for(int i = 0; i < len; i++)
			{
				Node node = list.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					NamedNodeMap nnm = node.getAttributes();
					Node element = nnm.getNamedItem(elementName);
					if(operation.equals("Delete")) {
						if( element != null) {
						  ((Element)node).removeAttribute(elementName);
						}
					}else if(element == null){
					  ((Element)node).setAttribute(elementName, elementValue);
					}else{
					  element.setNodeValue(elementValue);
					}
				}
			}
			// The file is saved even when no element matched; a null root leaves it untouched.
			saveFile(root);
		}
	}catch(Exception e){
	  e.printStackTrace();
	}
  }

  //Archive
  public String getArchiveDataDir(){
	return dataDirName;
  }
  
  // The count after the millisecond keeps copies made within one millisecond apart.
  private static final java.util.concurrent.atomic.AtomicLong hpFileCount = new java.util.concurrent.atomic.AtomicLong();

  public void copyAndSendHPFile(String srcFileName, String tableName, int notificationType, int priority) {
	// Milliseconds plus the shared counter give each copy its own name. For example, table "Foo"
	// at 1000 ms with count 7 gives "HP_Foo,1000_7".
	String destFile = "HP_"+tableName+","+System.currentTimeMillis()+"_"+hpFileCount.incrementAndGet();
	// The copy's outcome is not checked before the name is queued for sending.
	FileUtil.copyFile(srcFileName, getInstance().getArchiveDataDir()+File.separator+destFile);
	Vector<String> files = new Vector<String>();
	files.add(destFile);
	// Only the bare name is sent, relative to the archive directory.
	sendFiles( files, notificationType, priority);
  }
  
  public void copyAndSendHPFiles(Map<String, List<String>> tablesVsFiles, int notificationType, int priority) {
	// Copies every file of every table and then sends them all in one call; an empty map sends an
	// empty list.
	Vector<String> files = new Vector<String>();
	for(Map.Entry<String, List<String>> entry : tablesVsFiles.entrySet() ) {
	  for(String srcFile : entry.getValue() ) {
		String destFile = "HP_"+entry.getKey()+","+System.currentTimeMillis()+"_"+hpFileCount.incrementAndGet();
		FileUtil.copyFile(srcFile, getInstance().getArchiveDataDir()+File.separator+destFile);
		files.add(destFile);
	  }
	}
	sendFiles( files, notificationType, priority);
  }

  /**
   * Returns "" for a name that is too long or fails the pattern, and "" also stays "". A null name
   * makes matcher throw.
   */
  private String validatedProbeName(String probeName){
	Matcher matcher = probeNamePattern.matcher(probeName);
	if( (probeName.length() > probeNameMaxLength) || !matcher.matches()){
	  return "";
	}
	return probeName;
  }
  
  /**
   * Checks the default brand properties for the RMM Central edition.
   * @return true if the tray display name belongs to RMM Central
   */
  private static boolean isRMMEdition()
	{
		try
		{
			// A missing or unreadable file raises IOException, which is printed and yields false.
			String defaultRebrandFile = FileConstants.CONF_DIR + "DefaultBrandProps.properties";
			Properties defaultBrandProps = new Properties();
			defaultBrandProps.load(new FileInputStream(new File(defaultRebrandFile)));
			if(!defaultBrandProps.containsKey("trayDisplayName"))
			{
				return false;
			}
			String trayName = defaultBrandProps.getProperty("trayDisplayName");
			LOGGER.log(Level.INFO,"Checking isRMMEdition using brandprops:: "+ trayName);
			// True when trayDisplayName equals a fixed brand string in any letter case, or starts
			// with it exactly.
			if("ManageEngine RMM Central".equalsIgnoreCase(trayName)   || (trayName!=null && trayName.startsWith("ManageEngine RMM Central")))
			{
				return true;
			}
		}catch(IOException e1){
			e1.printStackTrace();
		}
		return false;
	}
	
	public void addAuthKey() {
		
		// Reads the key from a properties file under CONF_DIR and stores it in EEPIKDetails. The
		// file is deleted only once the insert succeeds, with deleteOnExit as a fallback, and the
		// authKey cache is not touched.
		String authFileLoc = FileConstants.CONF_DIR + "AuthenticationKey.properties";
		File file = new File( authFileLoc );
		boolean result = false;
		if ( file.exists() ) {
			try ( FileInputStream fis = new FileInputStream( file ) ){
				Properties authKeyProps = new Properties();
				authKeyProps.load( fis );
				// A missing property ends the call with a log entry, and the file is kept.
				if ( authKeyProps.getProperty("AuthenticationKey") == null ) {
					OpManagerLogger.DISTERR.fail("Property is empty", null);
					return;
				}
				String key = authKeyProps.getProperty("AuthenticationKey");
				// result stays false when loading throws, so a failed read never deletes the file.
				result = setAuthKey( key );
			} catch (Exception e ) {
				e.printStackTrace();
			}
		}
		else {
			OpManagerLogger.DISTERR.fail("Property File does not Exists to get Key",null);
			return;
		}
		try {
			if ( result && !file.delete() ) {
				file.deleteOnExit();
			}
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one EEPIKDetails row holding the current region ID and the key. It returns true only
	 * when the add does not throw; a null key is logged and returns false.
	 */
	private boolean setAuthKey(String key ) {
		
		if ( key != null )
        {
            try{
                com.adventnet.persistence.DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row( "EEPIKDetails" );
                row.set("REGIONID", getInstance().getRegionID() );
                row.set("AUTHKEY", key );
                dataObj.addRow( row );
                DataAccess.add( dataObj );
				// Only this path returns true, which is what lets addAuthKey delete the file.
				return true;
            }catch (Exception ex){
				ex.printStackTrace();
            }
        }
        else {
			OpManagerLogger.DISTERR.fail("authKey is null", null);
		}
		return false;
	}
	
	
	public String getAuthKey() {
		//Pick the Key from the properties file if it is available and not yet in DB, else pick the Key from DB
		String authorizedKey = null;
		// A cached key is returned directly; the lookups below run only while authKey is null.
		if(authKey == null) {

			String authFileLoc = FileConstants.CONF_DIR + "AuthenticationKey.properties";
			File file = new File( authFileLoc );
			
			// While a file exists and the DB has no key, the file's value is returned without
			// being cached and the file is kept, so each call reads it again.
			if ( file.exists() && !isKeyInDB() ) {
				try {
					Properties authKeyProps = new Properties();
					authKeyProps.load( new FileInputStream( file ) );
					if ( authKeyProps.getProperty("AuthenticationKey") == null ) {
						OpManagerLogger.DISTERR.fail("Property is empty", null);
						return null;
					}
					authorizedKey = authKeyProps.getProperty("AuthenticationKey");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return authorizedKey;
			}
			// Takes AUTHKEY from the first EEPIKDetails row. An empty table or an error leaves
			// authorizedKey null.
			try {
				SelectQueryImpl sq = new SelectQueryImpl( new Table("EEPIKDetails"));
				sq.addSelectColumn(new Column("EEPIKDetails", "*"));
				com.adventnet.persistence.DataObject dataObj = DataAccess.get(sq);
				if ( !dataObj.isEmpty() ) {
					Row row = dataObj.getRow("EEPIKDetails");
					authorizedKey = (String) row.get("AUTHKEY");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// A null result is cached as null too, so the next call looks again.
			authKey = authorizedKey;
			//Just For Cleaning the Files
			if ( file.exists() ) {
				try {
					// Once the DB holds a key, a leftover file is deleted; failures are only
					// printed.
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return authKey;	
	}

	/**
	 * Any row counts as a key being present. A query error is logged and reported as absent, which
	 * checkNOCProperties treats as a missing key.
	 */
	public boolean isKeyInDB(){
		ResultSet rs = null;
		try{
		  String query = "select * from EEPIKDetails";
		  // The statement comes from relapi, while isNocInDB uses ConnectionPool.
		  rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
		  if(rs.next()){
			return true;
		  }
		  else
			return false;
		}
		catch(Exception e){
		  OpManagerLogger.DISTERR.fail("EnterpriseEdition : Auth Details not present in DB",null);
		  return false;
		}
		finally{
		  try{
			if(rs != null)
			  rs.close();
		  }catch(Exception ex){}
		}
	  }
}
