package ch.dalsavex.central.framework;

import ch.dalsavex.tools.file.OsFileTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.ImmutableConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.FileBasedBuilderParameters;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.ClasspathLocationStrategy;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class for managing all configurations.
 * There are 3 configurations:
 * <ul>
 * <li> The "public" settings file, which is writable at runtime and contains
 * all settings a user can change or the application wants to preserve</li>
 * <li> An encrypted "obfuscated" settings file.</li>
 * <li>  A "dev" config.
 * Entries in this configuration
 * overwrite the other settings</li>
 * </ul>
 * To access a set of configurations, use addReadOnlyConfig() and getConfig().
 * Both return an immutable version the "composite" configuration containing all configs.
 * 
 *
 */
public class ConfigManager {

    /**
     * Location of public config file.
     */
    public static final String PUBLIC_CONFIG_FILE_PATH = OsFileTools.getConfigPath64() + "settings.config";

    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);
    private static final Object[] LOCK = new Object[0];

    private static ConfigManager instance = null;
    private static final File publicConfigFile = new File(PUBLIC_CONFIG_FILE_PATH);
    private final static File obfuscatedConfigFile = new File(OsFileTools.getConfigPath64(), "internalsettings.config");
    private final static File devConfigFile = new File(OsFileTools.getConfigPath64(), "dev.config");

    private final Configuration publicSettings;
    private final Configuration obfuscatedSettings;
    private final CompositeConfiguration cc;
    private final FileBasedConfigurationBuilder<PropertiesConfiguration> publicSettingsBuilder;
    private FileHandler obfuscatedFileHandler;

    // placeholder key
    private final byte[] encodedKeyVersion110 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final byte[] iv = new byte[]{107, -104, 18, -1, 13, 19, -31, -45};

    /**
     * Save a value to the public config. Use this method sparingly and only for
     * non-critical data since this performs write access to the disk. Use
     * addReadOnlyConfig + getConfig if only persistent access should be
     * provided.
     *
     * @param key
     * @param value
     */
    public static void saveValueToPublicConfig(String key, Object value) {
        checkInitialization();
        instance.publicSettings.setProperty(key, value);
        //persist data
        savepublicSettings();
    }

    /**
     * Adds a new value to an existing key
     *
     * @param key
     * @param value
     */
    public static void addValueToKeyPublicConfig(String key, Object value) {
        checkInitialization();
        instance.publicSettings.addProperty(key, value);
        //persist data
        savepublicSettings();
    }

    /**
     * Adds a value to the child of the Obfuscated config.
     * Any Changes are persisted directly to disk.
     *
     * @param key   the key
     * @param value the value
     */
    public static void addValueToKeyObfuscatedConfig(String key, Object value) {
        checkInitialization();
        instance.obfuscatedSettings.addProperty(key, value);
        //persist
        saveObfuscatedSetttings();
    }

    /**
     * Save a value to the obfuscated config. Use this method sparingly and only
     * for
     * non-critical data since this performs write access to the disk. Use
     * addReadOnlyConfig + getConfig if only persistent access should be
     * provided.
     *
     * @param key   the key
     * @param value the value
     */
    public static void saveValueToObfuscatedConfig(String key, Object value) {
        checkInitialization();
        instance.obfuscatedSettings.setProperty(key, value);
        saveObfuscatedSetttings();
    }

    /**
     * Load a configfile from classpath by resourcename.
     * The resource will be available in all subsequent calls to getConfig().
     *
     * @param ressourcename the name of the ressource file
     * @param listDelimiter the character which is used as a delimiter for
     *                      list values
     * @return returns the config of this file
     */
    public static ImmutableConfiguration addReadOnlyConfig(String ressourcename, char listDelimiter) {
        checkInitialization();
        Configuration config = loadFromClasspath(ressourcename, listDelimiter);

        instance.cc.addConfiguration(config);
        return getConfig();
    }

    /**
     * Load a configfile with a ";" list delimiter from classpath by resourcename
     *
     * @param ressourcename the name of the ressource file
     * @return returns the config of this file
     * @see
     * #addReadOnlyConfig(java.lang.String, char)
     */
    public static ImmutableConfiguration addReadOnlyConfig(String ressourcename) {
        return addReadOnlyConfig(ressourcename, ';');
    }

    /**
     * Returns a configuration of all available data. Always returns the same
     * instance and is reloaded when a new file is added.
     *
     * @return an immutable configuration
     */
    public static ImmutableConfiguration getConfig() {
        checkInitialization();
        return instance.cc;
    }

    /**
     * Returns a configuration of all available data.
     *
     * @param subsetPrefix
     * @return an immutable configuration starting with subsettPrefix
     */
    public static ImmutableConfiguration getConfig(String subsetPrefix) {
        return getConfig().immutableSubset(subsetPrefix);

    }

    private static void checkInitialization() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
    }

    /**
     * loades a new settings config
     *
     * @param resourcename  the name of the resource file
     * @param listDelimiter the character which is used as a delimiter for
     *                      list values
     * @return returns a new config
     */
    private static Configuration loadFromClasspath(String resourcename, char listDelimiter) {//load config with builder
        FileBasedConfigurationBuilder<PropertiesConfiguration> internalconfigBuilder
                = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(new Parameters()
                        .fileBased()
                        .setLocationStrategy(new ClasspathLocationStrategy())
                        .setFileName(resourcename)
                        .setThrowExceptionOnMissing(true)
                        .setEncoding("UTF-8")
                        .setListDelimiterHandler(new DefaultListDelimiterHandler(listDelimiter))
                );
        return getConfigOrEmpty(internalconfigBuilder);
    }

    private static Configuration getConfigOrEmpty(FileBasedConfigurationBuilder<PropertiesConfiguration> builder) {
        try {
            return builder.getConfiguration();
        } catch (ConfigurationException e) {
            logger.info("failed to read config {}", builder.getFileHandler().getFileName());
            return new PropertiesConfiguration();
        }
    }

    /**
     * persists obfuscated settings
     */
    private static void saveObfuscatedSetttings() {
        if (instance.obfuscatedFileHandler != null) {
            try {
                OutputStream os = instance.getObfuscatedOutputStream(obfuscatedConfigFile);
                instance.obfuscatedFileHandler.save(os);
                os.close();
            } catch (ConfigurationException | IOException | GeneralSecurityException e) {
                logger.warn("failed to save obfuscated config", e);
            }
        }
    }

    /**
     * persists public settings
     */
    private static void savepublicSettings() {
        try {
            instance.publicSettingsBuilder.save();
        } catch (ConfigurationException e) {
            logger.warn("failed to save public setting", e);
        }
    }

    private ConfigManager() {

        if (!publicConfigFile.exists()) {
            logger.warn("no public config file found in {}", publicConfigFile.getParent());
            try {
                publicConfigFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!obfuscatedConfigFile.exists()) {
            logger.warn("no obfuscated config file found in {}", obfuscatedConfigFile.getParent());
            try {
                obfuscatedConfigFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        //config for public settings file
        publicSettingsBuilder = loadPublicConfig(publicConfigFile, true);
        publicSettings = getConfigOrEmpty(publicSettingsBuilder);
        obfuscatedSettings = loadObfuscatedConfig(obfuscatedConfigFile);
        Configuration devConfig = getConfigOrEmpty(loadPublicConfig(devConfigFile, false));

        cc = new CompositeConfiguration();
        //order matters here; earlier configs take precedence over later ones
        cc.addConfiguration(devConfig);
        cc.addConfiguration(publicSettings);
        cc.addConfiguration(obfuscatedSettings);
        cc.setThrowExceptionOnMissing(true);

        if (publicSettings.isEmpty()) {
            logger.info("public settings are empty");
        }
        if (obfuscatedSettings.isEmpty()) {
            logger.info("private settings are empty");
        }
        if (!devConfig.isEmpty()) {
            logger.info("overriding config with dev config in {} with:\n{}", devConfigFile.getAbsolutePath(), configToString(devConfig));
        }
    }

    private FileBasedConfigurationBuilder<PropertiesConfiguration> loadPublicConfig(File configFile, boolean useSynchronizer) {
        FileBasedBuilderParameters fileparams = new Parameters()
                .fileBased()
                .setFile(configFile)
                .setThrowExceptionOnMissing(true)
                .setEncoding("UTF-8");
        if (useSynchronizer) {
            fileparams.setSynchronizer(new ReadWriteSynchronizer());
        }

        return new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
                .configure(fileparams);
    }

    private FileBasedConfiguration loadObfuscatedConfig(File obfuscatedConfigFile) {
        FileBasedBuilderParameters fileparams = new Parameters()
                .fileBased()
                .setThrowExceptionOnMissing(true)
                .setEncoding("UTF-8")
                .setSynchronizer(new ReadWriteSynchronizer());

        FileBasedConfigurationBuilder<PropertiesConfiguration> builder
                = new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class).configure(fileparams);

        try {
            //load your config
            FileBasedConfiguration obfuscatedConfigBuilder = builder.getConfiguration();
            //file handler to stream the decrypted content into the config
            obfuscatedFileHandler = new FileHandler(obfuscatedConfigBuilder);
            // decrypt obfuscated file
            Key key = new SecretKeySpec(encodedKeyVersion110, "DESede");
            Cipher tripleDES = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            tripleDES.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            InputStream istream = new CipherInputStream(new BufferedInputStream(new FileInputStream(obfuscatedConfigFile)), tripleDES);
            obfuscatedFileHandler.load(istream);
            return obfuscatedConfigBuilder;
        } catch (Exception ex) {
            logger.warn("failed to load internal config");
            return new PropertiesConfiguration();
        }

    }

    /**
     * Get an encrypting output stream
     *
     * @param obfuscatedConfigFile which file to write to
     * @return an correctly encrypting stream
     * @throws IOException
     * @throws GeneralSecurityException
     */
    private OutputStream getObfuscatedOutputStream(File obfuscatedConfigFile) throws IOException, GeneralSecurityException {
        Key key = new SecretKeySpec(encodedKeyVersion110, "DESede");
        Cipher tripleDES = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        tripleDES.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(this.iv));
        return new CipherOutputStream(new BufferedOutputStream(
                new FileOutputStream(obfuscatedConfigFile)), tripleDES);
    }

    /**
     * print out all values in a config
     *
     * @param config
     * @return a string containing all
     */
    private String configToString(ImmutableConfiguration config) {
        StringBuilder sb = new StringBuilder(500);
        Iterator<String> keys = config.getKeys();
        keys.forEachRemaining(key -> {
            sb.append(key).append(" = ").append(config.getString(key)).append("\n");
        });
        sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }
}
