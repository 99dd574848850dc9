/*
 * Carries a probe's traffic to the central server over HTTPS, opening one short-lived connection
 * per call. initialize builds the two endpoint URLs from address and port, and write, read and
 * postArchives need it to have run first. write posts a serialized DataObject and deserializes the
 * reply. read asks for pending data with an empty POST. postArchives streams a local archive to a
 * separate collector servlet. Each of these three refuses to start while the shared
 * SPPRegionalSession flags report a failed upgrade or a halt, and each gets its connection from
 * openConnection with proxy, host-name setting and region header. checkWebServerConnection stands
 * on its own: it trusts the certificate, rebuilds the request URL, and reports failure as an error
 * entry in Properties instead of throwing.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.w3c.dom.Element;

public class SPPHttpsRequest implements SPPRegionalCommIfc {

  /**
   * Object-exchange endpoint used by write, read and checkWebServerConnection.
   */
  private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener"; //No I18N
  /**
   * Endpoint used only by postArchives.
   */
  private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector"; //No I18N
  
  private String serverAddress=null;
  private int serverPort=-1;

  private String normalUrlStr = null;
  private String archiveURLStr = null;
  
  /**
   * Passed to EEFrameworkUtil.setHNV for every connection. The two-argument constructor leaves it
   * false.
   */
  private boolean skipItomHNV = false;
  
  public SPPHttpsRequest(String serverAddress, int port, boolean skipItomHNV){
	this.serverAddress=serverAddress;
	this.serverPort=port;
        this.skipItomHNV = skipItomHNV;
  }

  public SPPHttpsRequest(String serverAddress, int port){
	this.serverAddress=serverAddress;
	this.serverPort=port;
  }

  /**
   * Builds both URL strings, so the request methods must not run before this. Returns true or
   * throws.
   */
  public  boolean  initialize(Properties connectionProperties) throws CommunicationException {
    formReqURL();
    formArchiveURL();
    return true;
  }
	
  /**
   * Builds a fresh, unconnected connection. The request is only sent when a caller opens its
   * output or input stream. Input and output are both enabled so callers can send a body and read
   * the reply. The region ID is URL-encoded as UTF-8 before it becomes a header value.
   */
  private HttpsURLConnection openConnection(String urlStr) throws Exception {
     URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
     HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection(EEProxyServerUtil.getInstance().getProxy());
     EEFrameworkUtil.setHNV(connection, skipItomHNV);
     connection.setDoInput(true);
     connection.setDoOutput(true);
     connection.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
	 EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
     return connection;
  }

   public  DataObject write(DataObject dataObject) throws CommunicationException {
     // Both flags are static session state and are checked before any network work. The same pair
     // guards read and postArchives.
     if(SPPRegionalSession.isUpgradeFailed) throw new CommunicationException("Last Upgrade got failed so communication blocked");
     if(SPPRegionalSession.haltCommunication) throw new CommunicationException("Communication temporarily stopped during central details updation");

     // A missing auth key is filled in from the shared API, which changes the caller's object as
     // well as setting the header below.
     if(dataObject.getAuthKey() == null) {
      dataObject.setAuthKey(NOCServerCommAPI.getInstance().getAuthKey());
     }
     int dataPriority=dataObject.getDataPriority();
     String key = dataObject.getAuthKey();
     DataObject dataObj=null;
     
     ITOMObjectInputStream ois=null;
     HttpsURLConnection connection = null;
     try {
     	connection=openConnection(normalUrlStr);
     	if (connection==null) return null;
        connection.setRequestMethod("POST");      //No i18n
        if(key != null) {
         connection.setRequestProperty("authKey", key); 
        }
        connection.setRequestProperty("method", "Post"); 
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        
        
        // Only priority 0 gets 60-second connect and read limits. Any other priority keeps
        // whatever timeouts the connection already has.
        if(dataPriority==0)             
        {
	    connection.setConnectTimeout(60*1000);
	    connection.setReadTimeout(60*1000);
        }
		
        // The body is written and closed in full before the response stream is requested, which is
        // what sends the request.
        ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
        oos.writeObject(dataObject);
        oos.flush();
        oos.close();

        // An HTTP error status makes getInputStream throw, which the outer catch turns into a
        // CommunicationException.
        InputStream res = connection.getInputStream();
        // To handle central fail over in standby mode
        if(connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY"))
        {
      	  // A standby server still answers, so the role header is checked before the body is read,
      	  // and its reply is treated as a failure.
      	  throw new Exception ("Server in standby mode");
        }
        // An empty body yields null, and write then returns null.
        byte [] byteArray=readBytesFromStream(res);
        if (byteArray!=null)
        {
            try
            {
              ByteArrayInputStream bis=new ByteArrayInputStream(byteArray);
              ois=new ITOMObjectInputStream(bis);
              ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject"); //No I18N
              // A reply that fails to deserialize is only printed, and write returns null. read
              // throws in the same case.
              dataObj=(DataObject)ois.readObject();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
     }catch (Exception ex) { 
         throw new CommunicationException(ex.toString());
	 }
    finally
	{
		try
		{
			if(ois!=null)
			ois.close();
			// Cleanup runs on every path, and errors while closing are ignored.
			closeConnection(connection);
		}catch(Exception e){}
	}
     return dataObj;
   }

   /**
    * Same upload with no extra headers.
    */
   public boolean postArchives(File archiveFile) throws CommunicationException{
	   return postArchives(archiveFile, null);
   }
   
   public boolean postArchives(File archiveFile,Properties filePropertiesToSend) throws CommunicationException {
   if(SPPRegionalSession.isUpgradeFailed) throw new CommunicationException("Last Upgrade got failed so communication blocked");
     if(SPPRegionalSession.haltCommunication) throw new CommunicationException("Communication temporarily stopped during central details updation");

    InputStream in=null;

    HttpsURLConnection connection = null;    
    BufferedOutputStream bos = null;
    InputStream fis = null;
	
    try{
      connection=openConnection(archiveURLStr);
      if (connection==null) return false;
      connection.setDoOutput(true);
      connection.setRequestMethod("POST"); //No i18n
      connection.setRequestProperty("Content-Type","application/zip");
      // Only the file's name is used. The bytes are read from
      // communication/archivedata/archives/<name> through FileHandler, not from archiveFile's own
      // path.
      connection.setRequestProperty("FILENAME",archiveFile.getName());//No i18n
      
		//to send some additional properties..
      if(filePropertiesToSend!=null && !filePropertiesToSend.isEmpty()){
    	  // Each extra property becomes a header. Because they are set after FILENAME and
    	  // Content-Type, a property of the same name replaces those. authKey is set afterwards,
    	  // so a property cannot override it.
    	  for(Object  propertyName : filePropertiesToSend.keySet()){
    		  connection.setRequestProperty(propertyName.toString(), filePropertiesToSend.getProperty(propertyName.toString()));
    	  }
      }

      connection.setRequestProperty("authKey",NOCServerCommAPI.getInstance().getAuthKey());
	  // Only a connect limit is set here, so waiting for the reply uses the connection's existing
	  // read timeout.
	  connection.setConnectTimeout(60*1000);
  
      bos = new BufferedOutputStream(connection.getOutputStream());

	  String fileName = FileHandler.getFilePath("communication/archivedata/archives/"+archiveFile.getName());
	  FileHandler archiveFileHandle = new FileHandler(fileName);
	  fis = archiveFileHandle.getInputStream();
      byte [] bytes = null;
      // With storage type 2 the buffer is sized from the handle's length, otherwise from
      // available(). The buffer is only the chunk size: the loop repeats until read returns -1. A
      // zero-length buffer skips the loop and posts an empty body.
      if(FileHandler.getFileStorageType() == 2)
      {
        bytes = new byte[(int)archiveFileHandle.length()];
      }
      else
      {
        bytes = new byte[fis.available()];
      }
      int i=0;
      while((bytes.length>0) && ((i = fis.read(bytes)) != -1)){
        bos.write(bytes, 0, i);
      }
      bos.flush();
      in = connection.getInputStream();
	  // The response is closed unread. Obtaining its stream above completes the upload and turns
	  // an HTTP error status into an exception.
	  in.close();
    }
    catch(Exception ex){
       throw new CommunicationException(ex.toString());
    }
	finally
	{
		try
		{
			if(bos!=null)
				bos.close();
			if(fis!=null)
				fis.close();
			closeConnection(connection);
		}
		catch(Exception e)
		{}
	}
    // Every failure after the guards throws instead of returning false.
    return true;
  }

  /**
   * Polls for pending data: a POST whose method header says "Get", with no body written. There is
   * no standby-role check here, and a deserialization failure throws instead of being swallowed.
   */
  public DataObject read() throws CommunicationException{
     if(SPPRegionalSession.isUpgradeFailed) throw new CommunicationException("Last Upgrade got failed so communication blocked");
     if(SPPRegionalSession.haltCommunication) throw new CommunicationException("Communication temporarily stopped during central details updation");

     DataObject dataObject=null;
      HttpsURLConnection connection = null;
	  ITOMObjectInputStream ois = null;
      try {
   		connection=openConnection(normalUrlStr);
         if (connection==null) return null;
         connection.setRequestMethod("POST");          //No i18n
         connection.setRequestProperty("method", "Get");    //No i18n
         connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());      //No i18n
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         // Only a connect limit is set, as in postArchives.
         connection.setConnectTimeout(60*1000);
        
         InputStream res = connection.getInputStream();
         byte [] byteArray=readBytesFromStream(res);
         if (byteArray!=null)
         {
              ByteArrayInputStream bis=new ByteArrayInputStream(byteArray);
             ois = new ITOMObjectInputStream(bis);
             ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");  //No I18N
             dataObject=(DataObject)ois.readObject();
         }
      } catch (Exception e) {
		   throw new CommunicationException(e.toString());
      }
	  finally
		{
			try
			{
				if(ois!=null)
				ois.close();
				closeConnection(connection);
			}
			catch(Exception e){
			}
		}
      return dataObject;
   }
   
   /**
    * Returns an empty Properties when the server accepts the probe. Otherwise errMsg is
    * serverType, a colon and a localized message, and the caught exception is added when one
    * occurred. For example, serverType "Probe" with a handshake failure yields "Probe:" followed
    * by the certificate-issue text.
    */
   public Properties checkWebServerConnection(DataObject dObj, String serverType){
   	   Properties toRet = new Properties();
   	   String url = null;
       InputStream content = null;
       BufferedReader in = null;
       ITOMObjectInputStream ois=null;
       ObjectOutputStream oos = null;
   	   HttpsURLConnection connection = null;
   	   DataObject dataObj = null;
   	   
		try
		{
			// This first connection only imports the certificate. A failure is printed and the
			// check continues, so a real trust problem surfaces as the handshake catch below.
			connection = (HttpsURLConnection) new URL( "https://" + serverAddress + ":" + serverPort ).openConnection( EEProxyServerUtil.getInstance().getProxy() );
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);
			OPMCertificateManager.getInstance().trustCertificateFromURLConnection(connection,true );
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

   	   try
   	   {
   	   	
   	   		// The URL is rebuilt here, so this check works even if initialize was never called.
   	   		formReqURL();
   	   	   
    	   url = normalUrlStr;
    	   
    	   connection=openConnection(url);
           if (connection==null) return null;
           connection.setRequestMethod("POST");      //No i18n
           connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey()); //No i18n 
           connection.setRequestProperty("method", "Post");   //No i18n
           connection.setRequestProperty("Content-Type", "application/octet-stream");
   	   
           oos = new ObjectOutputStream(connection.getOutputStream());
           oos.writeObject(dObj);
           oos.flush();
           
           InputStream res = connection.getInputStream();
           // To handle central fail over in standby mode
           if(connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY"))
           {
        	   throw new Exception ("Server in standby mode");
           }
           byte [] byteArray=readBytesFromStream(res);
           if (byteArray!=null)
           {
               ByteArrayInputStream bis=new ByteArrayInputStream(byteArray);
               ois = new ITOMObjectInputStream(bis);
               ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");  //No I18N
               dataObj=(DataObject)ois.readObject();
           }

           // The reply's first child element must carry isValidProbe="true". A missing attribute,
           // any other value or a null reply is all reported as unreachable.
           if(dataObj != null)
           {
               Element root = dataObj.getElementData();
   			   Element ele = XmlParseUtil.getFirstChild(root);
               String isValidProbe = ele.getAttribute("isValidProbe");
			   if (!"true".equals(isValidProbe)){
			       toRet.put("errMsg", serverType +":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
			   }
           }
           else
           {
               toRet.put("errMsg", serverType +":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
           }
   	   	   
   	   }
   	   catch(UnknownHostException ex)
   	   {
   		   toRet.put("errMsg", serverType +":"+ NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));
		   toRet.put("exception", ex);
		   ex.printStackTrace();
   	   }
   	   catch(SSLHandshakeException ex){
   	    toRet.put("errMsg", serverType +":"+ NmsUtil.GetString("webclient.settings.probe.certissue")); 
   	    toRet.put("exception", ex);
   	    ex.printStackTrace();
   	   }
	   catch(Exception ex)
   	   {
   		toRet.put("errMsg", serverType +":"+ NmsUtil.GetString("webclient.settings.probe.unreachable"));
		toRet.put("exception", ex);
		ex.printStackTrace();
   	   }
	   finally
		{
			try
			{
				if(ois!=null)
					ois.close();
			}
			catch(Exception e){
			}
			try
			{
				if(oos!=null)
					oos.close();
			}
			catch(Exception e){
			}
			
			try
			{
				closeConnection(connection);
			}
			catch(Exception e){
			}
		}
   	   return toRet;
   }
   

  public void shutdown() throws CommunicationException{        }

  
  /**
   * Null-tolerant, because connection setup may have failed before assignment. Every finally block
   * goes through here.
   */
  private void closeConnection(HttpsURLConnection connection){
      if(connection != null) {
          connection.disconnect();
          connection = null;
      }
  }

  private void formReqURL() throws CommunicationException {
     StringBuffer sb=new StringBuffer();
     try {
        sb.append("https://"); //No i18n
        sb.append(serverAddress);
        sb.append(":");
        sb.append(serverPort);
        sb.append(normalServlet);
     } catch(Exception e) { 
         throw new CommunicationException(e.getMessage());
     }
     normalUrlStr = sb.toString();
  }

  /**
   * Same construction as formReqURL, but ending in the archive servlet path.
   */
  private void formArchiveURL() throws CommunicationException {
     StringBuffer sb=new StringBuffer();
     try {
        sb.append("https://"); //No i18n
        sb.append(serverAddress);
        sb.append(":");
        sb.append(serverPort);
        sb.append(archiveServlet);
     } catch(Exception e) { 
         throw new CommunicationException(e.getMessage());
     }
    archiveURLStr = sb.toString();
  }

  /**
   * Reads one byte at a time until end of stream and then unboxes the list into an array, so a
   * 3-byte reply gives a 3-element array. Both an empty stream and a read error return null, so
   * callers cannot tell them apart.
   */
  private byte [] readBytesFromStream(InputStream is){
     ArrayList byteList=new ArrayList();
     try{
        int c;
        while((c = is.read())!= -1){
        	byteList.add(new Byte((byte)c));
		}
        if(byteList.isEmpty()){
        	return null;
        }
        int size=byteList.size();
        byte [] bytes=new byte[size];
        for(int i=0;i<size;i++){
         bytes[i]=((Byte)byteList.get(i)).byteValue();
        }
        return bytes;
     } catch(Exception ex){
       ex.printStackTrace();
     }
     return null;
  }

  private void readAndWriteTheIS (InputStream is) {
      try {
    	  BufferedReader br=new BufferedReader(new InputStreamReader(is));
    	  String line = null;
		  br.close();
      } catch(Exception ex) {
          System.err.println("Exception while reading the XML "+ex); //No i18n
      }
  }
}
