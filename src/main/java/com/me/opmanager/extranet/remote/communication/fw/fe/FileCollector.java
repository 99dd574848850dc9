/*
 * Receives a zip archive uploaded by a probe and stores it under the region's archivedata/zip
 * directory. Checks run in a fixed order: server role, required headers, auth key, content type,
 * then file name and path; each rejection returns early. Before anything is written, the request
 * also stops if the network share is down or startup archiving is running. The upload is then
 * copied into place, and a Properties built from the request headers is handed to
 * NOCMonitorsDataHandler.setRequest for later processing.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileCollector extends HttpServlet
{
    
    /**
     * Each rejection below either sends an error status or only logs, and then returns, so no
     * later step runs for a rejected request.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
        // Any server role other than 1 gets a 401 before any header is read.
        if (NmsUtil.getServerRole()!=1) {
            response.sendError(401, "Unauthorised product access.");
            OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized product access invoked from host Name :: " + securityRequest.getRemoteHost(), null);
            return;
        }
        String contentType = securityRequest.getContentType();

        String regionID = securityRequest.getHeader("regionID");
        String authKey = securityRequest.getHeader("authKey");
        String fileName = securityRequest.getHeader("FILENAME");

        // All four values are required; checking contentType for null here lets the equals call
        // further down run without a null check.
        if (regionID == null || authKey == null || fileName == null || contentType == null) {
            response.sendError(401, "Unauthorised to access.");
            OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
            return;
        }
        // The decoded region ID is used both for key validation and as a directory name, so a
        // header of "east%20zone" is stored under archivedata/zip/east zone.
        regionID = URLDecoder.decode(regionID, "UTF-8");
        // As in RegionalListener: null means the region exists with a different key (403).
        Boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey);
        if (isValidRequest == null) {
            response.sendError(403, "Probe already exists");
            OpManagerLogger.EE_ARCHIVELOG.fail("The region ::" + regionID + " is accessing the central with wrong key", null);
            return;
        }
        if (!isValidRequest) {
            response.sendError(401, "Unauthorised to access.");
            OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
            return;
        }
        // The match is exact, so a value such as "application/zip; charset=x" fails; this branch
        // only logs and sets no error status.
        if (!contentType.equals("application/zip")) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Content : contentType=" + contentType + " from " + securityRequest.getRemoteHost(), null);
            return;
        }
        //archive File Name Validation
        if(fileName.contains("..\\") || fileName.contains("../") || fileName.contains("..")) 
        {
            OpManagerLogger.EE_ARCHIVELOG.fail("Archive File Name is Null", null);
            response.sendError(403, "File path is not a valid one");
            return;
        }
        
        String zipDirName = FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + regionID);
        // getName drops any directory part, so "sub/dir/data.zip" becomes "data.zip" and the file
        // goes directly into the region directory.
        fileName = FilenameUtils.getName(fileName);
        String zipFileName = zipDirName + File.separator + fileName;
        
        try {
            // Both paths are made canonical before comparing, and the separator is appended so
            // that /x/east2/a.zip does not count as inside /x/east while /x/east/a.zip does.
            String canonicalDestinationDirPath = new File(zipDirName).getCanonicalPath();
            String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
            if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                response.sendError(403, "File path is not a valid one");
                OpManagerLogger.EE_ARCHIVELOG.fail("Entry is outside of the target directory: " + zipFileName, null);
                return;
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path" + regionID, e);
        }
        
        OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVED : Archive file received  : " + zipFileName + " from probe : " + regionID, 2);        
        FileHandler zipDirHandler = new FileHandler(zipDirName);
        // The share and startup-archive checks come after the receipt is logged but before the
        // directory is created or anything is copied, and both answer 503.
        if (FileHandler.isNetworkShareDisconnected()){
            OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVE Stopped : from probe : " + regionID + " due to Central shared folder disconnection", 2);        
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Central :: Shared Folder inaccessible");
            return;
        }
        if ( NOCMonitorsDataHandler.getInstance().processingStartupArchive){
            OpManagerLogger.EE_ARCHIVELOG.fail("Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe." + securityRequest.getRemoteHost(), null);
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe");
            return;
        }

        // mkdirs creates any missing parents; the directory is then made readable and writable for
        // the owner only, and a failure here is only printed, so the copy is still attempted.
        if (!zipDirHandler.exists()) {
            try {
                zipDirHandler.mkdirs();
                File zipDir = new File(zipDirName);
                zipDir.setReadable(true, true);
                zipDir.setWritable(true, true);                  
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // The request body is taken as an uploaded temporary file and copied to zipFileName;
        // FileUtils.copyFile overwrites a file of the same name already in the region directory.
        UploadedFileItem fileItem = securityRequest.getStreamContentAsFile();
        File file = fileItem.getUploadedFile();

        try {
            File zipFile = new File(zipFileName);
            FileUtils.copyFile(file, zipFile);
            
            // regionID, the full stored path and the bare file name are always set; the optional
            // headers below add keys only when they are present.
            java.util.Properties archiveProp = new java.util.Properties();
            archiveProp.setProperty("regionID", regionID);
            archiveProp.setProperty("zipFileName", zipFileName);
            archiveProp.setProperty("fileName", fileName);
            // In lite-mode central, the four tracking headers are read only when REQUESTID is
            // present, and each one is copied only if it is non-null.
            if(EEFrameworkUtil.isLiteModeCentral()) {
            String requestId = securityRequest.getHeader("REQUESTID");
            if(requestId != null){
                archiveProp.setProperty("REQUESTID", requestId);
                String probeRequestId = securityRequest.getHeader("PROBEREQUESTID");
                if(probeRequestId != null){
                    archiveProp.setProperty("PROBEREQUESTID", probeRequestId);
                }

                String remainingFiles = securityRequest.getHeader("REMAININGFILES");
                if(remainingFiles != null){
                    archiveProp.setProperty("REMAININGFILES", remainingFiles);
                }

                String fileType = securityRequest.getHeader("FILETYPE");
                if(fileType != null){
                    archiveProp.setProperty("FILETYPE", fileType);
                }

                String totalFiles = securityRequest.getHeader("TOTALFILES");
                if(totalFiles != null){
                    archiveProp.setProperty("TOTALFILES", totalFiles);
                }
            }
            }

            // The LaMa headers do not depend on lite mode; the start and end times are recorded
            // only when a lookup table name is present.
            String LaMaLookupTableName = securityRequest.getHeader("LaMaLookupTableName");
            if(LaMaLookupTableName != null) {
                archiveProp.setProperty("LaMaLookupTableName", LaMaLookupTableName);
                String LaMaStartTime = securityRequest.getHeader("LaMaStartTime");
                if(LaMaStartTime != null) {
                    archiveProp.setProperty("LaMaStartTime", LaMaStartTime);
                }
                String LaMaEndTime = securityRequest.getHeader("LaMaEndTime");
                if(LaMaEndTime != null) {
                    archiveProp.setProperty("LaMaEndTime", LaMaEndTime);
                }
            }

            // A failure in the copy or this hand-off is logged and rethrown as a ServletException
            // that carries only the message text.
            NOCMonitorsDataHandler.getInstance().setRequest(archiveProp);
        } catch (Exception e) {
            OpManagerLogger.EE_ARCHIVELOG.fail("Problem while receiving archive data from probe : " + regionID, e);
            throw new ServletException(e.getMessage()); 
        }
    }

}
