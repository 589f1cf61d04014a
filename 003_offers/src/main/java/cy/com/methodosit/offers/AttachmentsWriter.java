/*
 * Keeps the attachment rows of table "a" in step with files in a Subversion working copy while a
 * save transaction runs. startTransaction opens an SVNClient for the logged-in user and runs
 * updateAttachedFiles. That method first gives each row a target path and rejects duplicate
 * uploads, when uploads are possible. It then deletes, replaces, locks or unlocks the file for
 * each row. commit runs the superclass commit before the Subversion commit, and rollback reverts
 * the working copy after the superclass rollback. Files live under quotes/<custcode>/<offercode>,
 * and every path passes checkRelativePath before it reaches the client.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.jdbc.ServerDataWriter;
import cy.com.methodosit.common.subversion.SVNClient;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class AttachmentsWriter extends ServerDataWriter {
	private static Logger log=Logger.getLogger(AttachmentsWriter.class);
	
	protected SVNClient svnClient;
	/**
	 * Values of the attachtype column of table "a"; updateAttachedFiles compares against
	 * INVOICE_DOCUMENT.
	 */
	protected static final int ANALYSIS_DOCUMENT=1;
	protected static final int QUOTE_DOCUMENT=2;
	protected static final int INVOICE_DOCUMENT=3;
	protected static final String QUOTE_DIR="quotes";
	
	@Override
	public void startTransaction() throws BackEndException {
		log.debug("");
		ClientData clientData=context.getClientData();
		// One client is created per transaction, and commit and rollback act on it; both skip it
		// when it is still null because startTransaction never ran.
		svnClient= new SVNClient(clientData.getSessionData().getUserLogin(),"");
		updateAttachedFiles();
	}
	@Override
	public void commit() throws BackEndException {
		// The database commit comes first, so if it throws, nothing is committed to Subversion.
		super.commit();
		if (svnClient!=null)
			svnClient.commit(getLogMessage(), false);
	}
	protected String getLogMessage() {
		return "Changes from Offers Documents";
	}
	@Override
	public void rollback() {
		super.rollback();
		try {
			if (svnClient!=null)
				svnClient.revert();
		} catch (BackEndException e) {
			log.error(e.toString());
		}
	}
	
	protected void updateAttachedFiles() throws BackEndException {
	   try {
	   ClientData clientData=context.getClientData();
	   Message messages=context.getMessages();
	   boolean isUploadFileCapable=clientData.isUploadFileCapable();

	   if (isUploadFileCapable) {
		// copy upload filename to temp filename
		 for (int i=0;clientData.existsRow("a", i); i++) {
			 String filename=clientData.getUploadedFileName("a", "newfile", i);
			 String subdir=getDirectory(i);
			 if (filename==null || "".equals(filename)) {
				 clientData.setParameter("a", "tempFile", i, clientData.getParameter("a","subdir", i)+"/"+clientData.getParameter("a", "filename", i));
				 continue;
			 }
			 filename=subdir+"/"+filename;
		  	 int oldRow=clientData.find("a", "tempFile", filename);
		  	 if (oldRow>-1) {
		   		messages.addMessage("E_FILE_EXISTS", "a", "filename", oldRow, Message.Level.ERROR, new String[]{});
		   		// Returning here skips the second loop entirely, so no file is touched when any
		   		// upload clashes.
		   		return;
		  	 }
		  	 clientData.setParameter("a", "tempFile", i, filename);
		 }
	   }
	   for (int i=0;clientData.existsRow("a", i); i++) {
			 // An error from an earlier row, such as a failed Subversion delete, stops all later
			 // rows.
			 if (messages.hasErrors())
				 return;
			 // An invoice attachment is tied through invoiceid to the row of table "i" with that
			 // id.
			 if (clientData.getInt("a", "attachtype", i, -1)==INVOICE_DOCUMENT && !clientData.isEmpty("a", "invoiceid", i)) {
				 int invRow=clientData.find("i", "id", clientData.getParameter("a", "invoiceid", i));
				 if (invRow>-1 && clientData.isRowDeleted("i", invRow)) 
					clientData.setRowDeleted("a",i, true); // Delete the attachment too, as its invoice row is deleted
			 }
	   
	   		if (clientData.isRowDeleted("a", i)) {
	   			if (clientData.isEmpty("a", "filename", i)) continue; // if no filename, there is nothing to delete
	   			// A lock held by another user blocks the delete and records an error.
	   			if (!checkAndClearLock(i)) return;
	   			String filename=clientData.getParameter("a","filename", i);
	   			String subdir=clientData.getParameter("a","subdir", i);
	   			// With no subdir the bare filename is used as the path.
	   			if (subdir!=null) 
	   				filename=subdir+"/"+filename;
	   			svnClient.deleteFile(checkRelativePath(filename), messages);
	   			continue;
	   		}
	   		if (isUploadFileCapable) {
		   		String filename=clientData.getUploadedFileName("a", "newfile", i);
		   		if (filename==null || "".equals(filename)) {
		   			//No new file uploaded. No need to do anything
		   		} else {
			   		if (!checkAndClearLock(i)) return;
					String subdir=getDirectory(i);
				
					// delete old file if needed
					if (!clientData.isRowNew("a", i) && ! clientData.isEmpty("a", "filename", i)) {
						String oldFile=clientData.getParameter("a", "filename", i);
						// An upload with the same name as the old file is written over it in place
						// instead of being deleted first.
						if (!oldFile.equals(filename)) {
						   String oldSubdir=clientData.getParameter("a","subdir", i);
						   if (oldSubdir!=null) 
							   oldFile=oldSubdir+"/"+oldFile;
						   svnClient.deleteFile(checkRelativePath(oldFile), messages);
						   if (messages.hasErrors()) return;
						}
					}
		   		
		   			// set new file
		   			clientData.setParameter("a", "subdir", i, subdir);
		   			clientData.setParameter("a", "filename", i, filename);
		   			// The uploaded content is saved into the working-copy file that the client
		   			// returns for this path.
		   			File outputFile=svnClient.getFileForWriting(checkRelativePath(subdir+"/"+filename), true, messages);
		   			if (messages.hasErrors()) return;
		   			clientData.SaveUploadedFile("a", "newfile", i, outputFile);
		   		}
	   		}
	   		// Lock handling applies only to rows already stored. A checked lock with no lockedBy
	   		// locks the file and records the user id, and a failure clears the checkbox. An
	   		// unchecked lock that has an owner is released only by that owner; anyone else gets
	   		// E_LOCKED_BY_OTHER and the checkbox is set again.
	   		if (!clientData.isRowNew("a", i)) {
	   			boolean toLock=clientData.getBoolean("a","lock", i);
	   			if (toLock && clientData.isEmpty("a", "lockedBy", i)) {
		   			svnClient.lockFile(checkRelativePath(clientData.getParameter("a", "subdir", i)+"/"+clientData.getParameter("a","filename", i)), messages);
		   			if (!messages.hasErrors()) {
		   				clientData.setParameter("a", "lockedBy", i, clientData.getSessionData().getUserIdString());
		   				clientData.setRowModified("a", i, true);
		   			} else 
		   				clientData.setParameter("a", "lock", i, false);
	   			} else if (!toLock && ! clientData.isEmpty("a", "lockedBy", i)) {
	   				if (!clientData.getParameter("a", "lockedBy", i).equals(clientData.getSessionData().getUserIdString())) {
	   					messages.addMessage("E_LOCKED_BY_OTHER", "a", "lock", i, Message.Level.ERROR, new String[]{});
	   					clientData.setParameter("a", "lock", i, true);
	   				} else {
		   				svnClient.unLockFile(checkRelativePath(clientData.getParameter("a", "subdir", i)+"/"+clientData.getParameter("a","filename", i)), messages);
		   				if (!messages.hasErrors()) {
		   	   				clientData.setNull("a", "lockedBy", i);
		   	   				clientData.setRowModified("a", i, true);
		   				} else
		   					clientData.setParameter("a", "lock", i, true);
	   				}
	   			}
	   		}
	   }
	   } catch (IOException e) {
		   log.error(e.toString());
		   throw new BackEndException(e);
	   }
	}
	
	/**
	 * Returns null for null. It rejects paths that start with / or \ or a drive letter such as C:,
	 * and any segment that is .. after trimming, split on either separator; for example
	 * quotes/C1/../x throws IOException.
	 */
	private static String checkRelativePath(String path) throws IOException {
		if (path==null)
			return null;
		if (path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:.*"))
			throw new IOException("Invalid file path: "+path);
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim()))
				throw new IOException("Invalid file path: "+path);
		}
		return path;
	}
	
	/**
	 * Returns true when the row has no lock or when the current user holds it. In that case the
	 * lock is cleared and the row is marked modified so that the null lockedBy is saved. Another
	 * user's lock gives false plus an error.
	 */
	protected boolean checkAndClearLock(int i) {
		ClientData clientData=context.getClientData();
		Message messages=context.getMessages();
		if (!clientData.isEmpty("a", "lockedBy", i)) {
			if (!clientData.getParameter("a", "lockedBy", i).equals(clientData.getSessionData().getUserIdString())) {
				messages.addMessage("E_LOCKED_BY_OTHER", "a", "lockedBy", i, Message.Level.ERROR, new String[]{});
				clientData.setParameter("a", "lock", i, true);
				return false;
			} else {
				clientData.setNull("a", "lockedBy", i);
   				clientData.setRowModified("a", i, true);
				clientData.setParameter("a", "lock", i, false);
			}
		}
		return true;
	}
	/**
	 * Returns null after reporting an error when custcode or offercode is empty; otherwise, for
	 * example, " C12 " and "O7" give quotes/C12/O7.
	 */
	protected String getDirectory(int row) throws BackEndException {
		ClientData clientData=context.getClientData();
		Message messages=context.getMessages();
		if (clientData.isEmpty("a", "custcode",row)) {
			messages.error("E_MISSING_CUSTCODE");
			return null;
		}
		String custcode=clientData.getParameter("a", "custcode",row).trim();
		if (clientData.isEmpty("a", "offercode", row)) {
			messages.error("E_MISSING_OFFERCODE");
			return null;
		}
		String offerCode=clientData.getParameter("a", "offercode", row).trim();
		return QUOTE_DIR+"/"+custcode+"/"+offerCode;
	}
}
