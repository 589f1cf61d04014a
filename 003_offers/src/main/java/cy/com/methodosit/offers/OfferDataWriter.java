/*
 * Saves an offer (quote) together with its invoices and their PDF attachments, keeping the files
 * in a Subversion working copy. startTransaction runs before the database write: it locks the
 * stored offer row, checks the customer, derives the offer code, issues invoice numbers, and adds
 * or renames attachment rows for the quote and invoice PDFs. It also records each target "path"
 * and any "oldPath" in the client data. afterUpdate reads those paths to delete old files, render
 * new PDFs through Processor, commit, and mail the documents. endTransaction deletes the attached
 * files when the offer itself is deleted, and most steps return early once an error message has
 * been added to the context.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.jdbc.ConnectionPool;
import cy.com.methodosit.common.jdbc.Counter;
import cy.com.methodosit.common.mail.OutgoingMail;
import cy.com.methodosit.common.subversion.SVNClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * This is the DataWriter class for save/update operations made to a Quote data
 * It implements the necessary functionality to update the related database tables.
 *
 */
public class OfferDataWriter extends AttachmentsWriter  {

    private static Logger log = Logger.getLogger(OfferDataWriter.class);

    /**
     * Repository subdirectory that holds every invoice PDF; an existing invoice attachment whose
     * subdir differs from it is moved here.
     */
    private static final String INV_DIR = "invoices";

