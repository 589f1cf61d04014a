/*
 * Runs the editor's form, editor/editor.xml, through the request processor with a Find for a
 * chosen form file and table, then checks fragments of the XML it returns. Each test covers one
 * group of parts: the form header, table filters and expressions, recordsets, controls, buttons,
 * updates and database columns. start turns off the JDBC connection pool and touches the global
 * properties once before any test. edit builds a fresh admin request on each call, so tests share
 * no request state.
 */
package cy.com.methodosit.editor;

import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.action.ActionType;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** editor/editor.xml on the application's forms: each group of parts of MFormDataReader, and DBDataReader with a PDM file */
public class EditorTest {

	@BeforeClass
	public static void start() {
		// A JVM-wide setting, in place before the first form is processed.
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		GlobalProperties.get("Lang");
	}

	/** the editor's XML for a form and table, without line breaks */
	private static String edit(String form, String table) throws Exception {
		// Each call builds a new request: an admin session, f naming the editor form, and the
		// search fields s_filename_0 and s_tablename_0 naming the form and table to show.
		ClientData clientData = new ClientDataImpl();
		clientData.setSessionData(new SessionData("admin"));
		// The values go into the URL string unencoded, so form and table names must hold no
		// ampersand or equals sign.
		clientData.addParametersFromURLString("f=editor/editor.xml&s_filename_0=" + form + "&s_tablename_0=" + table);
		clientData.setAction(ActionType.FIND);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Processor.process(clientData, OutputType.XML, OutputType.XML, out, null);
		// Line breaks are removed so one assertion can match a run of adjacent elements even if
		// the output splits them across lines.
		return out.toString("UTF-8").replace("\n", "");
	}

	@Test
	public void formParts() throws Exception {
		// Asked for table d of results.xml; the output also lists the form's other tables, such as
		// c with its title.
		String xml = edit("offers/results.xml", "d");
		assertTrue(xml, xml.contains("<filename>offers/results.xml</filename><title>results</title>"));
		assertTrue(xml, xml.contains("<template>1</template>"));
		assertTrue(xml, xml.contains("<tablename>c</tablename><title>Offers per customer</title>"));
	}

	@Test
	public void tableFilterAndExpressionParts() throws Exception {
		String filter = edit("offers/offer.xml", "i");
		// Table i of offer.xml is linked to its master's id through offerid, under the alias
		// offer_id.
		assertTrue(filter, filter.contains("<master>id</master><detail>offerid</detail><alias>offer_id</alias>"));
		String xml = edit("offers/report_full.xml", "d");
		assertTrue(xml, xml.contains("<name>d</name><function>REPORT</function>"));
		assertTrue(xml, xml.contains("<control>state</control><attribute>value</attribute><script>DGd.gv('closed', idx) == '' ? 'open' : 'closed'</script>"));
	}

	@Test
	public void recordsetParts() throws Exception {
		String xml = edit("offers/results.xml", "d");
		assertTrue(xml, xml.contains("<orderBy>c.name, o.user_code</orderBy>"));
		assertTrue(xml, xml.contains("<table>s</table><parameter>customer</parameter><argrow>-1</argrow><where>c.name</where><comparator>any</comparator>"));
		assertTrue(xml, xml.contains("<co><groupDetail><row><controlType>text</controlType><name>title</name><dbname>title</dbname><type>STRING</type><label>title</label><optional>1</optional>")); // of the expanded form
	}

	@Test
	public void controlParts() throws Exception {
		String xml = edit("offers/offer.xml", "a");
		assertTrue(xml, xml.contains("<controlType>selectlist</controlType><name>attachtype</name>"));
		// Each option of a select list appears as its control name, code and label.
		assertTrue(xml, xml.contains("<name>attachtype</name><code>11</code><label>other</label>"));
		assertTrue(xml, xml.contains("<invname>newfile</invname>"));
	}

	@Test
	public void buttonParts() throws Exception {
		String xml = edit("ref_counter.xml", "d");
		assertTrue(xml, xml.contains("<name>CALCULATE</name><type>OTHER</type><label>CALCULATE</label>"));
		// The button's onclick is listed under a control name made of its type and name, OTHER and
		// CALCULATE here.
		assertTrue(xml, xml.contains("<controlname>OTHERCALCULATE</controlname><name>onclick</name><script>submitAction(this,'CALCULATE',false)</script>"));
	}

	@Test
	public void updateParts() throws Exception {
		String xml = edit("offers/project.xml", "d");
		assertTrue(xml, xml.contains("<statementType>update</statementType><table>project</table><reference>1</reference>"));
		// A reference from offer.project_id to project.id, with its delete constraint.
		assertTrue(xml, xml.contains("<updatename>id</updatename><refTable>offer</refTable><refColumn>project_id</refColumn><deleteConstraint>RESTRICT</deleteConstraint>"));
		assertTrue(xml, xml.contains("<tablename>project</tablename><name>id</name><parameter>id</parameter><type>INT</type>"));
	}

	@Test
	public void databaseColumnsWithTheTemplatesOfThePDMFile() throws Exception {
		String xml = edit("offers/customer.xml", "d");
		assertTrue(xml, xml.contains("<name>usercode</name><dbname>user_code</dbname><tablename>customer</tablename><type>STRING</type><mandatory>1</mandatory>"));
		// Here mandatory is empty where usercode has 1, and only name carries a template.
		assertTrue(xml, xml.contains("<name>name</name><dbname>name</dbname><tablename>customer</tablename><type>STRING</type><mandatory></mandatory><template>Descr</template>"));
		String grouped = edit("offers/results.xml", "c"); // its select ends with group by
		assertTrue(grouped, grouped.contains("<name>offers</name><dbname>offers</dbname>"));
		// A missing form or table yields a message inside the XML rather than an exception from
		// edit.
		assertTrue(edit("offers/nosuch.xml", "d").contains("The form offers/nosuch.xml does not exist"));
		assertTrue(edit("offers/customer.xml", "x").contains("The table x does not exist in the form"));
	}
}
