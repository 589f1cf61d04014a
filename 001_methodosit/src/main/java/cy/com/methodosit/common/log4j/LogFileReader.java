/*
 * Lists the running application's log4j log file as rows, one per parsed line, so it can be
 * browsed and filtered. retrieve() copies the file of the root logger's first FileAppender to a
 * temporary file, opens it, and reads the filter values from row 0 of table "s". Each next() then
 * reads lines until one parses into five fields and passes the filters, and getValue() serves that
 * line's columns. close() and reset() shut the reader and delete the copy, so retrieve() must run
 * again before reading more.
 */
package cy.com.methodosit.common.log4j;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class LogFileReader extends AbstractServerDataReader {
	private static final Logger log = Logger.getLogger(LogFileReader.class);

	/**
	 * Reader over the temporary copy; it stays null until retrieve() succeeds and becomes null
	 * again after close(), and isClosed() relies on that.
	 */
	private BufferedReader file = null;
	private File tempFile = null;

	/**
	 * Set when at least one filter value is present, so next() can skip the filter test entirely
	 * when there are none.
	 */
	private boolean hasArguments = false;
	private String logLevel = null; 
	private Timestamp fdate = null; 
	private Timestamp tdate = null;
	private String className = null;
	private String method = null;
	private String filterString = null;
	/**
	 * When true, only the first matching line is filtered and every line after it is returned as
	 * is.
	 */
	private boolean allAfterFirst = false;
	
	/**
	 * The line most recently accepted by next(); getValue() reads it, so it is null until next()
	 * has returned true.
	 */
	private Line line = null;

	/**
	 * Only the root logger's appenders are searched, and the first FileAppender found is returned;
	 * a subclass such as RollingFileAppender also matches, and null means none is attached.
	 */
	public static FileAppender getAppender() {
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();

		FileAppender fileAppender = null;
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			log.debug(appender.getClass().getName());
			if (appender instanceof FileAppender) {
				return (FileAppender) appender;
			}
		}
		return null;
	}

	@Override
	public void close() throws BackEndException {
		try {
			if (file != null) {
				file.close();
				// The copy is deleted together with the reader, so each retrieve() works on a
				// fresh snapshot.
				tempFile.delete();
				file = null;
			}
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public boolean isClosed() {
		return file == null;
	}

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
		log.debug("");
		ClientData clientData = context.getClientData();
		FileAppender fileAppender = getAppender();
		if (fileAppender == null) {
			context.getMessages().error("No file appender is configured");
			return;
		}
		
		try {
			// Reading a copy gives a fixed snapshot, so lines the appender writes afterwards are
			// not seen during this pass.
			tempFile = File.createTempFile("log", "log");
			
			File logFile = new File(fileAppender.getFile()); 
			Util.copyFile(logFile, tempFile);
			
			file = new BufferedReader(new FileReader(tempFile));
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
		
		// Each filter value comes from row 0 of table "s"; fromRow and rowsPerPage are not used.
		if (!clientData.isEmpty("s", "logLevel", 0)){
			hasArguments = true;
			logLevel = clientData.getParameter("s", "logLevel", 0);
		}
		if (!clientData.isEmpty("s", "className", 0)){
			hasArguments = true;
			className = clientData.getParameter("s", "className", 0);
		}
		if (!clientData.isEmpty("s", "method", 0)){
			hasArguments = true;
			method = clientData.getParameter("s", "method", 0);
		}
		if (!clientData.isEmpty("s", "fdate", 0)){
			try {
				// An unparsable date only clears that bound, and because hasArguments is set after
				// the parse, a bad date alone does not turn filtering on.
				fdate = clientData.getTimestamp("s", "fdate", 0);
				hasArguments = true;
			} catch (ParseException e) {
				fdate = null;
			}
		}
		if (!clientData.isEmpty("s", "tdate", 0)){
			try {
				tdate = clientData.getTimestamp("s", "tdate", 0);
				hasArguments = true;
			} catch (ParseException e) {
				tdate = null;
			}
		}
		if (!clientData.isEmpty("s", "filterString", 0)){
			hasArguments = true;
			filterString = clientData.getParameter("s", "filterString", 0);
		}
		allAfterFirst = clientData.getBoolean("s", "allAfterFirst", 0);
	}

	@Override
	public void setMRecordSet(MRecordset recordset) {
	}

	/** 
	 * Get a value from this reader.
	 * @param control 
	 * 				Control of field
	 * @return
	 * 			Converted value of column
	 * @throws BackEndException
	 */
	@Override
	public String getConvertedValue(MControl control) throws BackEndException {
		// Looks the column up by the control's database name.
		return this.getValue(control.getDbname());
	}

	@Override
	public RowStatus getStatus() throws BackEndException {
		return new RowStatus();
	}

	/**
	 * Get a value from this reader.
	 * @param name 
	 * 				Name of column
	 * @return
	 * 			The column value
	 * @throws BackEndException
	 */
	@Override
	public String getValue(String name) throws BackEndException {
		// Unknown column names give an empty string rather than an error.
		if ("logLevel".equals(name)){
			return line.logLevel;
		} else if ("logDate".equals(name)){
			return context.getConverter().toString(line.logDate);
		} else if ("className".equals(name)){
			return line.className;
		} else if ("method".equals(name)){
			return line.method;
		} else if ("descr".equals(name)){
			return line.descr;
		}
		return "";
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		try{
			// Returns whether the reader reports more characters waiting, and false when nothing
			// is open.
			return file != null ? file.ready() : false;
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public boolean next() throws BackEndException {
		try{
			String[] parts;
			while (file.ready()){
				String nextLine = file.readLine();
				// A line must split on the pipe into exactly five fields (level, date, class,
				// method, text). A description that contains a pipe, or a line ending in a pipe
				// (split drops trailing empty fields), gives a different count and the line is
				// skipped.
				parts = nextLine.split("\\|");
				if (parts.length != 5){
					continue;
				}
				try {
					// The date field must match the pattern dd/MM/yy HH:mm; lines that do not
					// parse, such as continuation lines, are skipped.
					line = new Line(parts[0], context.getConverter().toTimestamp(parts[1], "dd/MM/yy HH:mm"), parts[2], parts[3], parts[4]);
				} catch (ParseException e) {
					continue;
				}
				if (hasArguments){
					// All given filters must hold together. Text filters are case-sensitive
					// substring matches, and the date range is inclusive at both ends: a line
					// stamped exactly at fdate passes, because before() is false for equal times.
					if (!((logLevel == null || line.logLevel.contains(logLevel)) && (className == null || line.className.contains(className)) && 
						(method == null || line.method.contains(method)) && (filterString == null || line.descr.contains(filterString)) && 
						(fdate == null || !line.logDate.before(fdate)) && (tdate == null ||!line.logDate.after(tdate)))){
						continue;
					} 
					if (allAfterFirst) {
						// Clearing the flag turns filtering off for the rest of this reader, so
						// every following line is returned.
						hasArguments = false;
					}
				}
				return true;
			}
			return false;
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}

	@Override
	public void reset() throws BackEndException {
		// Resetting only closes, so retrieve() must be called again before next().
		close();
	}

	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve)
			throws BackEndException {
	}
	
	private class Line {
		private String logLevel;
		private Timestamp logDate;
		private String className;
		private String method;
		private String descr;
		
		public Line(String logLevel, Timestamp logDate, String className, String method, String descr){
			this.logLevel = logLevel;
			this.logDate = logDate;
			this.className = className;
			this.method = method;
			this.descr = descr;
		}
	}

	@Override
	public int getRow() {
		// The position is not tracked here, so the row is always reported as 0.
		return 0;
	}

}
