/* Stand-in for the hosting server's path constants: absolute paths under the server root; directories end with a separator. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
	private static final String S = File.separator;
	private static final String ROOT = PureUtils.rootDir;

	public static final String CONF_DIR = ROOT + "conf" + S;
	public static final String CONF_ACTUALDIR = CONF_DIR;
	public static final String BIN_DIR = ROOT + "bin" + S;
	public static final String STATE_DIR = ROOT + "state" + S;
	public static final String PATCH_DIR = ROOT + "Patch" + S;
	public static final String LOGS_DIR = ROOT + "logs" + S;
	public static final String OPM_TEMP_DIR = ROOT + "temp";
	// Relative to the server root (callers join it with PureUtils.rootDir).
	public static final String FLUIDICV2_IMG_DIR = "webclient" + S + "images";

	public static final String NOCSERVERDETAILS_XML = CONF_DIR + "NOCServerDetails.xml";
	public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
	public static final String CONF_FILES_PROBE_XML = CONF_DIR + "conf-files-probe.xml";
	public static final String EE_BUILDNO_PROPERTIES = CONF_DIR + "EEBuildNo.properties";
	public static final String EE_ERROR_PROPERTIES = CONF_DIR + "EEError.properties";
	public static final String WRAPPER_CONF_FILE = CONF_DIR + "wrapper.conf";
	public static final String ADVENTNETLICENSE_XML = ROOT + "lib" + S + "AdventNetLicense.xml";
	public static final String APM_TEMPLIC_DIR = ROOT + "apm_temp_license" + S;
	public static final String APM_TEMP_LICENSE = ROOT + "temp_license" + S + "APMLicense.xml";
	public static final String APM_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "APMLicense.xml";
	public static final String APM_AMS_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "AMSLicense.xml";
	public static final String APM_LICENSE = ROOT + "apm" + S + "APMLicense.xml";
}
