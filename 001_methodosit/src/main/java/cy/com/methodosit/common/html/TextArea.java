package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Class representing an HTML Textarea.
 *
 */
class TextArea extends Item {

	/**
	 * Log4j logger instance
	 */
	private static final Logger log = Logger.getLogger(TextArea.class);
	
	private int rows = 1;
	private int cols = 0;

	/**
	 * Sets neither name nor value. The id and name attributes are then whatever Item defaults to.
	 */
	public TextArea(int cols, int rows) {
		super();
		this.rows=rows;
		this.cols = cols;
	}
	
	/**
	 * Constructor. Constructs a textarea with specified name, cols, and rows
	 *
	 * @param name Item name
	 * @param cols Item columns
	 * @param rows Item rows
	 */
	public TextArea(String name, int cols, int rows) {
		super();
		this.rows=rows;
		this.cols = cols;
		setName(name);
		setValue("");
	}
	
	/**
	 * Constructor. Constructs a textarea with specified name, value, cols, and rows
	 *
	 * @param name Item name
	 * @param value Item value
	 * @param cols Item columns
	 * @param rows Item rows
	 */
	public TextArea(String name,String value, int cols, int rows) {
		super();
		this.rows=rows;
		this.cols = cols;
		setName(name);
		setValue(value);
	}

	@Override
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<textarea ");
		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}
		// The same name is used for both id and name.
		out.write(" id=\"");
		out.write(getName());
		out.write("\"");
		out.write(" name=\"");
		out.write(getName());
		out.write("\"");
		out.write(" cols=");
		out.write(Convert.toCodeString(cols));
		out.write(" rows=");
		out.write(Convert.toCodeString(rows));
		// A read-only textarea never gets a tabindex. The tabindex is written only when it is
		// positive.
		if(isReadOnly()) {
			out.write(" readonly ");
		} else if(getTabIndex() > 0) {
			out.write(" tabindex=");
			out.write(Convert.toCodeString(getTabIndex()));
		}
		generateEvents(out);
		out.write(">");
		out.write(getHTMLValue());
		out.write("</textarea>");
		// The mandatory marker is written after the element, outside the textarea.
		if (isMandatoryVisible()) {
			out.write("&nbsp;*");
		}
	}
}
