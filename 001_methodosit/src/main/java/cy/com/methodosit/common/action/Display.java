package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * implement the display-only action used when FormID does not match
 * 
 */
class Display extends AbstractAction {

	private static final Logger log = Logger.getLogger(Display.class);

	/**
	 * Initial process for display - do nothing
	 */
	@Override
	public void initialProcess() throws BackEndException {
	} // function

	/**
	 * @see cy.com.methodosit.common.action.AbstractAction.getPageNumber()
	 * 
	 */
	@Override
	protected int getPageNumber(MTable tableEl) {
		// Keeps the page stored for the table.
		return clientData.getPageNumber(tableEl.getName());
	}

}
