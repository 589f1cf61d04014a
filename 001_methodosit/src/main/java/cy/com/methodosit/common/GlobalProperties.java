package cy.com.methodosit.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Wrapper to help easily access global properties.
 * The usual place to store <code>Global properties</code> is a file with name global.properties in WEB-INF\classes
 */
public class GlobalProperties {

    private static final Logger log = Logger.getLogger(GlobalProperties.class);
    public static final String DefaultXMLFile = "DefaultXMLFile";
    public static final String HeaderFile = "HeaderFile";
    public static final String InitSessionDataClass = "InitSessionDataClass";
    public static final String MenuDataClass = "MenuDataClass";
    public static final String AuthClass = "AuthClass";
    public static final String LoginDatabaseURL = "LoginDatabaseURL";
    public static final String Lang = "Lang";
    public static final String Locale = "Locale";
    public static final String Dictionary = "Dictionary";
    public static final String ShowExportCSV = "ShowExportCSV";
    public static final String ShowExportXML = "ShowExportXML";
    public static final String ShowExportPDF = "ShowExportPDF";
    public static final String ShowExportPrint = "ShowExportPrint";
    public static final String Application = "Application";
    public static final String ApplicationCode = "ApplicationCode";
    public static final String UseAutoIncreament = "UseAutoIncreament";
    public static final String NeedsAutoCommit = "NeedsAutoCommit";

    public static final String MessageDigestAlgorithm = "MessageDigestAlgorithm";
    public static final String ButtonsAppearance = "ButtonsAppearance";
    public static final String CSRF_ProtectionLevel = "CSRF_ProtectionLevel";
    private static final String GLOBAL_PROPERTIES = "global";
    /**
     * Stays null when no global bundle is on the classpath. get() then answers only from system
     * properties and reference parameters.
     */
    private static ResourceBundle bundle = null;
    private static File propertyFile = null;
    /**
     * Must be initialised above the static block, because static initialisers run in textual order
     * and loadRefParameters uses this map.
     */
    private static Map<String, String> refParam = new HashMap<>();
    static {
        try {
            bundle = ResourceBundle.getBundle(GLOBAL_PROPERTIES);
        } catch (MissingResourceException e) {
            if (log.isDebugEnabled()) {
                log.debug("GlobalProperties: " + e.toString());
            }
        }
        // reference parameters are loaded only when no JSON_URL is configured
        if (bundle != null && !bundle.containsKey("JSON_URL") && System.getProperty("JSON_URL") == null) {
            loadRefParameters();
        }
    }

    /**
     * Returns value of key <code>key</code> or null if it is not defined 
     * @param key key for which the value should be returned
     * @return value of key <code>key</code>
     */
    public static String get(String key) {
        // Lookup order is JVM system property, then reference parameters, then the properties
        // bundle. Only the bundle value is trimmed.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        // A reference parameter stored with a null value returns null without falling back to the
        // bundle.
        if (refParam.containsKey(key)) {
            return refParam.get(key);
        } else if (bundle != null && bundle.containsKey(key)) {
            value = bundle.getString(key);
            if (value != null) {
                value = value.trim();
            }
            return value;
        } else if (log.isDebugEnabled()) {
            log.debug("GlobalProperties: get("+key+") MissingResourceException.");
        }
        return null;
    }

    /**
     * Finds and returns value of key <code>key</code> in specified properties file
     * @param key Key for which the value should be returned
     * @param file Properties file to search value for the specified key. Extension should not be
     * specified. Usually all properties files are located in WEB-INF\classes
     * @return Value of key <code>key</code> in specified properties file
     */
    public static String get(String key, String file) {
        ResourceBundle b;
        try {
            // Reads the named bundle directly, so system properties and reference parameters are
            // not consulted here. Returns null if the file or the key is missing.
            b  = ResourceBundle.getBundle(file);
        } catch (MissingResourceException e) {
            log.warn("GlobalProperties: " + e.toString());
            return null;
        }
        try {
            String value = b.getString(key);
            if (value != null) {
                value = value.trim();
            }
            return value;
        } catch (MissingResourceException e) {
            if (log.isDebugEnabled()) {
                log.debug("GlobalProperties: get("+key+") from "+ file + ". MissingResourceException.");
            }
            return null;
        }
    }

    /**
     * Loads the <code>props</code> file from the specified <code>path</code>
     * @param path The place where the file is located
     */
    public static synchronized void setLoadingPath(String path) {
        try {
            // Expects the web application root and reads path/WEB-INF/classes/global.properties.
            // propertyFile is set before opening, so reset() later uses this file even if this
            // load failed. On failure the previous bundle stays.
            propertyFile = new File(path+"/WEB-INF/classes", GLOBAL_PROPERTIES+".properties");
            FileInputStream f = new FileInputStream(propertyFile);
            bundle  = new PropertyResourceBundle(f);
            f.close();
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("GlobalProperties: " + e.toString());
            }
        }
    }

    /**
     * Resets the default property file, if the file has been changed then it can be loaded
     * again by using this method
     */
    public static synchronized void reset() {
        // Reloads from the file given to setLoadingPath if there was one, otherwise from the
        // classpath. Reference parameters are not reloaded.
        try {
            if (propertyFile != null) {
                FileInputStream f = new FileInputStream(propertyFile);
                bundle  = new PropertyResourceBundle(f);
                f.close();
            } else {
                try {
                  bundle = ResourceBundle.getBundle(GLOBAL_PROPERTIES);
                } catch (MissingResourceException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("GlobalProperties: " + e.toString());
                    }
                }
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("GlobalProperties: " + e.toString());
            }
        }
    }

    /**
     * Replaces all reference parameters with the name/value rows of table d from
     * ref_param_load.xml.
     */
    public static synchronized void loadRefParameters() {
        log.debug("loading ref_parameter");
        try {
            // Cleared before loading, so if retrieval reports errors or throws BackEndException
            // the map stays empty and get() falls back to the bundle.
            refParam.clear();
            MetaWareJContext context = Processor.retrieve(new SessionData("someUser"),"ref_param_load.xml");
            if (!context.getMessages().hasErrors()) {
                ClientDataReader paramData = new ClientDataReader(context,"d");
                while (paramData.next()) {
                    refParam.put(paramData.getString("name"),paramData.getString("value"));
                }
            }
        } catch (BackEndException e) {
        }
    }

}
