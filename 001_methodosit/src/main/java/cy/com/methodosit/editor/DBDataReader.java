/*
 * Presents the result columns of a form table's select statement as rows, one row per column, for
 * the form editor to list. retrieve must run first. It loads the form named in the request and
 * takes the table's first select text. It runs that text with an always-false condition, so only
 * the JDBC metadata comes back, and keeps that metadata, the form's control templates and an
 * optional PDM file. next then steps a column index over the metadata, getValue answers each named
 * field for the current column, and close hands the connection back to ConnectionPool.
 */
package cy.com.methodosit.editor;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MControlTemplates;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MRecordSelect;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads the column metadata of the select statement of a form table,
 * one row per column. The form and the table are taken from the
 * "filename" and "tablename" parameters of table "s", row 0.
 */

public class DBDataReader extends AbstractServerDataReader {
	private static Logger log = Logger.getLogger(DBDataReader.class);
	private MRecordset recordset ;
	private MControlTemplates controlTemplates;
	private MTable table;
	private Connection con=null;
	private PreparedStatement stmn=null;
	private ResultSetMetaData rsmd;
	/**
	 * 1-based JDBC column number of the current row; 0 means before the first column, so the first
	 * call to next moves to column 1.
	 */
	private int index;
	private PDMFile pdmfile;
	
	/**
	 * Maps uppercase database type names to the type names returned for the "type" field; lookups
	 * are exact, so a name such as NVARCHAR has no entry.
	 */
	private static final Map<String, String> typeMap;
	
	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put("VARCHAR", "STRING");
		map.put("VARCHAR2","STRING");
		map.put("CHAR", "STRING");
		
		map.put("BIGINT", "INT");
		map.put("INT", "INT");
		map.put("INTEGER", "INT");
		map.put("NUMBER", "INT");
		
		map.put("DATE", "DATE");
		map.put("DATETIME", "DATETIME");
		map.put("TIMESTAMP", "DATETIME");
		map.put("DECIMAL", "DECIMAL");
		

