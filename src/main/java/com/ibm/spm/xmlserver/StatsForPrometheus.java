/*
 * Entry point. It reads the command-line options, then waits until the statistics folder contains
 * at least one ThreadPoolWorker- file. It then starts one thread for the HTTP endpoint and one for
 * reading the files. The file list is taken once here, so files created later are never read. The
 * main thread then polls for a pid file under tmp/ every check interval. Once that file is gone,
 * it interrupts both threads. On bad arguments, or an interrupted folder search, it deletes the
 * pid file and stops.
 */
package com.ibm.spm.xmlserver;

import java.io.File;
import java.io.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatsForPrometheus {
    private static final Logger kLogger        = LogManager
            .getLogger(StatsForPrometheus.class);
            
    private static final String argHttpPort           = "-httpPort";
    static int                  paramHttpPort         = 8080;
    
    private static final String argInterval           = "-checkInterval";
    /**
     * Seconds; used for the folder search, the file scans, the HTTP thread sleep and the pid file
     * check.
     */
    static int                  paramCheckInterval    = 10;
    
    private static final String argStatsFolder        = "-statisticsFolder";
    /**
     * Relative to the working directory.
     */
    static String               paramStatsFolder      = "./stats";
    
    
    public static void main(String[] args) {
        kLogger.info("Serving XML server statistics to Prometheus ...");
        
        if (!parseArgs(args)) {
            // Resolved against the working directory as tmp/StatsForPrometheus.pid. The process
            // exits with status 1.
            File pidFile = new File("tmp/" + StatsForPrometheus.class.getSimpleName() + ".pid");
            if (pidFile.exists()) {
                pidFile.delete();
            }
            System.exit(1);
        }
        
        kLogger.info("Looking for statistics files in folder " + paramStatsFolder + " ...");
        File statsPath = new File (paramStatsFolder);
        FileFilter statsFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("ThreadPoolWorker-");
            }
        };
        
        // listFiles returns null when the path is not a directory or cannot be read. The loop
        // below treats that the same as an empty folder and keeps waiting with no upper limit.
        File[] statsFiles = statsPath.listFiles(statsFilter);
        
        while (statsFiles == null || statsFiles.length == 0) {
        
            try {
                Thread.sleep(paramCheckInterval * 1000);
                statsFiles = statsPath.listFiles(statsFilter);
            
            } catch (InterruptedException e) {
                kLogger.info("ServeToPrometheus main statistics file search interrupted; returning.");
                File pidFile = new File("tmp/" + StatsForPrometheus.class.getSimpleName() + ".pid");
                if (pidFile.exists()) {
                    pidFile.delete();
                }
                return;
            }
        }
        kLogger.info("Found statistics files in folder " + paramStatsFolder + ".");

        
        // Begin multithreading heavy lifting
        HttpServerEndPoint httpProcess = new HttpServerEndPoint(paramCheckInterval, paramHttpPort);
        Thread httpThread = new Thread(httpProcess);
        httpThread.start();
        
        // The file array found at startup is handed over here and never refreshed.
        ProcessStatsData prometheusProcess = new ProcessStatsData(paramCheckInterval, statsFiles);
        Thread prometheusThread = new Thread(prometheusProcess);
        prometheusThread.start();
        
        File pidFile = new File("tmp/" + StatsForPrometheus.class.getSimpleName() + ".pid");
        
        kLogger.info("Checking every " + paramCheckInterval + " seconds for existence of pid file: " + pidFile.getName());
        
        try {
            // The first sleep runs before the first check. With an interval of 10 and no pid file
            // at all, both threads run for about 10 seconds before being interrupted.
            Thread.sleep(paramCheckInterval * 1000);
            while (pidFile.exists()) {
            
                Thread.sleep(paramCheckInterval * 1000);
            }
            kLogger.info("Pid file: " + pidFile.getName() + " not found, terminating threads.");
            
            kLogger.debug("Interrupting Prometheus java_client thread ...");
            // The threads are interrupted but not joined, so main can return while they are still
            // shutting down.
            prometheusThread.interrupt();
            kLogger.debug("Interrupting Prometheus HTTPServer thread ...");
            httpThread.interrupt();
        
        } catch (InterruptedException e) {
            // Neither worker thread is interrupted on this path, so both keep running.
            kLogger.info("ServeToPrometheus main interrupted; returning.");
        }
        
    }
    
    
    private static boolean parseArgs(String[] args) {
    
        // Six is the limit for three options with one value each. Fewer or repeated options are
        // accepted, and unknown tokens are ignored without a message.
        if (args.length > 6) {
            kLogger.info("Invalid number of arguments.");
            kLogger.info("Valid arguments:");
            kLogger.info("  -httpPort <port> \t\t Port that Prometheus will listen on.  Defaults to: " + paramHttpPort);
            kLogger.info("  -checkInterval <seconds> \t\t Number of seconds between checks for stats data and termination. Defaults to: " + paramCheckInterval);
            kLogger.info("  -statisticsFolder <directory-name> \t Folder containing ThreadPoolWorker-* files. Defaults to: " + paramStatsFolder);
            return false;
        } else {
            try {
                // Each matched option advances i to consume its value. The later checks in the
                // same pass then compare that value, not the option.
                for (int i = 0; i < args.length; i++) {
                
                    if (args[i].equals(argHttpPort)) {
                        try {
                            i++;
                            // No range check is applied, so 0 or a value above 65535 is accepted
                            // here. The catch also covers a missing value, reporting it as a port
                            // error.
                            paramHttpPort = Integer.parseUnsignedInt(args[i]);
                            kLogger.info("Argument " + argHttpPort + " specified with a port number of: " + paramHttpPort + ".");
                        
                        } catch (Exception e) {
                            kLogger.error("Failed processing " + argHttpPort + " argument. Ensure a valid integer specifying the port number has been specified.");
                            return false;
                        }
                    }
                    
                    if (args[i].equals(argInterval)) {
                        try {
                            i++;
                            // 0 is accepted, which makes every sleep in the program return at
                            // once.
                            paramCheckInterval = Integer.parseUnsignedInt(args[i]);
                            kLogger.info("Argument " + argInterval + " specified with a value of: " + paramCheckInterval + " seconds.");
                        
                        } catch (Exception e) {
                            kLogger.error("Failed processing " + argInterval + " argument. Ensure a valid integer specifying the number of seconds has been specified.");
                            return false;
                        }
                    }
                    
                    if (args[i].equals(argStatsFolder)) {
                        // With no inner try, a missing folder value reaches the outer
                        // ArrayIndexOutOfBoundsException catch.
                        i++;
                        paramStatsFolder = args[i];
                        kLogger.info("Argument " + argStatsFolder + " specified with a value of (folder): " + paramStatsFolder + ".");
                    }
                    
                    
                }
                
            } catch (ArrayIndexOutOfBoundsException e) {
                kLogger.error("Invalid arguments (ArrayIndexOutOfBoundsException); e.g., " + argInterval + " or " + argStatsFolder + " " +
                              "specified without corresponding value.");
                return false;
            }
            
        }
        
        // Also reached with no arguments, leaving all defaults in place.
        return true;
    }
    
}
