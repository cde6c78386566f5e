package ch.dalsavex.central.framework.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dalsavex.central.framework.ConfigManager;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.aws.ProblemCodeService;

class DynamoDBUnauthAccessTest {

    /**
     * An unreachable service fails the lookup; through Cognito, STS and DynamoDB of the stand-in
     * service come a served description and the fallback for an unknown code.
     */
    @Test
    void descriptionsComeFromTheServiceAndAnUnreachableOneFails() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ConfigManager.saveValueToPublicConfig("aws.endpoint", "http://localhost:" + closedPort);
        assertThrows(Exception.class, () -> DynamoDBUnauthAccess.getProblemCodeDescription(61));

        HttpServer service = ProblemCodeService.start(0, Path.of("stubs/aws-service"));
        try {
            ConfigManager.saveValueToPublicConfig("aws.endpoint", "http://localhost:" + service.getAddress().getPort());
            assertEquals("Surface temperature sensor not responding: restart the printer; if it stays, contact support.",
                    DynamoDBUnauthAccess.getProblemCodeDescription(61));
            assertEquals("Description not available.", DynamoDBUnauthAccess.getProblemCodeDescription(12345));
        } finally {
            service.stop(0);
        }
    }
}
