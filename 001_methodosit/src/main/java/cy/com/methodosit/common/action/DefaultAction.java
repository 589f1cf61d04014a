package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/** holds the implementation of the default action */
class DefaultAction extends AbstractAction {
	
	private static final Logger log = Logger.getLogger(DefaultAction.class.getName());

	/**
	 * we have to show detail tables in their default state
	 * do not show tables which have arguments without defaults
	 * 
	 */
	@Override
	public void initialProcess() throws BackEndException {

		if (log.isDebugEnabled())
			log.debug("initialProcess");
		
		for (MTable tableEl : mform.getTables()) {

			String tableName = tableEl.getName();

			// do not show tables not having all of their arguments
			// filled with defaults
			if (skipTable(tableEl)) {
				clientData.resetTable(tableName);
				clientData.setShowTable(tableName, false);
				continue;
			}

			if (log.isDebugEnabled())
				log.debug("[" + tableName + "] BUFFERING, function:"
						+ tableEl.getFunction());

			MRecordset recordEl = tableEl.getRecordset();
			if ( !tableEl.isBuffered() ) {
				continue;
			}

			// set as initial data as defaults if no query is
			// requested
			if (recordEl == null) {
				bufferDataFromDefaults(tableEl);
			} else {
				bufferDataFromServer(tableEl, recordEl, 
						recordEl.getRowsPerPage());
			}
		}
	}

	@Override
	protected boolean skipTable(MTable tableEl) {
		String tableName = tableEl.getName();
		MRecordset recordEl = tableEl.getRecordset();
		if (recordEl != null) {
			int argsLength = recordEl.getArgumentCount();
			int argsWhichHaveValues = getArgsWhichHaveValues(tableName, recordEl);
			// hide initially tables which do not have initial data
			if (argsLength != argsWhichHaveValues) {
				if (log.isDebugEnabled())
					log.debug("[" + tableName
							+ "] Not enough arguments, will not retrieve.");
				return true;
			}
		}
		return false;
	}

}