    /**
     * Prepares the request before the database update and reports problems only through context
     * messages, returning early on the first one. Steps run in a fixed order: the offer code is
     * created before getDirectory is used for the quote path, because getDirectory needs userCode.
     * The "path" and "oldPath" parameters set here are what afterUpdate later acts on.
     */
    @Override
    public void startTransaction() throws BackEndException {
        log.debug("");
        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();

        // A stored offer needs a parseable id; an empty value or one getInt cannot read (default
        // -1) both give E_MISSING_OFFERID on the offercode field.
        if (!clientData.isRowNew("d", 0)) {
            if (clientData.isEmpty("d", "id", 0)) {
                messages.addMessage("E_MISSING_OFFERID", "d", "offercode", 0, Message.Level.ERROR, new String[0]);
                return;
            }
            int id = clientData.getInt("d", "id", 0, -1);
            if (id == -1) {
                messages.addMessage("E_MISSING_OFFERID", "d", "offercode", 0, Message.Level.ERROR, new String[0]);
                return;
            }
            // Holds a row lock on the offer through the shared connection, so a concurrent save of
            // the same offer waits until this transaction ends.
            lockRecord(id); // make sure that no one else has the same data loaded
        }

        // Created per request with the user's login; the delete branch below and the inherited
        // attachment handling both use this client.
        svnClient = new SVNClient(clientData.getSessionData().getUserLogin(), "");

        // if this is a delete, try locking the attached files.
        if (clientData.isRowDeleted("d", 0)) {
            // For a delete, only the repository files are locked here, using subdir/filename or
            // just filename when subdir is null. The first error stops the loop, and no other
            // validation runs for deletes.
            for (int i = 0; clientData.existsRow("a", i); i++) { // while there are attachments
                if (clientData.isEmpty("a", "filename", i)) {
                    continue;
                }
                String filename = clientData.getParameter("a", "filename", i);

                String subdir = clientData.getParameter("a", "subdir", i);
                if (subdir != null) {
                    filename = subdir + "/" + filename;
                }
                svnClient.lockFile(checkedPath(filename), messages);

                if (messages.hasErrors()) return;
            }
            return;
        }

        // An empty or unreadable customerid gives -1 and is rejected as negative.
        int customerId = clientData.getInt("d", "customerid", 0, -1);

        if (customerId < 0) {
            messages.addMessage("E_INVALID_CUSTOMER_ID", "d", "customerid", 0, Message.Level.ERROR, new String[]{});
            return;
        }

        // these are typically set together.
        if (clientData.isEmpty("d", "invcustomerid", 0)) {
            // The invoice customer defaults to the main customer; the mail bodies later compare
            // the two ids to decide whether to name the customer.
            clientData.setParameter("d", "invcustomerid"  , 0, customerId);
        }

        // Clears the invoices and attachments to avoid duplicate invoice numbers or codes.
        if (ActionType.COPY == clientData.getAction()) {
            clientData.resetTable("i");
            clientData.resetTable("a");
        }

        // If new, load the project notes
        if (clientData.isRowNew("d", 0))
            getProjectData();

        // if missing or copying, a new quote code must be created
        if (clientData.isEmpty("d", "userCode", 0)
                || ActionType.COPY == clientData.getAction()) {
            // Runs for a new code or a copy; a copy must never reuse the source offer's code,
            // because that code names the quote PDF and its folder.
            createOfferCode( customerId);
        }

        updateAttachedFiles();

        // Errors from the inherited attachment update stop the save before any invoice number is
        // drawn.
        if (messages.hasErrors()) return;

        String filename;
        String subdir;

        // These buffers are taken before rows are appended below, and the checks against
        // existingInvoiceTable and existingAttachments read them to tell submitted rows apart from
        // rows this method creates.
        clientData.bufferTable("i", "existingInvoiceTable");
        clientData.bufferTable("a", "existingAttachments");

        // handle the invoices
        for (int i = 0; clientData.existsRow("i", i); i++) {

            // Only invoice rows flagged issueinv are numbered and given a PDF path.
            if (clientData.getBoolean("i", "issueinv", i)) {
                // Issue a new invoice number if it's not already issued
                if (clientData.isEmpty("i", "invoiceno", i)) {
                    // For a stored invoice row, the buffered row must still exist and still lack
                    // an invoice number; otherwise E_INV_DELETED or E_INV_ALREADY_ISSUED aborts
                    // the whole save.
                    if (!clientData.isRowNew("i", i)) {
                        // If the row is not new, then make sure it wasn't deleted in the meanwhile
                        int existingRow = clientData.find("existingInvoiceTable", "id", clientData.getParameter("i", "id", i));
                        if (existingRow < 0) {
                            messages.addMessage("E_INV_DELETED", "i", "issueinv", i, Message.Level.ERROR, new String[]{});
                            return;
                        }
                        if (!clientData.isEmpty("existingInvoiceTable", "invoiceno", existingRow)) {
                            messages.addMessage("E_INV_ALREADY_ISSUED", "i", "invoiceno", i, Message.Level.ERROR, new String[]{clientData.getParameter("existingInvoiceTable", "invoiceno", existingRow)});
                            return;
                        }
                    }
                    // The number is "E-" plus the counter padded to at least five digits: counter
                    // 42 gives "E-00042", and 123456 gives "E-123456". One counter value is drawn
                    // for each invoice issued.
                    String invoiceNo = "E-" + String.format("%05d",Counter.manual("Invoice","Counter"));
                    clientData.setParameter("i", "invoiceno", i, invoiceNo);
                    // Marking the row modified ensures the generated number is written even if the
                    // user changed nothing else.
                    clientData.setRowModified("i", i, true);
                }
                if (clientData.isEmpty("i", "invdate", i)) {
                    // An empty invoice date defaults to today.
                    clientData.setParameter("i", "invdate", i, Convert.getToday());
                    clientData.setRowModified("i", i, true);
                }
                int invId = clientData.getInt("i", "id", i, -1);
                // A new invoice row has no id yet, so no PDF can be linked to it; this is only a
                // warning, and the loop continues.
                if (invId < 0) {
                    messages.addMessage("E_CANNOT_PRINT_NEW_INV", "i", "issueinv", i, Message.Level.WARNING, new String[0]);
                }
                else {
                    // For example, invoice "E-00042" produces the file "E-00042.pdf" under
                    // invoices/.
                    filename = clientData.getParameter("i", "invoiceno", i) + ".pdf";
                    int attRow = clientData.find("a", "invoiceid", clientData.getParameter("i", "id", i));
                    if (attRow < 0) { // If the file doesn't exist, then create it
                        // The request has no attachment for this invoice but the buffered data
                        // does, so the PDF exists elsewhere and issuing another is refused.
                        int existAttRow = clientData.find("existingAttachments", "invoiceid", clientData.getParameter("i", "id", i));
                        if (existAttRow > -1) {
                            messages.addMessage("E_INV_PDF_ALREADY_ISSUED", "i", "invoiceno", i, Message.Level.ERROR, new String[]{});
                            return;
                        }
                        // Using the row count as the index appends a new attachment row; it is
                        // flagged both new and modified so it gets inserted.
                        attRow = clientData.getRowCount("a");
                        clientData.setRowModified("a", attRow, true);
                        clientData.setRowNew("a", attRow, true);
                        try {
                            // The attachment inherits the invoice's offerid; an unparseable value
                            // aborts with E_MISSING_OFFERID.
                            clientData.setParameter("a", "offerid", attRow, clientData.getInt("i", "offerid", i));
                        } catch (ParseException e) {
                            messages.error("E_MISSING_OFFERID");
                            return;
                        }
                        clientData.setParameter("a", "invoiceid", attRow, invId);
                        clientData.setParameter("a", "subdir", attRow, INV_DIR);
                        clientData.setParameter("a", "filename", attRow, filename);
                        clientData.setParameter("a", "attachtype", attRow, INVOICE_DOCUMENT);
                    } else {
                        // The attachment is in the request but not in the buffered data, so it is
                        // reported as deleted meanwhile.
                        int existAttRow = clientData.find("existingAttachments", "invoiceid", clientData.getParameter("i", "id", i));
                        if (existAttRow < 0) {
                            messages.addMessage("E_INV_PDF_ALREADY_DELETED", "i", "invoiceno", i, Message.Level.ERROR, new String[]{});
                            return;
                        }
                        // The inherited lock check decides whether the existing attachment may be
                        // rewritten; false aborts the save.
                        if (!checkAndClearLock(attRow)) {
                            return;
                        } else
                        if (!filename.equals(clientData.getParameter("a", "filename", attRow))
                                || !INV_DIR.equals(clientData.getParameter("a", "subdir", attRow))) {
                            // When the name or folder changed, for example after renumbering, the
                            // old subdir/filename is kept in oldPath so afterUpdate deletes that
                            // file before writing the new one.
                            clientData.setParameter("i", "oldPath", i, clientData.getParameter("a", "subdir", attRow) + "/" + clientData.getParameter("a", "filename", attRow));
                            clientData.setParameter("a", "subdir", attRow, INV_DIR);
                            clientData.setParameter("a", "filename", attRow, filename);
                            clientData.setRowModified("a", attRow, true);
                        }
                    }

                    // Store the path, if any, for creating the pdf later
                    clientData.setParameter("i", "path", i, INV_DIR + '/' + filename);

                }
            }
        }

        // The same process is followed by the quote.
        if (clientData.getBoolean("d", "printoffer", 0)) {
            // The quote PDF is named after the offer code, e.g. "ABC-24-7.pdf", inside the
            // per-customer, per-offer folder from getDirectory.
            filename = clientData.getParameter("d", "userCode", 0) + ".pdf";
            subdir = getDirectory(0);
            // Follows the same create-or-rename logic as the invoices, but the single quote
            // attachment is found by attachtype instead of invoiceid.
            int attRow = clientData.find("a", "attachtype", String.valueOf(QUOTE_DOCUMENT));
            if (attRow < 0) {
                int existAttRow = clientData.find("existingAttachments", "attachtype", String.valueOf(QUOTE_DOCUMENT));
                if (existAttRow > -1) {
                    messages.addMessage("E_QUOTE_PDF_ALREADY_ISSUED", "d", "userCode", 0, Message.Level.ERROR, new String[]{});
                    return;
                }
                attRow = clientData.getRowCount("a");
                clientData.setRowModified("a", attRow, true);
                clientData.setRowNew("a", attRow, true);
                try {
                    // The new attachment takes the offer's own id; an unparseable id aborts with
                    // E_MISSING_OFFERID.
                    clientData.setParameter("a", "offerid", attRow, clientData.getInt("d", "id", 0));
                } catch (ParseException e) {
                    messages.error("E_MISSING_OFFERID");
                    return;
                }
                clientData.setParameter("a", "subdir", attRow, subdir);
                clientData.setParameter("a", "filename", attRow, filename);
                clientData.setParameter("a", "attachtype", attRow, QUOTE_DOCUMENT);
            } else {
                int existAttRow = clientData.find("existingAttachments", "attachtype", String.valueOf(QUOTE_DOCUMENT));
                if (existAttRow < 0) {
                    messages.addMessage("E_QUOTE_PDF_ALREADY_DELETED", "d", "userCode", 0, Message.Level.ERROR, new String[]{});
                    return;
                }
                // Same inherited lock check as for invoices, applied to the quote attachment row.
                if (!checkAndClearLock(attRow)) return;
                if (!filename.equals(clientData.getParameter("a", "filename", attRow))
                        || !subdir.equals(clientData.getParameter("a", "subdir", attRow))) {
                    // The previous quote path is stored for deletion in afterUpdate, and the
                    // attachment row is pointed at the new folder and name.
                    clientData.setParameter("d", "oldPath", 0, clientData.getParameter("a", "subdir", attRow) + "/" + clientData.getParameter("a", "filename", attRow));
                    clientData.setParameter("a", "subdir", attRow, subdir);
                    clientData.setParameter("a", "filename", attRow, filename);
                    clientData.setRowModified("a", attRow, true);
                }
            }
            // Store the path, if any, for creating the pdf later
            clientData.setParameter("d", "path", 0, subdir + "/" + filename);
        }
    }

