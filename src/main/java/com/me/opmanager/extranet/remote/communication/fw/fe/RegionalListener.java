/*
 * Serves as the central server's HTTP endpoint for exchanging serialized objects with probes.
 * doPost first checks server role, module startup, standby mode, initialization, shared-folder and
 * DB state. It then requires the regionID, authKey and method headers and validates the key.
 * Method "Get" sends the region's pending data through handleReadOperation, "wsData" forwards a
 * HashMap to EEWSNotifier, and "Post" counts an incoming DataObject, passes it to
 * SPPRegionalCommBE and writes back any reply. doGet always refuses.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.ee.EEProbeRequestCountHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.SharedFolderConnectionChecker;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegionalListener extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
        // Any role other than 1 is refused with 401 before the content type is set or startup is
        // awaited.
        if (NmsUtil.getServerRole()!=1) {
            servResp.sendError(401, "Unauthorised product access.");
            OpManagerLogger.DISTERR.fail("Unauthorised product access for Incoming request from host Name :: " + servReq.getRemoteHost(), null);
            return;
        }
        // The content type is set before the state checks, which throw instead of sending an error
        // status.
        servResp.setContentType("text/plain");
        NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
        
        // The SERVER_ROLE header is set just before the exception, so standby is marked separately
        // from the other unavailable states.
        if (FailOverUtil.getServerMode().equals("STANDBY")) {
            servResp.setHeader("SERVER_ROLE", "STANDBY");
            throw new ServletException("Server in Standby mode");
            }
        // These conditions throw ServletException instead of using sendError, which keeps them
        // apart from the 401/403 answers used for authentication.
        if (!NmsWrapperUtil.isServerInitialized()) {
            throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");
        }
        if (SharedFolderConnectionChecker.isNetworkShareDisconnected())
        {
          throw new ServletException("Shared Folder access is not accessible in Central Server");
        }
        if (!NmsUtil.isDBConnectionAlive)
        {
          throw new ServletException("DB Connection Failure in Central Server");
        }
        
        String regionID = servReq.getHeader("regionID");
        String authKey = servReq.getHeader("authKey");
        String method = servReq.getHeader("method");
        // If any of the three headers is missing, the else branch answers 401 "Parameters
        // missing".
        if (regionID != null && method != null && authKey != null) {
          regionID = URLDecoder.decode(regionID, "UTF-8");
            Boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey);
            if (isValidRequest == null) {
                OpManagerLogger.DISTERR.fail("The region ::" + regionID + " is accessing the central with wrong key", null);
                servResp.sendError(403, "Probe already exists");
                return;
            }
            if (!isValidRequest) {
                servResp.sendError(401, "Unauthorised to access.");
                OpManagerLogger.DISTERR.fail("An unauthenicated access by region ::" + regionID + " host Name :: " + servReq.getRemoteHost(), null);
                return;
            }
            ObjectOutputStream oos = null;
            ITOMObjectInputStream ois=null;
            // Method names are matched case-sensitively; any other value passes every branch and
            // the request ends with no body written.
            if ("Get".equals(method)) {
                this.handleReadOperation(servReq, servResp);
            } else if ("wsData".equals(method)) {
                try
                {
                  // The expected class name is set on the stream before readObject, and the result
                  // is cast to that type.
                  ois = new ITOMObjectInputStream(servReq.getInputStream());
                  ois.setClassName("java.util.HashMap");
                  HashMap wsDataMap = (HashMap)ois.readObject();
                  EEWSNotifier.getInstance().sendClientData(wsDataMap);
                  ois.close();
                }
                catch (Exception ex)
                {
                  OpManagerLogger.DISTERR.fail("Exception occurred in Central Server while receiving ws data from Probe ", ex);
                    throw new ServletException(ex.getMessage());
                }
            } else if ("Post".equals(method)) {
                try
                {
                    ois = new ITOMObjectInputStream(servReq.getInputStream());
                    ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
                    Object object = ois.readObject();
                    DataObject dataObject = (DataObject) object;
                    //Incrementing the request count
                    EEProbeRequestCountHandler.getInstance().incrementCount(regionID, dataObject.getSize());
                    com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
                    DataObject dataObj = commApi.transferDataToNOC(dataObject, regionID);
                    // A null reply leaves the response body empty; otherwise the reply is tagged
                    // with the caller's region and checkAndPerformEncryption is called before it
                    // is serialized.
                    if (dataObj != null) {
                        dataObj.setRegionID(regionID);
            dataObj.checkAndPerformEncryption();
                        oos = new ObjectOutputStream(servResp.getOutputStream());
                        oos.writeObject(dataObj);
                        oos.flush();
                        oos.close();
                    }
                } catch(RemoteException ce){
                    OpManagerLogger.DISTERR.fail("RemoteException while sending data from the Central Server", null);
                    throw new ServletException("RemoteException while sending data from the Central Server");
                }catch (Exception ex) {
                    ex.printStackTrace();
                    OpManagerLogger.DISTERR.fail("Exception in RegionalListener servlet while sending the data from the Central Server : " + ex.getMessage(), null);
                    throw new ServletException(ex.getMessage());
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } else {
            servResp.sendError(401, "Parameters missing");
            OpManagerLogger.DISTERR.fail("An Incoming request from host Name :: " + servReq.getRemoteHost() + "has some parameters missing", null);
            return;
        }
    }

    /**
     * GET requests are always refused with 401, so probes must use POST with a method header.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        res.sendError(401, "Unauthorised to access.");
    }

    /**
     * Called only from doPost after the key is validated; it reads the raw regionID header again
     * and decodes it once, giving the same value doPost checked.
     */
    private void handleReadOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException {
        SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
        DataObject dataObject = null;
        String regionID = null;
        try{
            regionID = servReq.getHeader("regionID");
            regionID =URLDecoder.decode(regionID, "UTF-8");
            // Any failure while fetching data is turned into a ServletException with a fixed
            // message, and the cause is not logged.
            dataObject = commApi.transferDataToReg(regionID);
        } catch(RemoteException ce){
            OpManagerLogger.DISTERR.fail("RemoteException while receiving data to the Central Server", null);
            throw new ServletException("RemoteException while receiving data to the Central Server");
        } catch(Exception ce){
            OpManagerLogger.DISTERR.fail("Exception while receiving data to the Central Server", null);
            throw new ServletException("Exception while receiving data to the Central Server");
        }
        // With no pending data, nothing is written. deleteBuffer runs only after the write, flush
        // and close succeed, so if the connection drops mid-write the buffer is not deleted, and
        // that error is only logged and not rethrown.
        if (dataObject != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(servResp.getOutputStream());
                oos.writeObject(dataObject);
                oos.flush();
                oos.close();
                commApi.deleteBuffer(regionID);
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Connection Closed before the data has been written", e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }

}
