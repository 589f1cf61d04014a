/*
 * Runs the server-side calculation over the posted form without saving to the database. Every DATA
 * table is validated first, and the calculation runs only if validation produced no errors.
 */
package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.ServerDataWriter;

import org.apache.log4j.Logger;

class Calculate extends AbstractAction {
	
	private static final Logger log = Logger.getLogger(Calculate.class.getName());

	@Override
	public void initialProcess() throws BackEndException {

		// Without a writer there is nothing to calculate, so the action ends without a message.
		ServerDataWriter writer = context.initServerDataWriter();
		if (writer == null) {
			return;
		}
		
		Message messages = context.getMessages();
		try {

		
			// We do not save changes to DB
			for (MTable tableEl : mform.getTables()) {
	
	
				if (TableFunction.DATA == tableEl.getFunction()) {
	
					clientData.validateTableData(tableEl, false);
				}
			}
	
			// Any error from validation stops the run before the writer is touched.
			if (messages.hasErrors()) {
				return;
			}
	
			writer.calculate();	
			if (!messages.hasErrors()) {
					messages.ok("CALCULATION FINISHED");
			}
		}
		catch (BackEndException e) {
			// A failing calculation is rolled back and shown to the user as an error instead of
			// being thrown to process().
			writer.rollback();
			log.error(e.toString());
			messages.error("EXCEPTION:" + e.toString());
		}
		
	} // function
	
	/**
	 * Calculation always works from the first page.
	 */
	@Override
	protected int getPageNumber(MTable tableEl) {
		return 1;
	}

}
