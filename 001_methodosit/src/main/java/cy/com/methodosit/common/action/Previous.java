package cy.com.methodosit.common.action;

import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * Gives "Previous" button functionality.
 */
class Previous extends Next {
	private static final Logger log = Logger.getLogger(Previous.class.getName());
	
	/**
	 * @param tableWithButton required for complex button scenarios in master-detail forms.
	 */
	public Previous( String tableWithButton) {
		super(tableWithButton);
	}


	@Override
	protected int getPageNumber(MTable tableEl)
	{
		String tableName = tableEl.getName();
		// we want to move to the previous data
		int pageNo = clientData.getPageNumber(tableName);

		// Zero or negative counts as page 1. The page is lowered only when it is above 1, so 3
		// becomes 2 and 1 stays 1 with a warning.
		if (pageNo<=0) {
			pageNo = 1;
		}

		if (tableName.equals(tableWithButton)) {
			if (pageNo == 1) {
				log.warn("[" + tableEl.getName() + "] prev was pressed with pageno=1");
			} else {
				pageNo--;
			}
		} else {

			// if table has a filter, it refers to another table that has the pageNo
			if (tableEl.getFilter()!=null) {
				pageNo = 1;
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("[" + tableName + "] getPageNumber returning:" + pageNo);
		}
		return pageNo;
	}
}
