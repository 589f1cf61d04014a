/*
 * Shows one row of Subversion metadata for one file: its working-copy info plus its lock as seen
 * at the repository head. retrieve reads "filename", fetches the local and remote SVNInfo through
 * one SVNClient, then commits with nothing changed to release the shared working-copy lock. next
 * yields one row when the file exists and none when getInfo returned null. reset rewinds so the
 * row can be read again. getValue derives each column from the local info, except the two remote
 * lock columns.
 */
package cy.com.methodosit.common.subversion;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * <p/>
 * SVNInfoReader is an implementation of the DataReader to get
 * subversion info for a particular file name. 
 *
 */
public class SVNInfoReader extends AbstractServerDataReader {

	private static final Logger log = Logger.getLogger(SVNInfoReader.class);

	private int row = -1;
	/**
	 * Null when the file is absent from the working copy, which makes the reader empty.
	 */
	private SVNInfo localInfo;
	/**
	 * Info for the file's URL at HEAD, read only by the remote lock columns.
	 */
	private SVNInfo remoteInfo;

	@Override
	public void setMRecordSet(MRecordset recordset) {
		// readers can ignore
	}

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {

		ClientData clientData = context.getClientData();
		if (clientData.isParameterEmpty("filename"))
			throw new BackEndException("Could not get filename, need to supply filename= parameter.");

		String filename = clientData.getParameter("filename");

		SVNClient svnClient = new SVNClient();
		// Both lookups come before commit, because commit releases the lock and disposes the
		// client manager they use.
		localInfo = svnClient.getInfo(filename, false);
		remoteInfo = svnClient.getInfo(filename, true);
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
		if (localInfo == null)
			return false;
		row++;
		// Trace: the first call moves row from -1 to 0 and returns true; the second moves it to 1
		// and returns false, so there is a single row.
		return row < 1;
	}

	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve) throws BackEndException {
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		if (localInfo == null)
			return false;
		// True only before the first next, while row is still -1.
		return row + 1 < 1;
	}

	@Override
	public String getValue(String name) throws BackEndException {

		if ("author".equals(name))
			return localInfo.getAuthor();

		if ("committedDate".equals(name))
			return context.getConverter().toString(localInfo.getCommittedDate(), true);

		if ("fileSize".equals(name)) {
			long size = localInfo.getWorkingSize();
			// Integer division truncates, so 2047 bytes gives 1.
			size = size / 1024; // we want it in K's
			return context.getConverter().toString((int) size);
		}

		if ("filename".equals(name))
			return localInfo.getFile().getName();

		if ("path".equals(name)) {
			String path = localInfo.getURL().getURIEncodedPath();
			if (path == null)
				return "";
			// Drops the last segment, so "/repo/docs/a.txt" gives "/repo/docs"; a path with no
			// slash is returned whole.
			int index = path.lastIndexOf("/");
			if (index == -1)
				return path;
			return path.substring(0, index);
		}

		if ("serverURL".equals(name))
			return localInfo.getURL().getHost();

		if ("lockedBy".equals(name))
			return localInfo.getLock() != null ? localInfo.getLock().getOwner() : "";

		if ("lockedBySince".equals(name))
			return localInfo.getLock() != null ? context.getConverter().toString(localInfo.getLock().getCreationDate(), true) : "";

		// These two columns use the HEAD view, so they report a repository lock even when the
		// local copy records none.
		if ("remoteLockedBy".equals(name))
			return remoteInfo.getLock() != null ? remoteInfo.getLock().getOwner() : "";

		if ("remoteLockedBySince".equals(name))
			return remoteInfo.getLock() != null ? context.getConverter().toString(remoteInfo.getLock().getCreationDate(), true) : "";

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
		// Back to before the single row, so the next call to next returns it again.
		row = -1;
	}

}
