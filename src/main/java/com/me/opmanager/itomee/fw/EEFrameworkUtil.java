/*
 * Static helpers shared by central and probe servers: edition-dependent feature checks driven by
 * public static flags and NmsUtil edition booleans, hostname verifier setup for HTTPS connections,
 * AES encryption and decryption of transfer payloads, and probe startup tasks. getKey and getIv
 * read the same auth key, from ProbeAuthenticationHandler per region on a central server or from
 * NOCServerCommAPI on a probe, so a payload encrypted on one side decrypts on the other only when
 * both resolve the same key. doPPMEEFreshStartOperations runs the startup path: a build-number
 * check, optional Windows whitelisting, then sending the patch applied time upstream.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.hnv.ITOMHNVerifier;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.sql.Timestamp;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import java.util.Base64;

public class EEFrameworkUtil
{
	
	/**
	 * These mode flags start false and are public and mutable; the getters below read them only
	 * after checking the server's edition, so a flag has no effect on an edition the getter does
	 * not test.
	 */
	public static boolean isOPMEELiteMode = false;
	public static boolean isOPMEEScalabilityMode = false;
	
	public static boolean isOPMEEUnifiedConsoleView = false;
	
	public static boolean isOPMEEBasicSyncEnabled = false;
	
	/**
	 * Returns the basic-sync flag only on a probe, plain or Plus; on any other server the result
	 * is false whatever the flag holds.
	 */
	public static boolean isBasicSyncSettingsEnabledProbe()
	{
		if(NmsUtil.isOPMProbe_OR_OPMPlusProbe)
		{
			return isOPMEEBasicSyncEnabled;
		}
		return false;
	}
	
	public static boolean isBasicSyncSettingsEnabledCentral()
	{
		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral)
		{
			return isOPMEEBasicSyncEnabled;
		}
		return false;
	}
	
	/**
	 * Plus central always reports unified console on, plain central follows the flag, and any
	 * other server gets false.
	 */
	public static boolean isUnifiedConsoleViewEnabledCentral()
	{
		if(NmsUtil.isOPMPlusCentral)
		{
			return true;
		}
		else if(NmsUtil.isOPMCentral)
		{
			return isOPMEEUnifiedConsoleView;
		}
		return false;
	}
	
	public static boolean isUnifiedConsoleViewEnabledProbe()
	{
		if(NmsUtil.isOPMPlusProbe)
		{
			return true;
		}
		else if(NmsUtil.isOPMProbe)
		{
			return isOPMEEUnifiedConsoleView;
		}
		return false;
	}
	
	/**
	 * Same pattern as unified console: Plus central is always lite, while plain central follows
	 * isOPMEELiteMode.
	 */
	public static boolean isLiteModeCentral()
	{
		if(NmsUtil.isOPMPlusCentral)
		{
			return true;
		}
		else if(NmsUtil.isOPMCentral)
		{
			return isOPMEELiteMode;
		}
		return false;
	}
	
	public static boolean isLiteModeProbe()
	{
		if(NmsUtil.isOPMPlusProbe)
		{
			return true;
		}
		else if(NmsUtil.isOPMProbe)
		{
			return isOPMEELiteMode;
		}
		return false;
	}
	
	/**
	 * Unlike lite mode, scalability mode is not forced for Plus editions; both central editions
	 * just return the flag.
	 */
	public static boolean isScalabilityModeCentral()
	{
		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral)
		{
			return isOPMEEScalabilityMode;
		}
		return false;
	}
	
	public static boolean isScalabilityModeProbe()
	{
		if(NmsUtil.isOPMProbe_OR_OPMPlusProbe)
		{
			return isOPMEEScalabilityMode;
		}
		return false;
	}
	
	public static void setHNV(URLConnection url)
	{
		setHNV(url, false, null);
	}
	
	public static void setHNV(URLConnection url, boolean skipItomHNV)
	{
		setHNV(url, skipItomHNV, null);
	}
	
	/**
	 * Casts to HttpsURLConnection, so a plain HTTP connection makes this throw ClassCastException.
	 * The ITOM verifier gets two names built from the region: null gives CENTRAL_PRIMARY and
	 * CENTRAL_SECONDARY, while "EU" gives EU_PRIMARY and EU_SECONDARY.
	 */
	public static void setHNV(URLConnection url, boolean skipItomHNV, String regionName)
	{
		if(skipItomHNV)
		{
			// The platform's default hostname check is used when the caller skips the ITOM check
			((HttpsURLConnection) url).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		else
		{
			((HttpsURLConnection) url).setHostnameVerifier(new ITOMHNVerifier("Enterprise_Communication", regionName == null ? new String[]{"CENTRAL_PRIMARY", "CENTRAL_SECONDARY"} : new String[]{regionName + "_PRIMARY", regionName + "_SECONDARY"}));
		}
	}
	
	/**
	 * On a central server the bytes come back unencrypted; on a probe they are encrypted with a
	 * null region, which getKey and getIv resolve through the probe's own auth key rather than a
	 * region lookup.
	 */
	public static byte[] doAdvancedEncryption(byte[] result){
		if (NmsUtil.isCentral) {
			return result;
		}else{
			return doAdvancedEncryption(result, null);
		}
	}
	
	/**
	 * Encrypts with AES/CBC/PKCS5Padding, then MIME Base64 encodes the cipher text, wrapping lines
	 * at 76 characters, and returns that text as UTF-8 bytes; doAdvancedDecryption reverses both
	 * steps. Any failure, such as a key length AES rejects, is printed and null is returned.
	 */
	public static byte[] doAdvancedEncryption(byte[] result, String regionId){

		try {
			Key key = getKey(regionId);
			AlgorithmParameterSpec ivSpec = getIv(regionId);
			String ALGO = "AES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(ALGO);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

			byte[] outputBytes = cipher.doFinal(result);
			String output = Base64.getMimeEncoder().encodeToString(outputBytes);
			return output.getBytes("UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
		/**
		 * The IV is the first 16 bytes of the auth key, zero-filled when the key is shorter: a
		 * 10-byte key leaves IV bytes 10 to 15 as zero. On a central server a region id equal to
		 * the text "null" is rejected before any lookup.
		 */
		private static IvParameterSpec getIv(String regionId) throws Exception{
			String authKey=null;
			if(NmsUtil.isCentral){
				if("null".equals(regionId)){
					OpManagerLogger.DISTOUT.log("RegionId received as null ",3);
					throw new Exception("RegionId is null");
				}
				authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
			}
			else{
				authKey = NOCServerCommAPI.getInstance().getAuthKey();
			}
			byte[] iv = new byte[16];
			
			byte[] inputAuth = authKey.getBytes();
			
			int len = Math.min(inputAuth.length, 16);
			System.arraycopy(inputAuth, 0, iv, 0, len);
			
			return (new IvParameterSpec(iv));
		}

		/**
		 * Uses the whole auth key as the AES key, so at cipher init its byte length must be 16, 24
		 * or 32; getIv reads the same key, so the two must stay in step.
		 */
		private static Key getKey(String regionId) throws Exception {
			String authKey=null;
			if(NmsUtil.isCentral){
				if("null".equals(regionId)){
					OpManagerLogger.DISTOUT.log("RegionId received as null ",3);
					throw new Exception("RegionId is null");
				}
				authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
			}
			else{
				authKey = NOCServerCommAPI.getInstance().getAuthKey();
			}
			String ALGO = "AES";
			
			byte[] authKeyValue = authKey.getBytes();
			
			return new SecretKeySpec(authKeyValue, ALGO);
		}
		
		/**
		 * Builds a plain AES key from the external "opm"/"encryptionKey" value; decryptDataObject
		 * is its only user here.
		 */
		private static Key generateKey() {
			String decryptedKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "encryptionKey");
			String ALGO = "AES";
			
			byte[] keyValue = decryptedKey.getBytes();
			
			return new SecretKeySpec(keyValue, ALGO);
		}
		/**
		 * Uses the bare "AES" transformation with no IV, so it only matches data encrypted the
		 * same way with the same key; returns null after printing the error on any failure.
		 */
		public static byte[] decryptDataObject(byte[] result) {
			try{
				Key key = generateKey();
				String ALGO = "AES";
				Cipher c = Cipher.getInstance(ALGO);
				c.init(Cipher.DECRYPT_MODE, key);
				return c.doFinal(result);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Input is expected as MIME Base64 text as produced by doAdvancedEncryption; the MIME
		 * decoder skips the line separators the encoder inserts. The region id selects the key on
		 * a central server and is ignored on a probe.
		 */
		public static byte[] doAdvancedDecryption(byte[] result, String regionID) {

			try {
				Key key = getKey(regionID);
				AlgorithmParameterSpec ivParameterSpec = getIv(regionID);
				
				String st = new String(result);
				Base64.Decoder decoder = Base64.getMimeDecoder();
				byte[] out = decoder.decode(st);
				
				String ALGO = "AES/CBC/PKCS5Padding";
				Cipher c = Cipher.getInstance(ALGO);
				c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
				
				return c.doFinal(out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	public static void doPPMEEFreshStartOperations() {
		try {
			// The build check runs first, so if it throws, sendPPMUpdateTime is skipped and only
			// the failure is logged; otherwise the update time is sent whether or not whitelisting
			// ran.
			if (buildCheckForPPMStartup(127134) && System.getProperty("os.name").toLowerCase().contains("windows")) {
				doPPMFileIntegrityChanges();
			}
			sendPPMUpdateTime();
		} catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("PPM Fresh start operations failed", ex);
		}
	}
	
	/**
	 * Adds performSync=true once: if conf/system_properties.conf already has the key, nothing
	 * changes.
	 */
	public static void updatePerformSync() {
		try {
			OpManagerLogger.DISTOUT.log("Checking and setting the perform sync Operation", 3);
			File systemPropFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
			Properties systemProp = new Properties();
			if(systemPropFile.exists()) {
				try(FileInputStream fin = new FileInputStream(systemPropFile)) {
					systemProp.load(fin);
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			// The system property is set before the write, so it stays true for this run even when
			// the append fails; APPEND is passed without CREATE, so a missing file makes
			// Files.write throw and the outer catch logs it.
			if(!systemProp.containsKey("performSync")) {
				System.setProperty("performSync", "true");
				String performSyncValStr = System.lineSeparator() + "performSync=true";
				Files.write(Paths.get(systemPropFile.getAbsolutePath()), performSyncValStr.getBytes(), StandardOpenOption.APPEND);
				OpManagerLogger.DISTOUT.log("The perform sync Operation is successfully set ", 3);
			}
			else {
				OpManagerLogger.DISTOUT.log("The perform sync Operation is already present", 3);
			}
		}
		catch(Exception e) {
			OpManagerLogger.DISTERR.fail("Exception occurred while checking / setting performSync", e);
		}
	}
	
	private static void sendPPMUpdateTime() {
		OpManagerLogger.DISTOUT.log("Sending last update time after upgrade", 3);
		try {
			
			DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
			if (doForBuildNumber == null) {
				return;
			}
			// APPLIED_DATE must be in Timestamp.valueOf form, yyyy-mm-dd hh:mm:ss with optional
			// fraction; it is stored as epoch milliseconds in the TIME column of this probe's
			// EEUpgradeDetails row.
			Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
			Timestamp appliedDate = Timestamp.valueOf(installedPatchDetails.get("APPLIED_DATE").toString());
			
			DataObject updagradeDo = DataAccess.get("EEUpgradeDetails", new Criteria(new Column("EEUpgradeDetails",
					"PROBENAME"), NOCServerCommAPI.getInstance().getRegionID(), QueryConstants.EQUAL));
			Row updagradeRow = updagradeDo.getFirstRow("EEUpgradeDetails");
			updagradeRow.set("TIME", appliedDate.getTime());
			updagradeDo.updateRow(updagradeRow);
			// The clone is taken after updateRow, so the copy sent below carries the new TIME
			// value; it is converted and sent with operation type 1.
			DataObject updagradeCloneDo = updagradeDo.clone();
			DataAccess.update(updagradeDo);
			com.me.opmanager.extranet.remote.communication.fw.DataObject dataObj = DataObjectUtil
					.getDataObject(updagradeCloneDo);
			dataObj.setOperationType(1);
			ITOMEEDataTransfer.getInstance().sendData(dataObj, DataTransferID.MICKEY_DATAOBJECT,
					1);
		} catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("Exception occurred while sending PPMUpdateTime On PPM startup", ex);
		}
	}
	
	private static void doPPMFileIntegrityChanges() {
		try {
			OpManagerLogger.DISTOUT.log("FILE INTEGRITY : doing trayicon fileintegrity changes", 3);
			long probeId = NOCServerCommAPI.getInstance().getProbeID();
			// The sum_check.bat checksum is refreshed only for probe ids below 10000000001.
			if (probeId < 10000000001l) {
				if (new File(FileConstants.BIN_DIR + "sum_check.bat").exists()) {
					WhitelistHandler.getInstance().updateWhitelistedFileChecksum("/bin", "sum_check.bat");
					OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat whitelisted", 3);
				} else {
					OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat not present", 3);
				}
			}
			// The tray icon name embeds the probe name: MSP and RMM probes use the display name
			// for the region, other OPM probes use the region id, and any other server leaves it
			// empty. An OPM Plus probe with region "R1" looks for
			// OpManagerPlusProbeTrayIcon-R1.exe.
			String trayIconName;
			String probeName = "";
			if (NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) {
				probeName = OpmeeHandler.getInstance().getProbeDisplayName(NOCServerCommAPI.getInstance().getRegionID());
			}
			else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
				probeName = NOCServerCommAPI.getInstance().getRegionID();
			}

			if (NmsUtil.isOPMPlusProbe) {
				trayIconName = "OpManagerPlusProbeTrayIcon-" + probeName + ".exe";
			}
			else {
				trayIconName = "OpManagerProbeTrayIcon-" + probeName + ".exe";
			}
			if (new File(FileConstants.BIN_DIR + trayIconName).exists()) {
				WhitelistHandler.getInstance().addNewWhitelistedFile("bin", trayIconName, "Whitelisted");
				OpManagerLogger.DISTOUT.log("FILE INTEGRITY : " + trayIconName + " whitelisted", 3);
			} else {
				OpManagerLogger.DISTOUT.log("FILE INTEGRITY : TrayIcon not present", 3);
			}
		} catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("Exception occurred while updating CheckSum On PPM startup", ex);
		}
	}
	
	/**
	 * True only when a successful patch record exists and its BUILD_NUMBER is below the given
	 * build: 127000 against 127134 gives true, 127134 gives false. A non-numeric build number
	 * throws NumberFormatException to the caller.
	 */
	private static boolean buildCheckForPPMStartup(int migrationBuildNumber) throws Exception {
		DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
		if (doForBuildNumber != null) {
			Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
			int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
			if (previousBuildNumber < migrationBuildNumber) {
				return true;
			}
		}
		return false;
	}
	
	public static Properties sendACKResponse()
	{
		return sendACKResponse(null);
	}
	
	/**
	 * A null reason yields null rather than empty Properties; otherwise the result holds the
	 * single key FailureReason.
	 */
	public static Properties sendACKResponse(String reason)
	{
		Properties prop = null;
		if(reason!=null)
		{
			prop = new Properties();
			prop.setProperty("FailureReason", reason);
		}
		return prop;
	}
}
