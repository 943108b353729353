/*
 * Tails the worker statistics files on a fixed interval and turns each newly appended
 * tab-separated record into Prometheus metrics. run keeps a byte offset per file name in a local
 * map and reads only whole lines past that offset. Each line goes to collectForPrometheus, which
 * updates a job counter and two histograms. The metrics are static and registered with the default
 * registry when the class loads. The loop ends when the thread is interrupted.
 */
package com.ibm.spm.xmlserver;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ProcessStatsData implements Runnable {
    private static final Logger kLogger = LogManager
            .getLogger(ProcessStatsData.class);
            
    static int          checkInterval;
    
    static File[]       statsFiles;
    
    /**
     * Failed jobs are counted with an empty type label; only successful jobs carry the type from
     * the record.
     */
    private static final Counter jobTotals      = Counter
            .build()
            .namespace("curam_xmlserver")
            .name("jobs_total")
            .help("Job counts with labels for status=success|fail ; type=PDF|HTML|TEXT|RTF")
            .labelNames("status", "type").register();
            
    /**
     * Observed in seconds; a value above 5.0 falls only into the implicit +Inf bucket.
     */
    final static Histogram jobConnectTime = Histogram.build().namespace("curam_xmlserver").name("job_connect_seconds")
            .help("Job connect times").buckets(0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0)
            .register();
            
    /**
     * Observed in bytes, taken from the sixth column of a successful record.
     */
    final static Histogram jobDataLength = Histogram.build().namespace("curam_xmlserver").name("job_data_length_bytes")
            .help("Job preview data lengths").buckets(5000.0, 10000.0, 15000.0, 20000.0, 25000.0, 30000.0, 50000.0, 100000.0, 250000.0, 300000.0, 400000.0, 500000.0).
            register();
    
    
    public ProcessStatsData(final int paramCheckInterval, final File[] inputFiles) {
    
        checkInterval = paramCheckInterval;
        statsFiles = inputFiles;
    }
    
    
    public void run() {
    
        kLogger.info("Prometheus java_client thread started ...");
        
        try {
        
            kLogger.debug("Beginning scanning loop of XML server statistics files.\n");
            
            // Offsets start at 0, so content already in a file is counted on the first pass. Keys
            // are bare file names, which stay unique because all files come from one folder.
            Map<String, Long> statsMap = new HashMap<>();
            Long bytesProcessed = 0L;
            while (true) {
            
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                
                
                for (File statsFile : statsFiles) {
                    String fileName = statsFile.getName();
                    Long fileLength = statsFile.length();
                    
                    // Empty or missing files are skipped and get no map entry until they have
                    // content.
                    if (fileLength > 0) {
                    
                        if (!statsMap.containsKey(fileName)) {
                            statsMap.put(fileName, 0L);
                        }
                        
                        bytesProcessed = statsMap.get(fileName);
                        
                        // A file shorter than its stored offset is not read again until it grows
                        // past that offset.
                        if (fileLength > bytesProcessed) {
                            // End of the last whole line read; a last line still missing its line
                            // end is being written and is left for the next pass.
                            long lineEnd = bytesProcessed;
                            
                            try {
                                RandomAccessFile raf = new RandomAccessFile(statsFile, "r");
                                long rafLength = raf.length();
                                // A mismatch is only logged; reading continues from the stored
                                // offset.
                                if (rafLength != fileLength) {
                                    kLogger.error("Length mismatch for file " + fileName + "; File.length()=" + fileLength + "; RandomAccessFile.length()=" + rafLength);
                                }
                                raf.seek(bytesProcessed);
                                
                                String statsLine = "";
                                kLogger.debug("New statistics found in file: " + fileName + "; startingPoint=" + bytesProcessed + "; length values: File.length()=" + fileLength + "; RandomAccessFile.length()=" + rafLength);
                                
                                // readLine returns the text without its terminator, so the last
                                // byte consumed is checked. If it is a newline the line is
                                // complete and lineEnd moves past it. Otherwise the read hit end
                                // of file mid-line, and the partial line is dropped. Example: from
                                // offset 0 on "a\tb\nc", the first line ends at 4 and lineEnd
                                // becomes 4. The partial "c" is discarded and the next pass
                                // resumes at 4.
                                while (statsLine != null) {
                                
                                    statsLine = raf.readLine();
                                    if (statsLine != null) {
                                        raf.seek(raf.getFilePointer() - 1);
                                        // read() advances the pointer back to where readLine left
                                        // it, so the next readLine starts at the following line.
                                        if (raf.read() == '\n') {
                                            lineEnd = raf.getFilePointer();
                                        } else {
                                            statsLine = null;
                                        }
                                    }
                                    // Also called with null at the end of the loop, which
                                    // collectForPrometheus ignores.
                                    collectForPrometheus(statsLine);
                                    
                                }
                                raf.close();
                                
                                
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            
                            kLogger.debug("Processed " + fileName + " for " + (lineEnd - bytesProcessed) + " bytes.\n");
                            // Only the end of the last complete line is stored. After an
                            // IOException mid-file, lines already counted are not counted again.
                            statsMap.put(fileName, lineEnd);
                        }
                        
                    }
                    
                }
                
                // Interrupting the thread during this sleep throws and ends the loop.
                Thread.sleep(checkInterval * 1000);
                
            }
            
        } catch (InterruptedException e) {
            kLogger.info("Prometheus java_client thread interrupted.");
            return;
        }
        
    }
    
    
    private static void collectForPrometheus(final String statsLine) {
    
        if (statsLine != null) {
        
            // Columns used: 0 is the status, 1 the job type, 2 elapsed milliseconds and 5 the data
            // length.
            String[] statsData = statsLine.split("\\t");
            
            try {

                // Lines whose first column is "Success" are header lines
                if (statsData[0] == null || "Success".equals(statsData[0])) {
                    return;
                } else {
                    // This reads columns 2 and 5 before the status is checked. Any line with fewer
                    // than six columns is therefore skipped by the catch below, failed-job lines
                    // included.
                    kLogger.debug("Telling Prometheus about; Success: " + statsData[0] + " | Elapsed time(ms): " + statsData[2] + " | Bytes processed: " + statsData[5]);
                }
                

                // contains, not equals, so any status text holding "true" counts as a success.
                if (statsData[0].contains("true")) {
                    jobTotals.labels("success", statsData[1]).inc();
                    // parseUnsignedInt rejects a leading minus sign, so a negative value goes to
                    // the catch below. Example: "1500" gives 1.5 seconds, which falls in the 1.5
                    // bucket.
                    int ms = Integer.parseUnsignedInt(statsData[2]);
                    float seconds = ms / 1000F;
                    jobConnectTime.observe(seconds);
                    jobDataLength.observe(Integer.parseUnsignedInt(statsData[5]));
                } else if (statsData[0].contains("false")) {
                    jobTotals.labels("fail", "").inc();
                } else {
                    kLogger.debug("Job status not recognized, neither true or false.");
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                // The bad line is still consumed: the caller's offset moves past it, so it is not
                // retried.
                kLogger.error("Current statistics record failed parsing; skipping it: " + statsLine + ".");
            }
            
        }
    }
    
}
