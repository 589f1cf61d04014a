package cy.com.methodosit.common.subversion;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLock;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc.admin.SVNAdminClient;

/**
 * 
 * SVNClient is a helper class for performing the task of checking out and committing
 * files from the repository. 
 *
 */
public class SVNClient {

	private static final Logger log = Logger.getLogger(SVNClient.class);

	private static final String BASE_URL = GlobalProperties.get("SVN_BASE_URL");
	/**
	 * An unset SVN_BASE_DIRECTORY becomes "", which createLocalRepository takes to mean no base
	 * directory is made in the repository.
	 */
	private static final String BASE_DIRECTORY = GlobalProperties.get("SVN_BASE_DIRECTORY") == null ? "" : GlobalProperties
	        .get("SVN_BASE_DIRECTORY");
	/**
	 * Every instance uses this one working copy, which is why access goes through the static lock
	 * below.
	 */
	private static final String TEMP_DIR = Util.getRootPath() + "/WEB-INF/tmp/subversion";

	/**
	 * Set only by init, so resolveFile must not run before lazyInit.
	 */
	private File rootPath;
	private SVNClientManager clientManager;
	/**
	 * Paths handed to commit or revert; cleared only after one of them succeeds.
	 */
	private List<File> changedFiles = new ArrayList<File>();
	// the files and folders getFileForWriting added, removed again at a revert
	private List<File> addedFiles = new ArrayList<File>();
	/**
	 * Stays null with the no-argument constructor, which turns off the ownership checks in
	 * lockFile, unLockFile and shouldLock.
	 */
	private String userLogin;

	// The lock is needed because each client will count on the fact that he has
	// exclusive access to the svn checked out files.
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * Reset by commit and revert, so the next call runs init again and takes the lock again.
	 */
	private boolean isInit = false;

	/**
	 * Constructor for SVNClient with repository credentials
	 * 
	 * @param userLogin the login name for the repository
	 * @param userPasswd the password for the repository
	 * @throws BackEndException
	 */
	public SVNClient(String userLogin, String userPasswd) throws BackEndException {

		this.userLogin = userLogin;
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// credentials are not stored on disk
		options.setAuthStorageEnabled(false);
		// This manager is disposed on most failures and in every commit or revert.
		clientManager = SVNClientManager.newInstance(options, userLogin, userPasswd);

	}

	/**
	 * Constructor for SVNClient without repository credentials
	 * 
	 * @see #SVNClient(String, String)
	 * 
	 */
	public SVNClient() throws BackEndException {
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// credentials are not stored on disk
		options.setAuthStorageEnabled(false);
		// userLogin stays null, so lockFile and unLockFile do nothing for this instance.
		clientManager = SVNClientManager.newInstance(options);
	}

	/**
	 * Performs a synchronization of the local files with the repository files 
	 * @throws BackEndException
	 */
	private synchronized void lazyInit() throws BackEndException {

		// Only this instance is guarded here; other instances are held off by the static lock
		// taken in init.
		if (isInit)
			return;
		try {
			init();
			// The early returns after a checkout in init also count as success.
			isInit = true;
		} catch (BackEndException e) {
			try {
				// init takes the lock before anything can fail, so release it here. The exception
				// is ignored when this thread holds no lock. isInit stays false, so the next call
				// retries.
				lock.unlock();
			} catch (IllegalMonitorStateException e2) {
			}
			throw e;
		}

	}

