/*
 * Renders a hidden input whose id and name are the item name and whose value comes from
 * getHTMLValue. Style, events, size and read-only state are not written.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML input hidden item
 *
 */
class Hidden extends Item {
	private static final Logger log = Logger.getLogger(Hidden.class.getName());

	/**
	 * Constructor
	 */
	public Hidden(String name, String value) {
		super();
		
		setName(name);
		setValue(value);
	}

	/**
	 * Constructor
	 */
	public Hidden(String name) {
		super();
		
		// Without setValue the value stays the empty string that Item starts with.
		setName(name);
	}

	public void generate(Writer out, Writer js) throws IOException {
		out.write("<input type=\"hidden\" ");

		out.write(" id=\"");
		out.write(getName());
		out.write("\"");
		out.write(" name=\"");
		out.write(getName());
		out.write("\"");
		out.write(" value=\"");
		out.write(getHTMLValue());
		out.write("\">");
	}
}
