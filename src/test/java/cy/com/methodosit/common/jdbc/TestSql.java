package cy.com.methodosit.common.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/** Runs the tests' own SQL on the framework's connection and commits it */
public class TestSql {

	/** Runs the ;-separated statements; answers the first column of the last select's first row */
	public static int run(String statements) throws Exception {
		Connection con = ConnectionPool.get();
		Statement stmn = con.createStatement();
		int count = 0;
		for (String s : statements.split(";")) {
			if (s.trim().startsWith("select")) {
				ResultSet rs = stmn.executeQuery(s);
				rs.next();
				count = rs.getInt(1);
			} else {
				stmn.executeUpdate(s);
			}
		}
		stmn.close();
		con.commit();
		return count;
	}
}
