package cy.com.methodosit.common.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Runs the tests' own SQL on the framework's connection and commits it */
public class TestSql {

	/** Runs the ;-separated statements; answers the first column of the last select's first row */
	public static int run(String statements) throws Exception {
		Connection con = ConnectionPool.get();
		Statement stmn = con.createStatement();
		int count = 0;
		// Splits on every semicolon, so no statement may hold one inside a literal.
		for (String s : statements.split(";")) {
			if (s.trim().startsWith("select")) {
				ResultSet rs = stmn.executeQuery(s);
				// Each select must return at least one row. The last select's value is answered,
				// or 0 when there is none.
				rs.next();
				count = rs.getInt(1);
			} else {
				stmn.executeUpdate(s);
			}
		}
		stmn.close();
		// Committed so the server, the Shell's child JVMs and other connections see the rows.
		con.commit();
		ConnectionPool.put(con);
		return count;
	}

	/** The rows of a select, each column as a string */
	public static List<String[]> rows(String select) throws Exception {
		Connection con = ConnectionPool.get();
		Statement stmn = con.createStatement();
		ResultSet rs = stmn.executeQuery(select);
		List<String[]> rows = new ArrayList<String[]>();
		while (rs.next()) {
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getString(i + 1);
			}
			rows.add(row);
		}
		stmn.close();
		con.commit();
		ConnectionPool.put(con);
		return rows;
	}
}
