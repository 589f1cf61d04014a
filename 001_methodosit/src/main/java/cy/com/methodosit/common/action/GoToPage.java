package cy.com.methodosit.common.action;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * implements the goto action
 */
class GoToPage extends Next {

	private static final Logger log = Logger.getLogger(GoToPage.class.getName());
	
	public GoToPage(String tableWithButton) {
		super(tableWithButton);
	}

	/**
	 * @see cy.com.methodosit.common.action.AbstractAction.getPageNumber()
	 * 
	 */
	@Override
	protected int getPageNumber(MTable tableEl) {
		String tableName = tableEl.getName();
		int pageNo = clientData.getPageNumber(tableName);
		// A stored page of 0 or less counts as page 1.
		if ( pageNo <= 0 ) {
			pageNo = 1;
		}
		if (tableName.equals(tableWithButton)) {
			// Only the table whose button was pressed reads "gotopg" from row 0. The current page
			// is passed to Convert.toCodeInt as the second argument.
			pageNo = Convert.toCodeInt(
					clientData.getParameter(tableName,
					"gotopg", 0), pageNo);
		}
		// if the table handled is a child and not the one with the button
		else {
			// if there is a filter the child WILL be buffered from the beginning
			if ( tableEl.getFilter() != null ) {
				// A filtered child starts again at page 1, because its rows are reloaded from the
				// beginning.
				pageNo = 1;
			}
		}
		return pageNo;
	}
	
}
