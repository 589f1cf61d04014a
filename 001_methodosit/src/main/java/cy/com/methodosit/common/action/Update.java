/*
 * Save action built on Display: processing is replaced by one update transaction, and tables stay
 * on the page number the client already had.
 */
package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.UpdateTransaction;

import org.apache.log4j.Logger;

class Update extends Display {
	private static final Logger log = Logger.getLogger(Update.class);

	@Override
	public void initialProcess() throws BackEndException {
		update();
	}

	@Override
	protected int getPageNumber(MTable tableEl)
	{
		// Unlike the paging actions, the stored value is neither incremented nor clamped.
		return clientData.getPageNumber(tableEl.getName());
	}


	protected void update() {

		UpdateTransaction trans = new UpdateTransaction();
		// normal update
		trans.update(context, true);

	}


}
