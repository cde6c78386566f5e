package ch.dalsavex.central.framework;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that only one instance of Dalsavex Central runs.
 * The arguments of a second start are forwarded to the already running
 * instance.
 */
class SingleInstanceEnforcer {

    private static final boolean ENABLED = true;
    private static ServerSocket ss = null;
    private final static int port = 62836;

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceEnforcer.class);
    private final static int authentication = 360129;
    /**
     * The thread that open the instance check Socket. Stays alive until central is shut down
     */
    private final static ExecutorService instaneServerService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("Instance-Commmunication").build());
    private final static String launchEnforcerConfigKey = "settings.enableInterCentralComm";

    private SingleInstanceEnforcer() {
        throw new AssertionError();
    }

    /**
     * Checks for a second running instance and if existing, relays the
     * arguments to the already running instance. If no second instance is
     * running, starts the single instance server
     *
     * @param parameters command line arguments
     * @throws SystemStartupException already running or Server Socket already
     *                                open
     */
    static void startup(List<String> parameters) throws SystemStartupException {

        if (ConfigManager.getConfig().containsKey(launchEnforcerConfigKey) && !ConfigManager.getConfig().getBoolean(launchEnforcerConfigKey)) {
            log.warn("NOT checking for running instances - disabled by config file");
        } else {

            //try to open communication with a second central instance
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                log.info("attempting to relay arguments on " + "Port {} ", port);
                try (ObjectOutputStream ostream = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
                    ostream.writeInt(authentication);//authentication and version
                    ostream.writeInt(parameters.size());
                    for (String parameter : parameters) {
                        ostream.writeObject(parameter);
                    }
                } catch (IOException ex) {
                    log.warn("couldn't communicate with second central instance", ex);
                }
                throw new SystemStartupException(97, "A Dalsavex Central instance is already running.");
            } catch (IOException e) {
                //connection with second instance failed, we therefore assume we are the only instance.
                try {
                    ss = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                    //start listening to clients
                    startHandlingConnection(ss);
                } catch (IOException ex) {
                    log.error("Could not start enforcer server socket");
                    throw new SystemStartupException(98, "Single instance error");
                }
            }
        }
    }

    private static void startHandlingConnection(ServerSocket serverSocket) {
        instaneServerService.submit(new Task<Void>() {

            {
                updateTitle("instance enforcer communication"); //Set name for more meaningful Logs
            }

            @Override
            protected Void call() throws Exception {
                while (Thread.currentThread().isAlive()) {
                    List<String> unparsedArgs = new ArrayList<>();
                    try (Socket s = serverSocket.accept()) {
                        try (ObjectInputStream istream = new ObjectInputStream(new BufferedInputStream(s.getInputStream()))) {
                            istream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                            int auth = istream.readInt();
                            int nargs = istream.readInt();
                            if (auth == authentication) {
                                for (int i = 0; i < nargs; i++) {
                                    unparsedArgs.add((String) istream.readObject());
                                }
                            } else {
                                log.warn("received bad version number: {}", auth);
                            }
                        } catch (IOException ex) {
                            log.warn("communication with second instance failed", ex);
                        } catch (ClassNotFoundException | ClassCastException ex) {
                            log.warn("received malformed message from on " + "Port {}", port, ex);
                        }
                    } catch (IOException ignored) {
                        log.trace("shutting down Server Socket");
                        break;
                    }
                    if (!unparsedArgs.isEmpty()) {
                        log.info("received {} args from second central instance", unparsedArgs.size());
                        CentralFramework.parseAdditionalArgs(unparsedArgs);
                    }
                }
                return null;
            }

        }
        );

    }

    /**
     * Stops the enforcer server for clean shutdown
     *
     * @return true if successful
     */
    public static boolean shutdown() {

        instaneServerService.shutdown();
        if (null == ss) {
            log.error("Enforcer Server Socket null");
            return false;

        }

        try {
            ss.close();
        } catch (IOException e) {
            log.error("Could not close enforcer Server Socket");
            return false;
        }
        return true;

    }

}
