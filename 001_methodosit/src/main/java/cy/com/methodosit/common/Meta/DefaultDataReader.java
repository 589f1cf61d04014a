/*
 * Serves the default values of an MTable's controls as if they were rows read from a data source.
 * next() walks row numbers up to the table's default record count. Each value is the control's
 * default value. A default starting with an underscore is resolved through the client data or the
 * table's MFilter. Typed getters parse that string with a converter. A context must be set,
 * through the constructor or setContext, before underscore defaults can be resolved. Row status
 * comes from the table, deletions are never reported, and the retrieve, paging and close calls do
 * nothing.
 */
package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.ServerDataReader;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class DefaultDataReader implements ServerDataReader {
	private static final Logger log = Logger.getLogger(DefaultDataReader.class);

	private ClientData clientData = null;
	private MTable tableEl = null; // MTABLE element being accessed
	/**
	 * Starts at -1 so the first next() moves to row 0.
	 */
	private int row = -1;          // position in MTABLE on current record
	private MetaWareJContext context;
	/**
	 * The converter is fixed to the "el" locale, whatever the context's language.
	 */
	private Convert converter = Convert.getConverter(new Locale("el"));

	/**
	 * Leaves context, clientData and tableEl null; setContext and setMTable must be called before
	 * any value is read.
	 */
	public DefaultDataReader() {
	}

	public DefaultDataReader(MetaWareJContext context, MTable tableEl) {
		this.context = context;
		this.clientData = context.getClientData();
		this.tableEl = tableEl;
	}

	@Override
	public boolean isEmpty(String name) throws BackEndException {
		// A null value or one of only whitespace counts as empty.
		String v = getString(name);
		return v == null || "".equals(v.trim());
	}

	@Override
	public String getConvertedValue(MControl controlEl) throws BackEndException {
		String value = getValue(controlEl);
		// For NLSSTRING controls the default value is used as a dictionary key and the translated
		// string is returned.
		if ("NLSSTRING".equals(controlEl.getDataType())) {
			value = context.getDictionary().getString(value);
		}
		return value;
	}

	@Override
	public String getValue(String name) throws BackEndException {
		MControl controlEl = tableEl.getControl(name, 0);
		return getValue(controlEl);
	}

	private String getValue(MControl controlEl) throws BackEndException {
		String defaultValue = controlEl.getDefaultValue();

		// if the value starts with an underscore (_name) then it is a parameter name to retrieve
		// else treat it as a value already... (user sets static default values)
		if (!("".equals(defaultValue)) && defaultValue.startsWith("_")) {
			if ("_AUTO".equals(defaultValue)) {
				// Row 0 gives "-1" and row 2 gives "-3"; if called before next(), row is -1 and
				// the result is "0".
				defaultValue = (-(row + 1)) + ""; // the master row -(value + 1), as correctForeignKeyValues reads it
			}
			else if ("_FILTER".equals(defaultValue)) {
				MFilter filter = tableEl.getFilter();
				if (filter == null) {
					throw new BackEndException("Asked for FILTER default value but MTable does not have an MFilter");
				}

				// If the filter has no match for this control, the string "_FILTER" itself is
				// returned.
				String masterColumn = filter.getMasterColumn(controlEl.getName());
				if (masterColumn != null) {
					// Always reads row 0 of the master table, whatever the current row.
					defaultValue = clientData.getParameter(filter.getMaster(), masterColumn, 0);
				}
			}
			else {
				// Looks up the parameter under its full name, underscore included, for the current
				// row.
				defaultValue = clientData.getParameter(tableEl.getName(), defaultValue, row);
			}
		}

		return defaultValue;
	}

	@Override
	public boolean getBoolean(String name) throws BackEndException {
		return Convert.toBoolean(getValue(name));
	}

	@Override
	public Date getDate(String name) throws BackEndException {
		try {
			// Parse failures are logged and wrapped in BackEndException; getTimestamp, getDecimal
			// and getInt do the same.
			return converter.toDate(getValue(name));
		}
		catch (ParseException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public Timestamp getTimestamp(String name) throws BackEndException {
		try {
			return converter.toTimestamp(getValue(name));
		}
		catch (ParseException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public double getDecimal(String name) throws BackEndException {
		try {
			return converter.toDouble(getValue(name));
		}
		catch (ParseException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public int getInt(String name) throws BackEndException {
		try {
			return converter.toInt(getValue(name));
		}
		catch (ParseException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public String getPassword(String name) throws BackEndException {
		return "";
	}

	@Override
	public String getString(String name) throws BackEndException {
		return getValue(name);
	}

	@Override
	public boolean next() throws BackEndException {
		// Pre-increments the row before comparing. With 3 default records it returns true for rows
		// 0, 1 and 2, then false once the row reaches 3.
		return ((++row) < (tableEl.getDefaultRecords()));
	}

	@Override
	public void reset() throws BackEndException {
		// Restores -1 so the next call to next() starts again at row 0.
		this.row = -1;
	}

	@Override
	public void afterRetrieve() {
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		// All rows come from defaults, so there is never further data to fetch.
		return false;
	}

	@Override
	public void setMaxRowsToRetrieve(int rowsToRetrieve) throws BackEndException {
	}

	@Override
	public RowStatus getStatus() throws BackEndException {
		// Every row reports the same status, the table's status for new rows.
		return tableEl.getNewRowStatus();
	}

	@Override
	public boolean isRowNew() throws BackEndException {
		RowStatus status = getStatus();
		return status.isNew();
	}

	@Override
	public boolean isRowModified() throws BackEndException {
		RowStatus status = getStatus();
		return status.isModified();
	}

	@Override
	public boolean isRowDeleted() throws BackEndException {
		return false;
	}

	@Override
	public void setMTable(MTable tableEl) {
		this.tableEl = tableEl;
	}

	@Override
	public MetaWareJContext getContext() {
		return context;
	}

	@Override
	public void setContext(MetaWareJContext context) {
		this.context = context;
		// clientData is refreshed along with the context so parameter lookups use the new
		// context's data.
		this.clientData = context.getClientData();
	}

	@Override
	public void setMRecordSet(MRecordset recordset) {
	}

	@Override
	public boolean canRetrieve() throws BackEndException {
		return true;
	}

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
	}

	@Override
	public void close() throws BackEndException {
	}

	@Override
	public boolean isClosed() {
		return false;
	}

}
