/*
 * Runs the offer, project and attachment forms of the web application over HTTP as admin. It uses
 * a temporary Subversion repository under a base directory unique to the run, and a GreenMail SMTP
 * server on port 3025. start creates both, logs in once, and inserts a customer, two projects, an
 * offer and an invoice with ids from 9501 to 9503; stop removes these rows and both folders. The
 * helpers post forms, rebuild an existing offer's posted fields from the database, and ask whether
 * a path exists in the repository at HEAD. The tests use them to follow printouts, invoices and
 * uploads as offers are saved, mailed and deleted.
 */
package cy.com.methodosit.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.http.FormServletTest;
import cy.com.methodosit.common.jdbc.TestSql;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/** The offer, project and attachment forms in the web application, with a temporary repository and GreenMail */
public class OffersTest {
	/**
	 * Child rows go first: attachments and invoices of the test projects' offers, then offers,
	 * projects, e-mails, the customer and the X5 counter. It runs before the inserts as well as
	 * after the tests, so rows left by an earlier run do not collide.
	 */
	private static final String CLEAN = "delete from attachment where offer_id in (select id from offer where project_id in (9501, 9502));"
			+ "delete from invoice where offer_id in (select id from offer where project_id in (9501, 9502));"
			+ "delete from offer where project_id in (9501, 9502); delete from project where id in (9501, 9502);"
			+ "delete from customer_email where customer_id = 9501; delete from customer where id = 9501;"
			+ "delete from ref_counter where table_name = 'X5'";
	/**
	 * % 100 keeps the last two digits, zero padded, as expected inside offer codes.
	 */
	private static final String YY = String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100);
	private static File repository;
	private static File workingCopy;
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		repository = Files.createTempDirectory("offers-svn").toFile();
		System.setProperty("SVN_BASE_URL", "file://" + repository.getPath() + "/repo");
		// nanoTime makes the base directory unique, so separate runs never share repository paths.
		System.setProperty("SVN_BASE_DIRECTORY", "test" + System.nanoTime());
		workingCopy = new File("003_offers/src/main/webapp/WEB-INF/tmp/subversion/" + System.getProperty("SVN_BASE_DIRECTORY"));
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", "3025");
		// Listens on the same host and port that the mail properties point at.
		mail = new GreenMail(new ServerSetup(3025, "localhost", "smtp"));
		mail.start();
		FormServletTest.start();
		FormServletTest.body(FormServletTest.get("", "admin", "admin")); // the login sets up the container's pool, used from here on
		TestSql.run(CLEAN + "; insert into customer (id, user_code, name) values (9501, 'X5', 'Test Five');"
				+ "insert into customer_email (id, customer_id, email_type, mailto, greeting) values (9501, 9501, 3, 'buyer@example.com', 'Dear buyer,');"
				+ "insert into project (id, customer_id, user_code, descr) values (9501, 9501, 'XP1', 'Test project'), (9502, 9501, 'XP2', 'Other project');"
				+ "insert into offer (id, project_id, customer_id, user_code, title) values (9503, 9502, 9501, 'X5-A', 'Open offer');"
				+ "insert into invoice (id, offer_id, invoice_no) values (9503, 9503, 'X5-INV')");
	}

	@AfterClass
	public static void stop() throws Exception {
		FormServletTest.stop();
		mail.stop();
		TestSql.run(CLEAN);
		for (File dir : Arrays.asList(workingCopy, repository)) {
			// Sorted longest path first, so each file and subfolder is deleted before the folder
			// holding it.
			Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length())
					.forEach(File::delete);
		}
	}

	private static String post(String form, Object... pairs) throws Exception {
		return FormServletTest.post(form, "admin", "admin", pairs);
	}

	/** The offer as its form posts it unchanged, with its invoices and attachments, changed or added to by the extra pairs */
	private static Object[] offer(String id, Object... extra) throws Exception {
		// Status 0 on the offer row, as the form posts a row left unchanged.
		List<Object> pairs = new ArrayList<Object>(Arrays.asList("do", "UPDATE", "d_s_0", "0"));
		String[] d = TestSql.rows("select id, customer_id, project_id, user_code, title from offer where id = " + id).get(0);
		pairs.addAll(Arrays.asList("d_id_0", d[0], "d_customerid_0", d[1], "d_projectid_0", d[2], "d_userCode_0", d[3], "d_title_0", d[4]));
		// Invoice rows and attachment rows are each numbered from 0 in query order; row++ in the
		// last pair advances once per row.
		int row = 0;
		for (String[] i : TestSql.rows("select id, invoice_no from invoice where offer_id = " + id)) {
			pairs.addAll(Arrays.asList("i_s_" + row, "0", "i_id_" + row, i[0], "i_offerid_" + row, id, "i_invoiceno_" + row++, i[1]));
		}
		row = 0;
		// ifnull turns a missing invoice or lock into an empty string, as the form posts empty
		// fields.
		for (String[] a : TestSql.rows("select id, ifnull(invoice_id, ''), subdir, filename, attach_type, ifnull(locked_by, '') from attachment where offer_id = " + id)) {
			pairs.addAll(Arrays.asList("a_s_" + row, "0", "a_id_" + row, a[0], "a_offerid_" + row, id, "a_invoiceid_" + row, a[1],
					"a_subdir_" + row, a[2], "a_filename_" + row, a[3], "a_attachtype_" + row, a[4], "a_lockedBy_" + row++, a[5]));
		}
		return FormServletTest.with(pairs, extra);
	}

	/** The offer's page after Find */
	private static String found(String code) throws Exception {
		return FormServletTest.body(FormServletTest.get("?f=offers/offer.xml&do=FIND&s_s_0=0&s_userCode_0=" + code, "admin", "admin"));
	}

	private static boolean inRepository(String path) {
		try {
			// doInfo throws SVNException when the path is absent at HEAD; any SVN failure reads as
			// false.
			SVNClientManager.newInstance().getWCClient().doInfo(SVNURL.parseURIEncoded(System.getProperty("SVN_BASE_URL") + "/"
					+ System.getProperty("SVN_BASE_DIRECTORY") + "/" + path), SVNRevision.HEAD, SVNRevision.HEAD);
			return true;
		} catch (SVNException e) {
			return false;
		}
	}

	@Test
	public void offerIsNumberedPrintedInvoicedMailedAndDeleted() throws Exception {
		// A save without a customer must be refused before any offer is looked up.
		assertTrue(post("offers/offer.xml", "do", "UPDATE", "d_s_0", "3", "d_projectid_0", "9501", "d_title_0", "No customer")
				.contains("A customer is required"));
		post("offers/offer.xml", "do", "UPDATE", "d_s_0", "3", "d_customerid_0", "9501", "d_projectid_0", "9501",
				"d_title_0", "Test offer", "d_printoffer_0", "1");
		String[] saved = TestSql.rows("select id, user_code from offer where project_id = 9501").get(0);
		String code = saved[1];
		// The code is expected as X5, a dash, the two-digit year, a dash and a number.
		assertTrue(code, code.matches("X5-" + YY + "-\\d+"));
		String quote = "quotes/X5/" + code + "/" + code + ".pdf";
		assertTrue(inRepository(quote));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// The printout is read from the repository at HEAD, not from the working copy, and its
		// first page's text is checked.
		SVNClientManager.newInstance().getWCClient().doGetFileContents(SVNURL.parseURIEncoded(System.getProperty("SVN_BASE_URL")
				+ "/" + System.getProperty("SVN_BASE_DIRECTORY") + "/" + quote), SVNRevision.HEAD, SVNRevision.HEAD, false, pdf);
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.toByteArray()), 1);
		assertTrue(text, text.contains(code) && text.contains("Test offer") && text.contains("Test project"));

		// Adds invoice row 0 with status 3 and issueinv set; the number is expected as E- and five
		// digits.
		post("offers/offer.xml", offer(saved[0], "i_s_0", "3", "i_offerid_0", saved[0], "i_issueinv_0", "1"));
		String invoice = TestSql.rows("select invoice_no from invoice where offer_id = " + saved[0]).get(0)[0];
		assertTrue(invoice, invoice.matches("E-\\d{5}"));
		assertTrue(inRepository("invoices/" + invoice + ".pdf"));

		// The preview is sent first and to admin@localhost, so sent[0] is the preview and sent[1]
		// the customer's mail.
		post("offers/offer.xml", offer(saved[0], "d_mailofferpreview_0", "1"));
		post("offers/offer.xml", offer(saved[0], "d_mailoffer_0", "1"));
		MimeMessage[] sent = mail.getReceivedMessages();
		assertEquals(2, sent.length);
		assertTrue(sent[0].getSubject(), sent[0].getSubject().startsWith("[Preview]"));
		assertEquals("admin@localhost", sent[0].getAllRecipients()[0].toString());
		assertEquals("buyer@example.com", sent[1].getAllRecipients()[0].toString());
		// Read as ISO-8859-1 so the raw MIME body, with the attachment's filename, can be searched
		// without decoding errors.
		String body = new String(sent[1].getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(body, body.contains("filename=" + code + ".pdf") && body.contains("Dear buyer,"));

		// Deleting the offer must also remove its quote and invoice printouts from the repository.
		post("offers/offer.xml", offer(saved[0], "d_d_0", "on"));
		assertEquals(0, TestSql.run("select count(*) from offer where project_id = 9501"));
		assertFalse(inRepository(quote));
		assertFalse(inRepository("invoices/" + invoice + ".pdf"));
	}

	@Test
	public void offerAddedOnAShownOneGetsTheNextCodeAndItsPrintout() throws Exception {
		String shown = found("X5-A");
		assertTrue(shown, shown.contains("submitAction(this,'ADDSERVER',false)")); // the add of the server: a new row 0
		// The shown page's fields are posted back with ADDSERVER, then the returned page's fields
		// are posted with the new row's values and UPDATE.
		String added = post("offers/offer.xml", FormServletTest.with(FormServletTest.fields(shown), "do", "ADDSERVER"));
		post("offers/offer.xml", FormServletTest.with(FormServletTest.fields(added), "do", "UPDATE", "d_s_0", "3",
				"d_customerid_0", "9501", "d_projectid_0", "9502", "d_title_0", "Added offer", "d_printoffer_0", "on"));
		String code = TestSql.rows("select user_code from offer where title = 'Added offer'").get(0)[0];
		assertTrue(code, code.matches("X5-" + YY + "-\\d+"));
		assertTrue(inRepository("quotes/X5/" + code + "/" + code + ".pdf"));
	}

	@Test
	public void savesOfAnExistingOfferGiveBackTheirConnection() throws Exception {
		for (int i = 0; i < 20; i++) { // the container's pool holds 10
			// Status 1 with changed notes saves the existing offer 9503. Each save must succeed,
			// which needs the connections of earlier saves back in the pool.
			String page = post("offers/offer.xml", offer("9503", "d_s_0", "1", "d_notes_0", "Save " + i));
			assertTrue(i + page, page.contains("Saved successfully"));
		}
	}

	@Test
	public void projectWithAnOpenOfferIsNotClosed() throws Exception {
		String page = post("offers/project.xml", "do", "UPDATE", "d_s_0", "1", "d_id_0", "9502", "d_userCode_0", "XP2",
				"d_descr_0", "Other project", "d_customerid_0", "9501", "d_closed_0", "1");
		assertTrue(page, page.contains("The project has open offers"));
		// The refused close leaves closed null.
		assertEquals(0, TestSql.run("select count(*) from project where id = 9502 and closed is not null"));
		page = post("offers/project.xml", "do", "UPDATE", "d_s_0", "1", "d_id_0", "9502", "d_userCode_0", "XP2",
				"d_descr_0", "Other project", "d_customerid_0", "9501", "d_closed_0", "0"); // as the Shell gives it: not closed
		assertTrue(page, page.contains("Saved successfully"));
		assertEquals(0, TestSql.run("select count(*) from project where id = 9502 and closed = 1"));
		// Resets closed so the project can be reused.
		TestSql.run("update project set closed = null where id = 9502");
	}

	@Test
	public void attachmentIsUploadedLockedDownloadedWithItsHistory() throws Exception {
		File notes = File.createTempFile("notes", ".txt");
		Files.write(notes.toPath(), "the customer's notes".getBytes(StandardCharsets.UTF_8));
		// Invoice row 1 repeats row 0's X5-INV, so the database refuses the whole save, including
		// the attachment added in it.
		assertTrue(post("offers/offer.xml", offer("9503", "i_s_1", "3", "i_offerid_1", "9503", "i_invoiceno_1", "X5-INV", // a duplicate
				"a_s_0", "3", "a_offerid_0", "9503", "a_attachtype_0", "11", "a_newfile_0", notes)).contains("Duplicate entry 'X5-INV'"));
		// the failed save took its new file out of the working copy again: the same upload now succeeds
		post("offers/offer.xml", offer("9503", "a_s_0", "3", "a_offerid_0", "9503", "a_attachtype_0", "11", "a_newfile_0", notes));
		// The upload is filed under the customer code and offer code, keeping the file's own name.
		String path = "quotes/X5/X5-A/" + notes.getName();
		assertTrue(inRepository(path));
		String id = TestSql.rows("select id from attachment where offer_id = 9503").get(0)[0];
		post("offers/offer.xml", offer("9503", "a_s_0", "1", "a_lock_0", "1"));
		assertEquals(1, TestSql.run("select locked_by from attachment where id = " + id));
		// The form's fields as Find shows them, posted back with only the notes changed, must keep
		// the lock.
		post("offers/offer.xml", FormServletTest.with(FormServletTest.fields(found("X5-A")), "do", "UPDATE", "d_s_0", "1", "d_notes_0", "Locked"));
		assertEquals(1, TestSql.run("select locked_by from attachment where id = " + id)); // its box showed it locked

		assertEquals("the customer's notes",
				FormServletTest.body(FormServletTest.get("?f=offers/attachment_download.xml&output=NONE&filename=" + path, "admin", "admin")));
		String history = FormServletTest.body(FormServletTest.get("?f=offers/attachment.xml&do=FIND&output=CSV&filename=" + path, "admin", "admin"));
		// The CSV history separates columns with tabs and describes the offer by code and title.
		assertTrue(history, history.contains(notes.getName() + "\t") && history.contains("Offer Code:X5-A Description:Open offer"));
	}
}
