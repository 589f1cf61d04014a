/*
 * Replaces the form's first DATA table with rows read from the file uploaded under "importfile",
 * then saves them through the inherited update(). The table is reset, filled from a TextDataReader
 * without paging, and every row is marked new and modified before saving. The reader is closed
 * whatever the outcome.
 */
package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.plaintext.TextDataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 as update but we have to read data from file
  
 */
public class Import extends Update {
	
	private static final Logger log = Logger.getLogger(Import.class.getName());

	/**
	 * Initial process for import
	 * 
	 * @throws BackEndException
	 */
	@Override
	public void initialProcess() throws BackEndException {

		// find the DATA table to import into
		MTable table = null;
		int i ;
		// Only the first DATA table is used; later DATA tables are ignored.
		for ( i=0; i<mform.getTableCount(); i++) {
			if ( mform.getTable(i).getFunction() 
					== TableFunction.DATA ) {
				table = mform.getTable(i);
				break;
			}
		}
		// A form with no DATA table cannot be imported into, so the action fails at once.
		if ( table == null ) {
			throw new BackEndException("Cannot find a DATA table to import");
		}
		String tableName = table.getName();

		// empty table
		clientData.resetTable(tableName);
		
		TextDataReader reader = null;
		try {
			reader = new TextDataReader();
			reader.setContext(context);
			reader.setMTable(table);
			
			// Opening the upload can fail; the IOException is wrapped so that process() reports it
			// like any back-end error.
			try {
				reader.setReader( new BufferedReader(new InputStreamReader(
					clientData.getUploadedFile("importfile"))));
			} catch (IOException e) {
				log.error(e.toString());
				throw new BackEndException("Could not read data from file. Exception was:"
						+ e.toString());
			}

			// The -1 arguments ask for every row from the start, with no page limit.
			reader.retrieve(-1, -1);

			// Make sure that every data row is marked as new and modified
			clientData.resetTable(tableName);
			// Passing -1 as rows per page buffers every row read, not one page.
			clientData.bufferFromDataReader(table, reader, -1);
			int ct = clientData.getRowCount(tableName);
			// Imported rows are flagged new and modified so that update() treats them as new
			// records to save, not as existing ones.
			for (int row=0; row<ct; row++) {
				clientData.setRowNew(tableName, row, true);
				clientData.setRowModified(tableName, row, true);
			}
		}
		finally {
			// A failing close is only logged, so it cannot hide an error thrown by the import
			// itself.
			if ( reader != null ) {
				try {
					reader.close();
				}
				catch (BackEndException e) {
					log.error("on " + "reader.close()" + ": " + e.toString());
				}
			}
		}

		// update() runs only after the reader is closed and every row is marked.
		update();
	}

}
