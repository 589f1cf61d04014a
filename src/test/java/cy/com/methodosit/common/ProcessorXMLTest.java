/*
 * Builds a form from items.xml under the test web root and renders it to XML through Processor
 * with JDBC switched off, checking both the parsed form model and the emitted XML. The system
 * properties and the root path are set once before any test, because the configuration is loaded
 * from them.
 */
package cy.com.methodosit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** A small XML form built by the real builders and rendered by the Processor, without a database (own JVM) */
public class ProcessorXMLTest {

	@BeforeClass
	public static void root() {
		// These properties must be in place before GlobalProperties.get below first reads the
		// configuration.
		System.setProperty("JDBCDisabled", "true");
		System.setProperty("InitSessionDataClass", "none");
		System.setProperty("AuthClass", "cy.com.methodosit.common.toys.NullAuth");
		Util.setRootPath(new File("src/test/webapp").getAbsolutePath());
		GlobalProperties.get("Lang"); // loads the configuration before any converter
	}

	@Test
	public void formBuiltFromXML() {
		MForm form = DocumentPool.getMForm("items.xml", false, false, new Dictionary("en"), OutputType.XML);
		MTable table = form.getTableByName("d");
		assertEquals("onload", form.getEvent(0).getName());
		assertEquals("start()", form.getEvent(0).getScript());
		MControl kind = table.getControl("kind");
		assertEquals("b", kind.getOption(1).getCode());
		assertEquals("kind_b", kind.getOption(1).getLabelKey());
		assertEquals("Kind B", kind.getOption(1).getLabel());
		assertEquals("Quantity", table.getControl("qty").getLabel());
		assertEquals("INT", table.getUpdate(0).getKey(0).getType());
	}

	@Test
	public void formRenderedAsXML() throws Exception {
		ClientData clientData = new ClientDataImpl();
		clientData.setSessionData(new SessionData("tester"));
		clientData.setFile("items.xml");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetaWareJContext context = Processor.process(clientData, OutputType.XML, OutputType.XML, out, null);
		// Newlines are removed so the checks below match tags however the output is wrapped.
		String xml = out.toString("UTF-8").replace("\n", "");
		assertFalse(xml, context.getMessages().hasErrors());
		assertTrue(xml, xml.startsWith("<data>"));
		// Counts occurrences as pieces minus one: a string holding the tag twice in its middle
		// splits into three pieces, so two pencil rows are expected.
		assertEquals(xml, 2, xml.split("<name>pencil</name>").length - 1);
		assertTrue(xml, xml.contains("<qty>5</qty>"));
		assertTrue(xml, xml.contains("<kind>b</kind>"));
	}
}
