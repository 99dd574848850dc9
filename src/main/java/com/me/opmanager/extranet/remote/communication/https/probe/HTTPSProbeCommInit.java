/*
 * Checks that the central server can be reached over HTTPS and is in a state to take probe
 * traffic, then returns a request object bound to that server. init may replace the read timeout
 * with a configured parameter. open first tries to trust the server's certificate, then fetches a
 * connection-check servlet through the configured proxy. It scans each response line for signs of
 * standby, startup, shared-folder or database trouble, or of a server that is not the central one,
 * and turns any match into a CommunicationException. Only when the whole body is read without a
 * match does open return an SPPHttpsRequest with the same address, port and host-name-verification
 * flag.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSProbeCommInit implements SPPCommInitIfc{

	/**
	 * Read timeout in milliseconds for the connection check in open. It defaults to 60000 and init
	 * may overwrite it.
	 */
	public int connection_wait_timeout = 60 * 1000; // in ms
	
   public HTTPSProbeCommInit(){}

  public void init(Properties args) throws CommunicationException {
        // A missing parameter keeps the default, so "30000" gives a 30-second read limit. A
        // non-numeric value makes parseInt throw NumberFormatException, which reaches the caller
        // unwrapped.
        String timeoutValue = NmsUtil.getParameter("CENTRAL_CONNECTION_WAIT_TIMEOUT");
        if (timeoutValue != null) {
  	    connection_wait_timeout = Integer.parseInt(timeoutValue);
        }
  }

  /**
   * The check holds nothing between calls, so there is nothing to release.
   */
  public void shutdown() throws CommunicationException{
  }

  public SPPRegionalCommIfc open(Properties args) throws CommunicationException{
    
      // The same address and port pair is used for the certificate fetch, the check URL and the
      // returned request.
      String serverAddress = NOCServerCommAPI.getInstance().getNOCServerName();
      int serverPort = NOCServerCommAPI.getInstance().getNOCServerPort();
	  BufferedReader in = null;
      HttpsURLConnection connection = null ; 
      boolean skipItomHNV=false;
	
      String servlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
		
        try {
        		//OPMCentral may be running in https mode. So import the central certificate.
        		checkAndImportCentralCertificate(serverAddress, serverPort);
        	    // The https handler from the factory is passed explicitly, so this URL does not
        	    // depend on the default protocol handler lookup.
        	    URL urlObj = new URL(null,"https://"+serverAddress+":"+serverPort+ servlet, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
                connection = (HttpsURLConnection)urlObj.openConnection(EEProxyServerUtil.getInstance().getProxy());
				connection.setReadTimeout(this.connection_wait_timeout);
                // The flag is both applied to this check and carried into the returned request, so
                // later calls verify host names the same way.
                skipItomHNV=(Boolean)args.get("skipItomHNV");
				EEFrameworkUtil.setHNV(connection,skipItomHNV);
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(connection);

				InputStream content = connection.getInputStream();
				in = new BufferedReader(new InputStreamReader(content));
				String line = null;
				while ((line = in.readLine()) != null) {
					// Tests run in this order, and the first match throws. A line with several
					// markers therefore reports the earliest one. The second test looks for a
					// localized message fetched by key.
					if((line.indexOf("Standby") !=-1) || (line.indexOf(NmsUtil.GetString("webclient.fos.msg1")) !=-1))
					{
						throw (new CommunicationException("Standby Central is in Monitoring State"));
					}
					else if(line.indexOf("Startup")!=-1)
					{
						throw (new CommunicationException("Central is in Startup Mode"));
					}
					else if(line.indexOf("Shared Folder not accessible")!=-1)
					{
						throw (new CommunicationException("Central shared folder not accessible"));
					}
					else if(line.indexOf("Database disconnection in Central")!=-1)
					{
						throw (new CommunicationException("Database disconnection in Central server"));
					}
					else if(line.indexOf("Successfully") !=-1 && line.indexOf("OpManagerCentral")==-1) //No i18n
					{
						throw (new CommunicationException("OpManager/OpManagerProbe may be running on http://"+serverAddress+":"+serverPort));
					}
				}
            }
            catch(Exception ex){
				// This catch also wraps the status exceptions thrown in the loop, so their text
				// reaches the caller inside a new CommunicationException.
				System.err.println("Could not establish communication "+ex); //No i18n
               throw new CommunicationException(ex.toString());
			}
			finally
			{
				if(in!=null)
				{
					try
					{
						in.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				// The check connection is dropped on every path, because the returned request
				// opens its own connection for each call.
				if(connection!=null)
				{
					connection.disconnect();
					connection=null;
				}
			
			}
        return new SPPHttpsRequest(serverAddress,serverPort,skipItomHNV);
   }
	
   /**
    * Opens a bare https connection to the server root and asks the certificate manager to trust
    * what it presents. Failures are only printed, so open carries on, and any trust problem shows
    * up when the check servlet is fetched.
    */
   private void checkAndImportCentralCertificate(String serverAddress, int serverPort) {
		try 
		{
			HttpsURLConnection httpsuc = (HttpsURLConnection) new URL( "https://" + serverAddress + ":" + serverPort ).openConnection( EEProxyServerUtil.getInstance().getProxy() );
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
			OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc,true );
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
