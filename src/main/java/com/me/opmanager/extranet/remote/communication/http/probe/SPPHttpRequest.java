package com.me.opmanager.extranet.remote.communication.http.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

public class SPPHttpRequest implements SPPRegionalCommIfc{
    
    /**
     * Servlet path appended by formReqURL; write, read and checkWebServerConnection all post to
     * it.
     */
    private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener"; //No I18N
    /**
     * Servlet path appended by formArchiveURL; only postArchives posts to it.
     */
    private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector"; //No I18N
    private String serverAddress    = null;
    private int serverPort     = -1;
    /**
     * Stays null until initialize or checkWebServerConnection calls formReqURL.
     */
    private String normalUrlStr = null;
    private String archiveURLStr = null;
    
    public SPPHttpRequest(String serverAddress, int port){
        this.serverAddress = serverAddress;
        this.serverPort = port;
    }
    
    public boolean initialize(Properties params) throws CommunicationException {
        formReqURL();
        formArchiveURL();
        return true;
    }
    
    /**
     * Output is enabled on every connection, including the ones read uses without writing a body.
     * The region ID is URL-encoded as UTF-8 before it is placed in the header.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception{
        URL url = new URL(null,urlStr,new com.me.opmanager.server.util.DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));

        HttpURLConnection connection = (HttpURLConnection)url.openConnection(EEProxyServerUtil.getInstance().getProxy());
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("regionID",URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(),"UTF-8"));
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(
						connection);
        return connection;
    }
    
    public DataObject write(DataObject dataObject) throws CommunicationException {
        /**
         * If upgrade failed the communication will be blocked
         */
        if(SPPRegionalSession.isUpgradeFailed){
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }
        /**
         * If updation of central details in progress communication will be blocked
         */
        if(SPPRegionalSession.haltCommunication){
            throw new CommunicationException("Communication temporarily stopped during central details updation");
        }
        // The key is stored on the object before it is serialized, so it travels both in the body
        // and in the authKey header.
        if(dataObject.getAuthKey() == null){
        	dataObject.setAuthKey (NOCServerCommAPI.getInstance().getAuthKey());
        }
        int dataPriority = dataObject.getDataPriority();
        String key = dataObject.getAuthKey();
        DataObject dataObj = null;
        ITOMObjectInputStream ois = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(normalUrlStr);
            if(connection == null){
                return null;
            }
            connection.setRequestMethod("POST");
						if (key != null) {
							connection.setRequestProperty("authKey", key);
						}
            connection.setRequestProperty("method","Post");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Only priority 0 gets 60-second connect and read timeouts. Any other priority keeps
            // the timeouts the connection already has.
            if( dataPriority == 0){
				connection.setConnectTimeout(60*1000);
				connection.setReadTimeout(60*1000);
            }
            // The whole DataObject is serialized as the request body. Closing oos closes the
            // connection's output stream before the reply is requested.
            ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
            oos.writeObject(dataObject);
            oos.flush();
            oos.close();
            
