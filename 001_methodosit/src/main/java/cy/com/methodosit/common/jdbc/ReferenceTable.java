/*
 * Loads code/label pairs for a selection list from the database, using the SELECT text and the
 * code and label column settings inherited from AbstractBufferedSelectModel. search builds an XML
 * list of code/label pairs for one searched value, while init and directInit pass each pair to
 * add(). When the JSON_URL global property is set, init asks JSONClient for the pairs instead of
 * querying the database. Each database path takes a connection from ConnectionPool and hands it
 * back through ConnectionPool.put in its finally block.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.json.JSONClient;
import cy.com.methodosit.common.select.AbstractBufferedSelectModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ReferenceTable extends AbstractBufferedSelectModel {
	static private final Logger log = Logger.getLogger(ReferenceTable.class);

	/**
	 * Row cap for search. Because the test uses a post-increment, 21 pairs are written and the
	 * 22nd usable row becomes the "more" marker.
	 */
	private final int LIMIT = 20;

	@Override
	public String cacheKey() {
		// A filtered query's rows depend on the value bound to it, so no key is given. An
		// unfiltered query uses its own SQL text as the key.
		if (isFiltered())
			return null;
		else
			return getSelectString();
	}

	@Override
	public String search(String argValue) {
		String selectString = getSelectString();
		if (log.isDebugEnabled()) {
			log.debug("initialized with:" + selectString);
		}
		Connection con = null;
		PreparedStatement stmn = null;
		try {
			con = ConnectionPool.get();
			stmn = con.prepareStatement(selectString);
			// A filtered SELECT carries one placeholder, bound here to the searched value; an
			// unfiltered one runs without parameters.
			if (isFiltered())
				stmn.setString(1, argValue);
			ResultSet rs = stmn.executeQuery();
			StringBuilder ans = new StringBuilder(100);
			ans.append("<list>");
			int i = 0;
			while (rs.next()) {
				String value = null;
				// The code column is read according to codeType: empty or INT goes through the
				// context's converter, CODEINT through Convert.toCodeString, and STRING or
				// NLSSTRING as raw text. Any other type ends the whole search with an empty
				// string, even after some rows were read.
				if ("".equals(codeType) || "INT".equals(codeType)) {
					value = getContext().getConverter().toString(rs.getInt(codeColumn));
				} else if ("CODEINT".equals(codeType)) {
					value = Convert.toCodeString(rs.getInt(codeColumn));
				} else if ("STRING".equals(codeType) || "NLSSTRING".equals(codeType)) {
					value = rs.getString(codeColumn);
				} else {
					log.error("Unknown data type " + codeType + " for code column. selectString=" + selectString);
					return "";
				}
				// wasNull refers to the code column just read. Rows with a null code are therefore
				// skipped before the counter moves and do not count toward LIMIT.
				if (rs.wasNull()) {
					log.error("null value found in code. selectString=" + selectString);
					continue;
				}
				// Trace: i runs from 0 to 20 for the first 21 usable rows, which are all written.
				// The 22nd sees 21 > 20, writes an empty code with the dictionary's limit_has_more
				// label, and stops reading.
				if (i++ > LIMIT) {
					ans.append("<code></code><label>").//
							append(getContext().getDictionary().getString("limit_has_more")).//
							append("</label>");
					break;
				}
				// Both code and label pass through Convert.toXMLString before being placed between
				// the tags.
				ans.append("<code>").//
						append(Convert.toXMLString(value)).//
						append("</code><label>").//
						append(Convert.toXMLString(rs.getString(labelColumn))).//
						append("</label>");
			}
			ans.append("</list>");
			if (log.isDebugEnabled()) {
				log.debug("XML list:" + ans.toString());
			}
			return ans.toString();
		} catch (SQLException e) {
			log.error(e.toString());
			// An SQL error is logged and turned into an empty answer instead of being thrown.
			return "";
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e2) {
				}
			}
			if (con != null)
				ConnectionPool.put(con);
		}
	}

	@Override
	public synchronized void init(MTable table, int rowNum) {
		String tableName = table.getName();
		String selectString = getSelectString();
		if (log.isDebugEnabled()) {
			log.debug("[" + tableName + "] (" + control.getName() + "," + rowNum + ") initialized with:" + selectString);
		}
		if (GlobalProperties.get("JSON_URL") != null) {
			// remote mode: the server answers the list
			List<String> codes = new ArrayList<String>();
			List<String> labels = new ArrayList<String>();
			// JSONClient fills codes and labels in parallel, and labels are read by the same index
			// as codes.
			JSONClient.getList(getContext().getClientData(), tableName, control.getName(), rowNum, codes, labels);
			for (int i = 0; i < codes.size(); i++) {
				add(codes.get(i), labels.get(i));
			}
			return;
		}
		Connection con = null;
		PreparedStatement stmn = null;
		try {
			con = ConnectionPool.get();
			stmn = con.prepareStatement(selectString);
			if (isFiltered()) {
				ClientData clientData = getContext().getClientData();
				// filtering with actual client data
				if (clientData.isEmpty(table.getName(), control.getMaster(), rowNum)) {
					log.debug("[" + tableName + "] it is filtered but mester value is empty. Will not retrieve");
					return;
				}
				String value = clientData.getParameter(table.getName(), control.getMaster(), rowNum);
				stmn.setString(1, value);
				if (log.isDebugEnabled()) {
					log.debug("[" + tableName + "] setting value from (" + table.getName() + "," + control.getMaster() + "," + rowNum + ")=" + value);
				}
			}
			ResultSet rs = stmn.executeQuery();
			Convert converter = getContext().getConverter();
			while (rs.next()) {
				String value = null;

				if ("".equals(codeType) || "INT".equals(codeType)) {
					value = converter.toString(rs.getInt(codeColumn));
				} else if ("CODEINT".equals(codeType)) {
					value = Convert.toCodeString(rs.getInt(codeColumn));
				} else if ("STRING".equals(codeType) || "NLSSTRING".equals(codeType)) {
					value = rs.getString(codeColumn);
				} else {
					log.error("[" + tableName + "] Unknown data type " + codeType + " for code column. selectString=" + selectString);
					return;
				}

				if (rs.wasNull()) {
					log.error("[" + tableName + "] null value found in code. selectString=" + selectString);
					continue;
				}
				String label = rs.getString(labelColumn);
				// Here wasNull refers to the label, so a missing label falls back to the code
				// text. For example, code "7" with a NULL label is added as ("7", "7").
				if (rs.wasNull()) {
					label = value;
				}

				add(value, label);
			}
			return;
		} catch (SQLException e) {
			// Errors are only logged; rows added before the failure stay in the list.
			log.error("[" + tableName + "] (" + control.getName() + "," + rowNum + ") SQL:" + selectString + " exception:" + e.toString());
			return;
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e2) {
				}
			}
			if (con != null)
				ConnectionPool.put(con);
		}

	}

	/**
	 * Loads every row without binding any parameter or consulting JSON_URL. Unlike init, it passes
	 * a NULL label to add as it was returned.
	 */
	public synchronized void directInit() {
		String selectString = getSelectString();
		if (log.isDebugEnabled()) {
			log.debug("initialized with:" + selectString);
		}
		Connection con = null;
		PreparedStatement stmn = null;
		try {
			con = ConnectionPool.get();
			stmn = con.prepareStatement(selectString);
			ResultSet rs = stmn.executeQuery();
			Convert converter = getContext().getConverter();
			while (rs.next()) {
				String value = null;

				if ("".equals(codeType) || "INT".equals(codeType)) {
					value = converter.toString(rs.getInt(codeColumn));
				} else if ("CODEINT".equals(codeType)) {
					value = Convert.toCodeString(rs.getInt(codeColumn));
				} else if ("STRING".equals(codeType) || "NLSSTRING".equals(codeType)) {
					value = rs.getString(codeColumn);
				} else {
					log.error("Unknown data type " + codeType + " for code column. selectString=" + selectString);
					return;
				}

				if (rs.wasNull()) {
					log.error("null value found in code. selectString=" + selectString);
					continue;
				}
				add(value, rs.getString(labelColumn));
			}
			return;
		} catch (SQLException e) {
			log.error("SQL:" + selectString + " exception:" + e.toString());
			return;
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e2) {
				}
			}
			if (con != null)
				ConnectionPool.put(con);
		}

	}

}
