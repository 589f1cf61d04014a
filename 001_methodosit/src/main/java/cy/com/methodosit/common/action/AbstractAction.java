package cy.com.methodosit.common.action;

import cy.com.methodosit.common.AbstractValidator;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Meta.MArgument;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.ServerDataReader;
import cy.com.methodosit.common.util.Util;

import org.apache.log4j.Logger;

/**
 * performs main work of execution of an action
 * 
 */
public abstract class AbstractAction {
	
	private static final Logger log = Logger.getLogger(AbstractAction.class.getName());
	
	protected MForm mform;
	protected ClientData clientData;
	protected Dictionary dictionary = null;
	protected MetaWareJContext context;
	private boolean stateful = false;

	/**
	 * Builds the action for a request token, or returns null after adding a NO_ACTION error when
	 * the action is null or has no case below. Actions that can modify data first have their form
	 * ID checked. Every returned action already has its context set.
	 */
	public static AbstractAction actionFactory(ActionType action, String tableButton, MetaWareJContext context) 
	{
		AbstractAction actionProcess = null;
		if ( action == null  ) {
			log.error("do= is wrong");
			context.getMessages().error("NO_ACTION");
			Thread.dumpStack();
			return null;
		}
		if(log.isDebugEnabled()) log.debug("** action=" + action.name());
		
		if (action.canModify()) {
			// if we are going to modify try to find out if we are called twice
			String oldFormID = context.getClientData().getSessionData().getFormID(
					context.getMForm().getFormSource());
			// A mismatch means the posted "pw" value is not the form ID kept in the session for
			// this form, as when a page is submitted twice or from an older copy.
			if ( !oldFormID.equals(context.getClientData().getParameter("pw"))) {
				// Only "error" and "warn" change anything. A missing setting counts as "none", and
				// any other value also lets the requested action run.
				String level = GlobalProperties.get("CSRF_ProtectionLevel");
				if ( level == null ) level = "none";
				if ( "error".equalsIgnoreCase(level)) {
					log.error("FormID does not match. Found:" 
							+ oldFormID 
							+ " received:" 
							+ context.getClientData().getParameter("pw")
							);
					context.getMessages().error("OLD_FORM_ERROR");
					return null;
				}
				// just warn, do not modify data
				if ( "warn".equalsIgnoreCase(level)) {
					if(log.isDebugEnabled()) log.debug("FormID does not match. Found:" 
							+ oldFormID + " received:" + context.getClientData().getParameter("pw"));
					context.getMessages().warning("OLD_FORM_WARN");
					// Display is put in place of the requested action, so the page is shown again
					// with a warning and no data is written.
					actionProcess = new Display();
					actionProcess.setContext(context);
					return actionProcess;
				}
			}
		}

		// create an action depending on %do= or 'action=' 
		switch (action) {
		case DEFAULT:
			actionProcess = new DefaultAction();
			break;
		case ADDSERVER:
			actionProcess = new Add();
			break;
		case COPY:
			actionProcess = new Copy();
			break;
		case COPY_REFRESH:
			actionProcess = new CopyRefresh();
			break;
		case UPDATE:
			actionProcess = new Update();
			break;
		case IMPORT:
			actionProcess = new Import();
			break;
		case CALCULATE:
			actionProcess = new Calculate();
			break;
		case FIND:
			actionProcess = new Find();
			break;
		case REFRESH:
			actionProcess = new Refresh();
			break;
		case NEXT:
			actionProcess = new Next(tableButton);
			break;
		case PREVIOUS:
			actionProcess = new Previous(tableButton);
			break;
		case GOTO:
			actionProcess = new GoToPage(tableButton);
			break;
		case BACK:
			// we may have had a report and now press BACK
			actionProcess = new Refresh();
			break;
		case REPORT:
			actionProcess = new Report(tableButton);
			break;
		case TEMPLATE_SAVE:
			// If row 0 of table "t" is marked deleted, a save becomes a template delete.
			if ( context.getClientData().isRowDeleted("t", 0) ) {
				actionProcess = new TemplateDelete();
			}
			else {
				actionProcess = new TemplateSave(false);
			}
			break;
		case TEMPLATE_SAVEAS:
			actionProcess = new TemplateSave(true);
			break;
		case TEMPLATE_DELETE:
			actionProcess = new TemplateDelete();
			break;
		case TEMPLATE_LOAD:
			actionProcess = new TemplateLoad();
			break;
		case TEMPLATE_RUN:
			actionProcess = new TemplateRun(tableButton);
			break;
		default:
			log.error("No action defined for action=" + action.getToken());
			context.getMessages().error("NO_ACTION");
			return null;
		}
		actionProcess.setContext(context);
		return actionProcess;
	}

	protected void setContext(MetaWareJContext context) {
		this.context = context;
		this.dictionary = context.getDictionary();
		this.mform = context.getMForm();
		this.clientData = context.getClientData();
	}

	/**
	 * A BackEndException ends here as a log entry and a user message. Other exceptions still
	 * propagate to the caller.
	 */
	public void process() {
		
		if ( log.isDebugEnabled() ) log.debug("process");
		try {
			internalProcess();
		} catch (BackEndException e) {
			log.error(e.toString(), e);
			context.getMessages().exception("EXCEPTION: " + e.toString());
		}
	}

