/*
 * Streams a file taken from Subversion to the client through an input channel. init must run
 * first: it requires a filename request parameter, opens an SVNClient as the session's login user
 * and resolves that file. write then copies the file into the given stream, and finish commits or
 * cancel reverts the working copy. Missing-file and I/O failures during the copy are logged and
 * reported as the E_SVN_NO_FILE message instead of being thrown.
 */
package cy.com.methodosit.common.subversion;

import cy.com.methodosit.common.AbstractInputChannel;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * a channel that retrieves a file from Subversion
 *
 */
public class SVNAttachmentChannel extends AbstractInputChannel
{
    private static final Logger log = Logger.getLogger(SVNAttachmentChannel.class);

    private SVNClient svnClient;
    private File inputFile;

    /**
     * gets the requested file from Subversion for reading
     * @throws BackEndException
     */
    public void init() throws BackEndException
    {
        ClientData clientData = context.getClientData();

        // Checking the parameter first means no SVN client is created for a request without a
        // filename.
        if (clientData.isParameterEmpty("filename"))
        {
            throw new BackEndException("Could not get filename, need to supply filename= parameter.");
        }

        svnClient = new SVNClient(context.getClientData().getSessionData().getUserLogin(), "");

        inputFile = svnClient.getFileForReading(clientData.getParameter("filename"), context.getMessages());
    }

    /**
     * write an SVN file to client
     * @param stream
     * @throws BackEndException
     */
    public void write(OutputStream stream) throws BackEndException
    {
        try
        {
            // The try-with-resources closes the file input even when the copy fails; the caller's
            // output stream is left open.
            try (InputStream input = new FileInputStream(inputFile))
            {
                Util.copyStream(input, stream);
            }
        }
        catch (FileNotFoundException e)
        {
            log.error(e.toString());
            context.getMessages().error("E_SVN_NO_FILE");
        }
        catch (IOException e)
        {
            log.error(e.toString());
            context.getMessages().error("E_SVN_NO_FILE");
        }
        catch (Exception e)
        {
            // This catches anything else, such as the NullPointerException that FileInputStream
            // throws when init has not set inputFile; the working copy is reverted before the
            // error is rethrown.
            log.error(e.toString());
            svnClient.revert();
            throw new BackEndException(e);
        }
    }

    public String getFilename()
    {
        // An empty name comes back when init has not run or failed before the file was resolved.
        if (inputFile != null)
        {
            return inputFile.getName();
        }
        else
        {
            return "";
        }
    }

    /**
     * commits to SVN on success
     */
    public void finish() throws BackEndException
    {
        svnClient.commit("", true);
    }

    /**
     * reverts the SVN working copy
     */
    public void cancel() throws BackEndException
    {
        svnClient.revert();
    }
}
