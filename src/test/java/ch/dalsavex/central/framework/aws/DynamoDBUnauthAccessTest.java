package ch.dalsavex.central.framework.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dalsavex.central.framework.ConfigManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.aws.ProblemCodeService;

class DynamoDBUnauthAccessTest {

    /**
     * Through Cognito, STS and DynamoDB of the stand-in service come a served description and the
     * fallback for an unknown code; once the service is gone, the lookup fails.
     */
    @Test
    void descriptionsComeFromTheServiceAndAnUnreachableOneFails() throws Exception {
        HttpServer service = ProblemCodeService.start(0, Path.of("stubs/aws-service"));
        try {
            ConfigManager.saveValueToPublicConfig("aws.endpoint", "http://localhost:" + service.getAddress().getPort());
            assertEquals("Surface temperature sensor not responding: restart the printer; if it stays, contact support.",
                    DynamoDBUnauthAccess.getProblemCodeDescription(61));
            assertEquals("Description not available.", DynamoDBUnauthAccess.getProblemCodeDescription(12345));
        } finally {
            service.stop(0);
        }
        assertThrows(Exception.class, () -> DynamoDBUnauthAccess.getProblemCodeDescription(61));
    }
}
