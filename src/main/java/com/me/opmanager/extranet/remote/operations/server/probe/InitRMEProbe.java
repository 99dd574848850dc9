/*
 * Command-line entry point that decides whether the probe must fetch updates from the central
 * server and, if so, runs the update client. main parses the arguments and server parameters into
 * the instance fields. It then asks the central server for its product, build and patch details
 * and compares them with the local install. A product mismatch, or a probe build newer than the
 * central build, stops the JVM with status 0. When an update is needed, the client is built by
 * reflection and run; the process exits with status 1 when no update is needed or the update
 * succeeds, and with status 0 when doSmartUpdate reports failure.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.sum.client.SUMClient;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.EEOPMTrustManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class InitRMEProbe
{
    private boolean processStatus = false;
    private String nocServer = null;
    /**
     * -1 means no port has been given; sumDetails then takes the port from the stored central
     * server settings.
     */
    private int nocPort = -1;
    /**
     * Country and language default to US and en and are replaced by the COUNTRY and LANGUAGE
     * server parameters when those are present; both values are passed to the update client.
     */
    private String country = "US";
    private String protocol = "http";
    private String language = "en";
    /**
     * True when os.name contains "windows" in any letter case.
     */
    private boolean isWindows = (System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0);
    private boolean isFIPSModeEnabled = false;
    
    public static void main(final String[] args) {
        final InitRMEProbe probe = new InitRMEProbe();
        probe.sumDetails(args);
        if (probe.isSUMNeeded()) {
            probe.invokeSUMClient();
        }
        else {
            System.exit(1);
        }
    }
    
    /**
     * Arguments are read as keyword/value pairs for ROOT_DIR, SUM_PORT, nocServer, nocPort and
     * nocProtocol. A keyword given as the last argument is ignored because it has no value after
     * it. SUM_PORT and nocPort both set nocPort, so whichever comes later in the list wins.
     */
    private void sumDetails(final String[] args) {
        for (int argc = args.length, argn = 0; argn < argc; ++argn) {
            if (args[argn].equals("ROOT_DIR") && argn + 1 < argc) {
                ++argn;
                PureUtils.rootDir = args[argn];
                final File f = new File(PureUtils.rootDir);
                PureUtils.rootDir = f.getAbsolutePath();
                // A trailing separator is added only when it is missing, and only in that case are
                // backslashes turned into slashes. For example, "C:\opm" becomes "C:\opm\" and
                // then "C:/opm/", while a path that already ends in a separator keeps its
                // backslashes.
                if (!PureUtils.rootDir.endsWith(File.separator)) {
                    PureUtils.rootDir += File.separator;
                    if (PureUtils.rootDir.indexOf("\\") != -1) {
                        PureUtils.rootDir = PureUtils.rootDir.replace('\\', '/');
                    }
                }
            }
            if (args[argn].equals("SUM_PORT") && argn + 1 < argc) {
                ++argn;
                this.nocPort = Integer.parseInt(args[argn]);
            }
            if (args[argn].equals("nocServer") && argn + 1 < argc) {
                ++argn;
                this.nocServer = args[argn];
            }
            if (args[argn].equals("nocPort") && argn + 1 < argc) {
                ++argn;
                this.nocPort = Integer.parseInt(args[argn]);
            }
            if (args[argn].equals("nocProtocol") && argn + 1 < argc) {
                ++argn;
                this.protocol = args[argn];
            }
        }
        try {
            // A read failure is only reported, and the method continues with whatever parameters
            // are available.
            NmsUtil.readServerParams();
        }
        catch (IOException exec) {
            System.err.println("Error in reading serverparameters.conf ");
        }
        String s = null;
        if ((s = NmsUtil.getParameter("COUNTRY")) != null) {
            this.country = s;
        }
        if ((s = NmsUtil.getParameter("LANGUAGE")) != null) {
            this.language = s;
        }
        // Central server details are taken from the stored settings only when nocServer was not
        // given on the command line, and the port is taken from there only if it is still -1. An
        // exception, an empty or missing name, or a port of zero or less stops the JVM with status
        // 0. None of these checks run when nocServer was given on the command line.
        if (this.nocServer == null) {
            try {
                this.nocServer = NOCServerCommAPI.getInstance().getNOCServerName();
                if (this.nocPort == -1) {
                    this.nocPort = NOCServerCommAPI.getInstance().getNOCServerPort();
                }
            }
            catch (Exception e) {
                System.err.println("Exception in getting the Central Server Name or Port. Hence, the DMS will be quitting.");
                e.printStackTrace();
                System.exit(0);
            }
            if (this.nocServer == null || this.nocServer.equals("") || this.nocPort <= 0) {
                System.err.println("Please configure the NOCServerDetails.xml properly and start the DMS.\nThe NOCServerName or NOCServerPort may be misconfigured.");
                System.exit(0);
            }
        }
        // The flag comes from an environment variable, and an unset variable parses as false. In
        // FIPS mode the keystore type is set to BCFKS, and an SSL context built on the shared
        // trust manager becomes the default socket factory for later HTTPS connections, such as
        // the one in isSUMNeeded. Failures in that setup are printed and startup continues.
        this.isFIPSModeEnabled =  Boolean.parseBoolean(System.getenv("isFIPSModeEnabled"));
        if(isFIPSModeEnabled){
            System.setProperty("javax.net.ssl.trustStorePassword", System.getenv("SSL_TRUSTSTORE_PASSWORD"));
            try {
                Security.setProperty("keystore.type", "BCFKS");
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{EEOPMTrustManager.getInstance()}, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The SUMClient constructor is looked up by its seven parameter types and called with server,
     * port, command-line mode, root directory, "conf", country and language, in that order, so the
     * two arrays must stay aligned. If the reflective lookup or call fails, the method returns
     * without exiting; any other exception prints the trace and exits with status 1.
     */
    private void invokeSUMClient() {
        try {
            final Class sumClientClass = Class.forName("com.adventnet.tools.sum.client.SUMClient");
            final Class[] constructorArgTypes = { String.class, Integer.TYPE, Integer.TYPE, String.class, String.class, String.class, String.class };
            final Constructor sumConstructor = sumClientClass.getConstructor(constructorArgTypes);
            final Object[] constructorArgValues = { this.nocServer, new Integer(this.nocPort), SUMClient.COMMANDLINE_MODE, PureUtils.rootDir, "conf", this.country, this.language };
            final SUMClient sumClient = (SUMClient)sumConstructor.newInstance(constructorArgValues);
            // A failed smart update exits with status 0 and a successful one exits with status 1,
            // which is the same code main uses when no update is needed.
            if (!sumClient.doSmartUpdate()) {
                System.err.println("Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting.");
                System.exit(0);
            }
            else {
                System.exit(1);
            }
        }
         catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
        }
        catch (Exception e) {
            System.err.println("Problem while performing SmartUpdate with the Central Server.");
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Returns true when an update must be run. The central server's servlet is called with POST
     * through the configured proxy and answers with a Properties object holding productName,
     * buildNumber and patchVersion. Any exception, such as an unreachable server or a build number
     * that is not an integer, also returns true.
     */
    private boolean isSUMNeeded() {
        HttpURLConnection urlc = null;
        try {
            URL url = null;
            SmartUpdateManager.UpdateProtocol(this.protocol.equalsIgnoreCase("http") ? "http" : "https");
            // This branch needs exactly lowercase "http"; any other protocol value uses an HTTPS
            // connection.
            if (this.protocol.equals("http")) {
                url = new URL("http", this.nocServer, this.nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpURLConnection)url.openConnection(EEProxyServerUtil.getInstance().getProxy());
            }
            else {
                url = new URL("https", this.nocServer, this.nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpsURLConnection)url.openConnection(EEProxyServerUtil.getInstance().getProxy());
                EEFrameworkUtil.setHNV(urlc, true);
            }
            urlc.setRequestMethod("POST");
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(urlc);
            final ITOMObjectInputStream ois = new ITOMObjectInputStream(urlc.getInputStream());
            ois.setClassName("java.util.Properties");
            final Properties patchProps = (Properties)ois.readObject();
            ois.close();
            if (urlc != null) {
                urlc.disconnect();
            }
            // The local product name is read from an update manager initialized with the conf
            // directory under the root directory that sumDetails set.
            final UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
            final Properties p = new Properties();
            p.put("ConfPath", "conf");
            p.put("RootDir", PureUtils.rootDir);
            update.init(p);
            final String productName = update.getProductName();
            final String proName = patchProps.getProperty("productName");
            // The product check is skipped when either name is null; the two names are compared
            // after trimming.
            if (productName != null && proName != null && !productName.trim().equals(proName.trim())) {
                System.out.println("Both Central and Probe are from Different product.");
                System.out.println("Central Product Name " + proName);
                System.out.println("Probe Product Name = " + productName);
                System.out.println("Hence, shutting down.");
                System.exit(0);
            }
            final String centralBuildNumber = patchProps.getProperty("buildNumber");
            System.out.println("central build number = " + centralBuildNumber);
            final String buildNumber = NmsWrapperUtil.getBuildNumber();
            System.out.println("probe buildnumber = " + buildNumber);
            // Differing builds mean an update is needed unless the probe build is numerically
            // higher. For example, with central "12500" and probe "12400", 12400 > 12500 is false,
            // so true is returned; with probe "12600" the JVM exits with status 0. A null central
            // build also returns true.
            if (centralBuildNumber == null || !centralBuildNumber.trim().equals(buildNumber.trim())) {
                if (centralBuildNumber != null && !centralBuildNumber.trim().equals("") && buildNumber != null && !buildNumber.trim().equals("") && Integer.parseInt(buildNumber) > Integer.parseInt(centralBuildNumber)) {
                    System.out.println("Probe Build Number is greater than Central Build Number.");
                    System.out.println("Probe cannot be in higher version that Central.");
                    System.out.println("Hence, Shutting down.");
                    System.out.println("Either upgrade Central Server to higher version or remove the patch in probe to bring it to lower verion and start.");
                    System.exit(0);
                }
                return true;
            }
            System.out.println("both central and probe are in the same version");
            // When the builds are equal, an update is still needed if the central patch version
            // contains "custom_". A missing patchVersion reads as empty, so the method returns
            // false.
            final String centralPatchStr = patchProps.getProperty("patchVersion", "");
            if (centralPatchStr.contains("custom_")) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            return true;
        }
    }
}