    /**
     * Runs after the database work and, only when the offer is being deleted, removes its attached
     * files through the svnClient that locked them in startTransaction.
     */
    public void endTransaction() throws BackEndException {
        log.debug("");
        ClientData clientData = context.getClientData();
        if (clientData.isRowDeleted("d", 0)) {
            deleteAttachedFiles();
        }
    }

    /**
     * Processes the printout of the quote and invoice.
     *
     * First it deletes the existing pdf (if exists) from the .svn area
     * and then it creates and saves the new.
     *
     * Additionally it sends mails with attachments, if user wishes so.
     *
     * @throws BackEndException if it was not possible to create the printout.
     */
    public void afterUpdate() throws BackEndException {
        log.debug("");
        ClientData clientData = context.getClientData();

        // A fresh client replaces the field's value, so everything below works in a new
        // working-copy session for the same user.
        svnClient = new SVNClient(clientData.getSessionData().getUserLogin(),"");

        try {
            Message messages = context.getMessages();

            if (clientData.getBoolean("d", "printoffer", 0)) {

                // The print request flag is switched off in the client data before the quote is
                // rendered.
                clientData.setParameter("d","printoffer", 0,false);

                int offerId;
                try {
                    // Without a readable offer id, the PDF cannot be rendered for this offer, so
                    // the whole step fails with an exception.
                    offerId = clientData.getInt("d", "id", 0);
                } catch (ParseException e) {
                    throw new BackEndException("Offer id was not valid. Cannot save printout as attachment.");
                }

                // Deleting the old file in the same working copy before the commit below makes a
                // rename show up as a delete plus an add in one revision.
                if (!clientData.isEmpty("d", "oldPath", 0)) {
                    svnClient.deleteFile(checkedPath(clientData.getParameter("d", "oldPath", 0)), messages);
                    if (messages.hasErrors()) return;
                }

                // The target is the path stored by startTransaction, and checkedPath rejects
                // absolute paths or paths that climb out of the repository.
                File outputFile = svnClient.getFileForWriting(checkedPath(clientData.getParameter("d", "path", 0)), true, messages);

                if (messages.hasErrors()) return;

                // Renders offers/offer_print.xml as a PDF form for the offer id (set as s.id)
                // straight into the file; try-with-resources closes the stream before the commit.
                try (OutputStream stream = new FileOutputStream(outputFile)) {
                    ClientData thisRequest = new ClientDataImpl(clientData);
                    thisRequest.setAction(ActionType.FIND);
                    thisRequest.setOutputType(OutputType.PDFFORM);
                    thisRequest.setFile("offers/offer_print.xml");
                    thisRequest.setParameter("s", "id", 0, offerId);

                    MetaWareJContext thisContext = Processor.process(thisRequest, OutputType.PDFFORM, OutputType.HTML, stream, null);

                    // A missing context throws; rendering errors are copied into this request's
                    // messages, and the return skips the commit and the mails, though the finally
                    // block still reverts.
                    if (thisContext == null) throw new BackEndException("Could not create docuement");

                    if (thisContext.getMessages().hasErrors()) {
                        messages.copyMessages(thisContext.getMessages());
                        return;
                    }
                } catch (FileNotFoundException e) {
                    throw new BackEndException(e);
                } catch (IOException e) {
                    throw new BackEndException(e);
                } catch (AccessException e) {
                    throw new BackEndException(e);
                }
            }

            // Only invoice rows that got a path in startTransaction are printed, and the issueinv
            // flag is cleared on each of them.
            for (int i = 0; clientData.existsRow("i", i); i++) {

                    if (clientData.isEmpty("i", "path", i)) continue;
                    clientData.setParameter("i", "issueinv", i, false); // clear flag
                    // startTransaction sets a path only for rows with a non-negative id, so the -1
                    // default does not reach the render request for those rows.
                    int invId = clientData.getInt("i", "id", i, -1);

                    if (!clientData.isEmpty("i", "oldPath", i)) {
                        svnClient.deleteFile(checkedPath(clientData.getParameter("i", "oldPath", i)), messages);
                        if (messages.hasErrors()) return;
                    }

                    File outputFile = svnClient.getFileForWriting(checkedPath(clientData.getParameter("i", "path", i)), true, messages);

                    if (messages.hasErrors()) return;

                    try (OutputStream stream = new FileOutputStream(outputFile)) {
                        ClientData thisRequest = new ClientDataImpl(clientData);
                        thisRequest.setAction(ActionType.FIND);
                        thisRequest.setOutputType(OutputType.PDFFORM);
                        thisRequest.setFile("offers/invoice_print.xml");
                        thisRequest.setParameter("s", "id", 0, invId);

                        // Same rendering as the quote, but with offers/invoice_print.xml and the
                        // invoice id.
                        Processor.process(thisRequest, OutputType.PDFFORM, OutputType.HTML, stream, null);
                    } catch (FileNotFoundException e) {
                        throw new BackEndException(e);
                    } catch (IOException e) {
                        throw new BackEndException(e);
                    } catch (AccessException e) {
                        throw new BackEndException(e);
                    }
            }

            // Commit comes before the mails because both mail methods read the PDFs back from the
            // working copy.
            svnClient.commit(getLogMessage(), false);
            sendQuoteMail();
            sendInvoiceMail();
        } finally {
            if (svnClient != null) {
                // Revert runs on every exit path, including early returns and exceptions, so the
                // working copy is reset after each request.
                svnClient.revert();
            }
        }
    }

