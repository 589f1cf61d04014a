package cy.com.methodosit.common;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Respresents a dictionary. It is used usually for creation of <code>Message</code> for translating 
 * back end application messages. 
 * <p>
 * Dictionary class helps providing messages in various languages. To achive this there should be a suite of
 * dictionary files, one for each language wanted to be supported. Default name for this file is
 * <code>dictionary</code> and the above mentioned suite should be <code>dictionary</code>, <code>
 * dictionary_en</code>, <code>dictionary_fr</code>, <code>dictionary_jp</code>
 * <p>
 * If it is desired to use a dictionary with different name then the default one then this could be easily done
 * by specifying the new name in configuration file global.properties, entry: <code>Dictionary</code>
 * </p> 
 */
public class Dictionary {
    private static final Logger log = Logger.getLogger(Dictionary.class);
    private ResourceBundle bundle;
    private ResourceBundle globalBundle = null;
    private ResourceBundle formBundle = null;
    private String language;
    private Locale locale;
    private String formDictionary;
    private InnerDictionary innerDictionary;

    private static final String DICTIONARY = "dictionary";

    /**
     * Uses default localization file(s)
     */
    public Dictionary() {
        init(null);
    }

    /**
     * @param language ISO 639-1 language code
     */
    public Dictionary(String language) {
        init(language);
    }

    /**
     * Resolves the locale and picks the lookup strategy. An explicit language wins, then the
     * global Lang property, then the JVM default locale.
     */
    private void init(String language) {
        if ((language == null || "".equals(language))) {
            language = GlobalProperties.get(GlobalProperties.Lang);
        }
        // With no language configured anywhere, language holds the full locale string, such as
        // en_US, not a bare ISO 639-1 code.
        if (language == null) {
            locale = Locale.getDefault();
            language = locale.toString();
            this.language = language;
        } else {
            this.language = language;
            locale = Convert.toLocale(language);
        }
        // The default dictionary bundle is mandatory: if it cannot be found,
        // MissingResourceException leaves this method and the constructor fails.
        bundle = ResourceBundle.getBundle(DICTIONARY, locale);
        String globalDictionary = GlobalProperties.get(GlobalProperties.Dictionary);
        if (globalDictionary != null) {
            try {
                globalBundle = ResourceBundle.getBundle(globalDictionary, locale);
            } catch (MissingResourceException e){
                log.error(e.toString());
                innerDictionary = new SingleDictionary();
                return;
            }
            innerDictionary = new MergedDictionary();
        } else {
            innerDictionary = new SingleDictionary();
        }
    }

    /**
     * @param customFile custom dictionary file other than the default
     * @param language ISO 639-1 language code
     */
    public Dictionary(String customFile, String language) {
        // Does not read GlobalProperties. A customFile with no bundle throws
        // MissingResourceException out of the constructor.
        this.language = language;
        locale = Convert.toLocale(language);
        bundle = ResourceBundle.getBundle(DICTIONARY, locale);
        if (customFile != null) {
            globalBundle = ResourceBundle.getBundle(customFile, locale);
            innerDictionary = new MergedDictionary();
        } else {
            innerDictionary = new SingleDictionary();
        }
    }

    /**
     * Returns ISO 639-1 language code
     * @return language code
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Set language
     * @param language ISO 639-1 language code
     */
    public void setLanguage(String language) {
        this.language = language;
        locale = Convert.toLocale(language);
        // Overlays are cleared first so none from the previous language survives. Unlike init, a
        // missing global or form bundle here throws.
        globalBundle = null;
        formBundle = null;
        bundle = ResourceBundle.getBundle(DICTIONARY, locale);
        String globalDictionary = GlobalProperties.get(GlobalProperties.Dictionary);
        if (globalDictionary != null) {
            globalBundle = ResourceBundle.getBundle(globalDictionary, locale);
        }
        if (formDictionary != null) {
            formBundle = ResourceBundle.getBundle(formDictionary, locale);
        }
        // MergedDictionary is needed as soon as either overlay exists.
        if ((globalBundle == null) && (formBundle == null)) {
            innerDictionary = new SingleDictionary();
        } else {
            innerDictionary = new MergedDictionary();
        }
    }

    /**
     * Used internally when constructing <code>Message</code>.
     * @param formDictionary used for overriding default dictionary
     */
    public void addFormDictionary(String formDictionary) {
        // A null name changes nothing. If the bundle is missing, the form overlay is dropped
        // silently and the current lookup strategy is kept.
        if (formDictionary != null) {
            this.formDictionary = formDictionary;
            try {
                formBundle = ResourceBundle.getBundle(formDictionary, locale);
                innerDictionary = new MergedDictionary();
            } catch (MissingResourceException e) {
                this.formDictionary = null;
                formBundle = null;
            }
        }
    }

    /**
     * Returns translated string of <code>key</code> parameter for the dictionary language.
     * If <code>key</code> is not found, parameter key is returned.
     * @param key string message to be translated
     * @return the translated string
     */
    public String getString(String key) {
        // Null and empty keys yield an empty string without any bundle lookup.
        if (key == null) {
            return "";
        }
        if ("".equals(key)) {
            return "";
        }
        return innerDictionary.getString(key);
    }

    private interface InnerDictionary {
        String getString(String key);
    }

    private class SingleDictionary implements InnerDictionary{
        @Override
        public String getString(String key) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                return key;
            }
        }
    }

    /**
     * Precedence is the form dictionary, then the global dictionary, then the default dictionary,
     * and finally the key itself.
     */
    private class MergedDictionary implements InnerDictionary {
        @Override
        public String getString(String key) {
            if ((formBundle != null) && formBundle.containsKey(key)) {
                return formBundle.getString(key);
            } else if ((globalBundle != null) && globalBundle.containsKey(key)) {
                return globalBundle.getString(key);
            }
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            } else {
                return key;
            }
        }
    }

}