	/**
	 * Acquires the shared lock and checks out or updates the local working copy.
	 * 
	 * @throws BackEndException 
	 */
	private void init() throws BackEndException {
		log.debug("");
		// Blocks until the holder commits or reverts. The lock stays held after init returns and
		// is released in commit, revert or lazyInit.
		lock.lock();

		rootPath = new File(TEMP_DIR, BASE_DIRECTORY);
		if (!rootPath.isDirectory() && !rootPath.mkdirs()) {
			clientManager.dispose();
			throw new BackEndException("Could not create directory " + rootPath);
		}

		if (!rootPath.canWrite()) {
			clientManager.dispose();
			throw new BackEndException("Could not write in directory " + rootPath);
		}

		SVNStatusClient statusClient = clientManager.getStatusClient();
		try {
			// An SVNException here leads to a fresh checkout instead of an update.
			SVNStatus status = statusClient.doStatus(rootPath, false);

			if (log.isDebugEnabled())
				log.debug(rootPath + (status.isVersioned() ? " is " : " is NOT ") + "versioned");

		} catch (SVNException e2) {
			log.warn(e2.toString());

			try {
				SVNUpdateClient updateClient = clientManager.getUpdateClient();
				updateClient.doCheckout(SVNURL.parseURIEncoded(BASE_URL + "/" + BASE_DIRECTORY), rootPath, SVNRevision.HEAD,
				        SVNRevision.HEAD, SVNDepth.INFINITY, false);
				// A fresh checkout is already at HEAD, so the update below is skipped.
				return;

			} catch (SVNException e) {

				// error code for Repository for URL '<url>' doesn't exist !!!
				if (((e.getErrorMessage() != null) & (e.getErrorMessage().getErrorCode() != null))
				        && e.getErrorMessage().getErrorCode().getCode() == 180001) {
					// most likely, the repository has not been yet created
					if (createLocalRepository()) {
						try {
							SVNUpdateClient updateClient = clientManager.getUpdateClient();
							// A single retry after the repository was created.
							updateClient.doCheckout(SVNURL.parseURIEncoded(BASE_URL + "/" + BASE_DIRECTORY), rootPath,
							        SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
							return;
						} catch (SVNException e3) {
							log.error("Have created the repository but could not checked-out! " + e3.toString());
							clientManager.dispose();
							throw new BackEndException(e3);
						}
					}
				}

				// Also reached when createLocalRepository refused or failed.
				log.error(e.toString());
				clientManager.dispose();
				throw new BackEndException(e);
			}
		}

		try {

			// do an update on the trusted local copy to reflect the changes of the remote copy
			SVNUpdateClient updateClient = clientManager.getUpdateClient();
			// Unversioned files in the way do not fail the update.
			updateClient.doUpdate(rootPath, SVNRevision.HEAD, SVNDepth.INFINITY, true, false);

		} catch (SVNException e) {
			clientManager.dispose();
			throw new BackEndException(e);
		}

	}

	/**
	 * @param filename of the file to search for
	 * @param messages Message object where any messages will be set
	 * @return File context where the filename is located, or null
	 * @throws BackEndException
	 */
	public File getFileForReading(String filename, Message messages) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("getFileForReading " + filename);

		// Takes the shared lock even for reading; the caller must still call commit or revert to
		// release it.
		lazyInit();

		// Throws for names that resolve outside the working copy.
		File outputFile = resolveFile(filename);
		if (!outputFile.exists()) {
			messages.error("E_NOFILE");
			return null;
		}

		if (!outputFile.isFile())
			// Should not return, let the next statements fail...
			messages.error("E_SVN_NOT_FILE");

		// A directory is still returned, with E_SVN_NOT_FILE set.
		return outputFile;

	}

	/**
	 * 
	 * @param filename of a file requested to write
	 * @param addIfNotExists if this file does not exist, true to add it
	 * @param messages in case of errors
	 * @return null or file if applicable
	 * @throws BackEndException
	 */
	public File getFileForWriting(String filename, boolean addIfNotExists, Message messages) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("getFileForWriting " + filename);

		lazyInit();

