package cy.com.methodosit.common.action;

import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * implements the find action
 * 
 */
class Find extends Next {
	
	private static final Logger log = Logger.getLogger(Find.class.getName());

	/**
	 * @see cy.com.methodosit.common.action.AbstractAction.getPageNumber()
	 * 
	 * The FIND will always have 0 as desired row
	 * which is set as page 1
	 */
	@Override
	protected int getPageNumber(MTable tableEl) {
		return 1;
	}
}
