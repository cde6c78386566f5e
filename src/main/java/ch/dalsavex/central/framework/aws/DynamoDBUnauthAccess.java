/*
 * Looks up public descriptions of problem codes in a DynamoDB table using the unauthenticated
 * session credentials from Authenticator. Each lookup first makes sure a client exists and that
 * the credentials behind it are not about to expire, rebuilding the client and table handle when
 * needed. A single lock serializes lookups and rebuilds.
 */
package ch.dalsavex.central.framework.aws;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoDBUnauthAccess {

  private static final Object[] LOCK = new Object[0];
  private static final Logger log = LoggerFactory.getLogger(DynamoDBUnauthAccess.class);

  private static final String PROBLEM_TABLE = "ProblemCodes";
  private static final String PROBLEM_PRIMARY_KEY = "Code";
  private static final String PROBLEM_ATTR_PUBLIC_DESC = "PublicDesc";
  private static final String PROBLEM_NO_DESC = "Description not available.";

  private static DynamoDB dynamoDB;
  private static Table errorCodes;

  /**
   * Obtain public description for the code.
   *
   * @param errorCode Error code to get description for.
   * @return Description for the entered code or text that none is available.
   * @throws Exception In case of access failure
   */
  public static String getProblemCodeDescription(Integer errorCode) throws Exception {
    synchronized (LOCK) {
      verifyDBAccess();
      // The code is stored as a string key, so 42 is looked up as "42"; a null errorCode fails
      // here with a NullPointerException.
      GetItemSpec getProblem = new GetItemSpec().withPrimaryKey(PROBLEM_PRIMARY_KEY, errorCode.toString());
      Item problem = errorCodes.getItem(getProblem);
      if (problem != null) {
        return problem.getString(PROBLEM_ATTR_PUBLIC_DESC);
      } else {
        // A missing item yields this fixed text rather than null or an exception.
        return PROBLEM_NO_DESC;
      }
    }
  }

  private static void verifyDBAccess() throws Exception {
    if (null == dynamoDB) {
      reInit();
    } else {
      // Rebuilds whenever the cached credentials have 30 seconds or less left, because the client
      // keeps the credentials it was built with.
      if (false == Authenticator.credentialsValidUnauth()) {
        reInit();
      }
    }
  }

  private static void reInit() throws Exception {
    try {
      AmazonDynamoDBClient dynamoDBClient =
          Authenticator.withConfiguredEndpoint(new AmazonDynamoDBClient(Authenticator.getSessionCredentialsUnauth()));
      dynamoDB = new DynamoDB(dynamoDBClient);
      errorCodes = dynamoDB.getTable(PROBLEM_TABLE);
    } catch (Exception ex) {
      log.error("Problem initializing DynamoDB", ex);
      throw ex;
    }
  }
}