		File outputFile = resolveFile(filename);
		ArrayList<File> newDirs = null;
		try {
			int rc;
			if (outputFile.exists()) {
				// we should check if he needs to lock

				if (!outputFile.isFile())
					// Should not return, let the next statements fail...
					messages.error("E_SVN_NOT_FILE");

				// Negative means refused with a message set; 1 means nobody holds a lock, so one
				// is taken.
				rc = shouldLock(outputFile, messages);
				if (rc < 0)
					return null;
				if (rc == 1) {
					SVNWCClient wcClient = clientManager.getWCClient();
					wcClient.doLock(new File[] { outputFile }, false, "MetaWareJ lock");
					// A file still read-only after locking is treated as not locked.
					if (!outputFile.canWrite()) {
						messages.error("E_SVN_COULD_NOT_LOCK");
						return null;
					}
				}
			}
			else {
				if (!addIfNotExists) {
					messages.error("E_SVN_NOT_EXISTS");
					return null;
				}

				log.debug("File was not found, adding");

				// it is good to know which ones we were not able to find, so we can remove them at a revert
				newDirs = new ArrayList<File>();

				// Collects missing parents nearest first. For "a/b/c.txt" with only the root
				// present, newDirs is [a/b, a].
				File f = outputFile.getParentFile();
				while (!f.exists()) {
					newDirs.add(f);
					f = f.getParentFile();
				}

				// add it
				outputFile.getParentFile().mkdirs();
				outputFile.createNewFile();
				SVNWCClient wcClient = clientManager.getWCClient();
				// makeParents is true so the new parent directories are scheduled for addition
				// with the file.
				wcClient.doAdd(outputFile, false, false, false, SVNDepth.INFINITY, false, true);
				addedFiles.add(outputFile);
				// Order matters for revert: the file is deleted first, then the innermost
				// directory, so each directory is empty when deleted.
				addedFiles.addAll(newDirs);

			}
		} catch (IOException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);

		} catch (SVNException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);
		}

		// indicate that this is a changed file, in order to perform the necessary action
		// later on.
		if (newDirs != null)
			changedFiles.addAll(newDirs);
		// New directories are committed along with the file.
		changedFiles.add(outputFile);

		return outputFile;
	}

	/**
	 * 
	 * @param filename is the name of the file to delete
	 * @param messages in case of errors
	 * @throws BackEndException
	 */
	public void deleteFile(String filename, Message messages) throws BackEndException {

		if (log.isDebugEnabled())
			log.debug("deleteFile " + filename);

		lazyInit();

		File outputFile = resolveFile(filename);
		try {
			int rc;
			// A missing file is ignored and nothing is recorded.
			if (!outputFile.exists()) {
				return;
			}

			// Both 0 and 1 go on to delete; no lock is taken first.
			rc = shouldLock(outputFile, messages);
			if (rc < 0)
				return;

			SVNWCClient wcClient = clientManager.getWCClient();
			wcClient.doDelete(outputFile, false, false);

		} catch (SVNException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);
		}

		// indicate that this is a changed file, in order to perform the necessary action
		// later on.
		changedFiles.add(outputFile);
	}

	/**
	 * unLock one file
	 * 
	 * @param filename with the full path to unLock
	 * @param messages 
	 * @throws BackEndException
	 */
	public void unLockFile(String filename, Message messages) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("unLockFile " + filename);

		lazyInit();

		File outputFile = resolveFile(filename);
		try {
			if (!outputFile.exists()) {
				return;
			}

			SVNWCClient wcClient = clientManager.getWCClient();
			SVNInfo info = wcClient.doInfo(outputFile, SVNRevision.WORKING);
			SVNLock lock = info.getLock();

			// No lock means nothing to release.
			if (lock == null || (lock.getOwner() == null) || "".equals(lock.getOwner()))
				return;

			if (userLogin == null)
				return;

			// Only a lock owned by this user is released; a foreign lock gives an error message,
			// not an exception.
			if (!userLogin.equals(lock.getOwner())) {
				messages.error("E_SVN_LOCKED_BY_OTHER");
			}
			else {
				wcClient.doUnlock(new File[] { outputFile }, false);
				// indicate that this is a changed file, in order to perform the necessary action
				// later on.
				changedFiles.add(outputFile);
			}

		} catch (SVNException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);
		}
	}

	/**
	 * lock one file
	 * 
	 * @param filename with the full path
	 * @param messages
	 * @throws BackEndException
	 */
	public void lockFile(String filename, Message messages) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("lockFile " + filename);

		lazyInit();

		File outputFile = resolveFile(filename);
		try {
			if (!outputFile.exists()) {
				return;
			}

			if (userLogin == null)
				return;

			// might set an error message on the messages object
			int rc = shouldLock(outputFile, messages);
			// Refused (negative) and not needed (0) both return; only unlocked files get locked.
			if (rc < 1) {
				return;
			}

			SVNWCClient wcClient = clientManager.getWCClient();
			wcClient.doLock(new File[] { outputFile }, false, "MetaWareJ Lock");

			changedFiles.add(outputFile);

		} catch (SVNException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);
		}
	}

	/**
	 * Commit the changes and release the lock
	 * 
	 * @param logMessage that will identify that change in the repository
	 * @param keepLock in case we should work more with the copy
	 * @throws BackEndException
	 */
	public void commit(String logMessage, boolean keepLock) throws BackEndException {
		log.debug("commit");
		try {
			if (changedFiles.isEmpty()) {
				// The finally block still runs, so a read-only session ends the same way: lock
				// released, manager disposed.
				return;
			}

			SVNCommitClient commitClient = clientManager.getCommitClient();
			// keepLock true keeps repository locks on the committed files.
			commitClient.doCommit(changedFiles.toArray(new File[0]), keepLock, logMessage, null, null, false, false,
			        SVNDepth.INFINITY);
			// Reached only on success; after a failure the lists stay filled so revert can still
			// undo them.
			changedFiles.clear();
			addedFiles.clear();

		} catch (SVNException e) {
			log.error(e.toString());
			throw new BackEndException(e);

		} finally {

			// we always release the lock, even is commit is not successful. This is for the
			// concurrency to work.
			try {
				// Throws IllegalMonitorStateException when this thread holds no lock, for example
				// when lazyInit never ran; that is ignored.
				lock.unlock();
			} catch (IllegalMonitorStateException e2) {
			}

			isInit = false;
			if (clientManager != null)
				clientManager.dispose();
		}

	}

	/**
	 * Undo any changes that were done on the copy
	 * 
	 * @throws BackEndException
	 */
	public void revert() throws BackEndException {
		log.debug("revert");
		try {
			if (changedFiles.isEmpty()) {
				// As in commit, the finally block still runs.
				return;
			}

			SVNWCClient wcClient = clientManager.getWCClient();
			// Reverting an added file leaves it on disk, hence the delete loop below.
			wcClient.doRevert(changedFiles.toArray(new File[0]), SVNDepth.INFINITY, null);
			changedFiles.clear();
			for (File added : addedFiles) {
				// The result is ignored; a directory that is not empty stays.
				added.delete();
			}
			addedFiles.clear();

		} catch (SVNException e) {
			log.error(e.toString());
			throw new BackEndException(e);

		} finally {

			// we always release the lock, even is revert is not successful. This is for the
			// concurrency to work.
			try {
				lock.unlock();
			} catch (IllegalMonitorStateException e2) {
			}

			isInit = false;

			if (clientManager != null)
				clientManager.dispose();
		}

	}

	/**
	 * 
	 * @param filename of which the info is needed
	 * @param remote true if remote info is needed
	 * @return the local or remote SVNInfo object, or null if the file does not exist
	 * @throws BackEndException
	 */
	public SVNInfo getInfo(String filename, boolean remote) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("getInfo " + filename);

		lazyInit();

		File outputFile = resolveFile(filename);
		if (!outputFile.exists()) {
			// A missing file gives null, not an exception.
			return null;
		}

		try {
			SVNWCClient wcClient = clientManager.getWCClient();
			SVNInfo info = wcClient.doInfo(outputFile, SVNRevision.WORKING);

			if (!remote) {
				return info;
			}

			// Asks the repository for HEAD at the URL of the working copy entry.
			return wcClient.doInfo(info.getURL(), SVNRevision.HEAD, SVNRevision.HEAD);

		} catch (SVNException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}

	}

	/**
	 * 
	 * @param filename, the file name
	 * @param messages Object to hold errors and messages
	 * @return a list of SVNLogEntry's
	 * @throws BackEndException
	 */
	public List<SVNLogEntry> getHistory(String filename, Message messages) throws BackEndException {
		if (log.isDebugEnabled())
			log.debug("getHistory " + filename);

		lazyInit();

		File file = resolveFile(filename);

		try {
			if (!file.exists()) {
				messages.error("E_NOFILE");
				// A missing file gives an empty list, not null.
				return new ArrayList<SVNLogEntry>();
			}

			SVNStatusClient statusClient = clientManager.getStatusClient();
			SVNStatus status = statusClient.doStatus(file, false);
			if (status == null) {
				messages.warning("E_SVN_STATUS_NOTFOUND");
				return new ArrayList<SVNLogEntry>();
			}

			// A file only scheduled for addition has no history in the repository.
			if (status.getNodeStatus() == SVNStatusType.STATUS_ADDED) {
				messages.warning("E_SVN_FILE_ADDED");
				return new ArrayList<SVNLogEntry>();
			}

			SVNLogClient logClient = clientManager.getLogClient();
			final List<SVNLogEntry> list = new ArrayList<SVNLogEntry>();
			// Entries arrive from revision 0 up to HEAD, so the list is oldest first. stopOnCopy
			// ends the history at a copy, and -1 means no limit.
			logClient.doLog(new File[] { file }, SVNRevision.create(0), SVNRevision.HEAD, true, false, -1, new ISVNLogEntryHandler() {
				@Override
				public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
					list.add(logEntry);
				}
			});

			return list;

		} catch (SVNException e) {
			log.error(e.toString());
			clientManager.dispose();
			throw new BackEndException(e);
		}

	}

	/**
	 * * Determine if we should need to lock. This can be the case only if a lock is requested and:
	 * 1. We own a lock -> No we dont need to lock
	 * 2. We dont own a lock -> No we dont need to lock.
	 * 3. No lock at all -> return true
	 * 
	 * 
	 * @param outputFile
	 * @param messages will have a <message> object which will tell the reason why
	 * @return negative if it is not OK to fo anything, 0 if it is not necessary to lock, greater than 0 otherwise
	 * @throws SVNException
	 */
	private int shouldLock(File outputFile, Message messages) throws SVNException {

		if (log.isDebugEnabled())
			log.debug("shouldLock file:" + outputFile);

		SVNWCClient wcClient = clientManager.getWCClient();
		SVNStatusClient statusClient = clientManager.getStatusClient();
		SVNStatus status = statusClient.doStatus(outputFile, false);
		if (status == null) {
			messages.warning("E_SVN_STATUS_NOTFOUND");
			return -2;
		}

		if (status.getNodeStatus() == SVNStatusType.STATUS_ADDED) {
			// An added file is not in the repository yet, so there is nothing to lock.
			return 0;
		}

		SVNInfo info = wcClient.doInfo(outputFile, SVNRevision.WORKING);
		SVNLock lock = info.getLock();
		if (lock != null && (lock.getOwner() != null) && !"".equals(lock.getOwner())) {
			// A null userLogin treats any local lock as its own.
			if (userLogin == null || userLogin.equals(lock.getOwner())) {
				// we already own the lock
				return 0;
			}
			// someone else owns locally the lock.
			messages.error("E_SVN_LOCKED_BY_OTHER");
			return -1;
		}

		// could be that it is locked remotely. Should test that
		lock = wcClient.doInfo(info.getURL(), SVNRevision.HEAD, SVNRevision.HEAD).getLock();
		if (lock != null && (lock.getOwner() != null) && !"".equals(lock.getOwner()) && userLogin != null
		        && !userLogin.equals(lock.getOwner())) {
			messages.addMessage("E_SVN_LOCKED_REMOTE_BY_OTHER", null, null, -1, Message.Level.ERROR, lock.getOwner());
			// someone else owns remotely the lock
			return -1;

		}

		else if (lock != null && (lock.getOwner() != null) && !"".equals(lock.getOwner())) {
			// we already own the lock
			messages.error("E_SVN_LOCKED_REMOTE_BY_USER");
			// Reached when the remote lock belongs to this user but is absent locally, or when
			// userLogin is null; both refuse.
			return -1;
		}

		// not locked at all.
		return 1;

	}

	/**
	 * Resolves a file name against the working copy root, making sure it stays within it.
	 * 
	 * @param filename relative to the working copy root
	 * @return the file within the working copy
	 * @throws BackEndException if the file lies outside the working copy
	 */
	private File resolveFile(String filename) throws BackEndException {
		// rootPath must already be set by init.
		File file = new File(rootPath, filename);
		try {
			String base = rootPath.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator keeps siblings out. With base "/x/wc", "../wc2/f" resolves to
			// "/x/wc2/f", which starts with "/x/wc" but not "/x/wc/".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			// The root itself, as with "" or ".", is accepted.
			if (!path.equals(base) && !path.startsWith(prefix))
				throw new BackEndException("Invalid file name " + filename);
		} catch (IOException e) {
			throw new BackEndException(e);
		}
		return file;
	}

	/**
	 * This method creates the bare minimum repository.
	 * Only a file:// BASE_URL is supported.
	 * 
	 * @return true on OK
	 */
	private boolean createLocalRepository() {

		if (log.isDebugEnabled())
			log.debug("createLocalRepository " + BASE_URL);

		try {
			SVNURL url = SVNURL.parseURIEncoded(BASE_URL);
			// Only a local path can be created from here.
			if (!"file".equals(url.getProtocol())) {
				// may do it only for file-based protocol
				log.warn("Could not create repository for BASE_URL:" + BASE_URL + ". The protocol is not file://");
				return false;
			}
			File repositoryRoot = new File(url.getPath());
			if (repositoryRoot.exists()) {
				// already exist?
				log.warn("Could not create repository for BASE_URL:" + BASE_URL + ". Directory already exists.");
				// Nothing is overwritten; the caller then throws the original checkout error.
				return false;
			}
			// checkup if parent within the hierarchy exists
			if (!repositoryRoot.getParentFile().exists())
				repositoryRoot.getParentFile().mkdirs();

			// the repository is created with a separate admin client, not with clientManager
			SVNAdminClient adminClient = new SVNAdminClient((ISVNAuthenticationManager) null, null);
			adminClient.doCreateRepository(repositoryRoot, null, false, false);
			log.debug("repository created successfully");

			// The checkout URL includes BASE_DIRECTORY, so it must exist in the new repository.
			if (!"".equals(BASE_DIRECTORY)) {
				SVNCommitClient commitClient = clientManager.getCommitClient();
				// makeParents is true, so a nested BASE_DIRECTORY such as "a/b" is created in one
				// step.
				commitClient.doMkDir(new SVNURL[] { url.appendPath(BASE_DIRECTORY, false) }, "Created by MetaWareJ", null,
				        true);
				log.debug("created remote base directory");
			}

			return true;

		} catch (SVNException e) {
			log.error(e.toString());
			return false;
		}
	}

}