	/**
	 * The order is preprocess, per-table preparation, the form validator, then initialProcess.
	 * initialProcess runs only if no error message exists by then, so data is not saved when
	 * validation fails.
	 */
	private void internalProcess() throws BackEndException {
		if ( log.isDebugEnabled() ) log.debug("internalProcess");
		
		preprocess();
		
		for (MTable tableEl : mform.getTables()) {
			String tableName = tableEl.getName();
			tableEl.setClientData(clientData);
			// remove optional controls if no data present
			tableEl.handleOptional(clientData);
			// the header is not posted back: every action fills it from its defaults
			if (TableFunction.HEADER == tableEl.getFunction()) {
				bufferDataFromDefaults(tableEl);
			}
			
			// if a table has no controls, do not show
			// usually groups and filters do not have controls
			if (tableEl.getControlCount() <= 0
					&& TableFunction.FRAME != tableEl.getFunction()
					&& tableEl.getGroupCount() <= 0 ) {
				if ( log.isDebugEnabled() ) log.debug("[" + tableName + "] is skipped because it does not have controls");
				clientData.setShowTable(tableName, false);
			}

		}
		// Validate and bufferData.
		// Separate steps to fulfill the condition that we do not save data if
		// they do not pass validation
		if ( mform.getValidatorClass() != null ) {
			AbstractValidator validator = (AbstractValidator)Util.getInstance(mform.getValidatorClass());
			// The validator class is named in the form definition. If it cannot be created the
			// request fails rather than skipping validation.
			if (validator == null ) {
				throw new BackEndException("Could not create validator class " + 
					mform.getValidatorClass() );
			}
			validator.setContext(context);
			validator.validate();
		}
		if (!context.getMessages().hasErrors()) {
			initialProcess();
		}

	}

	/**
	 * Do any preprocessing before the main process
	 */
	protected void preprocess() throws BackEndException {
		if ( log.isDebugEnabled() ) log.debug("preprocess");
	}

	/**
	 * Do the main processing here. This is called after validation
	 */
	protected abstract void initialProcess() throws BackEndException;

	/**
	 * Some tables may be skipped depending on the action and other conditions
	 */
	protected boolean skipTable(MTable tableEl) {
			return false;
	}

	/**
	 * Depending on the action we may want to retrieve different pages than the
	 * current pages. This function returns which page we should retrieve
	 */
	protected int getPageNumber(MTable tableEl) {
		return 1;
	}

	/**
	 * The table is emptied first, so only default rows remain afterwards.
	 */
	protected final void bufferDataFromDefaults(MTable tableEl) throws BackEndException {

		String tableName = tableEl.getName();
		if ( log.isDebugEnabled() ) log.debug("[" + tableName
				+ "] bufferDataFromDefaults called");
		clientData.resetTable(tableName);
		clientData.bufferFromDefaults(tableEl);
	}

	/**
	 * Buffers data from the server optimizing by avoiding calling if arguments
	 * are not sufficient. Also if a database is not set it just returns.
	 * 
	 * @param tableEl
	 * @param recordEl
	 * @throws BackEndException
	 */
	protected final int bufferDataFromServer(MTable tableEl, MRecordset recordEl,
			int rowsPerPage) throws BackEndException {
		
		String tableName = tableEl.getName();
		if ( log.isDebugEnabled() ) log.debug("[" + tableName + "] bufferDataFromServer called");

		// there may be a filter that changes the page number
		// this is the real page number that we want to retrieve
		int newPageNumber = getPageNumber(tableEl);
		int fromRow = 0;
		// Page 3 with 20 rows per page starts at row 40. A page of -1 or rowsPerPage <= 0 reads
		// from row 0.
		if ( newPageNumber > -1 && rowsPerPage > 0 ) {
			fromRow = (newPageNumber - 1) * rowsPerPage;
		}

		clientData.resetTable(tableName);
		clientData.setPageNumber(tableName, newPageNumber);
		
		if (recordEl != null) {
			int argsWhichHaveValues = getArgsWhichHaveValues(tableName, recordEl);
			if ( argsWhichHaveValues == -1 ) {
				// do not retrieve on missing required args
				if ( log.isDebugEnabled() ) log.debug("[" + tableName 
						+ "] Missing required Argument; will not retrieve.");
				return 0;
			}
		}
		
		ServerDataReader reader = null;

		try {
			reader = context.initServerDataReader(tableEl, recordEl);
			if (reader == null) {
				return 0;
			}
			if (!reader.canRetrieve()) {
				return 0;
			}
			reader.retrieve(fromRow, 
					rowsPerPage);
			return clientData.bufferFromDataReader(
					tableEl, reader, rowsPerPage);
		} catch (BackEndException e) {
			log.error(e.toString());
			throw e;
		}
		finally {
			// The reader is closed on every path. A close error is only logged, so it never hides
			// the result or the original exception.
			if ( reader != null ) {
				try {
					reader.close();
				}
				catch (BackEndException e) {
					log.error("on " + "reader.close()" + ": " + e.toString());
				}
			}
		}
	}

	/**
	 * Counts the arguments that have a value in row 0 of their table, with an empty string
	 * counting as no value. Returns -1 at the first required argument without a value. Example: 3
	 * optional arguments, 2 filled, gives 2.
	 */
	protected int getArgsWhichHaveValues(String tableName, MRecordset recordEl) {
		int argsWhichHaveValues = 0;
		int argsLength = recordEl.getArgumentCount();

		for (int k = 0; k < argsLength; k++) {
			MArgument argument = recordEl.getArgument(k);
			String value = clientData.getParameter(argument.getTable(),
					argument.getParameter(), 0);
			if ("".equals(value)) {
				value = null;
			}
			if ( log.isDebugEnabled() ) {
				log.debug("[" + tableName + "] Argument table:" + argument.getTable()
						+ " Argument:" + argument.getParameter() + " value:."
						+ value + ". Required:" + argument.getRequired());
			}
		
			if (argument.getRequired() && value == null) {
				argsWhichHaveValues = -1;
				break;
			} else if (value != null) {
				argsWhichHaveValues++;
			}
		}
		return argsWhichHaveValues;
	}


}
