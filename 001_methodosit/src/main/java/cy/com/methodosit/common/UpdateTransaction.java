/*
 * Saves a form as a fixed pipeline through the context's ServerDataWriter. It validates data
 * tables, checks for duplicates within the request and in the database, and runs business checks.
 * It then calculates, marks detail rows for cascade deletion, connects, assigns keys and runs the
 * transaction. Every step reports problems into the context's Message object, and update returns
 * as soon as that object holds errors. Sub-contexts are saved recursively inside the same call,
 * and only a call with commit set commits, resets update flags and reports OK.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.Meta.MUpdateKey;
import cy.com.methodosit.common.Meta.TableFunction;

import java.util.List;

import org.apache.log4j.Logger;

/** Update business data
 * 
 * Updates the database for the MForm of a context,
 * using {@link cy.com.methodosit.common.ClientData}
 * and a {@link cy.com.methodosit.common.ServerDataWriter}
 *
 */
public class UpdateTransaction{
	private static final Logger log= Logger.getLogger(UpdateTransaction.class);
	/**
	 * Read once when the class loads and false by default; when it is false, setAutoKeys assigns
	 * keys after connect and before the transaction starts.
	 */
	private static final boolean	useAutoIncrement=
		Convert.toBoolean(GlobalProperties.get("UseAutoIncreament"),false);
	/**
	 * Sub-context updates recurse on this same instance, so they pass the object returned by the
	 * outer connect back into writer.connect.
	 */
	private Object transactionObject = null;  

	/**Update database tables based 
	 * on context
	 * 
	 * @param context - the context
	 * @param commit - the paramater for commit
	 */
	public void update(MetaWareJContext context,boolean commit){
		log.debug("update Called");
		Message messages=context.getMessages();
		MForm mform=context.getMForm();
		ClientData clientData=context.getClientData();
		// Without a writer nothing can be checked or stored, so an error is recorded and no step
		// runs.
		ServerDataWriter writer=context.initServerDataWriter();
		if (writer==null){
			log.error("Update stopped: could not get a ServerDataWriter");
			messages.error("EXCEPTION");
			return;
		}
		try{
			int tablesLength=mform.getTableCount();
			MTable tableEl;
			//First check for control errors
			for(int i=0;i<tablesLength;i++){
				tableEl=mform.getTable(i);
				if (TableFunction.DATA == tableEl.getFunction()){
					clientData.validateTableData(tableEl, true);
				}
			}
			if (messages.hasErrors()){
				log.debug("Stopped after validateControls.");
				return;
			}

			//Check for duplicates in request
			for(int i=0;i<tablesLength;i++){
				clientData.checkUniqueInReq(mform.getTable(i));
			}
			if (messages.hasErrors()){
				log.debug("Stopped after checkUniqueInReq.");
				return;
			}

			//Check for duplicates in database, if the unique flag is set for the MUpdateColumn
			for(int i=0;i<tablesLength;i++){
				tableEl=mform.getTable(i);
				checkUnique(tableEl,context,writer);
			}
			if (messages.hasErrors()){
				log.debug("Stopped after checkUnique.");
				return;
			}

			//Perform specific business checks
			for(int i=0;i<tablesLength;i++){
				check(mform.getTable(i),writer);
			}
			if (messages.hasErrors()){
				log.debug("Stopped after check.");
				return;
			}
			//do any needed calculations to data
			writer.calculate();
			if (messages.hasErrors()){
				log.debug("Stopped after writer.calculate.");
				return;
			}
			//mark all detail rows that will be deleted, when their master is deleted
			for(int i=0;i<tablesLength;i++){
				clientData.markDetailRowsWhenMasterIsDeleted(mform.getTable(i));
			}
			if (messages.hasErrors()){
				log.debug("Stopped after markDetailRowsWhenMasterIsDeleted.");
				return;
			}
			
			writer.beforeUpdate();
			if (messages.hasErrors()){
				log.debug("Stopped after writer.beforeUpdate.");
				return;
			}
			// connect is reached only after every check, the calculation and beforeUpdate have
			// finished without errors.
			transactionObject=writer.connect(transactionObject);
			if (messages.hasErrors()){
				log.debug("Stopped after writer.connect");
				return;
			}
			if (!useAutoIncrement){
				for(int i=0;i<tablesLength;i++){
					setAutoKeys(mform.getTable(i),writer);
				}
				if (messages.hasErrors()){
					log.debug("Stopped after setAutoKeys.");
					return;
				}
			}
			writer.startTransaction();

			if (messages.hasErrors()){
				log.debug("Stopped after writer.startTransaction.");
				return;
			}

			//Do the power: perform the updates
			writer.doTransaction();

			if (messages.hasErrors()){
				log.debug("Stopped after writer.doTransaction.");
				return;
			}

			writer.endTransaction();
			if (messages.hasErrors()){
				log.debug("Stopped after writer.endTransaction.");
				return;
			}
           	
			//update sub contexts
			List<MetaWareJContext> subcontexts = context.getSubContexts();
			if (subcontexts != null){
				for (MetaWareJContext subcontext:subcontexts){
					// With commit set to false, the sub-context neither commits nor resets its
					// flags. Its errors are copied to the parent messages and end the whole update
					// before the commit.
					update(subcontext, false);
					if (subcontext.getMessages().hasErrors()){
						messages.copyMessages(subcontext.getMessages());
						log.debug("Stopped after a sub context update.");
						return;
					}
				}			
			}
			if (commit==true){
				writer.commit();
				if (messages.hasErrors()){
					log.debug("Stopped after writer.commit.");
					return;
				}

				// The update flags of this context and of every sub-context are reset only after
				// commit returns without errors.
				clientData.resetUpdateFlags();
				if (subcontexts!=null){
					for (MetaWareJContext subcontext: subcontexts){
						subcontext.getClientData().resetUpdateFlags();
					}
				}

				messages.ok("OK");
				log.debug("Update complited OK.");			
			}
			
			// afterUpdate also runs for sub-contexts and when commit is false; its errors are only
			// logged, and nothing after it depends on them.
			writer.afterUpdate();
			if (messages.hasErrors()){
				log.debug("errors in afterUpdate()");
			}

		}catch(BackEndException e){
			// Only BackEndException is caught: the writer is rolled back, and the exception text
			// becomes an error message.
			writer.rollback();
			log.error(e.toString());

			messages.error("update():"+e.toString());
		}finally{

			// When commit is true, this runs on every exit from the try, including the early
			// returns on errors; sub-context calls pass false and skip it.
			if (commit){
				writer.rollback();
			}
		}
	}

