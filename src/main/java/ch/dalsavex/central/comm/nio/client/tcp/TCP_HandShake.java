/*
 * Runs one mDNS discovery for a printer spec on the controller's named executor thread. It lists
 * services of the spec's type, connects a SocketChannel to the first address of each, and wraps
 * every successful connection in a ConnectedPrinterTCP_Kit inside a HandShakeResult. In each
 * branch, run calls the conclusion callback, when given, before the result callback, so the
 * controller is unblocked before results are delivered.
 */
package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.central.comm.nio.client.HandShakeResult;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCP_HandShake implements Runnable {
    
    private final static Logger log = LoggerFactory.getLogger(TCP_HandShake.class);
    
    private final PrinterSpecTCP printerSpec;
    private final Consumer<Set<HandShakeResult>> resultCallback;
    private final Runnable onConclusion;
    
    
    TCP_HandShake(PrinterSpecTCP printerSpec, Consumer<Set<HandShakeResult>> resultCallback, Runnable onFindDevicesConlcusion) {
        this.printerSpec = printerSpec;
        this.resultCallback = resultCallback;
        this.onConclusion = onFindDevicesConlcusion;
    }
    
    @Override
    public void run() {
        // Only threads whose name starts with the controller's prefix may proceed. Anywhere else,
        // the result callback gets a set holding one ERROR result.
        if (!Thread.currentThread().getName().startsWith(TCP_Controller.TCP_EXECUTOR_PREFIX)) {
            String msg = "Not in correct thread, aborting hand shake procedure";
            log.warn(msg);
            if (null != resultCallback) {
                Set<HandShakeResult> res = new HashSet<>();
                res.add(new HandShakeResult(HandShakeResult.Type.ERROR, "Wrong thread for REST hand shake"));
                
                if (null != onConclusion) {
                    onConclusion.run();
                }
                
                resultCallback.accept(res);
            } else {
                log.warn("Result callback null");
                if (null != onConclusion) {
                    onConclusion.run();
                }
            }
            return;
        } else {
            // The callback receives null when the spec is null or the search throws IOException.
            // An empty set means no service was connected.
            if (null != resultCallback) {
                Set<HandShakeResult> res = null;
                
                try {
                res = findAndInitDevices(printerSpec);
                } catch (IOException ex) {
                    log.error("Cound not find and init devices", ex);
                }
                
                if (null != onConclusion) {
                    onConclusion.run();
                }
                resultCallback.accept(res);
            } else {
                log.warn("Result callback null");
                if (null != onConclusion) {
                    onConclusion.run();
                }
            }
            return;
        }
    }
    
    /**
     * A failed connect to one service is logged and skipped, so the set holds only successful
     * connections. IOException escapes only from outside the per-service connect, such as opening
     * a SocketChannel or creating or closing JmDNS.
     */
    private Set<HandShakeResult> findAndInitDevices(PrinterSpecTCP printerSpec) throws IOException {
        if (null == printerSpec) {
            log.warn("printer spec null");
            return null;
        }
        
        Set<HandShakeResult> results = new HashSet<>();
        
        log.debug("Searching mdns services");
        
        // JmDNS is closed once the loop ends; the connected channels live on inside the results.
        try (JmDNS mdnsService = JmDNS.create()) {
            // list all available services of the given type
            
            ServiceInfo[] infos = mdnsService.list(printerSpec.mdnsServicetype());
            
            for (ServiceInfo info : infos) {
                
                System.out.println("desc serv name: " + info.getName());
                System.out.println("desc serv ipv4: " + Arrays.toString(info.getInet4Addresses()));
                System.out.println("desc serv port: " + info.getPort());
                
                // Ownership: this channel either moves into a ConnectedPrinterTCP_Kit or is closed
                // on both failure paths below.
                SocketChannel socketChannel = SocketChannel.open();
                if (info.getInetAddresses().length > 0) {
                    try {
                        log.debug("Connecting");
                        // A blocking connect, as the channel keeps its default mode, to the first
                        // listed address only, IPv4 or IPv6; any other addresses of the service
                        // are not tried.
                        socketChannel.connect(new InetSocketAddress(info.getInetAddresses()[0], info.getPort()));
                        log.debug("Connection success");
                        
                        ConnectedPrinterTCP_Kit connectedPrinterTcp = new ConnectedPrinterTCP_Kit (socketChannel);
                        
                        results.add(new HandShakeResult(HandShakeResult.Type.CONNECTION_SUCESS, "Success", connectedPrinterTcp));

                    } catch (IOException ex) {
                        log.error("Could not connect to printer socket", ex);
                        closeQuietly(socketChannel);
                    }
                } else {
                    closeQuietly(socketChannel);
                }
            }
            
        }
        

        return results;
    }
    
    /**
     * Close failures are only logged, so cleanup never aborts the loop over the remaining
     * services.
     */
    private static void closeQuietly(SocketChannel channel) {
        try {
            channel.close();
        } catch (IOException ex) {
            log.warn("Could not close socket channel", ex);
        }
    }
    
}
