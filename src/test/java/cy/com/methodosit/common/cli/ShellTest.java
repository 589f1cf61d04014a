/*
 * Starts the Shell's main in a separate JVM for each run, feeding it standard input and capturing
 * its exit code, standard output and standard error through temporary files. Test customers with
 * codes starting with T are inserted before the tests and removed after them through TestSql. Runs
 * go either straight to the database or, with -DJSON_URL, through the offers web application
 * started by FormServletTest, and the two paths must give the same output.
 */
package cy.com.methodosit.common.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.http.FormServletTest;
import cy.com.methodosit.common.jdbc.TestSql;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Shell's main in a child JVM (it ends with System.exit), against the customers of the database */
public class ShellTest {
	/**
	 * Removes every row whose code starts with T, which covers T1 and T2 and also the T3 and T4
	 * customers that the save tests create.
	 */
	private static final String CLEAN = "delete from customer where user_code like 'T%'";

	@BeforeClass
	public static void customers() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		GlobalProperties.get("Lang");
		TestSql.run(CLEAN + "; insert into customer (id, user_code, name) values (9001, 'T1', 'Test One'), (9002, 'T2', 'Test Two')");
	}

	@AfterClass
	public static void clean() throws Exception {
		TestSql.run(CLEAN);
	}

	/** exit code, standard output and standard error of the Shell run with the arguments */
	private static String[] shell(String input, String... args) throws Exception {
		// The child reuses this JVM's java binary, class path and JAAS login configuration, so it
		// logs in the same way the parent does.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Djava.security.auth.login.config=" + System.getProperty("java.security.auth.login.config")));
		// -D arguments are system properties of the child JVM, the rest the Shell's
		for (String arg : args) {
			if (arg.startsWith("-D")) command.add(arg);
		}
		// The JVM only takes options placed before the main class name, so the -D arguments are
		// added first and the rest follow it.
		command.add(Shell.class.getName());
		for (String arg : args) {
			if (!arg.startsWith("-D")) command.add(arg);
		}
		File out = File.createTempFile("shell", ".out");
		File err = File.createTempFile("shell", ".err");
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// Closing standard input after writing marks the end of input, so a Shell that reads from
		// it does not wait forever; an empty string gives it an immediate end.
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// Output goes to files rather than pipes, so waiting for the exit cannot stall on a full
		// pipe buffer.
		int code = process.waitFor();
		return new String[] { String.valueOf(code), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
	}

	private static String[] admin(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-u", "admin", "-p", "admin"));
		all.addAll(Arrays.asList(args));
		return shell("", all.toArray(new String[0]));
	}

	@Test
	public void reportsToStandardOutput() throws Exception {
		String csv = admin("-r", "?f=offers/customer.xml", "-o", "CSV", "-f", "-")[1];
		assertTrue(csv, csv.contains("T1\tTest One") && csv.contains("T2\tTest Two"));
		// Running a menu item by menu and item name must give exactly the same CSV as opening the
		// form directly.
		assertEquals(csv, admin("-m", "main1", "-i", "customers", "-o", "CSV", "-f", "-")[1]);
		// The data s:userCode=T2 narrows the search, so only the second customer appears.
		String narrowed = admin("-r", "?f=offers/customer.xml", "-d", "s:userCode=T2", "-o", "XML", "-f", "-")[1];
		assertTrue(narrowed, narrowed.contains("Test Two") && !narrowed.contains("Test One"));
		String json = admin("-r", "?f=offers/customer.xml", "-d", "s:userCode=T1", "-o", "JSON", "-f", "-")[1];
		assertTrue(json, json.contains("\"name\":\"Test One\""));
		assertTrue(admin("-r", "?f=offers/customer.xml", "-o", "CLI", "-f", "-")[1].contains("Code [userCode]"));
	}

	@Test
	public void pdfToFile() throws Exception {
		File pdf = File.createTempFile("customers", ".pdf");
		assertEquals("0", admin("-r", "?f=offers/customer.xml", "-o", "PDF", "-f", pdf.getPath())[0]);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void updateSavesANewCustomer() throws Exception {
		String[] run = admin("-a", "UPDATE", "-r", "?f=offers/customer.xml&d_s_0=3", "-d", "d:userCode=T3",
				"-d", "d:name=Test Three", "-o", "XML", "-f", "-");
		assertTrue(run[1], run[1].contains("Saved successfully"));
		assertEquals(1, TestSql.run("select count(*) from customer where user_code = 'T3' and name = 'Test Three'"));
	}

	@Test
	public void errorsEndWithMessageAndExitCode() throws Exception {
		// Each failing run is paired by index with the text its standard error must contain, and
		// every one must exit with code 1.
		String[][] runs = { shell("", "-u", "admin", "-p", "bad", "-r", "?f=offers/customer.xml"),
				shell("", "-u", "admin", "-r", "?f=offers/customer.xml"),
				admin("-m", "nomenu", "-i", "customers"),
				admin("-r", "?f=offers/customer.xml", "-o", "WORD", "-f", "-"),
				admin("-d", "s:userCode", "-r", "?f=offers/customer.xml") };
		String[] messages = { "Wrong user name or password", "A password is required", "No such menu",
				"No such output format", "Data must be given as" };
		for (int i = 0; i < runs.length; i++) {
			assertEquals(messages[i], "1", runs[i][0]);
			assertTrue(runs[i][2], runs[i][2].contains(messages[i]));
		}
	}

	@Test
	public void helpBrowsesTheMenu() throws Exception {
		// The input 0 and a newline is fed to the interactive help; the listing must show the
		// main1 menu and no exception text.
		String[] run = shell("0\n", "-u", "admin", "-p", "admin", "-help", "menu");
		assertTrue(run[1], run[1].contains("File    [main1]"));
		assertFalse(run[1], run[1].contains("Exception"));
	}

	/** Remote mode: the Shell, with no database of its own, sends its requests to the JSON servlet */
	@Test
	public void remoteThroughTheJSONServlet() throws Exception {
		FormServletTest.start();
		try {
			String remote = "-DJSON_URL=" + FormServletTest.base.substring(0, FormServletTest.base.length() - 1);
			// JDBCDisabled keeps the child away from the database, so the rows it prints must have
			// come through the servlet.
			String csv = admin(remote, "-DJDBCDisabled=true", "-r", "?f=offers/customer.xml", "-o", "CSV", "-f", "-")[1];
			assertTrue(csv, csv.contains("T1\tTest One"));
			assertEquals(admin("-r", "?f=offers/customer.xml", "-o", "CSV", "-f", "-")[1], csv);
			String saved = admin(remote, "-DJDBCDisabled=true", "-a", "UPDATE", "-r", "?f=offers/customer.xml&d_s_0=3",
					"-d", "d:userCode=T4", "-d", "d:name=Test Four", "-o", "XML", "-f", "-")[1];
			assertTrue(saved, saved.contains("Saved successfully"));
			assertEquals(1, TestSql.run("select count(*) from customer where user_code = 'T4'"));
			// With no code given, the save is refused with the required-value message for the
			// Customers Code control.
			String refused = admin(remote, "-a", "UPDATE", "-r", "?f=offers/customer.xml&d_s_0=3", "-d", "d:name=No code",
					"-o", "XML", "-f", "-")[1];
			assertTrue(refused, refused.contains("A value is required : (Customers,Code )"));
			TestSql.run("insert into project (id, customer_id, user_code, descr) values (9001, 9001, 'TP', 'Test project')");
			String page = admin(remote, "-DJDBCDisabled=true", "-a", "FIND", "-r", "?f=offers/project.xml&s_userCode_0=TP",
					"-o", "HTML", "-f", "-")[1];
			// The project's customer 9001 is offered as the selected option, its value written
			// with a grouping dot.
			assertTrue(page, page.contains("<option value=\"9.001\" selected >Test One"));
			assertTrue(shell("", remote, "-u", "admin", "-p", "bad", "-r", "?f=offers/customer.xml")[2]
					.contains("Wrong user name or password"));
		} finally {
			TestSql.run("delete from project where id = 9001");
			FormServletTest.stop();
		}
	}
}
