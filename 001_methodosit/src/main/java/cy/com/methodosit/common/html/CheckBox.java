/*
 * Renders a checkbox that is checked when Convert.toBoolean accepts the item value. A read-only
 * box is disabled and renamed with an "sl" prefix, and a Hidden field under the real name then
 * carries the value instead.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML input checkbox item
 * 
 */
class CheckBox extends Item {
	private static final Logger	log	= Logger
								.getLogger(CheckBox.class);

	/**
	 * Default constructor
	 */
	public CheckBox(String name) {
		super();
		setName(name);
		setValue("");
	}

	/**
	 * Alternative Constructor
	 */
	public CheckBox(String name, boolean checked) {
		super();
		setName(name);
		// The checked state is stored as "1" or "0", which generate later reads back through
		// Convert.toBoolean.
		setValue(checked ? "1" : "0");
	}

	public void generate(Writer out, Writer js) throws IOException {
		out.write("<input type=\"checkbox\"");
		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}
		out.write(" id=\"");
		out.write(getName());
		out.write("\"");
		out.write(" name=\"");
		// The prefix keeps the disabled box from sharing its name with the hidden field written
		// below.
		if (isReadOnly())
			out.write("sl");
		out.write(getName());
		out.write("\"");
		if (Convert.toBoolean(getValue()))
			out.write(" checked ");
		if (isReadOnly())
			out.write(" disabled ");
		else if (getTabIndex() > 0) {
			out.write(" tabindex=");
			out.write(Convert.toCodeString(getTabIndex()));
		}

		generateEvents(out);

		out.write(">");

		// A disabled checkbox is not submitted, so carry its value in a hidden field
		if (isReadOnly()) {
			Hidden hidden = new Hidden(getName(), getHTMLValue());
			hidden.generate(out, js);
		}
	}
}
