package cy.com.methodosit.common.properties;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <P>PropertyReader implementation reads values from properties files.</P>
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
public class PropertyReader extends AbstractServerDataReader { // NO_UCD
	/**
	 * Each property of the loaded file is one row, with columns "name" and "value". row stays -1
	 * until the first next().
	 */
	private static final Logger log = Logger.getLogger(PropertyReader.class);
	private Properties properties;
	private String filename;
	private Enumeration<String> propertyNames;
	private String currentProperty = "";
	private int row = -1;

	/**
	 * @see DataReader#close()
	 */
	@Override
	public void close() throws BackEndException {
	}

	/**
	 * @see DataReader#isClosed()
	 */
	@Override
	public boolean isClosed() {
		return false;
	}

	/**
	 * @see DataReader#retrieve(int, int)
	 */
	@Override
	public void retrieve(int fromRow, int rowsPerPage)
			throws BackEndException {
		this.properties = new Properties();
		ClientData clientData = context.getClientData();
		try {
			this.filename = clientData.getParameter("s", "filename", 0);
			if ((filename == null) || ("".equals(filename))) {
				log.warn("filename=null");
				throw new BackEndException("No file specified");
			}
			// Resolved under the root path's WEB-INF/classes, which is also the base for the check
			// below.
			filename = "WEB-INF/classes/" + filename;
			filename = new File(Util.getRootPath(), filename).getAbsolutePath();
			// the requested file must stay inside WEB-INF/classes
			String basePath = new File(Util.getRootPath(), "WEB-INF/classes").getCanonicalPath();
			// Canonical paths resolve ".." and links before comparing. Appending the separator
			// stops a sibling such as WEB-INF/classes2 from passing, and rejects the base
			// directory itself.
			if (!new File(filename).getCanonicalPath().startsWith(basePath + File.separator)) {
				log.warn("filename outside WEB-INF/classes");
				throw new BackEndException("Invalid file specified");
			}
			log.debug(filename);
			//TODO: Use cache and need to save after the last use of the file
			try (FileInputStream stream = new FileInputStream(new File(filename))) {
				this.properties.load(stream);
			}
			// The names include any defaults of the Properties object and come in no guaranteed
			// order.
			this.propertyNames = (Enumeration<String>) this.properties
					.propertyNames();
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	/**
	 * @see DataReader#setMRecordSet(MRecordset)
	 */
	@Override
	public void setMRecordSet(MRecordset recordset) {
	}

	/**
	 * @see DataReader#getConvertedValue(MControl)
	 */
	@Override
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getName());
	}

	/**
	 * @see DataReader#getStatus()
	 */
	@Override
	public RowStatus getStatus() throws BackEndException {
		return new RowStatus();
	}

	/**
	 * @see DataReader#getValue(String)
	 */
	@Override
	public String getValue(String columnName) throws BackEndException {
        if  ("name".equals(columnName)) {
            return this.currentProperty;
        }  else if  ("value".equals(columnName)) {
            return this.properties.getProperty(this.currentProperty);
        }
        return null;
	}

	/**
	 * @see DataReader#hasMoreData()
	 */
	@Override
	public boolean hasMoreData() throws BackEndException {
		return false;
	}

	/**
	 * @see DataReader#next()
	 */
	@Override
	public boolean next() throws BackEndException {
		if (this.propertyNames.hasMoreElements()) {
            this.currentProperty = this.propertyNames.nextElement();
            row++;
			return true;
		} else {
            // Cleared after the last row, so "name" no longer reports the final property.
            this.currentProperty = "";
			return false;
		}
	}

	/**
	 * @see DataReader#reset()
	 */
	@Override
	public void reset() throws BackEndException {
		// Restarts from the properties already loaded without rereading the file. retrieve must
		// have run first, as only it sets properties.
		this.propertyNames = (Enumeration<String>) this.properties
				.propertyNames();
		row = -1;
	}

	/**
	 * @see DataReader#getRow()
	 */
	@Override
	public int getRow() {
		return row;
	}

	/**
	 * @see DataReader#setMaxRowsToRetrieve(int)
	 */
	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve)
			throws BackEndException {
	}

}