		typeMap = Collections.unmodifiableMap(map);
	}
	
	public boolean hasColumn(String column) {
		return true;
	}
	
	
	public DBDataReader(){
		index = 0;
		pdmfile = null;
	}
		
	
	public void retrieve(int startRow, int noOfRowsToRetrieve) throws BackEndException{
		String tablename;
		String filename;
		String selectString;
		ResultSet tempRS;

		log.debug("");
		ClientData  clientData = this.context.getClientData();
		Message messages = this.context.getMessages();
		
		// Each missing or invalid input below adds an error message for the client and returns
		// before any connection is taken, so on a fresh reader rsmd stays null and next yields no
		// rows.
		if (clientData.isEmpty("s", "filename", 0)) {
			log.error("No filename specified");
			messages.addMessage("E_NOFILENAME","s", "filename", 0, Message.Level.ERROR);
			return;
		}
		filename = clientData.getParameter("s", "filename", 0);

		if (clientData.isEmpty("s", "tablename", 0)) {
			log.error("No tablename specified");
			messages.addMessage("E_NOTABLENAME","s", "tablename", 0, Message.Level.ERROR);
			return;
		}
		tablename = clientData.getParameter("s", "tablename", 0);
		
		GlobalProperties.get("DevelopmentDir", "devel");
		MForm form = DocumentPool.getMForm(filename, false, false, context.getDictionary(), null);
		if (form == null) {
			log.error("Could not open form for file='" + filename +"'");
			messages.addMessage("E_FILENOTFOUND","s", "filename", 0, Message.Level.ERROR, filename);
			return;
		}
	
		table = form.getTableByName(tablename);
		if (table == null) {
			log.error("Table "+tablename+"does not exist in form.");
			messages.addMessage("E_NOTABLEEXIST","s", "tablename", 0, Message.Level.ERROR, tablename);
			return;
		}
		MRecordset rs = table.getRecordset();
		if (rs == null) {
			log.error("Table " + tablename + " does not have an MRecordset");
			messages.addMessage("E_NORECORDSET","s", "tablename", 0, Message.Level.ERROR, tablename);
			return;
		}
		// Only the first select of the recordset is examined.
		MRecordSelect select = rs.getSelectString(0);
		if (select == null) {
			log.error("Table " + tablename + " doen not have an MRecordSelect");
			messages.addMessage("E_NORECORDSET","s", "tablename", 0, Message.Level.ERROR, tablename);
			return;
		}
		selectString = select.getSelectText();
		if (selectString == null || "".equals(selectString)) {
			log.error("Table " + tablename + " doen not have a selectString");
			messages.addMessage("E_NORECORDSET","s", "tablename", 0, Message.Level.ERROR, tablename);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Got Table " + table.getName() +" selectString:"
				+ selectString);
		}

		// Without a PDMFile property only a warning is raised, and templates are then matched
		// through the form's control templates alone.
		String pdmFileName = GlobalProperties.get("PDMFile", "devel");
		if (pdmFileName != null) {
			pdmfile = new PDMFile(pdmFileName);
		}
		else {
			messages.addMessage("E_MISSINGPDM", "", "", 0, Message.Level.WARNING, pdmFileName);
			pdmfile = null;
		}
		try {
			con = ConnectionPool.get();
			String lower = selectString.toLowerCase();
			// end marks where the condition goes: for "select a from t order by a" the trailing "
			// order by a" is cut, giving length 15, and the statement becomes "select a from t
			// where 1=0 order by a".
			int end = lower.replaceFirst("(?s)\\s(group|order)\\s+by\\s.*$", "").length(); // the condition goes before these clauses
			// If "where" appears before that cut, the false condition is joined with "and";
			// otherwise a new where clause is added.
			stmn = con.prepareStatement(selectString.substring(0, end) + (lower.substring(0, end).matches("(?s).*\\swhere\\s.*") ? " and 1=0" : " where 1=0")
					+ selectString.substring(end));  // just bring the metadata
			tempRS = stmn.executeQuery();
			rsmd = tempRS.getMetaData();
			if (rsmd == null) {
				log.warn("Failed to get MetaData from the Select Statement");
				throw new BackEndException("Failed to get MetaData from the Select Statement. Statement was '"
							+ selectString +"'");
			}
			
		}
		catch (SQLException e) {
			log.error(e.toString());
			// The connection goes back to the pool before the error is rethrown.
			close();
			throw new BackEndException(e);
		}
		// Set only after a successful query; the "template" field of getValue relies on it.
		controlTemplates = form.getControlTemplates();		
	}

			
	public void setMRecordSet(MRecordset rs) {
		recordset = rs;
	}

	public void setMTable(MTable table) {
	}
	public void setMaxRowsToRetrieve(int maxRows) throws BackEndException {
		
	}
	
	/**
	 * Increments before comparing, so with three columns the calls return true for columns 1 to 3
	 * and false on the fourth call; reset sets the index back to 0 to walk the same metadata
	 * again.
	 */
	public boolean next() throws BackEndException {
		
		try {
		
			if (rsmd == null)
				return false;
			index++;
			return index <= rsmd.getColumnCount();	
		}
		catch (SQLException e) {
			log.error(e.toString());
			close();
			throw new BackEndException(e);
		}
	}

	public void reset() {
		index = 0;
	}
	
	
	
	/**
	 * Zero-based position of the current column, so column 1 is row 0.
	 */
	public int getRow() {
		return index -1;
	}
	
	public boolean isClosed(){
		return false;
	}
	
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getName());
	}
	
	
	/**
	 * Answers a named field for the column at index; unknown names give an empty string. Only the
	 * "template" branch reaches the final return, and all other branches return directly.
	 */
	public String getValue(String column) throws BackEndException {
		String value;
		try {
		
			if ("dbname".equals(column)) {
				String t = rsmd.getColumnName(index);
				return (t ==null) ? "" : t.toLowerCase();
			}
			else if ("tablename".equals(column)){
				String t = rsmd.getTableName(index);
				return (t ==null) ? "" : t.toLowerCase();
			}
			else if ("template".equals(column)) {
				String tableName = rsmd.getTableName(index);
				String columnName = rsmd.getColumnName(index);
				if (columnName == null) {
					return "";
				}
				value = null;
				// A non-empty domain from the PDM file for this table and column wins, turned into
				// a name by Convert.toMethodName; an empty domain counts as none.
				if (pdmfile != null && tableName != null) {
					value = pdmfile.getDomain(tableName.toLowerCase(), columnName.toLowerCase());
					if (value != null) {
						if ("".equals(value)) {
							value = null;
						}
						else {
							value = Convert.toMethodName(value);
						}
					}
				}
				if (value == null) {
					// Need to look for template
					MControl control = controlTemplates.getControlByDBName(columnName);
					if (control != null) {
						value = control.getName();
					}
					else {
						control = controlTemplates.getControl(columnName.toLowerCase().replace("_", ""));
						if (control != null) {
							value =  control.getName();
						}
						else {
							control = controlTemplates.getControl(Convert.toMethodName(columnName));
						}
						if (control != null) {
							value =  control.getName();
						}
					}
				}
			}
			else if ("name".equals(column)) {
				String t = rsmd.getColumnName(index);
				// ORDER_NO becomes orderno, the same form the second template lookup uses.
				return (t ==null) ? "" : t.toLowerCase().replace("_", "");
			}
			else if ("mandatory".equals(column)) {
				// Only columns declared not nullable count as mandatory; unknown nullability gives
				// false.
				return Convert.toString(rsmd.isNullable(index) == ResultSetMetaData.columnNoNulls);
			}
			else if ("type".equals(column)) {
				String ctype = rsmd.getColumnTypeName(index);			//VARCHAR2
				ctype = (ctype ==null) ? "" : ctype.toUpperCase();
				String ourType = typeMap.get(ctype);
				if (log.isDebugEnabled()) {
					log.debug("DB Type is:" + ctype + " mapping to MetaWareJ " + ourType);
				}
				// An unmapped type is logged as an error and returned as its uppercase database
				// name.
				if (ourType == null) {
					log.error("Could not map database type " + ctype+ " to MetaWateJ");
					ourType = ctype;
				}
				else if (ourType.equals("INT") && rsmd.getScale(index)> 0) {
					ourType = "DECIMAL";
				}
				return ourType;
			}
			else if ("sel".equals(column)) {
				return "0";
			}
			else {
				return "";
			}
		} catch (SQLException e) {
			log.error(e.toString());
			close();
			throw new BackEndException(e);
		}
		
		return (value == null) ? "" : value;
	}


	/**
	 * Errors closing the statement are ignored. A failed commit is rolled back and rethrown. In
	 * every case the connection returns to the pool and is cleared, so a second close does
	 * nothing.
	 */
	public void close() throws BackEndException{
		log.debug("close called");
			if (stmn != null) {
				try { stmn.close(); } 
				catch (SQLException e) { 
				}
				finally{
					stmn = null;
				}
			}
			if (con != null) {
				try {
					con.commit();
				}
				catch(SQLException e) {
					log.error(e.toString());
					try { con.rollback(); } 
					catch (SQLException e2) {	}
					throw new BackEndException(e);
				}
				finally {
					ConnectionPool.put(con);
					con = null;
				}
			}
	}

	public boolean hasMoreData(){
		return false;
	}

	public RowStatus getStatus() {
		return new RowStatus();
	}

}
