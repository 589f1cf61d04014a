package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Class representing a formatted Html text.
 *
 */
class Text extends Item {

	/**
	 * Log4j logger instance
	 */
	private static final Logger log = Logger.getLogger(Text.class.getName());


	/**
	 * Constructs a new <code>Text</code> with RO style
	 */
	public Text() {
		super();
		// Only the no-argument constructor applies the "ro" style. Text(String) keeps the Item
		// default.
		setStyle("ro");
	}

	public Text(String value) {
		super();
		setValue(value);
	}

	/**
	 * Generates the html for this item.
	 *
	 * @param out The Html Writer.
	 * @param js The JavaScript Writer.
	 * @throws IOException From Writer.
	 */
	@Override
	public void generate(Writer out, Writer js) throws IOException {
		// An empty style writes the bare value with no span.
		if(!"".equals(getStyle())) {
			out.write("<span class=\"");
			out.write(getStyle());
			out.write("\">");
			out.write(Convert.toHTMLWrappedString(getValue()));
			out.write("</span>");
		} else {
			out.write(Convert.toHTMLWrappedString(getValue()));
		}
	}
}
