/*
 * Obtains short-lived AWS session credentials for an unauthenticated user by chaining Cognito and
 * STS, and caches them until they near expiry. An identity id is fetched from Cognito once, stored
 * in a file under the config path and reused on later runs. Each new session turns that id into an
 * OpenID token and exchanges the token with STS for role credentials. All cache reads and
 * refreshes go through a single lock, and withConfiguredEndpoint lets other clients in the package
 * honour the same endpoint override.
 */
package ch.dalsavex.central.framework.aws;

import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.tools.file.OsFileTools;

import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetIdResult;
import com.amazonaws.services.cognitoidentity.model.GetOpenIdTokenRequest;
import com.amazonaws.services.cognitoidentity.model.GetOpenIdTokenResult;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.model.AssumeRoleWithWebIdentityRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleWithWebIdentityResult;
import com.amazonaws.services.securitytoken.model.Credentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.time.Instant;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Authenticator {
  /**
   * Guards all cached static state below; refreshes run while holding it, so concurrent callers
   * wait for a single session creation.
   */
  private static final Object[] LOCK = new Object[0];
  private static final Logger log = LoggerFactory.getLogger(Authenticator.class);

  /**
   * Appended directly to the config path; no separator is added here.
   */
  private static final String FILENAME_ID_UNAUTH_STORE = "iduna1";
  private static final String ENDPOINT_KEY = "aws.endpoint";

  private static final String ACCOUNT_ID = "YOUR_AWS_ACCOUNT_ID";

  private static final String IDENTITYPOOL_UNAUTH = "YOUR_IDENTITY_POOL_ID";
  private static final String SESSION_NAME_UNAUTH = "CentralAppUnauth";
  private static final String ROLE_UNAUTH =
      "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE";

  private static String identityIdUnauth; // store for re-use of id
  /**
   * While the identity id is null, the next session creation also builds this client, so the two
   * are set up together.
   */
  private static AmazonCognitoIdentityClient amazonCognitoIdentityClient;
  private static Date sessionCredentialsExpirationUnauth;
  private static AWSSessionCredentials sessionCredentialsUnauth;

  /**
   * Get unauthorized credentials.
   */
  public static AWSSessionCredentials getSessionCredentialsUnauth() throws Exception {
    synchronized (LOCK) {
      // A failed refresh throws and leaves any earlier credentials and expiration in place.
      if (null != sessionCredentialsUnauth && null != sessionCredentialsExpirationUnauth) {
        if (credentialsValidUnauth()) {
          return sessionCredentialsUnauth;
        }
      }
      log.info("need to create new session");
      createSessionUnauth();
      return sessionCredentialsUnauth;
    }
  }

  /**
   * Requires a session to have been created, as it reads the expiration; credentials count as
   * valid only while more than 30 seconds remain, so expiring in 45 seconds gives true and in 20
   * seconds false.
   */
  public static boolean credentialsValidUnauth() {
    synchronized (LOCK) {
      return sessionCredentialsExpirationUnauth
          .after(Date.from(Instant.now().plusSeconds(30l)));
    }
  }

  /**
   * Called only while holding LOCK; it reads and writes the cached fields without locking itself.
   */
  private static void createSessionUnauth() throws Exception {
    try {
      if (null == identityIdUnauth) {
        amazonCognitoIdentityClient = withConfiguredEndpoint(new AmazonCognitoIdentityClient(new AnonymousAWSCredentials()));

        File idStore = new File(OsFileTools.getConfigPath64() + FILENAME_ID_UNAUTH_STORE);
        if (idStore.exists()) {
          log.info("Loading existing unauthorized id");
          try (BufferedReader br = new BufferedReader(new FileReader(idStore));) {
            // Only the first line of the file is taken as the id.
            identityIdUnauth = br.readLine();
          }
        } else {
          log.info("Getting new unauthorized id");
          GetIdRequest getIdRequest = new GetIdRequest();
          getIdRequest.setAccountId(ACCOUNT_ID);
          getIdRequest.setIdentityPoolId(IDENTITYPOOL_UNAUTH);
          GetIdResult getIdResult = amazonCognitoIdentityClient.getId(getIdRequest);
          identityIdUnauth = getIdResult.getIdentityId();
          // Persisting the new id makes later runs take the file branch instead of asking Cognito
          // again.
          idStore.createNewFile();
          idStore.setWritable(true);
          try (FileWriter fw = new FileWriter(idStore);) {
            fw.write(identityIdUnauth);
          }
        }
      }

      GetOpenIdTokenRequest tokenRequest = new GetOpenIdTokenRequest();
      tokenRequest.setIdentityId(identityIdUnauth);

      log.info("Getting openIdToken");
      // A fresh token is requested for every session, even when the id came from the file.
      GetOpenIdTokenResult getOpenIdTokenResult = amazonCognitoIdentityClient.getOpenIdToken(tokenRequest);

      AWSSecurityTokenService stsClient =
          withConfiguredEndpoint(new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials()));
      AssumeRoleWithWebIdentityRequest stsReq = new AssumeRoleWithWebIdentityRequest();
      stsReq.setRoleArn(ROLE_UNAUTH);
      stsReq.setWebIdentityToken(getOpenIdTokenResult.getToken());
      stsReq.setRoleSessionName(SESSION_NAME_UNAUTH);

      log.info("Assuming unauthorized role");
      AssumeRoleWithWebIdentityResult stsResp;
      try {
        stsResp = stsClient.assumeRoleWithWebIdentity(stsReq);
      } finally {
        stsClient.shutdown();
      }
      Credentials stsCredentials = stsResp.getCredentials();

      sessionCredentialsUnauth = new BasicSessionCredentials(stsCredentials.getAccessKeyId(),
          stsCredentials.getSecretAccessKey(), stsCredentials.getSessionToken());
      // This expiration drives credentialsValidUnauth and so decides when the next call rebuilds
      // the session.
      sessionCredentialsExpirationUnauth = stsCredentials.getExpiration();
      log.info("Timeout for session: {}", sessionCredentialsExpirationUnauth);
    } catch (Exception ex) {
      // Logs without the cause and rethrows the original exception unchanged.
      log.error("Obtaining unauthorized credentials failed");
      throw ex;
    }
  }

  /**
   * The setting {@code aws.endpoint}, where present, points a client at another endpoint than
   * its service's, e.g. a local service.
   */
  static <T extends AmazonWebServiceClient> T withConfiguredEndpoint(T client) {
    // Returns the same instance it was given, typed as the caller's concrete client, so it can
    // wrap a constructor call inline.
    if (ConfigManager.getConfig().containsKey(ENDPOINT_KEY)) {
      client.setEndpoint(ConfigManager.getConfig().getString(ENDPOINT_KEY));
    }
    return client;
  }
}
