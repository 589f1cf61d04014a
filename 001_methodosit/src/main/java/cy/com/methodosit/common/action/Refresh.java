package cy.com.methodosit.common.action;

import cy.com.methodosit.common.Meta.MTable;

/**
 * Gives "Refresh" button functionality.
 */
public class Refresh extends Next {

	@Override
	/**
	 * Keep up-to 'this' page.
	 */
	protected int getPageNumber(MTable tableEl)
	{
		String tableName = tableEl.getName();
		int pageNo = clientData.getPageNumber(tableName);
		// A negative page becomes 1. Page 0 is returned unchanged.
		if (pageNo<0) {
			return 1;
		} else {
			// will keep us on this page.
			return pageNo;
		}
	}


}
