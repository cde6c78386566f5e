/*
 * Checks that a start is refused with error code 97 while another process listens on port 62836,
 * and that the refused start passes its file arguments over that port. The test plays the running
 * instance itself by holding a ServerSocket on that port. It then turns the inter-instance setting
 * off, checks that a start goes through, and restores the setting in a finally so later runs still
 * get the check.
 */
package ch.dalsavex.central.framework;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;

class SingleInstanceEnforcerTest {

    /**
     * With one instance listening, a second start ends with "already running";
     * the setting turns the check off.
     */
    @Test
    void secondStartIsRefusedUnlessDisabled() throws Exception {
        try (ServerSocket running = new ServerSocket(62836)) {
            SystemStartupException ex = assertThrows(SystemStartupException.class,
                    () -> SingleInstanceEnforcer.startup(List.of("model.stl")));
            assertEquals(97, ex.getErrorCode());
            // accept() comes after assertThrows because startup runs on this same thread, so its
            // connection is already waiting in the socket's backlog and accept does not block.
            try (Socket relayed = running.accept()) {
                // The message is Java-serialized: a fixed int first, then the argument count (1
                // for the one file), then each argument as an object.
                java.io.ObjectInputStream in = new java.io.ObjectInputStream(relayed.getInputStream());
                assertEquals(360129, in.readInt());
                assertEquals(1, in.readInt());
                assertEquals("model.stl", in.readObject());
            }

            // The value is saved to the public config, not just set in memory, so the finally
            // below must put it back.
            ConfigManager.saveValueToPublicConfig("settings.enableInterCentralComm", false);
            try {
                assertDoesNotThrow(() -> SingleInstanceEnforcer.startup(List.of()));
            } finally {
                ConfigManager.saveValueToPublicConfig("settings.enableInterCentralComm", true);
            }
        }
    }
}
