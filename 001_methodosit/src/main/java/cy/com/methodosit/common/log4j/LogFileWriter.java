/*
 * Rolls over the log file of the running application when its transaction runs. It takes the file
 * appender found by LogFileReader.getAppender() and calls rollOver() on it if it is a
 * RollingFileAppender, reports an error otherwise, and then clears table "d". All other writer
 * hooks do nothing.
 */
package cy.com.methodosit.common.log4j;

import cy.com.methodosit.common.AbstractServerDataWriter;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;

import org.apache.log4j.FileAppender;
import org.apache.log4j.RollingFileAppender;

/**
 * 
 * Data writer to roll over the log file of a running app.
 * 
 */
public class LogFileWriter extends AbstractServerDataWriter {

	@Override
	public void doTransaction() throws BackEndException {
		FileAppender fileAppender = LogFileReader.getAppender();
		// Execution goes on after this message: a null appender also fails the instanceof test
		// below, so the second message is recorded too.
		if (fileAppender == null) {
			context.getMessages().error("No file appender is configured");
		}
		if (fileAppender instanceof RollingFileAppender){
			((RollingFileAppender) fileAppender).rollOver();
		} else {
			context.getMessages().error("Appender is not a RollingFileAppender");
		}
		// Table "d" is emptied on every run, whether or not the rollover happened.
		context.getClientData().resetTable("d");
	}

	/**
	 * None of the following hooks has any effect, and no connection is made, because the work
	 * involves no database.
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
