/*
 * Stores and restores a form's saved settings in three tables. A templates header row is joined by
 * templates_param rows, which hold every parameter of the s, t and gparmd tables, and
 * templates_colsel rows, which hold the column choices of each OPTIONAL table. load copies these
 * back into ClientData and flags the tables as having new data. insert and update write them from
 * ClientData through the private insert, and update first runs the private delete on the same
 * connection. New ids come from Counter.manual, and database errors are logged, rolled back and
 * rethrown as BackEndException.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.MetaWareJContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 *         Save/restore the parameters and the columns selection for a form.
 */
public class Template implements cy.com.methodosit.common.Template {
	static private final Logger log = Logger.getLogger(Template.class);

	@Override
	public void load(int templateId, MetaWareJContext context) throws BackEndException {
		ClientData clientData = context.getClientData();
		Connection con = null;
		PreparedStatement stmn = null;
		if (log.isDebugEnabled()) {
			log.debug("Loading Template:" + templateId);
		}
		try {
			con = ConnectionPool.get();
			// Reads back every parameter stored for the template. row_number is written
			// table-qualified here and in the matching insert.
			stmn = con.prepareStatement("select table_name,control_name,templates_param.row_number,value " + " from templates_param " + " where templates_id=?");
			stmn.setInt(1, templateId);
			ResultSet rs = stmn.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString(1);
				// Rows without a table name are skipped, and each restored row is marked
				// unmodified.
				if (rs.wasNull()) {
					continue;
				}
				int row = rs.getInt(3);
				clientData.setParameter(tableName, rs.getString(2), row, rs.getString(4));
				clientData.setRowModified(tableName, row, false);
			}
			stmn.close();
			// After the parameters, gparmd row 0 is marked unmodified, and gparmd, t and s, the
			// three tables that insert saves, are flagged as having new data.
			clientData.setRowModified("gparmd", 0, false);
			clientData.setHasNewData("gparmd", true);
			clientData.setHasNewData("t", true);
			clientData.setHasNewData("s", true);

			// This statement is prepared once and rebound for every column lookup below.
			stmn = con.prepareStatement("select " + "include_control,control_pos,control_order,descending,group_order "
					+ "from  templates_colsel  where templates_id=? and table_name=? and control_name=?");

			MForm form = context.getMForm();
			Dictionary dictionary = context.getDictionary();
			for (int j = 0; j < form.getTableCount(); j++) {
				if (TableFunction.OPTIONAL == form.getTable(j).getFunction()) {
					MTable table = form.getTable(j);
					String tableName = table.getName();
					if (log.isDebugEnabled()) {
						log.debug("[" + tableName + "] loading ");
					}
					// Each default record k stands for one selectable column. Its column name is
					// the default value of control 1 in row k, and its display name is control 0's
					// default value looked up in the dictionary.
					for (int k = 0; k < table.getDefaultRecords(); k++) {
						int i = 1;
						String colName = table.getControl(1, k).getDefaultValue();
						stmn.setInt(i++, templateId);
						stmn.setString(i++, tableName);
						stmn.setString(i++, colName);
						rs = stmn.executeQuery();
						// A matching templates_colsel row restores in, pos, sort, sortdir and
						// group. NULL or non-positive values become empty strings, and positive
						// ones go through Convert.toCodeString: a control_pos of NULL or 0 gives
						// pos "", while 3 gives Convert.toCodeString(3).
						if (rs.next()) {
							clientData.setParameter(tableName, "column", k, colName);
							clientData.setParameter(tableName, "columnname", k, dictionary.getString(table.getControl(0, k).getDefaultValue()));

							i = 1;
							int temp = rs.getInt(i++);
							if (!rs.wasNull() && temp > 0) {
								clientData.setParameter(tableName, "in", k, Convert.toCodeString(temp));
							} else {
								clientData.setParameter(tableName, "in", k, "");
							}

							temp = rs.getInt(i++);
							if (!rs.wasNull() && temp > 0) {
								clientData.setParameter(tableName, "pos", k, Convert.toCodeString(temp));
							} else {
								clientData.setParameter(tableName, "pos", k, "");
							}

							temp = rs.getInt(i++);
							if (!rs.wasNull() && temp > 0) {
								clientData.setParameter(tableName, "sort", k, Convert.toCodeString(temp));
							} else {
								clientData.setParameter(tableName, "sort", k, "");
							}

							temp = rs.getInt(i++);
							if (!rs.wasNull() && temp > 0) {
								clientData.setParameter(tableName, "sortdir", k, Convert.toCodeString(temp));
							} else {
								clientData.setParameter(tableName, "sortdir", k, "");
							}

							temp = rs.getInt(i++);
							if (!rs.wasNull() && temp > 0) {
								clientData.setParameter(tableName, "group", k, Convert.toCodeString(temp));
							} else {
								clientData.setParameter(tableName, "group", k, "");
							}
						} else {
							clientData.setParameter(tableName, "column", k, colName);
							clientData.setParameter(tableName, "columnname", k, dictionary.getString(table.getControl(0, k).getDefaultValue()));
							clientData.setParameter(tableName, "in", k, "");
							clientData.setParameter(tableName, "pos", k, "");
							clientData.setParameter(tableName, "sort", k, "");
							clientData.setParameter(tableName, "sortdir", k, "");
							clientData.setParameter(tableName, "group", k, "");
						}
						// Every record is reset to unmodified, and the table is flagged once all
						// its records are filled.
						clientData.setRowModified(tableName, k, false);
					}
					clientData.setHasNewData(tableName, true);
				}
			}
		} catch (SQLException e) {
			// A failure during rollback is ignored so that the original SQLException is the one
			// rethrown.
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error("Load:" + e.toString());
			throw new BackEndException(e);
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				ConnectionPool.put(con);
			}
		}

	}

	@Override
	public int insert(MetaWareJContext context) throws BackEndException {
		ClientData clientData = context.getClientData();
		// The id is allocated before a connection is taken and stored as text in parameter tid of
		// table t, row 0. ClientData therefore holds the new id even if the database work later
		// fails.
		int templateId = Counter.manual("templates", "id");
		clientData.setParameter("t", "tid", 0, "" + templateId);
		Connection con = null;
		try {
			con = ConnectionPool.get();
			insert(templateId, con, context);
			con.commit();
			return templateId;
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error(e.toString());
			throw new BackEndException(e);
		} finally {
			if (con != null)
				ConnectionPool.put(con);
		}
	}

	@Override
	public void update(int templateId, MetaWareJContext context) throws BackEndException {
		Connection con = null;
		if (log.isDebugEnabled()) {
			log.debug("Deleting Template:" + templateId);
		}
		try {
			con = ConnectionPool.get();
			// Delete and re-insert run on one connection under the same id. The private delete
			// does not commit, so the commit inside the private insert makes both steps durable
			// together, and a failure in either step rolls that connection back.
			delete(templateId, con);
			insert(templateId, con, context);
			con.commit();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error("Update:" + e.toString());
			throw new BackEndException(e);
		} finally {
			if (con != null)
				ConnectionPool.put(con);
		}

	}

	/**
	 * Writes the header row, then every parameter of s, t and gparmd, then the column selection of
	 * each OPTIONAL table, and commits on the given connection. The caller owns the connection and
	 * hands it back.
	 */
	private void insert(int templateId, Connection con, MetaWareJContext context) throws BackEndException {
		ClientData clientData = context.getClientData();
		MForm form = context.getMForm();
		PreparedStatement stmn = null;
		if (log.isDebugEnabled()) {
			log.debug("Inserting Template:" + templateId);
		}
		try {
			// The header's descr comes from parameter templatedescr of t, row 0, and its url from
			// ClientData.getFile().
			stmn = con.prepareStatement("insert into templates (id,descr,url) values(?,?,?)");
			int i = 1;
			stmn.setInt(i++, templateId);
			stmn.setString(i++, clientData.getParameter("t", "templatedescr", 0));
			stmn.setString(i++, clientData.getFile());
			stmn.executeUpdate();
			stmn.close();

			stmn = con.prepareStatement("insert into templates_param " //
					+ "(id,templates_id,table_name,control_name,templates_param.row_number,value) " //
					+ "values(?,?,?," //
					+ " ?,?,?)");
			// All three tables share the one prepared statement, which is rebound for every row.
			insertParameters("s", templateId, clientData, form, stmn);
			insertParameters("t", templateId, clientData, form, stmn);
			insertParameters("gparmd", templateId, clientData, form, stmn);

			for (int j = 0; j < form.getTableCount(); j++) {
				if (TableFunction.OPTIONAL == form.getTable(j).getFunction()) {
					insertColumnSelection(templateId, clientData, con, form.getTable(j));
				}
			}
			con.commit();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error("Insert:" + e.toString());
			throw new BackEndException(e);
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Writes one templates_param row per row/control pair, taking the controls from row 0 of the
	 * table definition and the row count from ClientData. For example, 2 rows of a 5-control table
	 * give 10 inserts, each with its own id from Counter.manual. SQL errors are left for the
	 * caller to handle.
	 */
	private void insertParameters(String tableName, int templateId, ClientData clientData, MForm form, PreparedStatement stmn) throws SQLException,
			BackEndException {
		MTable table = form.getTableByName(tableName);
		int ct = table.getControlCount();
		int rowCount = clientData.getRowCount(tableName);
		for (int row = 0; row < rowCount; row++) {
			for (int j = 0; j < ct; j++) {
				MControl c = table.getControl(j, 0);
				int i = 1;
				stmn.setInt(i++, Counter.manual("templates_param", "id"));
				stmn.setInt(i++, templateId);
				stmn.setString(i++, tableName);
				stmn.setString(i++, c.getName());
				stmn.setInt(i++, row);
				stmn.setString(i++, clientData.getParameter(tableName, c.getName(), row));
				stmn.executeUpdate();
			}
		}
	}

	/**
	 * Walks rows 0, 1, 2 and onward while parameter column is non-null. The first missing column
	 * ends the walk, so no later row is saved.
	 */
	private void insertColumnSelection(int templateId, ClientData clientData, Connection con, MTable table) throws BackEndException {
		String tableName = table.getName();
		PreparedStatement stmn = null;
		if (log.isDebugEnabled()) {
			log.debug("[" + tableName + "] insertColumnSelection:" + templateId);
		}
		try {
			stmn = con.prepareStatement("insert into templates_colsel (id,templates_id,table_name, control_name," //
					+ "include_control,control_pos,control_order,descending,group_order)" //
					+ " values(?,?,?,?,?,?,?,?,?)");
			int rowNum = 0;
			String colName = clientData.getParameter(tableName, "column", rowNum);
			while (colName != null) {
				int i = 1;
				stmn.setInt(i++, Counter.manual("templates_colsel", "id"));
				stmn.setInt(i++, templateId);
				stmn.setString(i++, tableName);
				stmn.setString(i++, colName);
				// include_control is 1 whenever an in parameter exists at all, even an empty one,
				// and NULL otherwise. load later turns the 1 back into a code string.
				if (clientData.getParameter(tableName, "in", rowNum) != null) {
					stmn.setInt(i++, 1);
				} else {
					stmn.setNull(i++, Types.INTEGER);
				}
				// pos, sort and group go through Convert.toCodeInt with 0 as the fallback. Only
				// positive results are stored; anything else becomes NULL.
				int temp = Convert.toCodeInt(clientData.getParameter(tableName, "pos", rowNum), 0);
				if (temp > 0) {
					stmn.setInt(i++, temp);
				} else {
					stmn.setNull(i++, Types.INTEGER);
				}
				temp = Convert.toCodeInt(clientData.getParameter(tableName, "sort", rowNum), 0);
				if (temp > 0) {
					stmn.setInt(i++, temp);
				} else {
					stmn.setNull(i++, Types.INTEGER);
				}
				// descending is 1 when Convert.toBoolean accepts sortdir and NULL otherwise, which
				// load reads back as an empty sortdir.
				if (Convert.toBoolean(clientData.getParameter(tableName, "sortdir", rowNum))) {
					stmn.setInt(i++, 1);
				} else {
					stmn.setNull(i++, Types.INTEGER);
				}
				temp = Convert.toCodeInt(clientData.getParameter(tableName, "group", rowNum), 0);
				if (temp > 0) {
					stmn.setInt(i++, temp);
				} else {
					stmn.setNull(i++, Types.INTEGER);
				}
				stmn.executeUpdate();
				rowNum++;
				colName = clientData.getParameter(tableName, "column", rowNum);
			}
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error("Insert:" + e.toString());
			throw new BackEndException(e);
		} finally {
			if (stmn != null) {
				try {
					stmn.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	@Override
	public void delete(int templateId, MetaWareJContext context) throws BackEndException {
		Connection con = null;
		if (log.isDebugEnabled()) {
			log.debug("Deleting Template:" + templateId);
		}
		try {
			con = ConnectionPool.get();
			delete(templateId, con);
			con.commit();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error(e.toString());
			throw new BackEndException(e);
		} finally {
			if (con != null)
				ConnectionPool.put(con);
		}
	}

	/**
	 * Child rows in templates_param and templates_colsel are removed before the templates header.
	 * Nothing is committed here, so each caller decides when the removal becomes durable.
	 */
	private void delete(int templateId, Connection con) throws BackEndException {
		PreparedStatement stmn = null;
		try {
			stmn = con.prepareStatement("delete from templates_param where  templates_id=?");
			stmn.setInt(1, templateId);
			stmn.executeUpdate();
			stmn.close();

			stmn = con.prepareStatement("delete from templates_colsel where  templates_id=?");
			stmn.setInt(1, templateId);
			stmn.executeUpdate();
			stmn.close();

			stmn = con.prepareStatement("delete from templates where  id=?");
			stmn.setInt(1, templateId);
			stmn.executeUpdate();
			stmn.close();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e2) {
			}
			log.error("Delete:" + e.toString());
			throw new BackEndException(e);
		} finally {
			if (stmn != null)
				try {
					stmn.close();
				} catch (SQLException e2) {
				}
		}
	}

}
