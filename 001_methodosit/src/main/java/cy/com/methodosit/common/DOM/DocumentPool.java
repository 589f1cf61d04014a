package cy.com.methodosit.common.DOM;

import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.XML.MFormBuilder;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses XML documents and caches the MForm objects built from them per thread.
 */
public class DocumentPool {

    private static final Logger log = Logger.getLogger(DocumentPool.class);

    /** DocumentBuilder instance */
    private static final DocumentBuilder builder;

    /**
     * Each thread has its own cache, so the same form is built once per thread. Entries are never
     * evicted.
     */
    private static ThreadLocal<HashMap< String, MForm>> localDocs = new ThreadLocal<HashMap< String, MForm>>()
    {
        @Override
            protected HashMap< String, MForm> initialValue() {
            return new HashMap< String, MForm>();
        }
    };

    static {
        //create the document builder
        DocumentBuilder tempBuilder = null;
        // Either failure is only logged and leaves builder null.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            tempBuilder = factory.newDocumentBuilder();
        }
        catch (FactoryConfigurationError e) {
            log.error(e.toString());
        }
        catch (ParserConfigurationException e) {
            log.error(e.toString());
        }
        builder = tempBuilder;
    }

    /** Private contructor to prevent instantiation */
    private DocumentPool() {}

    /**
     * @param xmlFile
     * @return eg. getDocument("\\temp.xml");
     */
    public static Document getDocument(String xmlFile) {
        if (log.isInfoEnabled()) {
            log.info("XML file:" + xmlFile);
        }

        Document document = null;
        try {
            File f = new File(xmlFile);
            if (!f.exists()) {
                if (log.isInfoEnabled()) {
                    log.info("File " + xmlFile + " not found.");
                }
                return null;
            }

            if (!f.canRead()) {
                if (log.isInfoEnabled()) {
                    log.info("Cannot read file " + xmlFile);
                }
                return null;
            }
            // A DocumentBuilder is not safe for concurrent use, so all parsing in this class is
            // serialized on this one instance.
            synchronized (builder) {
                document = builder.parse(f);
            }
        }
        catch (SAXException e) {
            log.error(e.toString());
        }
        catch (IOException e) {
            log.error(e.toString());
        }
        // Null for a missing, unreadable or unparseable file. Parse and I/O errors are logged, not
        // thrown.
        return document;
    }

    /**
     * Get a MForm document from XML file
     * @param relativeXMLFile i.e. template/filename.xml
     * @param isReport is is for a report or not
     * @param useAltOutputForm use alternative output form from the output type's directory next to the form file
     * @param dictionary the language to use to resolve NLS strings etc
     * @param outputType the output format
     * @return the MForm created
     */
    public static MForm getMForm(String relativeXMLFile, boolean isReport, boolean useAltOutputForm, Dictionary dictionary, OutputType outputType) {
        MForm form = null;

        String absoluteXMLFile = null;
        String rootPath = Util.getRootPath();

        //check if we want to use a different xml for output
        if (useAltOutputForm && outputType != null) {
            File f = new File(rootPath + "/WEB-INF/xml/", relativeXMLFile);
            // For "template/filename.xml" this gives <root>/WEB-INF/xml/template/<XML directory of
            // the output type>/filename.xml.
            absoluteXMLFile = f.getParent() + "/" + outputType.getXMLDirectory() + "/" + f.getName();
            form = createMForm(absoluteXMLFile, relativeXMLFile, true, isReport, dictionary, outputType);
        }

        //no output form specified or we failed to get it
        if (form == null) {
            // Reached when no alternative was asked for or it could not be built, including when a
            // failed alternative was cached as null.
            absoluteXMLFile = rootPath + "/WEB-INF/xml/" + relativeXMLFile;
            form = createMForm(absoluteXMLFile, relativeXMLFile, true, isReport, dictionary, outputType);
        }

        if (form != null) {
            // Saving depends on the level of the "SaveDebugXML" logger, not on this class's own
            // logger.
            Logger debugLog = Logger.getLogger("SaveDebugXML");
            if (debugLog.isDebugEnabled()) {
                MFormBuilder.save(form, isReport);
            }
        }
        else {
            log.error("Could not open form " + relativeXMLFile);
        }

        return form;
    }

    /**
     * Get original MForm document from XML file without expansion.
     * @param relativeXMLFile i.e. template/filename.xml
     * @param dictionary the language to use to resolve NLS strings etc
     * @param outputType the output format
     * @return the MForm created
     */
    public static MForm getOriginalMForm(String relativeXMLFile, Dictionary dictionary, OutputType outputType) {
        String absoluteXMLFile = Util.getRootPath() + "/WEB-INF/xml/" + relativeXMLFile;
        return createMForm(absoluteXMLFile, relativeXMLFile, false, false, dictionary, outputType);
    }

    /**
     * Create MForm document for specified XML file. This method caches created MForms in memory and reuses them unless tracelevel = debug
     * @param absoluteXMLFile the absolute xml to open and parse
     * @param relativeXMLFile the relative xml (to be used as a form identifier)
     * @param expand whether the builder should expand the form
     * @param isReport if this is a report
     * @param dictionary the dictionary to use
     * @param outputType the output format
     * @return the created MForm or null if failed
     */
    private static MForm createMForm(String absoluteXMLFile, String relativeXMLFile, boolean expand, boolean isReport, Dictionary dictionary, OutputType outputType) {
        // No cache entry is written for an empty or null path.
        if (absoluteXMLFile == null || "".equals(absoluteXMLFile)) {
            return null;
        }

        MForm form = null;

        HashMap< String, MForm> documents = localDocs.get();

        //create cacheKey, if reports ensure that they are cached separately
        String cacheKey = (isReport ? "_REPORT" + absoluteXMLFile : absoluteXMLFile);
        // Example: a report with path "/r/WEB-INF/xml/a.xml", language "en" and no expansion gives
        // "_REPORT/r/WEB-INF/xml/a.xmlen_ORIGINAL". The output type is not part of the key, so for
        // one path and language the first build is reused for every output type. dictionary must
        // not be null.
        cacheKey += dictionary.getLanguage() + (expand ? "" : "_ORIGINAL");

        //if log is debug (traceLevel=debug) then do not cache but create a new one, else check if it is already cached
        if (!(log.isDebugEnabled())) {
            // containsKey is used because failed builds are cached as null, so a failure is
            // returned without retrying the file for the life of the thread. With debug enabled,
            // reads skip the cache, but the entry is still overwritten below.
            if (documents.containsKey(cacheKey)) {
                return documents.get(cacheKey);
            }
        }

        try {
            if (log.isDebugEnabled()) {
                log.debug("XML file " + absoluteXMLFile);
            }

            //check to see if the file exists
            File f = new File(absoluteXMLFile);
            if (!f.exists()) {
                if (log.isDebugEnabled()) {
                    log.debug("File " + absoluteXMLFile + " not found.");
                }
            }
            //check that it is a normal file
            else if (!f.isFile()) {
                if (log.isDebugEnabled()) {
                    log.debug("File " + absoluteXMLFile + " is not a normal file.");
                }
            }
            //check that we can read it
            else if (!f.canRead()) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot read file " + absoluteXMLFile);
                }
            }
            //try to build the MForm
            else {
                // The lock covers both parsing and MFormBuilder.build, so form building is
                // serialized across threads too.
                synchronized (builder) {
                    form = MFormBuilder.build(builder.parse(f), absoluteXMLFile, relativeXMLFile, expand, isReport, dictionary, outputType);
                }
            }
        }
        catch (SAXException e) {
            log.error(e.toString());
        }
        catch (IOException e) {
            log.error(e.toString());
        }
        catch (Exception e) {
            // Catches anything else thrown while building and logs the stack trace. The result
            // stays null and is cached.
            log.error(e.toString(), e);
        }

        //Put null form or newly created form in cache
        documents.put(cacheKey, form);

        return form;
    }

    /**
     * Validate against xsd
     * @param xmlFile
     * @return the empty string if ok else a description of the error
     */
    public static String validate(String xmlFile) {
        try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is loaded from a remote URL on every call, so validation needs network
            // access.
            Schema schema = schemaFactory.newSchema(new URL("http://forms.example/Form.xsd"));
            Validator validator = schema.newValidator();
            // The validator does not use builder. Holding its lock only serializes validation with
            // all parsing above.
            synchronized (builder) {
                // StreamSource(String) takes a system ID, so xmlFile must be something the parser
                // can resolve as a URI.
                validator.validate(new StreamSource(xmlFile));
            }
            // The empty string means valid. I/O errors return toString(), SAX errors only the
            // message.
            return ("");
        }
        catch (IOException e) {
            log.error(e.toString());
            return (e.toString());
        }
        catch (SAXException e) {
            log.error(e.toString());
            return (e.getMessage());
        }

    }
}
