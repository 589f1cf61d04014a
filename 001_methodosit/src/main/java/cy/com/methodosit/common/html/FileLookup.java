/*
 * Renders a file input whose id and name come from the item name and whose value comes from
 * getHTMLValue, with optional size and maxlength. A read-only item gets the readonly attribute,
 * and a visible mandatory item is followed by the MMARK asterisk.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML input file item
 */
class FileLookup extends Item {
	private static final Logger	log	= Logger
											.getLogger(FileLookup.class
												.getName());

	private String format = "STRING";

	/**
	 * 0 means no explicit limit, and generate then falls back to the size.
	 */
	private int maxLength = 0;

	private boolean password;

	/**
	 * Default constructor
	 */
	public FileLookup() {
		super();
	}

	/**
	 * Constructor
	 */
	public FileLookup(String name) {
		super();

		setName(name);
		setValue("");
	}

	/**
	 * Constructor
	 */
	public FileLookup(String name, String value) {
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
	 * Generate an HTML file lookup as an input file field
	 */
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<input type=\"file\" ");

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

		// For size 20 and maxLength 0 the tag gets size=20 maxlength=20, for maxLength 50 it gets
		// maxlength=50, and when both are 0 neither attribute is written.
		if (getMaxLength() > 0) {
			out.write(" maxlength=");
			out.write(Convert.toCodeString(getMaxLength()));
		} else if (getSize() > 0) {
			out.write(" maxlength=");
			out.write(Convert.toCodeString(getSize()));
		}

		// Read-only here writes readonly rather than disabled, events are still written, and no
		// tabindex is ever written.
		if (isReadOnly()) out.write(" readonly ");

		generateEvents(out);

		out.write(">");

		// isMandatoryVisible is true only when the item is mandatory, the mark is enabled and the
		// item is not read-only.
		if (isMandatoryVisible())
			out.write(MMARK);
	}
}