	/**
	 * Check if duplicates exist in the database
	 * 		comparing values from clientData for 
	 * 		tableEl MTable will existing in database tables
	 * @param tableEl MTable
	 * @param context
	 * @param writer
	 * @throws BackEndException
	 */
	private void checkUnique(MTable tableEl,MetaWareJContext context,ServerDataWriter writer)
	throws BackEndException{
		ClientData clientData=context.getClientData();
		Message messages=context.getMessages();
		String tableName=tableEl.getName();
		int updateCount=tableEl.getUpdateCount();
		int rowCount;
		for(int u=0;u<updateCount;u++){														
			MUpdate update=tableEl.getUpdate(u);									
			int columnCount=update.getColumnCount();
			String updateTable=update.getTable();
			String columnName;
			for(int j=0;j<columnCount;j++){
				MUpdateColumn updateColumn=update.getColumn(j);
				if (updateColumn.isUnique()){
					String paramName=updateColumn.getParameter();
					columnName=updateColumn.getName();	
					int findId=-1;
					// Only the first key of each MUpdate identifies rows; if it is missing, an
					// exception is thrown, which the catch in update turns into an error.
					MUpdateKey key=update.getKey(0);// it should have one at least
					if (key==null){
						log.error("Could not find a key...");
						throw new BackEndException("MUpdate found without an MUpdateKey");
					}
					int rn;
					String value;
					int idValue;
					int idReq;
					rowCount=clientData.getRowCount(tableName);
					for(int rowNum=0;rowNum<rowCount;rowNum++){		
						if (!clientData.isRowDeleted(tableName, rowNum)
						&& !clientData.isEmpty(tableName,paramName,rowNum)){
							value=clientData.getParameter(tableName,paramName,rowNum);
							idValue=clientData.getInt(tableName,key.getParameter(),rowNum,-1);
							// A positive findId is treated as the key of a database row that
							// conflicts with this value.
							findId=writer.checkUnique(updateTable, columnName,key.getName(), value, idValue);
							if (findId>0){
								rn = 0;
								idReq=-1;
								// The conflict is ignored if that key also appears in this
								// request. Example: database id 7 holds value X and the request
								// carries a row with key 7, so no error. If no request row has key
								// 7, the current row gets E_UNIQUEVIOLATE.
								idReq=clientData.find(tableName,key.getParameter(),context.getConverter().toString(findId));
								if (idReq<0){						
									messages.addMessage("E_UNIQUEVIOLATE",tableName,paramName,rowNum,Message.Level.ERROR);
									// Stops at the first violating row for this column, so each
									// unique column yields at most one error per table.
									break;
									// do not make more errors for this
								}
							}
						}
					}
				}
			}
		}
	}								
	
	/**
	 * Perform the business checks defined on the update columns
	 */
	private void check(MTable tableEl, ServerDataWriter writer)throws BackEndException{
		String columnParameter;
		String mainTable=tableEl.getName();						
		int h,c,u;
		int checksCount,columnsCount;
		int updateCount=tableEl.getUpdateCount();	
		for(u=0;u<updateCount;u++){						
			MUpdate updateEl=tableEl.getUpdate(u);	
			columnsCount=updateEl.getColumnCount();
			for (c=0;c<columnsCount;c++){
				MUpdateColumn columnEl=updateEl.getColumn(c);
				columnParameter=columnEl.getParameter();
				checksCount=columnEl.getCheckCount();
				for(h=0;h<checksCount;h++){							
					MUpdateColumnCheck checkEl=columnEl.getCheck(h);		
					// check returns nothing; update looks only at the messages once every table
					// has been checked.
					writer.check(mainTable, checkEl, columnParameter);
				}
			}
		}		
	}
									
	/**
	 * set needed keys in MUpdate default value
	 * 
	 */
	private void setAutoKeys(MTable tableEl,ServerDataWriter writer)
	throws BackEndException{
        int j;
		int updateNodesLength= tableEl.getUpdateCount();
        // Tables with no MUpdate are skipped; every other MUpdate is handed to the writer with the
        // table name as prefix.
        if (updateNodesLength == 0) return;
		String columnPrefix = tableEl.getName();
        for (j=0;j<updateNodesLength;j++){
			writer.setAutoKeys(tableEl.getUpdate(j),columnPrefix);
        }								
	}
}
