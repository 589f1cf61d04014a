/*
 * Replaces a properties file with the name/value rows of form table "d". doTransaction takes the
 * filename request parameter and resolves it under WEB-INF/classes of the root path. It refuses
 * any path whose canonical form falls outside that folder. It then collects every non-deleted row
 * into a fresh Properties object and stores it over the file. The other writer callbacks do
 * nothing, and checkUnique always returns -1.
 */
package cy.com.methodosit.common.properties;

import cy.com.methodosit.common.AbstractServerDataWriter;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.DataReader;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <P>PropertyWriter implementation writes values to properties files.</P>
 * 
 * The parameters for the table d are:
 * <DL>
 * <DT>name</DT><DD>The property name</DD>
 * <DT>value</DT><DD>The property value</DD>
 * </DL>
 * <P>The following parameters are required in the HTTP request.</P>
 * <DL>
 * <DT>filename</DT><DD>The filename of the properties (with path, e.g. css/ or images/)</DD>
 * </DL>
 */
public class PropertyWriter extends AbstractServerDataWriter { // NO_UCD
	private static final Logger log = Logger.getLogger(PropertyWriter.class);
    private ClientData clientData;

    private Message messages;

    private MForm mForm;

    private Dictionary dictionary;

    /**
     * @see DataWriter#doTransaction()
     */
    @Override
    public void doTransaction() throws BackEndException {
        // Starts empty rather than loading the file, so any property not submitted in the form
        // disappears from the file.
        Properties properties = new Properties();
        clientData = context.getClientData();
        mForm = context.getMForm();
		try {
			String filename = clientData.getParameter("s", "filename", 0);
			// A missing or empty parameter stops the call before any file is touched.
			if ((filename == null) || ("".equals(filename))) {
				log.warn("filename=null");
				throw new BackEndException("No file specified");
			}
			filename = "WEB-INF/classes/" + filename;
			filename = new File(Util.getRootPath(), filename).getAbsolutePath();
			// the requested file must stay inside WEB-INF/classes
			String basePath = new File(Util.getRootPath(), "WEB-INF/classes").getCanonicalPath();
			// The canonical path resolves ".." segments, so "../web.xml" becomes WEB-INF/web.xml
			// and is rejected. The appended separator stops a sibling folder such as "classesX"
			// from passing the prefix test.
			if (!new File(filename).getCanonicalPath().startsWith(basePath + File.separator)) {
				log.warn("filename outside WEB-INF/classes");
				throw new BackEndException("Invalid file specified");
			}
			log.debug(filename);
			DataReader reader = new ClientDataReader(context, mForm
					.getTableByName("d"));
			while (reader.next()) {
				// Deleted rows are skipped and so are absent from the stored file; two rows with
				// the same name leave the later value.
				if (!reader.isRowDeleted()) {
					properties.setProperty(reader.getString("name"), reader
							.getString("value"));
				}
			}
			FileOutputStream stream = new FileOutputStream(new File(filename));
			// store writes the given comment and a timestamp line, escapes special characters, and
			// lists entries in no guaranteed order.
			properties.store(stream, "  Modified from MetaWareJ");
			stream.close();
		} catch (IOException e) {
			log.error(e.toString());
			// I/O failures, including a file that cannot be opened for writing, reach the caller
			// as BackEndException.
			throw new BackEndException(e);
		}
    }

	/**
	 * @see DataWriter#createStatements(cy.com.methodosit.common.Meta.MUpdate)
	 */
	@Override
	public void createStatements(MUpdate updateEl) {
	}

	/**
     * @see DataWriter#beforeUpdate()
     */
    @Override
    public void beforeUpdate() throws BackEndException {
    }

    /**
     * @see DataWriter#afterUpdate()
     */
    @Override
    public void afterUpdate() throws BackEndException {
    }

    /**
     * @see DataWriter#calculate()
     */
    @Override
    public void calculate() throws BackEndException {
    }

    /**
     * @see DataWriter#check(String, MUpdateColumnCheck, String)
     */
    @Override
    public void check(String mainTable, MUpdateColumnCheck checkEl,
            String columnParameter) throws BackEndException {
    }

    /**
     * @see DataWriter#checkUnique(String, String, String, String, int)
     */
    @Override
    public int checkUnique(String updateTableName, String keyColumnName,
            String keyParameterName, String keyParameterValue, int idValue)
            throws BackEndException {
        // Always -1; no uniqueness check is made against the file.
        return -1;
    }

    /**
     * @see DataWriter#commit()
     */
    @Override
    public void commit() throws BackEndException {
    }

    /**
     * @see DataWriter#endTransaction()
     */
    @Override
    public void endTransaction() throws BackEndException {
    }

    /**
     * @see DataWriter#connect(Object)
     */
    @Override
    public Object connect(Object obj) throws BackEndException {
		// No connection object; the file is opened directly in doTransaction.
		return null;
	}

	/**
     * @see DataWriter#rollback()
     */
    @Override
    public void rollback() {
    }

    /**
     * @see DataWriter#setAutoKeys(MUpdate, String)
     */
    @Override
    public void setAutoKeys(MUpdate updateEl, String columnName)
            throws BackEndException {
    }

    /**
     * @see DataWriter#startTransaction()
     */
    @Override
    public void startTransaction() throws BackEndException {
    }
}
