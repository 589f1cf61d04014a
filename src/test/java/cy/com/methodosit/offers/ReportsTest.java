/*
 * Runs the offers forms over HTTP as admin and checks their report outputs, CSV import, report
 * templates, layout and column choices, copy and back, calculate, lookup lists, expressions and
 * the audit report. start turns off the JDBC pool, removes leftover rows, inserts two RC customers
 * with a project, two dated offers and one invoice, then starts the server. stop shuts the server
 * down and removes the rows again. The tests share these rows.
 */
package cy.com.methodosit.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.http.FormServletTest;
import cy.com.methodosit.common.jdbc.TestSql;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reports, exports and the other form actions of the web application, on the offers data */
public class ReportsTest {
	/**
	 * Removes the RC customers and their projects, the two fixed offers, the customers audit log
	 * and every report template, so saved templates and imported RC3 rows do not outlive the run.
	 */
	private static final String CLEAN = "delete from invoice where offer_id in (9601, 9602); delete from offer where id in (9601, 9602);"
			+ "delete from project where customer_id in (select id from customer where user_code like 'RC%');"
			+ "delete from customer where user_code like 'RC%'; delete from ref_log where log_table = 'customers';"
			+ "delete from templates_param; delete from templates";

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		TestSql.run(CLEAN + "; insert into customer (id, user_code, name) values (9601, 'RC1', 'Report One'), (9602, 'RC2', 'Report Two');"
				+ "insert into project (id, customer_id, user_code, descr) values (9601, 9601, 'RP1', 'Report project');"
				+ "insert into offer (id, project_id, customer_id, user_code, title, date_in) values"
				+ " (9601, 9601, 9601, 'RC1-A', 'First report offer', '2026-01-15'), (9602, 9601, 9601, 'RC1-B', 'Second report offer', '2026-02-15');"
				+ "insert into invoice (id, offer_id, invoice_no) values (9601, 9601, 'R-1')");
		FormServletTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		FormServletTest.stop();
		TestSql.run(CLEAN);
	}

	private static String admin(String form, Object... pairs) throws Exception {
		return FormServletTest.post(form, "admin", "admin", pairs);
	}

	private static byte[] bytes(String query) throws Exception {
		HttpURLConnection con = FormServletTest.get(query, "admin", "admin");
		// Every download asserts status 200 first, so an error page fails here rather than in a
		// content check.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(String query) throws Exception {
		return new String(bytes(query), StandardCharsets.UTF_8);
	}

	@Test
	public void everyOutputShowsTheRows() throws Exception {
		String customers = "?f=offers/customer.xml&do=REPORT&s_s_0=0&s_userCode_0=RC&output=";
		String pdf = new String(bytes(customers + "PDF"), StandardCharsets.ISO_8859_1);
		// Read as ISO-8859-1 so each byte maps to one character; the file must start with the PDF
		// header and embed DejaVuSerif.
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("DejaVuSerif"));
		assertTrue(text(customers + "CSV&format=1").contains("RC1\tReport One"));
		// Format 2 separates columns with pipes and writes the id with a thousands separator: 9601
		// appears as 9.601.
		assertTrue(text(customers + "CSV&format=2").contains("9.601|RC1|Report One|"));
		assertTrue(text(customers + "CSV&format=3").contains("RC2\tReport Two"));
		assertTrue(text(customers + "XML").contains("<userCode>\nRC1</userCode>"));
		assertTrue(text(customers + "PHTML").contains("print.css"));
		for (String chart : new String[] { "CHARTBAR", "CHARTPIE", "CHARTMULTIPIE" }) {
			byte[] png = bytes("?f=offers/results.xml&do=REPORT&s_s_0=0&s_customer_0=Report&output=" + chart);
			// Bytes 1 to 3 of a PNG file spell PNG, after one leading non-ASCII byte.
			assertEquals(chart, "PNG", new String(png, 1, 3, StandardCharsets.ISO_8859_1));
		}
		String page = text("?f=offers/results.xml&do=REPORT&s_s_0=0&s_customer_0=Report");
		// The greedy leading .* makes the capture the last tmp/chart image in the page, and that
		// file must exist under the webapp folder.
		String image = page.replaceFirst("(?s).*src=\"(tmp/chart\\d+\\.png)\".*", "$1");
		assertTrue(page, new File("003_offers/src/main/webapp/" + image).isFile());
		assertTrue(page, page.contains("Report One") && page.contains("<span class=\"nt\">2</span>"));
	}

	@Test
	public void importedExportAddsItsRowsAndABadValueIsRefused() throws Exception {
		String export = text("?f=offers/customer.xml&do=REPORT&s_s_0=0&s_userCode_0=RC2&output=CSV&format=2");
		File file = File.createTempFile("customers", ".csv");
		// Emptying the id and changing the code makes the exported row import as a new customer
		// RC3 with the same name.
		Files.write(file.toPath(), export.replace("9.602|RC2|", "|RC3|").getBytes(StandardCharsets.UTF_8));
		assertTrue(admin("offers/customer.xml", "do", "IMPORT", "importfile", file).contains("Saved successfully"));
		assertEquals(1, TestSql.run("select count(*) from customer where user_code = 'RC3' and name = 'Report Two'"));
		// A code containing a space must be refused with the format message, and no row is added.
		Files.write(file.toPath(), export.replace("9.602|RC2|", "|RC 4|").getBytes(StandardCharsets.UTF_8));
		assertTrue(admin("offers/customer.xml", "do", "IMPORT", "importfile", file).contains("Invalid format : (Customers,Code )"));
		assertEquals(0, TestSql.run("select count(*) from customer where user_code = 'RC 4'"));
	}

	@Test
	public void templateIsSavedLoadedRunAndDeleted() throws Exception {
		// do_button names the save button of template row 0, which has status 3 and a description;
		// the search value s_customer_0 is posted with it.
		assertTrue(admin("offers/results.xml", "do_button", "t_SAVETEMPLATE_0", "t_s_0", "3", "t_templatedescr_0", "Report customers",
				"s_s_0", "1", "s_customer_0", "Report").contains("The report template was saved"));
		int id = TestSql.run("select id from templates where descr = 'Report customers'");
		assertTrue(text("?f=offers/results.xml").contains("loadtid=" + id));
		assertTrue(text("?f=offers/results.xml&do=LOADTEMPLATE&loadtid=" + id).contains("name=\"s_customer_0\" value=\"Report\""));
		String run = text("?f=offers/results.xml&do=RUNTEMPLATE&output=CSV&loadtid=" + id);
		assertTrue(run, run.contains("RC1-A") && run.contains("RC1-B"));
		assertTrue(admin("offers/results.xml", "do", "DELTEMPLATE", "t_s_0", "0", "t_tid_0", String.valueOf(id))
				.contains("The report template was deleted"));
		assertEquals(0, TestSql.run("select count(*) from templates"));
	}

	@Test
	public void chosenLayoutChangesTheReport() throws Exception {
		String report = "?f=offers/results.xml&do=REPORT&s_s_0=0&s_customer_0=Report";
		// Splitting on the label and subtracting one counts its occurrences: once in the table
		// layout, and once per offer, twice, with FORM.
		assertEquals(1, text(report).split("Offer code:").length - 1);
		assertEquals(2, text(report + "&gparmd_format_0=FORM").split("Offer code:").length - 1); // a form a row
		String chart = text(report + "&gparmd_function_0=CHART&gparmd_formatCHART_0=PIE");
		assertTrue(chart, !chart.contains("RC1-A") && chart.split("tmp/chart").length == 3); // the table's chart beside the form's
	}

	@Test
	public void chosenColumnsChangeTheReport() throws Exception {
		// Without chosen columns the CSV lacks offer titles; choosing title at position 1 puts it
		// before Project.
		String plain = admin("offers/results.xml&output=CSV", "do", "REPORT", "s_s_0", "0", "s_customer_0", "Report");
		String chosen = admin("offers/results.xml&output=CSV", "do", "REPORT", "s_s_0", "0", "s_customer_0", "Report",
				"od_s_0", "1", "od_column_0", "title", "od_in_0", "on", "od_pos_0", "1");
		assertFalse(plain, plain.contains("First report offer"));
		assertTrue(chosen, chosen.contains("Title\tProject") && chosen.contains("First report offer\tReport project"));
	}

	@Test
	public void copySavesNewKeysAndBackReturnsToTheKeptSearch() throws Exception {
		// COPY of project 9601 must leave two projects with its description for customer 9601;
		// CLEAN removes the copy through the RC customer.
		admin("offers/project.xml", "do", "COPY", "d_s_0", "0", "d_id_0", "9601", "d_userCode_0", "RP1", "d_descr_0", "Report project",
				"d_customerid_0", "9601");
		assertEquals(2, TestSql.run("select count(*) from project where descr = 'Report project' and customer_id = 9601"));

		// A cookie manager keeps the session cookie across the three requests, so BACK finds the
		// kept search; it is cleared afterwards so later requests send no cookies.
		CookieHandler.setDefault(new CookieManager());
		try {
			text("?f=offers/customer.xml&do=FIND&s_s_0=0&s_userCode_0=RC2");
			text("?f=welcome.xml");
			String back = text("?f=offers/customer.xml&do=BACK");
			assertTrue(back, back.contains("value=\"RC2\"") && !back.contains("value=\"RC1\""));
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	@Test
	public void calculateComputesWithoutSaving() throws Exception {
		// The offer counter is reset to 5; calculate with ct 77 must show a result but leave the
		// stored 5.
		TestSql.run("delete from ref_counter where table_name = 'offer'; insert into ref_counter values ('offer', 'id', 5)");
		String page = admin("ref_counter.xml&output=CSV", "do", "CALCULATE", "d_s_0", "1", "d_tn_0", "offer", "d_cn_0", "id", "d_ct_0", "77");
		// The shown row holds the table, the column, the entered 77 and the current highest offer
		// id.
		assertTrue(page, page.contains("offer\tid\t77\t" + TestSql.run("select max(id) from offer")));
		assertEquals(5, TestSql.run("select ct from ref_counter where table_name = 'offer'"));
	}

	@Test
	public void lookupListsAsXMLAndJSON() throws Exception {
		String list = "?f=offers/offer.xml&tableName=d&controlName=customerid&rowNum=0&code=Report&output=";
		// Both formats list the customers whose label matches Report, 9601 before 9602.
		assertEquals("<list><code>9601</code><label>Report One</label><code>9602</code><label>Report Two</label></list>", text(list + "XMLLIST"));
		assertEquals("[{\"code\":\"9601\",\"label\":\"Report One\"},{\"code\":\"9602\",\"label\":\"Report Two\"}]", text(list + "JSONLIST"));
	}

	@Test
	public void reportExpressionShowsItsComputedValue() throws Exception {
		String page = text("?f=offers/report_full.xml&do=REPORT&s_s_0=0&s_userCode_0=RC1-A");
		// Whole days since the offer's date_in, at 86400000 ms a day; the page may round the other
		// way, so days or days + 1 is accepted.
		long days = (System.currentTimeMillis() - java.sql.Date.valueOf("2026-01-15").getTime()) / 86400000L;
		assertTrue(page, page.contains("<span class=\"ro \">open</span>"));
		assertTrue(page, page.contains(">" + days + "</span>") || page.contains(">" + (days + 1) + "</span>"));
	}

	@Test
	public void auditReportListsTheChanges() throws Exception {
		admin("offers/customer.xml", "do", "UPDATE", "d_s_0", "1", "d_id_0", "9602", "d_userCode_0", "RC2", "d_name_0", "Report Two Ltd");
		String audit = text("?f=ref_audit_report.xml&do=REPORT&s_s_0=0&s_table_0=customers&output=CSV");
		// The audit row shows the user, U, the table, the column, and the old and new values.
		assertTrue(audit, audit.contains("Administrator\t") && audit.contains("\tU\tcustomers\tname\tReport Two\tReport Two Ltd"));
	}
}
