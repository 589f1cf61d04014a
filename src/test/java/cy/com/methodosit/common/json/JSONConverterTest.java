/*
 * Round-trips a ClientData request and a server MetaWareJContext through JSONConverter's string
 * form and checks that the file, action, row values, nulls, row flags, paging, table visibility
 * and messages survive, along with the list marshalling of codes and labels. It runs without a
 * database, on the test web root, with the configuration loaded once before the tests.
 */
package cy.com.methodosit.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class JSONConverterTest {

	@BeforeClass
	public static void root() {
		System.setProperty("JDBCDisabled", "true");
		System.setProperty("InitSessionDataClass", "none");
		Util.setRootPath(new File("src/test/webapp").getAbsolutePath());
		GlobalProperties.get("Lang");
	}

	/**
	 * Builds a three-row update of table d: row 0 has only a name, row 1 is new and modified with
	 * qty explicitly null, and row 2 is marked deleted; d is on page 3 with more data, and table s
	 * is hidden.
	 */
	private static ClientData request() {
		ClientData data = new ClientDataImpl();
		data.setFile("items.xml");
		data.setAction(ActionType.UPDATE);
		data.setParameter("d", "name", 0, "pen");
		data.setParameter("d", "name", 1, "ink");
		data.setNull("d", "qty", 1);
		data.setRowNew("d", 1, true);
		data.setRowModified("d", 1, true);
		data.setParameter("d", "name", 2, "gone");
		data.setRowDeleted("d", 2, true);
		data.setPageNumber("d", 3);
		data.setHasMoreData("d", true);
		data.setShowTable("s", false);
		return data;
	}

	@Test
	public void clientDataRoundTrip() throws Exception {
		ClientData back = new ClientDataImpl();
		JSONConverter.fromJSONString(back, JSONConverter.toJSONString(request()));
		assertEquals("items.xml", back.getFile());
		assertEquals(ActionType.UPDATE, back.getAction());
		// No output type was set, so none comes back.
		assertNull(back.getOutputType());
		assertEquals(3, back.getRowCount("d"));
		assertEquals("pen", back.getParameter("d", "name", 0));
		assertEquals("ink", back.getParameter("d", "name", 1));
		// An explicit null is kept apart from a field that was never set: qty was set on row 1,
		// yet its value is null.
		assertTrue(back.getTableData("d").fieldWasSet(1, "qty"));
		assertNull(back.getParameter("d", "qty", 1));
		assertTrue(back.getStatus("d", 0).isNotSet());
		assertTrue(back.isRowNew("d", 1) && back.isRowModified("d", 1) && !back.isRowDeleted("d", 1));
		assertTrue(back.isRowDeleted("d", 2) && !back.isRowNew("d", 2));
		assertEquals(3, back.getPageNumber("d"));
		assertTrue(back.hasMoreData("d"));
		assertFalse(back.showTable("s"));
		assertEquals(1, back.find("d", "name", "ink"));
	}

	@Test
	public void contextRoundTripKeepsRowsAndMessages() throws Exception {
		ClientData data = request();
		data.setSessionData(new SessionData("tester"));
		// The server-side context carries one OK message and one error tied to the name control on
		// row 1 of d.
		MetaWareJContext server = new MetaWareJContext(data, false);
		server.getMessages().ok("OK");
		server.getMessages().addMessage("MISSING", "d", "name", 1, Message.Level.ERROR);

		ClientData local = new ClientDataImpl();
		// The local request keeps its own session and output type, so the server's JSON must not
		// overwrite the CSV type.
		local.setSessionData(data.getSessionData());
		local.setOutputType(OutputType.CSV);
		MetaWareJContext context = JSONConverter.createContextFromJSONString(local, JSONConverter.toJSONString(server));
		// Only the file name of the form source is compared, after backslashes are turned into
		// slashes.
		assertEquals("items.xml", context.getMForm().getFormSource().replace('\\', '/').replaceAll(".*/", ""));
		assertEquals(OutputType.CSV, local.getOutputType());
		assertEquals("ink", local.getParameter("d", "name", 1));
		assertTrue(local.isRowNew("d", 1));
		assertEquals(3, local.getPageNumber("d"));
		Message messages = context.getMessages();
		assertEquals("OK", messages.getMessage(Message.Level.OK, 0).getMsgCode());
		Message.MessageItem error = messages.getMessage(Message.Level.ERROR, 0);
		assertEquals("MISSING", error.getMsgCode());
		assertEquals("name", error.getControlName());
		assertEquals(1, error.getRow());
		// The message text is compared with the server's own text for the same code.
		assertEquals(server.getMessages().getMessage(Message.Level.ERROR, 0).getText(), error.getText());
	}

	@Test
	public void listRoundTrip() throws Exception {
		List<String> codes = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		// A label containing quotes checks that marshalling escapes them and unmarshalling
		// restores them.
		JSONConverter.unMarshalList(JSONConverter.marshalList(Arrays.asList("1", "2"), Arrays.asList("One \"1\"", "Two")),
				codes, labels);
		assertEquals(Arrays.asList("1", "2"), codes);
		assertEquals(Arrays.asList("One \"1\"", "Two"), labels);
	}

	@Test(expected = IOException.class)
	public void notJSONIsRefused() throws Exception {
		// An HTML page, such as a login page, must raise IOException instead of being parsed.
		JSONConverter.fromJSONString(new ClientDataImpl(), "<html>login</html>");
	}
}
