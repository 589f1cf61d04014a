package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML input text item
 * 
 */
class Input extends Item {
	private static final Logger	log	= Logger
											.getLogger(Input.class
												.getName());

	private String format = "STRING";

	private int maxLength = 0;

	private boolean password;

	/**
	 * Default constructor
	 */
	public Input() {
		super();
	}

	/**
	 * Constructor
	 */
	public Input(String name) {
		super();

		setName(name);
		setValue("");
	}

	/**
	 * Constructor
	 */
	public Input(String name, String value) {
		super();

		setName(name);
		setValue(value);
	}

	/**
	 * @param maxLength
	 *            the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @return the password
	 */
	public boolean isPassword() {
		return password;
	}

	/**
	 * Toggles masked character display when password is true
	 * 
	 * @param password
	 *            the password to set
	 */
	public void setPassword(boolean password) {
		this.password = password;
	}

	/**
	 * @return Returns the format.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            The format to set.
	 */
	public void setFormat(String format) {
		this.format = format;
	}


	/**
	 * Generate an HTML input text item (normal or password) with calendar lookup
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void generate(Writer out, Writer js) throws IOException {
		// Date pickers are written to the js writer, and only for editable fields. Each picker
		// finds its field by the item name as the element id.
		if (!isReadOnly()) {
			if ("DATE".equals(format))
				js.write("var picker = new Pikaday({ field: document.getElementById('" + getName() + "') });\n");
			else if ("DATETIME".equals(format))
				js.write("var picker = new Pikaday({ hasTime:true, field: document.getElementById('" + getName() + "') });\n");
		}
		
		out.write("<input type=\"");

		if (password)
			out.write("password\"");
		else
			out.write("text\"");

		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}

		out.write(" id=\"");
		out.write(getName());
		out.write("\" name=\"");
		out.write(getName());

		out.write("\" value=\"");
		out.write(getHTMLValue());

		out.write("\"");

		if (getSize() > 0) {
			out.write(" size=");
			out.write(Convert.toCodeString(getSize()));
		}

		// Without an explicit maxLength the size also serves as the limit. For example, size 30
		// and maxLength 0 give maxlength=30.
		if (getMaxLength() > 0) {
			out.write(" maxlength=");
			out.write(Convert.toCodeString(getMaxLength()));
		} else if (getSize() > 0) {
			out.write(" maxlength=");
			out.write(Convert.toCodeString(getSize()));
		}

		// Read-only fields get no tabindex and no event handlers.
		if (isReadOnly()) {
			// With size 0, any non-empty value is longer than the size and gets the tooltip.
			out.write(" readonly ");
			// Show the full value as a tooltip when it does not fit
			if (getSize() < getValue().length())
				out.write("title=\"" + getHTMLValue() + "\" ");
		} else {
			if (getTabIndex() > 0) {
				out.write(" tabindex=");
				out.write(Convert.toCodeString(getTabIndex()));
			}

			generateEvents(out);
		}

		out.write(">");

		// The marker goes after the tag, and only when isMandatoryVisible holds.
		if (isMandatoryVisible())
			out.write(MMARK);
	}

}
