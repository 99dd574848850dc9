/*
 * Renames a probe installation's Windows service and tray icon so that they carry the given probe
 * name. doMultiProbeChangesForEssential fixes the order: it removes the service, rewrites the
 * wrapper config, reinstalls the service, stops and kills the tray icon, renames the tray
 * executable and its brand properties, and then restarts the tray icon. Each batch step runs
 * through runCommand, which polls with a timeout, while processes are killed through executeCmd
 * and taskkill. The two config edits share a pattern: copy the file to a backup, read the backup,
 * and write the changed lines back over the original. stopTrayIcon removes whichever tray
 * executable exists, either the unsuffixed one or the probe-named one.
 */
package com.me.opmanager.itomee;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiProbeUtil {

    /**
     * Forms the backup name wrapper_multiProbe.conf in the actual conf directory.
     */
    private static String suffix = "multiProbe";

    /**
     * On a non-Windows OS this returns true without touching anything. On Windows it returns false
     * when the wrapper config is missing or an exception occurs.
     */
    public static boolean updateWrapperProps(String probeName, boolean isOPMPlus) {
        boolean operationSuccess = false;
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return true;
        }

        try {
            String buffer = "";
            File wrapperConfigFile = new File(FileConstants.WRAPPER_CONF_FILE);

            if (wrapperConfigFile.exists()) {
                // An existing copy from an earlier run is replaced.
                Files.copy(Paths.get(FileConstants.WRAPPER_CONF_FILE), Paths.get(FileConstants.CONF_ACTUALDIR + "wrapper_" + suffix + ".conf"), StandardCopyOption.REPLACE_EXISTING);

                // Reading from the backup copy lets the original file be truncated and rewritten
                // while the lines are still being read.
                Scanner in = new Scanner(new File(FileConstants.CONF_ACTUALDIR + "wrapper_" + suffix + ".conf"));
                while (in.hasNext()) {
                    String temp = in.nextLine();
                    // Matching uses contains, so any line holding the key is replaced whole. With
                    // probeName "east", the service name gains "Probe-east", with "Plus" inserted
                    // before it when isOPMPlus is set.
                    if (temp.contains("wrapper.ntservice.name=OpManager")) {
                        buffer += "wrapper.ntservice.name=OpManager" + (isOPMPlus ? "Plus" : "") + "Probe-" + probeName + System.lineSeparator();
                    } else if (temp.contains("wrapper.ntservice.displayname=ManageEngine OpManager")) {
                        buffer += "wrapper.ntservice.displayname=ManageEngine OpManager " + (isOPMPlus ?"Plus ":"") + "Probe-" + probeName + System.lineSeparator();
                    } else {
                        buffer += temp + System.lineSeparator();
                    }
                }

                FileWriter writer = new FileWriter(wrapperConfigFile);
                writer.write(buffer);
                writer.close();
                in.close();
                operationSuccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return operationSuccess;

    }

    /**
     * Uses the default old tray icon name and the non-Plus naming.
     */
    public boolean updateTrayIcon(String probeName) {
        return updateTrayIcon(probeName,"OpManagerProbeTrayIcon", false);
    }

    /**
     * Renames BIN_DIR/oldTrayIconName.exe to, for example, OpManagerProbeTrayIcon-east.exe for
     * probe "east". The brand properties are rewritten only after the rename succeeds, so the
     * result is false if the old exe is missing or the rename fails.
     */
    public static boolean updateTrayIcon(String probeName,String oldTrayIconName, boolean isOPMPlus) {
        boolean operationSuccess = false;
        try {

            File trayIconOld = new File(FileConstants.BIN_DIR + oldTrayIconName + ".exe");
            File trayIconNew = new File(FileConstants.BIN_DIR + "OpManagerProbeTrayIcon-" + probeName + ".exe");

            if (isOPMPlus) {
                trayIconNew = new File(FileConstants.BIN_DIR + "OpManagerPlusProbeTrayIcon-" + probeName + ".exe");
            }

            if (trayIconOld.exists()) {
                operationSuccess = trayIconOld.renameTo(trayIconNew);
            }
            if (operationSuccess) {
                operationSuccess = updateBrandProps(probeName, isOPMPlus);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return operationSuccess;
    }

    /**
     * Same copy-then-rewrite pattern as updateWrapperProps; an existing backup file is replaced.
     */
    public static boolean updateBrandProps(String probeName, boolean isOPMPlus) {
        boolean operationSuccess = false;
        try {
            String buffer = "";
            File defaultBrandPropsFile = new File(FileConstants.CONF_DIR + "DefaultBrandProps.properties");

            if (defaultBrandPropsFile.exists()) {
                Files.copy(Paths.get(FileConstants.CONF_DIR + "DefaultBrandProps.properties"), Paths.get(FileConstants.CONF_DIR + "DefaultBrandProps_bkp.properties"), StandardCopyOption.REPLACE_EXISTING);

                Scanner in = new Scanner(new File(FileConstants.CONF_DIR + "DefaultBrandProps_bkp.properties"));
                while (in.hasNext()) {
                    String temp = in.nextLine();
                    if (temp.contains("trayDisplayName=ManageEngine OpManager")) {
                        buffer += "trayDisplayName=ManageEngine OpManager " + (isOPMPlus ? "Plus ":"") + "Probe-" + probeName + System.lineSeparator();
                    } else if (temp.contains("defaultProductDisplayName=ManageEngine OpManager")) {
                        buffer += "defaultProductDisplayName=ManageEngine OpManager " + (isOPMPlus ?"Plus ":"") + "Probe-" + probeName + System.lineSeparator();
                    } else {
                        buffer += temp + System.lineSeparator();
                    }
                }

                FileWriter writer = new FileWriter(defaultBrandPropsFile);
                writer.write(buffer);
                writer.close();
                operationSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return operationSuccess;
    }

    /**
     * Returns 0 on success, or 1 to 6 for the first failing step, and the later steps are skipped.
     * Nothing is rolled back: a failure at step 3 leaves the service removed and the wrapper
     * already rewritten.
     */
    public static int doMultiProbeChangesForEssential(String probeName, Logger migratLogger, boolean isOPMPlus) {
        List<String> cmdList1 = new ArrayList<>();
        cmdList1.add(FileConstants.BIN_DIR + "OpManagerService.bat");
        cmdList1.add("-r");
        if (!runCommand(cmdList1, FileConstants.BIN_DIR)) {
            return 1;
        }

        if(!updateWrapperProps(probeName, isOPMPlus)) {
            return 2;
        }

        List<String> cmdList2 = new ArrayList<>();
        cmdList2.add(FileConstants.BIN_DIR + "OpManagerService.bat");
        cmdList2.add("-i");
        if (!runCommand(cmdList2, FileConstants.BIN_DIR)) {
            return 3;
        }

        List<String> cmdList3 = new ArrayList<>();
        cmdList3.add(FileConstants.BIN_DIR + "trayIcon.bat");
        cmdList3.add("-stop");
        cmdList3.add("1");
        if (!runCommand(cmdList3, FileConstants.BIN_DIR)) {
            return 4;
        }

        // killProcess reports no result, so a failed kill does not stop the sequence before the
        // rename.
        killProcess("OpManagerTrayIcon.exe", migratLogger);

        if(!updateTrayIcon(probeName, "OpManagerTrayIcon", isOPMPlus)) {
            return 5;
        }

        List<String> cmdList4 = new ArrayList<>();
        cmdList4.add(FileConstants.BIN_DIR + "trayIcon.bat");
        cmdList4.add("-start");
        // "11" and "3" are the same option values that stopTrayIcon maps to the Plus and non-Plus
        // tray icon names.
        if (isOPMPlus) {
            cmdList4.add("11");
        } else {
            cmdList4.add("3");
        }
        cmdList4.add(probeName);
        if (!runCommand(cmdList4, FileConstants.BIN_DIR)) {
            return 6;
        }
        return 0;

    }

    /**
     * Waits up to 90 seconds, then destroys the process. It returns true only when the command exits
     * with 0; false after a timeout, a nonzero exit, a failed start or an interrupted wait.
     */
    public static boolean runCommand(List command, String workingDir) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(workingDir));
            Process p = pb.start();
            // Output is drained while waiting, so a command that writes a lot to stdout does not
            // block.
            p.getErrorStream().close();
            InputStream out = p.getInputStream();
            // Drained bytes are discarded; the buffer only keeps the pipe from filling.
            byte[] drain = new byte[4096];
            long now = System.currentTimeMillis();
            long timeoutInMillis = 1000L * 90;
            long finish = now + timeoutInMillis;
            boolean timedOut = false;
            // Polls every 10 ms. Once 90 s have passed, destroy is repeated on each pass until the
            // process exits.
            while (isAlive(p)) {
                while (out.available() > 0) {
                    out.read(drain);
                }
                Thread.sleep(10);
                if (System.currentTimeMillis() > finish) {
                    timedOut = true;
                    p.destroy();
                }
            }
            // timedOut stays true once set, so a command destroyed at the timeout returns false
            // even if its exit code is 0.
            return !timedOut && p.exitValue() == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running,
     * which is what this probe relies on.
     */
    public static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    /**
     * Does nothing outside Windows. Runs a forced taskkill by image name, adding ".exe" when
     * missing, so "foo" becomes "foo.exe". All errors are printed and swallowed, so callers never
     * see a failure.
     */
    public static void killProcess(String processName, Logger logger) {
        try {
            if (System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0) {
                String[] taskKill = {"taskkill", "/F", "/IM", ""};
                if (processName.endsWith(".exe")) {
                    taskKill[3] = processName;
                } else {
                    taskKill[3] = processName + ".exe";
                }
                List<String> killList = Arrays.asList(taskKill);
                executeCmd(killList, PureUtils.rootDir, logger);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null logger still reads all output but logs nothing. Only a failure to start the process,
     * or an error while closing the readers, reaches the caller as an IOException.
     */
    public static void executeCmd(List cmdList, String homeDir, Logger logger)
            throws IOException {
        String line;
        BufferedReader br = null;
        BufferedReader brr = null;
        InputStreamReader isr = null;
        InputStream is = null;
        if (logger != null) {
            logger.log(Level.INFO, "Executing :: "+cmdList);
        }
        ProcessBuilder processBuilder = new ProcessBuilder(cmdList);
        // stderr is merged into stdout, so the later error-stream loop reads an already empty
        // stream.
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(new File(homeDir));
        Process p = processBuilder.start();
        try {
            brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String outLine = null;
            while ((outLine = brr.readLine()) != null) {
                if (logger != null) {
                    logger.log(Level.INFO, outLine);
                }
            }
            is = p.getErrorStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                if (logger != null) {
                    logger.log(Level.INFO, line);
                }
            }
            p.waitFor();
            if (p.exitValue() != 0) {
                if (logger != null) {
                    logger.log(Level.INFO, "Problem while executing .{0}", cmdList);
                }
                // This exception is caught by the catch just below and printed, so a nonzero exit
                // does not reach the caller.
                throw new IOException("Problem while executing .".concat(String.valueOf(cmdList)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            p.destroy();
            if (br != null) {
                br.close();
            }
            if (brr != null) {
                brr.close();
            }
            if (isr != null) {
                isr.close();
            }

            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Always returns 0, and on a non-Windows OS it does nothing. Option "11" selects the Plus tray
     * name, and any other option selects the default name.
     */
    public static int stopTrayIcon(String option) {
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return 0;
        }

        String trayiconName = "OpManagerProbeTrayIcon";
        if ("3".equalsIgnoreCase(option)) {
            trayiconName = "OpManagerProbeTrayIcon";
        } else if ("11".equalsIgnoreCase(option)) {
            trayiconName = "OpManagerPlusProbeTrayIcon";
        }

        String trayExeName = trayiconName + ".exe";
        File trayIcon = new File(FileConstants.BIN_DIR + trayExeName);

        List<String> cmdList5 = new ArrayList<>();
        cmdList5.add(FileConstants.BIN_DIR + "trayIcon.bat");
        cmdList5.add("-r");
        cmdList5.add(option);

        // The unsuffixed exe takes priority. Only if it is absent is the probe-named exe looked
        // up, and in that case the probe name is added as an extra script argument.
        if (trayIcon.exists()) {
            runCommand(cmdList5, FileConstants.BIN_DIR);
            killProcess(trayExeName, null);
            trayIcon.delete();
        } else {
            // The region id serves as the probe name, giving names such as
            // OpManagerProbeTrayIcon-east.exe to match what updateTrayIcon produces.
            String probeName = NOCServerCommAPI.getInstance().getRegionID();

            trayExeName = trayiconName+"-" + probeName + ".exe";
            trayIcon = new File(FileConstants.BIN_DIR + trayExeName);
            if (trayIcon.exists()) {
                cmdList5.add(probeName);
                runCommand(cmdList5, FileConstants.BIN_DIR);
                killProcess(trayExeName, null);
            }
            // Deletion is attempted even when the file does not exist; File.delete then simply
            // returns false.
            trayIcon.delete();
        }
        return 0;

    }

}