            // getInputStream sends the request and waits for the reply. The role header is checked
            // only after the reply has arrived.
            InputStream res  = connection.getInputStream();     
             if(connection.getHeaderField("SERVER_ROLE") != null && connection.getHeaderField("SERVER_ROLE").equals("STANDBY")){
            	throw new Exception("Server in standby mode");
            }
            // An empty reply comes back as null from readBytesFromStream, and write then returns
            // null instead of a DataObject.
            byte byteArray[] = readBytesFromStream(res);
            if(byteArray != null){
            	ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
            	ois = new ITOMObjectInputStream(bis);
            	ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
            	dataObj = (DataObject)ois.readObject();
            }
        }catch(Exception ex){
                ex.printStackTrace();
                throw new CommunicationException(ex.toString());
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result or the exception that
            // is already on its way out.
            try{
            	if(ois != null){
            		ois.close();
            	}
				closeConnection(connection);
            }catch(Exception ex){
            
            }
        }
        return dataObj;
    }
    
    public boolean postArchives(File archiveFile) throws CommunicationException{
        // Same upload with no extra headers.
        return postArchives(archiveFile, null);
    }
    
    public boolean postArchives(File archiveFile, Properties filePropertiesToSend) throws CommunicationException {
         /**
         * If upgrade failed the communication will be blocked
         */
        if(SPPRegionalSession.isUpgradeFailed){
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }
        /**
         * If updation of central details in progress communication will be blocked
         */
        if(SPPRegionalSession.haltCommunication){
            throw new CommunicationException("Communication temporarily stopped during central details updation");
        }
        HttpURLConnection connection = null;
        BufferedOutputStream bos = null;
        InputStream fis = null;
        try{
            connection = openConnection(archiveURLStr);
            if(connection == null){
                return false;
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty( "Content-Type", "application/zip");
            connection.setRequestProperty("FILENAME",archiveFile.getName());
            // Each property becomes a request header. A property named FILENAME replaces the
            // header set above. A property named authKey is overwritten by the line after this
            // loop.
            if(filePropertiesToSend!=null && !filePropertiesToSend.isEmpty()){           
                Iterator properties = filePropertiesToSend.keySet().iterator();
                while(properties.hasNext()){
                  String propertyName = properties.next().toString();
                  connection.setRequestProperty(propertyName,filePropertiesToSend.getProperty(propertyName));  
                }
            }
			connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
			connection.setConnectTimeout(60 * 1000);
            bos = new BufferedOutputStream(connection.getOutputStream());
            
            // Only the name of archiveFile is used; the bytes are read from the archives folder
            // that FileHandler resolves. For example, "a.zip" is read from
            // communication/archivedata/archives/a.zip.
            String fileName = FileHandler.getFilePath("communication/archivedata/archives/" + archiveFile.getName());//NO I18N
            FileHandler archiveFileHandle = new FileHandler(fileName);
            fis = archiveFileHandle.getInputStream();
            byte[] bytes = null;
			// Storage type 2 sizes the buffer from the handle's length; otherwise available()
			// decides the size. The same buffer is reused on every pass of the loop below.
			if (FileHandler.getFileStorageType() == 2) {
				bytes = new byte[(int) archiveFileHandle.length()];
			} else {
				bytes = new byte[fis.available()];
			}
            int i = 0;
            // With a zero-length buffer the loop never runs and the body stays empty.
            while(((bytes.length)>0)  &&  ((i = fis.read(bytes)) != -1)){
                 bos.write(bytes, 0, i);   
            }
           
            bos.flush();
            // Opening the input stream sends the request and makes a failed upload throw. The
            // reply body itself is ignored.
            InputStream in = connection.getInputStream();
            in.close();
        }catch(Exception ex){
            throw new CommunicationException(ex.toString());
        }finally{
            try{
                if(bos != null ){
                    bos.close();
                }
                if(fis != null){
                    fis.close();
                }
                closeConnection(connection);
            }catch(Exception ex){
            
            }
        }
        // Returns false only when openConnection gives null; any other failure throws.
        return true;
    }
    
    public DataObject read() throws CommunicationException {
        /**
         * If upgrade failed the communication will be blocked
         */
        if(SPPRegionalSession.isUpgradeFailed){
            throw new CommunicationException("Last Upgrade got failed so communication blocked");
        }
        /**
         * If updation of central details in progress communication will be blocked
         */
        if(SPPRegionalSession.haltCommunication){
            throw new CommunicationException("Communication temporarily stopped during central details updation");
        }
        DataObject dataObject = null;
        HttpURLConnection connection = null;
        ITOMObjectInputStream ois = null;
        try{
            connection = openConnection(normalUrlStr);
            if(connection == null){
                return null;
            }
            connection.setRequestMethod("POST");
            // Posts to the same servlet as write, but with the method header set to Get and no
            // body.
            connection.setRequestProperty("method","Get");
			connection.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());
	        connection.setRequestProperty("Content-Type", "application/octet-stream");
            InputStream res  = connection.getInputStream();
            // A null array means an empty or unreadable reply, and read then returns null.
            byte[] byteArray = readBytesFromStream(res);
            if(byteArray != null){
            	ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
            	ois = new ITOMObjectInputStream(bis);
            	ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
            	dataObject = (DataObject)ois.readObject();
            }
        }catch(Exception e){
            throw new CommunicationException(e.toString());
        }finally{
             try{
				if (ois != null) {
					ois.close();
				}
                closeConnection(connection);
            }catch(Exception ex){
            
            }
        }    
        return dataObject; 
    }

    /**
     * Returns an empty Properties when the server confirms the probe. Otherwise it returns errMsg,
     * formed as serverType, a colon and a localized text, and adds exception when one was thrown.
     * It returns null only if openConnection gives null.
     */
    public Properties checkWebServerConnection(DataObject dObj,String serverType) {
        Properties toRet = new Properties();
        InputStream content = null;
        BufferedReader in = null;
		ITOMObjectInputStream ois = null; 
        ObjectOutputStream oos = null;
		HttpURLConnection connection = null;
		DataObject dataObj = null;
        try{
	        // Builds the URL itself, so this works even if initialize was never called.
	        formReqURL();
	        connection = openConnection(normalUrlStr);
	        if(connection == null){
	            return null;
	        }
	        connection.setRequestMethod("POST");
					connection.setRequestProperty("authKey",
							NOCServerCommAPI.getInstance().getAuthKey());
	        connection.setRequestProperty("method","Post");
	        connection.setRequestProperty("Content-Type", "application/octet-stream");
					oos = new ObjectOutputStream(connection.getOutputStream());
	        oos.writeObject(dObj);
	        oos.flush();
	        InputStream res  = connection.getInputStream();          
			// A standby reply is caught below and reported as unreachable, like any other failure.
			if (connection.getHeaderField("SERVER_ROLE") != null
					&& connection.getHeaderField("SERVER_ROLE").equals(
							"STANDBY")) {
				throw new Exception("Server in standby mode");
			}
			byte byteArray[] = readBytesFromStream(res);
			if(byteArray != null){
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ois = new ITOMObjectInputStream(bis);
				ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
				dataObj = (DataObject)ois.readObject();
			}
	         
			// Only isValidProbe equal to "true" on the first child element leaves the result
			// empty; any other value, a missing attribute, or no reply produces the unreachable
			// message.
			if(dataObj != null ){
				Element root = dataObj.getElementData();
				Element ele = XmlParseUtil.getFirstChild(root);
				String isValidProbe = ele.getAttribute("isValidProbe");
				if("true".equals(isValidProbe)) {
				} else {
					toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
				}
			}else {
				toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
			}
        }catch(UnknownHostException uHe){
            toRet.put("errMsg",serverType+":"+NmsUtil.GetString("UnableToStartMessage_inetaddress_not_resolved"));
            toRet.put("exception", uHe);
            uHe.printStackTrace();
        }
        catch(Exception e){
            toRet.put("errMsg",serverType+":"+NmsUtil.GetString("webclient.settings.probe.unreachable"));
            toRet.put("exception", e);
            e.printStackTrace();
        }finally{
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception ex) {
			}            
			try {
				closeConnection(connection);
			} catch (Exception ex) {
			}
        }
        return toRet;
    }
    /**
     * Shutdown method
     * @throws CommunicationException 
     */
    public void shutdown() throws CommunicationException {
    }            

    /**
     * Null-safe, so finally blocks can call it even when openConnection was never reached or
     * failed.
     */
    private void closeConnection(HttpURLConnection connection) {
        if(connection!=null) {  
            connection.disconnect();
            connection = null;
        }
        
    }                            

    private void formReqURL() throws CommunicationException{
        StringBuffer sb = new StringBuffer();
        try{
            sb.append("http://");
            sb.append(serverAddress);
            sb.append(":");
            sb.append(serverPort);
            sb.append(normalServlet);
        }catch(Exception e){
            throw new CommunicationException(e.getMessage());
        }
        normalUrlStr = sb.toString();
    }

    /**
     * Builds the same prefix as formReqURL, but ends with the archive servlet path.
     */
    private void formArchiveURL() throws CommunicationException{
        StringBuffer sb = new StringBuffer();
        try{
            sb.append("http://");
            sb.append(serverAddress);
            sb.append(":");
            sb.append(serverPort);
            sb.append(archiveServlet);
        }catch(Exception e){
            throw new CommunicationException(e.getMessage());
        }
        archiveURLStr = sb.toString();        
    }                               


    private void readAndWriteTheIS(InputStream is) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    br.close();
                } catch (Exception ex) {
                    System.err.println("Exception while reading the XML " + ex);
                }
        
    }                                    
    
    
    /**
     * Reads to end of stream one byte at a time into a list, then copies the list into an array; a
     * 3-byte reply gives an array of length 3. A read error is printed and gives null, and so does
     * an empty stream, so callers treat both as "no object".
     */
    private byte[] readBytesFromStream(InputStream is) {
    	ArrayList byteList = new ArrayList();
    	int c;
    	try {
    		while((c = is.read()) != -1) {
    			byteList.add(new Byte((byte)c));
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    		return null;
    	}
    	if(byteList.isEmpty()) {
    		return null;
    	}
    	int size = byteList.size();
    	byte[] bytes = new byte[size];
    	for(int i=0;i<size;i++) {
    		bytes[i] = ((Byte)byteList.get(i)).byteValue();
    	}
    	return bytes;	
    }
}