    /**
     * Returns the log message when performing an SVN commit.
     * @return the log message when performing an SVN commit.
     */
    @Override
    protected String getLogMessage() {
        // Example result: " Offer Code:ABC-24-7 Description:Website", with the leading space.
        ClientData clientData = context.getClientData();
        return   " Offer Code:" + clientData.getParameter("d", "userCode", 0)
                +" Description:" + clientData.getParameter("d", "title", 0);
    }

    /**
     * Creates a new offer code based on customer code and the current year.
     */
    private void createOfferCode(int customerId) throws BackEndException {
        ClientData clientData = context.getClientData();

        String customerCode = getCustomerCode( customerId);
        // A null code means getCustomerCode has already added an error; userCode stays empty.
        if (customerCode == null) return;

        // Two-digit year without padding: 2024 gives 24 and 2009 gives 9, so a code looks like
        // "ABC-24-7". The counter runs separately for each customer code and year.
        int thisYear = new GregorianCalendar().get(Calendar.YEAR) - 2000;
        int offerNo = Counter.manual(customerCode,""+thisYear);

        clientData.setParameter("d", "userCode", 0, customerCode + "-" + thisYear + "-" + offerNo);
    }

    /**
     * Retrieves the customer code. It's necessary for building directory trees.
     */
    private String getCustomerCode(int customerId) throws BackEndException {
        // Uses the shared transaction connection. A missing customer row, a NULL code and a blank
        // code all add E_MISSING_CUSTCODE and return null; otherwise the trimmed code is returned.
        Message messages = context.getMessages();
        PreparedStatement stmn = null;
        try {
            stmn = con.prepareStatement("select user_code from customer where id=?");
            stmn.setInt(1, customerId);

            ResultSet rs = stmn.executeQuery();
            if (rs.next()) {

                // the opportunity code is formed from the customer code
                String customerCode = rs.getString("user_code");
                // wasNull is checked before trim so a NULL column never reaches trim.
                if (!rs.wasNull() && !"".equals(customerCode.trim())) {
                    return customerCode.trim();
                }
                messages.addMessage("E_MISSING_CUSTCODE", "d", "customerid", 0, Message.Level.ERROR, new String[]{});
                return null;
            }

            // no customer with this id
            messages.addMessage("E_MISSING_CUSTCODE", "d", "customerid", 0, Message.Level.ERROR, new String[]{});
            return null;
        } catch (SQLException e) {
            log.error(e.toString());
            throw new BackEndException(e);
        } finally {
            if (stmn != null) {
                try {
                    // Closing the statement also closes its ResultSet, as JDBC requires; a failing
                    // close is ignored.
                    stmn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For a new offer, copies the notes of the project given in projectid into the offer; a
     * missing or unreadable projectid adds E_INVALID_PROJECT_ID.
     */
    private void getProjectData() throws BackEndException {
        ClientData clientData = context.getClientData();
        int projectId = clientData.getInt("d","projectid",0,-1);
        if (projectId == -1) {
            context.getMessages().addMessage("E_INVALID_PROJECT_ID", "d", "projectid", 0, Message.Level.ERROR, new String[]{});
            return;
        }
        PreparedStatement stmn = null;
        Connection con = null;
        try {
            // A pooled connection separate from the transaction connection is used, committed or
            // rolled back here, and always returned to the pool in the finally block.
            con = ConnectionPool.get();
            stmn = con.prepareStatement("select p.notes from project p where  p.id=?");
            stmn.setInt(1,projectId);

            ResultSet rs = stmn.executeQuery();
            if (rs.next()) {
                clientData.setParameter("d","notes",0, rs.getString("notes"));
            }
            stmn.close();
            // The commit ends the read transaction before the connection goes back to the pool.
            con.commit();
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                log.error(e1.toString());
            }
            log.error(e.toString());
            throw new BackEndException(e);
        } finally {
            if (stmn != null) {
                try {
                    stmn.close();
                } catch (Exception e) {
                }
            }
            ConnectionPool.put(con);
        }

    }

    /**
     * Builds each path the same way the delete lock loop does; the first failed deletion stops the
     * loop, and later files are left untouched.
     */
    private void deleteAttachedFiles() throws BackEndException {

        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();
        for (int i = 0; clientData.existsRow("a", i); i++) { // while there are attachments
            if (clientData.isEmpty("a", "filename", i)) continue;
            String filename = clientData.getParameter("a", "filename", i);

            String subdir = clientData.getParameter("a", "subdir", i);
            if (subdir != null) {
                filename = subdir + "/" + filename;
            }
            svnClient.deleteFile(checkedPath(filename), messages);

            if (messages.hasErrors()) return;
        }
    }

    /**
     * Returns the given repository path if it is relative and does not lead
     * outside the repository.
     */
    private static String checkedPath(String path) throws BackEndException {
        // Example: "quotes/ABC/x.pdf" passes, "/tmp/x" is rejected as absolute, and
        // "invoices/../../x" normalizes to "../x" and is rejected. The input string, not the
        // normalized form, is returned, and null passes through.
        if (path == null) return null;
        try {
            Path normalized = Paths.get(path).normalize();
            if (normalized.getRoot() != null || normalized.isAbsolute() || normalized.startsWith("..")) {
                throw new BackEndException("Invalid attachment path: " + path);
            }
        } catch (InvalidPathException e) {
            throw new BackEndException("Invalid attachment path: " + path);
        }
        return path;
    }

    /**
     * Ignores row and queries the customer code on every call. Example result: QUOTE_DIR +
     * "/ABC/ABC-24-7". It returns null after adding an error when the customer id, customer code
     * or offer code is missing.
     */
    @Override
    protected String getDirectory(int row) throws BackEndException {
        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();

        // store files into a folder per customer and quote
        int customerId = clientData.getInt("d", "customerid", 0, -1);
        if (customerId < 0) {
            messages.addMessage("E_INVALID_CUSTOMER_ID", "d", "customerid", 0, Message.Level.ERROR, new String[]{});
            return null;
        }

        String customerCode = getCustomerCode( customerId);

        if (customerCode == null) return null;

        if (clientData.isEmpty("d", "userCode", 0)) {
            messages.error("E_MISSING_OFFERCODE");
            return null;
        }

        String offerCode = clientData.getParameter("d","userCode",0).trim();

        return QUOTE_DIR + "/" + customerCode + '/' + offerCode;
    }

    /**
     * The FOR UPDATE lock lasts until the transaction on con ends; the result is not checked, so a
     * missing row does not raise an error here.
     */
    private void lockRecord(int id) throws BackEndException {
        PreparedStatement stmn=null;
        try {
            stmn = con.prepareStatement("select 1 from offer where id=? for update");
            stmn.setInt(1, id);

            ResultSet rs = stmn.executeQuery();
            rs.next();
            stmn.close();
        } catch (SQLException e) {
            log.error(e.toString());
            throw new BackEndException(e);
        } finally {
            if (stmn != null) {
                try {
                    stmn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Mails the quote when exactly one of mailoffer or mailofferpreview is set; setting both gives
     * E_MAIL_QUOTE_OR_PREVIEW.
     */
    private void sendQuoteMail() throws BackEndException{

        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();

        if (!clientData.getBoolean("d", "mailoffer", 0)
                && !clientData.getBoolean("d", "mailofferpreview", 0)) return;

        if (clientData.getBoolean("d", "mailoffer", 0)
                && clientData.getBoolean("d", "mailofferpreview", 0)) {
            messages.addMessage("E_MAIL_QUOTE_OR_PREVIEW", "d", "mailoffer", 0, Message.Level.ERROR, new String[]{});
            return;
        }

        Dictionary dictionary = context.getDictionary();

        // Body example: "<quote body> '<title>'", then body2 plus the customer label when the
        // invoice customer differs, then ".", a blank line and body3. Email type "1" marks a quote
        // mail.
        OutgoingMail outgoingMail = prepareOutgoingMail(
                dictionary.getString("mail.quote.subject") + " '" + clientData.getParameter("d", "title", 0) + "'",
                dictionary.getString("mail.quote.body") + " '" + clientData.getParameter("d", "title", 0) + "'"
                        + ((clientData.getInt("d", "customerid", 0, -1) != clientData.getInt("d", "invcustomerid", 0, -1)) ?
                        (dictionary.getString("mail.body2") + clientData.getLabelForCode("d", "customerid", 0)) : "")
                        + "." + "\n\n" + dictionary.getString("mail.body3") + "\n"
                , clientData.getBoolean("d", "mailofferpreview", 0), "1"
        );

        if (outgoingMail == null) {
            return;
        }

        // The flags are cleared only after the mail could be prepared; if preparation returns
        // null, they stay set.
        clientData.setParameter("d", "mailoffer",0,false);
        clientData.setParameter("d", "mailofferpreview",0,false);

        int attRow = clientData.find("a", "attachtype", String.valueOf(QUOTE_DOCUMENT));
        // Without a quote PDF attachment, only a warning is added and no mail is sent.
        if (attRow < 0) {
            messages.addMessage("E_MAIL_PDF_NOT_EXISTS", "d", "userCode", 0, Message.Level.WARNING, new String[]{});
            return;
        }

        File file = svnClient.getFileForReading(checkedPath(clientData.getParameter("a", "subdir", attRow) + "/" + clientData.getParameter("a", "filename", attRow)), messages);
        outgoingMail.attach(file);

        attRow = clientData.find("a", "attachtype", String.valueOf(ANALYSIS_DOCUMENT));
        // Each further search starts at the row after the previous match, so every analysis
        // document is attached once, in table order.
        while (attRow > -1) {

            file = svnClient.getFileForReading(checkedPath(clientData.getParameter("a", "subdir", attRow) + "/" + clientData.getParameter("a", "filename", attRow)), messages);
            outgoingMail.attach(file);

            attRow = clientData.find("a", "attachtype", String.valueOf(ANALYSIS_DOCUMENT), attRow + 1);
        }
        outgoingMail.send();

    }
    /**
     * The preview and non-preview flags accumulate across rows, so mailinv on one invoice and
     * mailinvpreview on another also give E_MAIL_INV_OR_PREVIEW. Every flagged invoice must have
     * an attachment row. foundCt picks singular keys for exactly one invoice and plural keys
     * otherwise, and zero means no mail.
     */
    private void sendInvoiceMail() throws BackEndException{

        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();

        ClientDataReader invData = new ClientDataReader(context,"i");
        int foundCt = 0;
        boolean isPreview = false;
        boolean isNotPreview = false;
        while (invData.next()) {
            isPreview = isPreview || invData.getBoolean("mailinvpreview");
            isNotPreview = isNotPreview || invData.getBoolean("mailinv");

            if (isNotPreview && isPreview) {
                messages.addMessage("E_MAIL_INV_OR_PREVIEW", "i", "mailinv", invData.getRow(), Message.Level.ERROR, new String[]{});
                return;
            }

            if ((!invData.getBoolean("mailinv"))&&(!invData.getBoolean("mailinvpreview"))) continue;

            foundCt++;
            if (clientData.find("a","invoiceid",invData.getString("id")) < 0) {
                messages.addMessage("E_MAIL_INV_NOT_EXISTS", "i", "mailinv", invData.getRow(), Message.Level.ERROR, new String[]{});
                return;
            }
        }
        // The mail is built only after the whole scan succeeds, so one bad row sends nothing.
        if (foundCt==0) return;

        Dictionary dictionary = context.getDictionary();

        OutgoingMail outgoingMail = prepareOutgoingMail(
                ((foundCt==1)
                        ? dictionary.getString("mail.invoice.subject")
                        : dictionary.getString("mail.invoices.subject")
                )
                        + " '" + clientData.getParameter("d", "title", 0) + "'",
                ((foundCt==1)
                        ? dictionary.getString("mail.invoice.body")
                        : dictionary.getString("mail.invoices.body")
                )+ " '" + clientData.getParameter("d", "title", 0) + "'"
                        + ((clientData.getInt("d", "customerid", 0, -1) != clientData.getInt("d", "invcustomerid", 0, -1)) ?
                        (dictionary.getString("mail.body2") + clientData.getLabelForCode("d", "customerid", 0)) : "")
                        + "." + "\n\n" + dictionary.getString("mail.body3") + "\n"
                , isPreview, "2"
        );

        if (outgoingMail == null) {
            return;
        }

        // The second pass clears both flags on each mailed invoice and attaches its PDF.
        invData.reset();
        while (invData.next()) {
            if ((!invData.getBoolean("mailinv"))&&(!invData.getBoolean("mailinvpreview"))) continue;
            clientData.setParameter("i", "mailinv",invData.getRow(),false);
            clientData.setParameter("i", "mailinvpreview",invData.getRow(),false);

            // The first pass already confirmed that an attachment row exists for each flagged
            // invoice.
            int attRow = clientData.find("a", "invoiceid", invData.getString("id"));

            File file = svnClient.getFileForReading(checkedPath(clientData.getParameter("a", "subdir", attRow) + "/" + clientData.getParameter("a", "filename", attRow)), messages);
            outgoingMail.attach(file);

        }

        outgoingMail.send();
    }

    /**
     * Loads recipient data through offers/emailData.xml for the invoice customer, passing
     * name/value pairs. Customer rows ("e") hold the addresses and greeting, and the user row
     * ("u") holds the sender address and signature. It returns null after adding an error, which
     * callers treat as "send nothing".
     */
    private OutgoingMail prepareOutgoingMail(String subject, String body, boolean isPreview, String emailType) throws BackEndException{
        ClientData clientData = context.getClientData();
        Message messages = context.getMessages();

        MetaWareJContext newContext = Processor.retrieve(clientData.getSessionData(),"offers/emailData.xml"
                                          ,new String []{
                                          "customerId"
                                         ,clientData.getParameter("d", "invcustomerid", 0)
                                         ,"emailType"
                                         ,emailType
                                         ,"emailType"
                                         ,"3"
                                    });
        if (newContext.getMessages().hasErrors()) {
            messages.copyMessages(newContext.getMessages());
            return null;
        }

        ClientData emailData = newContext.getClientData();
        String CUST_DATA = "e";
        String USER_DATA = "u";

        // A real send needs at least one customer row; a preview does not, but a user email is
        // always required because it is the sender.
        if ((!isPreview) && (emailData.getRowCount(CUST_DATA)==0)) {
            messages.error("E_MAIL_NO_CUST_DATA");
            return null;
        }

        if (emailData.isEmpty(USER_DATA,"email",0)) {
            messages.error("E_MAIL_NO_USER_EMAIL");
            return null;
        }

        OutgoingMail outgoingMail = new OutgoingMail();

        outgoingMail.setFrom(emailData.getParameter(USER_DATA, "email", 0));

        // A preview goes only to the user; otherwise each non-empty to, cc and bcc address of the
        // first customer row is used.
        if (isPreview) outgoingMail.addRecipientTo(emailData.getParameter(USER_DATA, "email", 0));
        else {
            if (!emailData.isEmpty(CUST_DATA,"mailto",0))
                outgoingMail.addRecipientTo(emailData.getParameter(CUST_DATA, "mailto", 0));

            if (!emailData.isEmpty(CUST_DATA,"mailcc",0))
                outgoingMail.addRecipientCC(emailData.getParameter(CUST_DATA, "mailcc", 0));

            if (!emailData.isEmpty(CUST_DATA,"mailbcc",0))
                outgoingMail.addRecipientBCC(emailData.getParameter(CUST_DATA, "mailbcc", 0));
        }

        Dictionary dictionary = context.getDictionary();

        // A preview subject is prefixed with the bracketed dictionary word, e.g. "[<preview>]
        // <subject>".
        outgoingMail.setSubject((isPreview ? ("[" + dictionary.getString("mail.subject.preview") + "] ") : "")
                + subject);
        String greeting = (emailData.isEmpty(CUST_DATA, "greeting", 0)?"":emailData.getParameter(CUST_DATA, "greeting", 0));
        String emailSignature = (emailData.isEmpty(USER_DATA, "emailSignature", 0) ? "": emailData.getParameter(USER_DATA, "emailSignature", 0));

        // Layout: greeting, blank line, body, signature, a dashed rule, then two trailer lines; an
        // empty greeting or signature becomes an empty string.
        outgoingMail.setText(greeting + "\n\n" + body + emailSignature + "\n--------------------------------------------------------\n"
                + dictionary.getString("mail.trailer1") + "\n" + dictionary.getString("mail.trailer2"));

        return outgoingMail;
    }
}
