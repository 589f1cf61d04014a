package cy.com.methodosit.common.action;

import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;

import org.apache.log4j.Logger;

/**
 * Gives "Report" button functionality.
 * Normally, when we are reporting, we don't want to limit the number of rows. 
 */
class Report extends Next {
	private static final Logger log = Logger.getLogger(Report.class.getName());
	
	public Report(String tableWithButton) {
		super();
	}

	@Override
	protected boolean skipTable(MTable tableEl)
	{
		String tableName = tableEl.getName();

		// Virtual and frame tables are dropped before the required-argument check, so they are
		// hidden and never buffered.
		if (tableEl.isVirtual()) {
			if (log.isDebugEnabled()) {
				log.debug("[" + tableName + "] table skipped because it is virtual.");
			}
			return true;
		}
		if ( TableFunction.FRAME == tableEl.getFunction()) {
			if (log.isDebugEnabled()) {
				log.debug("[" + tableName + "] table skipped because it is frame.");
			}
			return true;
		}
		return super.skipTable(tableEl);
	}

	/**
	 * The recordset's rows per page are ignored, so every table is read at the system default.
	 */
	@Override
	/**
	 * Returns -1 (use system default)
	 */
	protected int getRowsPerPage(MTable tableEl)
	{
		// we want all the rows!
		return -1;

	}

}
