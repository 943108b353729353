/*
 * Runs the Prometheus client HTTP server on the configured port and keeps the thread busy by
 * sleeping in steps of checkInterval seconds until the thread is interrupted. On interrupt it
 * stops the server, rethrows so the outer handler logs, and returns. The constructor writes static
 * fields, so each new instance overwrites the values every instance reads.
 */
package com.ibm.spm.xmlserver;

import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class HttpServerEndPoint implements Runnable {
    private static final Logger kLogger = LogManager
            .getLogger(ProcessStatsData.class);
    
    static int     checkInterval;
    static int     httpPort;
    
    
    public HttpServerEndPoint(final int paramCheckInterval, final int paramHttpPort) {
        checkInterval = paramCheckInterval;
        httpPort = paramHttpPort;
    }
    
    
    public void run() {
        HTTPServer server = null;
        try {
        
            kLogger.debug("Beginning Prometheus HTTPServer ...");
            // If the server cannot be created, for example because the port is taken, the
            // IOException is logged below and the thread ends with no server running.
            server = new HTTPServer(httpPort);
            
            try {
                while (!Thread.interrupted()) {
                    // Interval is in seconds, so 10 gives a 10000 ms sleep. An interrupt during
                    // the sleep lands in the catch below.
                    Thread.sleep(checkInterval * 1000);
                }
            
            } catch (InterruptedException e) {
                kLogger.info("Prometheus HTTPServer thread interrupted.");
                if (server != null) {
                    kLogger.debug("Stopping Pometheus HTTPServer ...");
                    server.stop();
                }
                // Rethrown so the outer catch logs the return and the thread exits.
                throw new InterruptedException();
            }
            
            
        } catch (IOException e) {
            kLogger.error("HTTPServer received IOException:");
            e.printStackTrace();
        } catch (InterruptedException e) {
            kLogger.info("Prometheus processing thread returning.");
            return;
        }
        
    }
    
    
}
