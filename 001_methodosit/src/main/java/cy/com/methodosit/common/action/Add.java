package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;

import org.apache.log4j.Logger;

/**
 * implement the add action
 * 
 */
class Add extends AbstractAction {

	private static final Logger log = Logger.getLogger(Add.class.getName());

	/**
	 * Initial process for add
	 *  - validate all non-data tables
	 *  - buffer data tables from the new recordset or from defaults
	 */
	@Override
	public void initialProcess() throws BackEndException {

		// validate all non-data tables
		for (MTable tableEl : mform.getTables()) {

			String tableName = tableEl.getName();
			if ( log.isDebugEnabled() ) log.debug("[" + tableName + "] validate");
			// do not validate data on initial phase
			if (TableFunction.DATA != tableEl.getFunction()) {
				clientData.validateTableData(tableEl, true);
			}
		} // loop of tables

		if (!context.getMessages().hasErrors()) {
			for (MTable tableEl : mform.getTables()) {

				if ( log.isDebugEnabled() ) log.debug("[" + tableEl.getName()
						+ "] BUFFERING, function:" + tableEl.getFunction());
				if (TableFunction.DATA == tableEl.getFunction()) {

					if (tableEl.getRecordsetNew() == null) {
						bufferDataFromDefaults(tableEl);
					} else {
						bufferDataFromServer(tableEl, tableEl.getRecordsetNew(),
								tableEl.getRowsPerPage());
					}
				}
			}
		} // loop of tables
	}

}
