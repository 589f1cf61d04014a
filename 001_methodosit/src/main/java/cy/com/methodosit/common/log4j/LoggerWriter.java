/*
 * Applies the logger levels edited in table "d" to the running application's log4j loggers. Each
 * modified row with a logger name selects that logger and sets its level from the "level" column,
 * and an empty level removes the logger's own level. All other writer hooks do nothing.
 */
package cy.com.methodosit.common.log4j;

import cy.com.methodosit.common.AbstractServerDataWriter;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * Data writer to set logger level of a running app.
 * 
 */
public class LoggerWriter extends AbstractServerDataWriter {

	@Override
	public void doTransaction() throws BackEndException {

		ClientDataReader reader = new ClientDataReader(context, context.getMForm().getTableByName("d"));
		while (reader.next()) {
			// Unchanged rows, and rows without a logger name, are left alone.
			if (reader.isRowModified() && !reader.isEmpty("logger")) {
				String name = reader.getString("logger");
				Logger logger;
				// The name "root" selects the root logger; any other name is passed to
				// Logger.getLogger(), which creates the logger if it does not exist yet.
				if ("root".equals(name)) {
					logger = Logger.getRootLogger();
				} else {
					logger = Logger.getLogger(name);
				}
				if (reader.isEmpty("level")) {
					// A null level makes the logger inherit its effective level from its parent
					// again.
					logger.setLevel(null);
				} else {
					
					// Level.toLevel falls back to DEBUG when the text is not a known level name.
					Level level = Level.toLevel(reader.getString("level"));
					logger.setLevel(level);
				}
			}
		}
	}

	/**
	 * No database is involved, so these hooks are empty and connect() returns null.
	 */
	@Override
	public void afterUpdate() throws BackEndException {
	}

	@Override
	public void beforeUpdate() throws BackEndException {
	}

	@Override
	public void calculate() throws BackEndException {
	}

	@Override
	public void check(String mainTable, MUpdateColumnCheck checkEl, String columnParameter)
			throws BackEndException {
	}

	@Override
	public int checkUnique(String tableName, String columnName, String keyName, String value,
			int idValue) throws BackEndException {
		return -1;
	}

	@Override
	public void commit() throws BackEndException {
	}

	@Override
	public void createStatements(MUpdate updateEl) {
	}

	@Override
	public void endTransaction() throws BackEndException {
	}

	@Override
	public Object connect(Object obj) throws BackEndException {
		return null;
	}

	@Override
	public void rollback() {
	}

	@Override
	public void setAutoKeys(MUpdate update, String prefix) throws BackEndException {
	}

	@Override
	public void startTransaction() throws BackEndException {
	}

}
