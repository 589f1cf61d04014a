package cy.com.methodosit.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This class implements reading form data from the client tier. Its
 * responsibility is to pick the fields data from requests and store them in a
 * ClientData
 */
public class ClientDataImpl extends AbstractClientData {
    /**
     * Starts with no session data; getSessionData creates an empty one on first use.
     */
    public ClientDataImpl() {
    }


    /**
     * Creates a clientData with the session data, language, locale and
     * converter of initFrom
     *
     * @param initFrom
     *
     */
    public ClientDataImpl(ClientData initFrom) {
        // Only session data, lang, locale and converter are carried over; no table data or other
        // parameters are. The session data object is shared with initFrom, not copied.
        setSessionData(initFrom.getSessionData());
        setParameter("lang", initFrom.getParameter("lang"));
        setParameter("locale", initFrom.getParameter("locale"));
        setConverter(initFrom.getConverter());
    }

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(ClientDataImpl.class);
    private SessionData sessionData = null;

    public String getServletPath() {
        // Always throws, whatever the state of the instance.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Return the SessionData
     *
     * @return
     */
    @Override
    public SessionData getSessionData() {
        // Lazily creates an empty SessionData, so this never returns null, even after
        // setSessionData(null).
        if (sessionData == null) {
            sessionData = new SessionData("");
        }
        return sessionData;
    }

    /**
     * Set the SessionData
     *
     * @param sessionData
     */
    @Override
    public void setSessionData(SessionData sessionData) {
        this.sessionData = sessionData;
    }


    @Override
    public void addParametersFromURLString(String url) {
        super.addParametersFromURLString(url);
    }



    /**
     * Is this ClientData can upload files?
     *
     * @return
     */
    @Override
    public boolean isUploadFileCapable() {
        // There is no request to take files from. All upload getters return null and both save
        // methods do nothing.
        return false;
    }

    /**
     * Return a file associated with the table,field,row tuple
     *
     * @param table
     * @param field
     * @param rowNum
     * @return
     * @throws java.io.IOException
     */
    @Override
    public InputStream getUploadedFile(String table, String field, int rowNum) throws IOException {
        return null;
    }

    /**
     * Return a file associated with the field
     *
     * @param name
     * @return
     * @throws java.io.IOException
     */
    @Override
    public InputStream getUploadedFile(String name) throws IOException {
        return null;

    }

    /**
     * Return the filename uploaded for the table,field,row tuple
     *
     * @param table
     * @param field
     * @param rowNum
     * @return
     * @throws java.io.IOException
     */
    @Override
    public String getUploadedFileName(String table, String field, int rowNum) throws IOException {
        return null;
    }

    /**
     * Return the filename uploaded for the tuple
     *
     * @param name
     * @return
     * @throws java.io.IOException
     */
    @Override
    public String getUploadedFileName(String name) throws IOException {
        return null;
    }

    /**
     * Save the uploaded file associated with the table,field ,row tuple to
     * file.
     *
     * @param table
     * @param field
     * @param rowNum
     * @param file
     * @throws java.io.IOException
     */
    @Override
    public void SaveUploadedFile(String table, String field, int rowNum, File file) throws IOException {
    }

    /**
     * Save the uploaded file associated with the name to file.
     *
     * @param name
     * @param file
     * @throws java.io.IOException
     */
    @Override
    public void SaveUploadedFile(String name, File file) throws IOException {
    }

    /**
     * The method must be implemented only for deep debug!
     */
    @Override
    public void dumpParameters() {
        log.error("ClientDataImpl:Not implemented yet!");
    }

}
