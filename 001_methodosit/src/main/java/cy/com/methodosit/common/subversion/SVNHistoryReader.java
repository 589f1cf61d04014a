/*
 * Lists the Subversion log of one file as reader rows. retrieve reads the "filename" request
 * parameter and asks a fresh SVNClient for the file's whole history. It keeps an iterator over
 * that history, then calls commit to release the working copy. next advances the iterator and the
 * row counter, and getValue maps column names to fields of the current entry. retrieve must run
 * before next, hasMoreData or getValue, since they use the iterator it creates.
 */
package cy.com.methodosit.common.subversion;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * SVNHistoryReader is an implementation of the DataReader to get
 * subversion logs for a particular file name. 
 *
 */
public class SVNHistoryReader extends AbstractServerDataReader {

	private static final Logger log = Logger.getLogger(SVNHistoryReader.class);

	private Iterator<SVNLogEntry> listIterator;
	private SVNLogEntry logEntry;
	/**
	 * Zero-based index of the current entry; stays -1 until the first successful next.
	 */
	private int row = -1;

	@Override
	public void setMRecordSet(MRecordset recordset) {
		// readers can ignore
	}

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {

		ClientData clientData = context.getClientData();
		// An empty parameter fails the request with a BackEndException rather than giving an empty
		// result.
		if (clientData.isParameterEmpty("filename"))
			throw new BackEndException("Could not get filename, need to supply filename= parameter.");

		String filename = clientData.getParameter("filename");

		SVNClient svnClient = new SVNClient();
		// A missing or newly added file gives an empty list, with an error or warning on the
		// context messages, instead of an exception.
		List<SVNLogEntry> logEntryList = svnClient.getHistory(filename, context.getMessages());
		listIterator = logEntryList.iterator();
		// Nothing was changed, so commit has no files to send. Its finally block still releases
		// the shared lock taken during initialisation and disposes the client manager, which lets
		// the next client use the working copy.
		svnClient.commit("", true);

	}

	@Override
	public void close() throws BackEndException {
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean next() throws BackEndException {
		if (listIterator.hasNext()) {
			logEntry = listIterator.next();
			row++;
			return true;
		}
		return false;
	}

	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve) throws BackEndException {
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		return listIterator.hasNext();
	}

	@Override
	public String getValue(String name) throws BackEndException {

		if ("author".equals(name))
			return logEntry.getAuthor();

		if ("date".equals(name))
			return context.getConverter().toString(logEntry.getDate(), true);

		// The revision is narrowed from long to int before formatting.
		if ("revision".equals(name))
			return Convert.toCodeString((int) logEntry.getRevision());

		if ("message".equals(name))
			return logEntry.getMessage();

		// Any other column name reads as an empty string.
		return "";

	}

	@Override
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getName());
	}

	@Override
	public RowStatus getStatus() throws BackEndException {
		return new RowStatus();
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public void reset() throws BackEndException {
	}

}
