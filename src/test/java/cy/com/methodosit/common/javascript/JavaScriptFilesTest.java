/*
 * Loads the offers pages' script files into a JavaScript ScriptEngine for each locale and calls
 * their number and date parsing and formatting functions, comparing the strings they return.
 */
package cy.com.methodosit.common.javascript;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.Test;

/** The pages' script files load without a document (as in the server's engine) and check numbers and dates by locale */
public class JavaScriptFilesTest {

	private static ScriptEngine load(String locale) throws Exception {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("JavaScript");
		// All files are evaluated into one engine, so later files can use what earlier ones
		// defined.
		for (String file : new String[] { "lib.js", "locale_" + locale + ".js", "date_" + locale + ".js", "dg.js" }) {
			engine.eval(new FileReader("003_offers/src/main/webapp/js/" + file));
		}
		return engine;
	}

	@Test
	public void numbersAndDatesFollowTheLocale() throws Exception {
		ScriptEngine el = load("el");
		// In the el locale the comma is the decimal mark and the dot groups thousands: 1234,5
		// parses to 1234.5 and prints with two decimals as 1.234,50.
		assertEquals("1.234,50", el.eval("fn(pn('1234,5'), 2)"));
		assertEquals("-12.345", el.eval("fn(pn('-12.345'), 0)"));
		assertEquals(true, el.eval("isNaN(pn('12a'))"));
		assertEquals("05/03/2026 09:07", el.eval("fdt(pd('5/3/26 9:07'))"));
		assertEquals(null, el.eval("pd('31/02/2026')"));
		ScriptEngine us = load("us");
		assertEquals("1,234.50", us.eval("fn(pn('1234.5'), 2)"));
		assertEquals("03/05/2026", us.eval("fd(pd('3/5/2026'))"));
		assertEquals("-3", el.eval("new dg('d', 3, 0, 1, true, 'DATA', 2).defaultValue('-(this.rowCount +1 +j)', 2)"));
	}
}
