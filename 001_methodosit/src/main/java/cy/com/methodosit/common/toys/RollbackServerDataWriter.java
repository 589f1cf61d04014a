/*
 * A ServerDataWriter that ends each transaction by adding a ROLLBACK-FORCED error to the context's
 * messages.
 */
package cy.com.methodosit.common.toys;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.jdbc.ServerDataWriter;

import org.apache.log4j.Logger;

public class RollbackServerDataWriter extends ServerDataWriter
{
	private static final Logger log = Logger.getLogger(RollbackServerDataWriter.class);

	/**
	 * The inherited endTransaction is not called, so the warning and the error message are its
	 * only effects.
	 */
	@Override
	public void endTransaction() throws BackEndException
	{
		log.warn("adding ROLLBACK-FORCED error");
		getContext().getMessages().error("ROLLBACK-FORCED");
	}
}
