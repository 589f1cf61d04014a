/*
 * Lists projects by description for selection, limited to open projects when row 0 of table "d" is
 * new.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.jdbc.ReferenceTable;

import org.apache.log4j.Logger;

public class ReferenceTableProject extends ReferenceTable {
	private static final Logger log=Logger.getLogger(ReferenceTableProject.class);

	@Override
	public String getSelectString() {
		ClientData clientData=getContext().getClientData();
		String selectStr="select p.id, p.descr "+
			" from project p "+ 
			 (clientData.isRowNew("d", 0) ? " where p.closed is null " : "") +
			" order by descr ";
		return selectStr;
	}

	@Override
	public String cacheKey() {
		// Returns null rather than a fixed key, because the select text changes with the state of
		// the row.
		return null;
	}

}
