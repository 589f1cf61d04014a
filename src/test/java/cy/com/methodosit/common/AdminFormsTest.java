/*
 * Drives the administration forms through the running form servlet over HTTP and checks their
 * effect on the database, on files under WEB_INF and on the pages served. The class start clears
 * the test rows and then starts the server; the class stop reverses both steps in the opposite
 * order. Each test posts field name and value pairs. The pairs set d_s_0 to 3 where a new row is
 * saved and to 1 where an existing one is changed.
 */
package cy.com.methodosit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.http.FormServletTest;
import cy.com.methodosit.common.jdbc.TestSql;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The administration forms in the web application, against the database and the shipped files */
public class AdminFormsTest {
	/**
	 * Deletes level rows before their menus, because the subquery finds them through the menus.
	 * The backslash escapes the underscore, so only names beginning with "t_" match.
	 */
	private static final String CLEAN = "delete from ref_user where login_name = 'tuser';"
			+ "delete from ref_menu_level where ref_menu_id in (select id from ref_menu where menu like 't\\_%');"
			+ "delete from ref_menu where menu like 't\\_%'; delete from ref_param where name = 'DefaultXMLFile';"
			+ "delete from customer where user_code like 'TA%'; delete from ref_counter where table_name = 'customer'";
	/**
	 * A relative path, resolved against the working directory; tests that write files here put the
	 * shipped bytes back.
	 */
	private static final Path WEB_INF = Paths.get("003_offers/src/main/webapp/WEB-INF");

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		// Cleaning before the start removes leftovers of an interrupted run, such as an existing
		// tuser that would stop its creation.
		TestSql.run(CLEAN);
		FormServletTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		FormServletTest.stop();
		TestSql.run(CLEAN);
	}

	/**
	 * Posts as user admin with password admin; pairs alternate field name and value.
	 */
	private static String admin(String form, Object... pairs) throws Exception {
		return FormServletTest.post(form, "admin", "admin", pairs);
	}

	/**
	 * The status of a GET with no form: 200 when the credentials are accepted and 401 when they
	 * are refused.
	 */
	private static int login(String user, String password) throws Exception {
		return FormServletTest.get("", user, password).getResponseCode();
	}

	@Test
	public void newUserLogsInAndChangesThePassword() throws Exception {
		assertTrue(admin("users.xml", "do", "UPDATE", "d_s_0", "3", "d_loginName_0", "tuser", "d_password_0", "first",
				"d_name_0", "Test User", "d_userLevel_0", "10").contains("Saved successfully"));
		assertEquals(200, login("tuser", "first"));
		String id = String.valueOf(TestSql.run("select id from ref_user where login_name = 'tuser'"));
		// Each row holds the old password, the new one, its repeat and the text expected. The
		// first two tries must fail and leave "first" in force, so the third can still log in with
		// it and make the change.
		String[][] tries = { { "wrong", "second", "second", "Wrong user name or password" },
				{ "first", "second", "other", "The new passwords do not match" }, { "first", "second", "second", "Saved successfully" } };
		for (String[] t : tries) {
			String page = FormServletTest.post("password.xml", "tuser", "first", "do", "UPDATE", "d_s_0", "1", "d_id_0", id,
					"d_oldp_0", t[0], "d_newp_0", t[1], "d_newp2_0", t[2]);
			assertTrue(page, page.contains(t[3]));
		}
		assertEquals(401, login("tuser", "first"));
		assertEquals(200, login("tuser", "second"));
	}

	@Test
	public void menuEntryShowsForItsLevel() throws Exception {
		// Two entries differ only in level, 10 and 00; the page for user "user" must list the
		// first label and not the second.
		admin("menu.xml", "do", "UPDATE", "d_s_0", "3", "d_menu_0", "t_users", "d_type_0", "MENU", "d_label_0", "menu_t_users",
				"d_module_0", "ALL", "d_ord_0", "0", "l_s_0", "3", "l_menuid_0", "-1", "l_userLevel_0", "10");
		admin("menu.xml", "do", "UPDATE", "d_s_0", "3", "d_menu_0", "t_admins", "d_type_0", "MENU", "d_label_0", "menu_t_admins",
				"d_module_0", "ALL", "d_ord_0", "0", "l_s_0", "3", "l_menuid_0", "-1", "l_userLevel_0", "00");
		String page = FormServletTest.body(FormServletTest.get("", "user", "user"));
		assertTrue(page, page.contains("menu_t_users"));
		assertFalse(page, page.contains("menu_t_admins"));
	}

	@Test
	public void correctedCounterNumbersTheNextRecord() throws Exception {
		// The counter starts at 1 and the form sets it to 8800, so the next customer must get 8800
		// + 1 = 8801 and not 2.
		TestSql.run("delete from ref_counter where table_name = 'customer';"
				+ "insert into ref_counter (table_name, column_name, ct) values ('customer', 'id', 1)");
		admin("ref_counter.xml", "do", "UPDATE", "d_s_0", "1", "d_tn_0", "customer", "d_cn_0", "id", "d_ct_0", "8800");
		admin("offers/customer.xml", "do", "UPDATE", "d_s_0", "3", "d_userCode_0", "TA1", "d_name_0", "Counted");
		assertEquals(8801, TestSql.run("select id from customer where user_code = 'TA1'"));
	}

	@Test
	public void savedParameterIsInForce() throws Exception {
		// After the save, the page asked for with no form must be the customer form.
		admin("ref_param.xml", "do", "UPDATE", "d_s_0", "3", "d_name_0", "DefaultXMLFile", "d_value_0", "offers/customer.xml");
		assertTrue(FormServletTest.body(FormServletTest.get("", "user", "user")).contains("<title>Customers"));
	}

	@Test
	public void loggerLevelShowsInTheLogFileWhichIsFilteredAndCleared() throws Exception {
		assertTrue(FormServletTest.body(FormServletTest.get("?f=log4j.xml", "admin", "admin")).contains("value=\"cy.com.methodosit.common"));
		admin("log4j.xml", "do", "UPDATE", "d_s_0", "3", "d_logger_0", "cy.com.methodosit.common.jdbc.ServerDataWriter", "d_level_0", "DEBUG");
		admin("offers/customer.xml", "do", "UPDATE", "d_s_0", "3", "d_userCode_0", "TA2", "d_name_0", "Logged");
		// CSV output gives tab-separated lines of level, class and method; filtering on DEBUG and
		// the class must leave out every ERROR line.
		String found = admin("logfile.xml&output=CSV", "do", "FIND", "s_s_0", "0", "s_logLevel_0", "DEBUG", "s_className_0", "ServerDataWriter");
		assertTrue(found, found.contains("DEBUG\tcy.com.methodosit.common.jdbc.ServerDataWriter\tsetAutoKeys"));
		assertFalse(found, found.contains("ERROR\t"));
		// A from-date far in the future matches no line.
		assertTrue(admin("logfile.xml&output=CSV", "do", "FIND", "s_s_0", "0", "s_fdate_0", "01/01/2099 00:00").contains("No records found"));
		admin("logfile.xml", "do_button", "d_UPDATE_0");
		// The button clears offers.log in the temporary directory down to zero bytes.
		assertEquals(0, Files.size(Paths.get(System.getProperty("java.io.tmpdir"), "offers.log")));
	}

	@Test
	public void propertyIsWrittenToItsFile() throws Exception {
		Path file = WEB_INF.resolve("classes/sample.properties");
		// The original bytes are written back in the finally block even when the assertion fails.
		byte[] shipped = Files.readAllBytes(file);
		try {
			admin("properties.xml", "do", "UPDATE", "s_s_0", "0", "s_filename_0", "sample.properties", "d_s_0", "1",
					"d_name_0", "greeting", "d_value_0", "Good morning");
			// Read as ISO 8859-1, the encoding of properties files.
			assertTrue(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("greeting=Good morning"));
		} finally {
			Files.write(file, shipped);
		}
	}

	@Test
	public void exportedUsersKeepTheirColumnsUnderTheHeader() throws Exception { // the password's column is there, empty
		String tabs = admin("users.xml&output=CSV&format=1", "do", "FIND");
		String[] lines = tabs.split("\n");
		// The limit -1 keeps trailing empty fields, which split drops otherwise: "a\tb\t" gives 3
		// fields, not 2.
		assertEquals(tabs, lines[1].split("\t", -1).length, lines[2].split("\t", -1).length);
		String export = admin("users.xml&output=CSV&format=2", "do", "FIND");
		lines = export.split("\n");
		// The pipe-separated export names the password's column too.
		assertTrue(export, lines[0].startsWith("id|login_name|user_pass|name|"));
		assertEquals(export, lines[0].split("\\|", -1).length, lines[1].split("\\|", -1).length);
	}

	@Test
	public void textFileRowsAreEditedAndDeletedKeepingEmptyFields() throws Exception {
		Path file = WEB_INF.resolve("data/contacts.txt");
		byte[] shipped = Files.readAllBytes(file);
		try {
			String page = FormServletTest.body(FormServletTest.get("?f=textfile.xml", "admin", "admin"));
			// The page's own fields are posted with a few overridden. Afterwards the file must
			// hold exactly the two records shown, and its empty fields must stay as adjacent
			// separators.
			admin("textfile.xml", FormServletTest.with(FormServletTest.fields(page), "do", "UPDATE", "d_phone_1", "22 999999", "d_s_1", "1",
					"d_d_2", "on"));
			assertEquals("id|name|phone|email\n1|Anna Smith||anna@example.com\n2|Bob Jones|22 999999|\n",
					new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			// The page is fetched again so the second post carries the fields as they are now.
			page = FormServletTest.body(FormServletTest.get("?f=textfile.xml", "admin", "admin"));
			admin("textfile.xml", FormServletTest.with(FormServletTest.fields(page), "do", "UPDATE", "d_phone_1", "22|999999", "d_s_1", "1"));
			assertEquals("id|name|phone|email\n1|Anna Smith||anna@example.com\n2|Bob Jones|22 999999|\n",
					new String(Files.readAllBytes(file), StandardCharsets.UTF_8)); // the separator typed in the value ends no field
		} finally {
			Files.write(file, shipped);
		}
	}
}
