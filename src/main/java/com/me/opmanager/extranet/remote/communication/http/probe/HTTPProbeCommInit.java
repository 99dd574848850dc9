/*
 * Checks, before any data is exchanged, that the central server answers on the host and port from
 * NOCServerCommAPI and is in a usable state. init optionally replaces the read timeout from a
 * configured parameter, so it has to run before open for that value to apply. open sends one
 * request through the proxy from EEProxyServerUtil to a connection-check servlet, scans the reply
 * body for known status markers, and throws CommunicationException on the first one it finds. If
 * no marker is found, it returns an SPPHttpRequest for the same host and port.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class HTTPProbeCommInit implements SPPCommInitIfc {

	/**
	 * Read timeout in milliseconds for the check in open; it stays at 60000 unless init finds the
	 * parameter.
	 */
	public int connection_wait_timeout = 60 * 1000;

   /**
     * Default constructor
     */
    public HTTPProbeCommInit() {
    }                                           

/**
     *Reads the central connection wait timeout, if configured.
     */
    public void init(Properties args) throws CommunicationException {
		// A missing parameter keeps the default; a non-numeric value makes parseInt throw
		// NumberFormatException out of init.
		String s = NmsUtil.getParameter("CENTRAL_CONNECTION_WAIT_TIMEOUT");
		if (s != null) {
			connection_wait_timeout = Integer.parseInt(s);
		}
	}              

/**
     *In this the InputStream is checked for the Standby and dataBase exceptions which may have happened in the central server.
     *Inorder to check whether the server and required Servlet is up.
     */
    public SPPRegionalCommIfc open(Properties params) throws CommunicationException {
		String serverAddress = NOCServerCommAPI.getInstance().getNOCServerName();
		int serverPort = NOCServerCommAPI.getInstance().getNOCServerPort();

	    HttpURLConnection connection = null;
        String servlet = "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
        BufferedReader in = null;
        try {
            URL url = null;
            // The URL uses a handler taken from DefaultURLStreamHandlerFactory instead of the
            // JVM's default handler lookup.
            url = new URL(null, "http://" + serverAddress + ":" + serverPort + servlet,new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));

            connection = (HttpURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
			connection.setReadTimeout(connection_wait_timeout);
			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(
					connection);
            // getResponseCode sends the request. A 302 answer is reported as a central server that
            // redirects to https.
            if(connection.getResponseCode() == 302) {
					throw new CommunicationException("Central server running on https with protocol redirection enabled.");
				}
            InputStream content = connection.getInputStream();
            //Check if Backup Server is running 
            in = new BufferedReader(new InputStreamReader(content));
            String line = null;
            // Lines are tested in the order written, and the first match ends the scan. A line
            // containing "Successfully" but not "OpManagerCentral" means the success page came
            // from a different kind of server.
            while ((line = in.readLine()) != null) {
				if (line.indexOf("Standby") != -1 || line.indexOf(NmsUtil.GetString("webclient.fos.msg1")) != -1) {// No I18N
					throw new CommunicationException("Standby Central is in Monitoring State");
				} else if(line.indexOf("Startup") != -1) {
					throw new CommunicationException("Central is in Startup Mode");
				} else if(line.indexOf("Shared Folder not accessible") != -1) {
					throw new CommunicationException("Central shared folder not accessible");
				} else if(line.indexOf("Database disconnection in Central") != -1) {// No I18N
					throw new CommunicationException("Database disconnection in Central server");
				} else if (line.indexOf("Successfully") != -1 && line.indexOf("OpManagerCentral") == -1) {// No I18N
					throw new CommunicationException("OpManager/OpManagerProbe may be running on http://" + serverAddress + ":" + serverPort);
				}
            }
        }  catch (Exception ex) {
            System.err.println("Could not establish communication " + ex);
            throw new CommunicationException(ex.toString());
        } finally {
			if(in != null){
				try{
					in.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        return new SPPHttpRequest(serverAddress, serverPort);
    }

    /**
     * Shutdown method
     * @throws CommunicationException 
     */
    public void shutdown() throws CommunicationException {
    }                                           
}
