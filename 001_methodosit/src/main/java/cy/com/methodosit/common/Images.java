package cy.com.methodosit.common;

import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Wrapper to help easily access images defined in <code>images.properties</code>
 */
public class Images {

    private Images () {
    }

    private static final Logger log = Logger.getLogger(Images.class);

    /**
     * key for expand image
     */
    public static final String EXPAND;
    /**
     * key for fold image
     */
    public static final String FOLD;

    /**
     * key for help image
     */
    public static final String HELP;

    /**
     * key for error image
     */
    public static final String ERROR;

    /**
     * key for warn image
     */
    public static final String WARN;

    /**
     * key for ok image
     */
    public static final String OK;

    /**
     * key for favicon image
     */
    public static final String FAVICON;

    /**
     * key for application logo image
     */
    public static final String LOGO;

    /**
     * key for pdf image
     */
    public static final String PDF;
    /**
     * key for spreadsheet image
     */
    public static final String SPREADSHEET;
    /**
     * key for xml image
     */
    public static final String XML;

    /**
     * key for search image
     */
    public static final String SEARCH;

    /**
     * key for grabber find image
     */
    public static final String GRABBERFIND;

    /**
     * key for grabber clear image
     */
    public static final String GRABBERCLEAR;

    /**
     * key for close image
     */
    public static final String CLOSE;

    private static final String IMAGES_PROPERTIES = "images";
    /**
     * Stays null when images.properties is absent, and every key then maps to images/<key>.png.
     */
    private static ResourceBundle bundle = null;
    private static File propertyFile = null;

    static {
        try {
            bundle = ResourceBundle.getBundle(IMAGES_PROPERTIES);
        } catch (MissingResourceException e) {
            if (log.isDebugEnabled()) {
                log.debug("images: " + e.toString());
            }
        }
        // Must run after the bundle load above, since get() reads it. The values are fixed at
        // class initialisation.
        ERROR = get("error");
        EXPAND = get("expand");
        FOLD = get("fold");
        HELP = get("help");
        OK = get("ok");
        WARN = get("warn");
        FAVICON = get("favicon");
        LOGO = get("logo");
        PDF = get("pdf");
        SPREADSHEET = get("spreadsheet");
        XML = get("xml");
        SEARCH = get("search");
        GRABBERFIND = get("grabberFind");
        GRABBERCLEAR = get("grabberClear");
        CLOSE = get("close");
    }

    /**
     * Returns path to image for key <code>key</code>
     * @param key Key for which path to image should be returned
     * @return path to image for key <code>key</code>
     */
    public static String get(String key) {
        if (bundle == null) {
            // Fallback path: get("help") gives images/help.png. The same path is used for a key
            // missing from the bundle.
            return "images/" + key + ".png";
        }
        try {
            String file = bundle.getString(key);
            if (file != null) {
                file = file.trim();
            }
            return file;
        } catch (MissingResourceException e) {
            if (log.isDebugEnabled()) {
                log.debug("images: get("+key+") MissingResourceException.");
            }
            return "images/" + key + ".png";
        }
    }

    /**
     * Uses only the text after the first underscore, if there is one, and adds _DISABLED for
     * read-only icons. For example, findIcon("btn_save", true) looks up save_DISABLED, and "a_b_c"
     * uses just b. name must not be null.
     */
    public static String findIcon(String name, boolean readOnly) {
        String[] parts = name.split("_");
        if (parts.length > 1) {
            return get(parts[1]+(readOnly?"_DISABLED":""));
        }
        return get(name+(readOnly?"_DISABLED":""));
	}
}
