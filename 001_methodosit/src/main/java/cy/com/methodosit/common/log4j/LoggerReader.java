/*
 * Lists every log4j logger of the running application as rows with "logger" and "level" columns.
 * retrieve() builds the list, beginning with the root logger, and next() advances an index over
 * it. reset() clears both the list and the index.
 */
package cy.com.methodosit.common.log4j;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LoggerReader extends AbstractServerDataReader {

	private static final Logger log = Logger.getLogger(LoggerReader.class);

	@Override
	public void close() throws BackEndException {
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	/**
	 * Snapshot taken by retrieve(); calling retrieve() twice without reset() appends the loggers a
	 * second time.
	 */
	private Vector<Logger> loggers = new Vector<Logger>();
	/**
	 * Starts before the first entry, so the first next() moves to index 0.
	 */
	private int row = -1;

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
		// The root logger is added first, because getCurrentLoggers() does not include it.
		loggers.add(LogManager.getRootLogger());

		for (@SuppressWarnings("rawtypes")
		Enumeration e = LogManager.getCurrentLoggers(); e.hasMoreElements();) {
			loggers.add((Logger) e.nextElement());
		}
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public RowStatus getStatus() throws BackEndException {
		return new RowStatus();
	}

	@Override
	public void setMRecordSet(MRecordset recordset) {
	}

	@Override
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getName());
	}

	@Override
	public String getValue(String name) throws BackEndException {
		if ("level".equals(name)) {
			// A logger with no level of its own returns null from getLevel(), and it is shown as
			// an empty level.
			Level l = loggers.get(row).getLevel();
			if (l == null) {
				return "";
			}
			return l.toString();
		} else if ("logger".equals(name)) {
			return loggers.get(row).getName();
		}
		// Unlike LogFileReader, an unknown column here raises an error instead of returning an
		// empty string.
		throw new BackEndException("column " + name + "not found");
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		// With three loggers and row at 1, 2 < 3 gives true; at row 2 it gives false.
		return row + 1 < loggers.size();
	}

	@Override
	public boolean next() throws BackEndException {
		return ++row < loggers.size();
	}

	@Override
	public void reset() throws BackEndException {
		// A fresh list is created here, so retrieve() must run again before rows can be read.
		row = -1;
		loggers = new Vector<Logger>();
	}

	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve) throws BackEndException {
	}

}
