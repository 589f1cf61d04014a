package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML image item
 * 
 */
class Image extends Item {
	private static final Logger	log	= Logger.getLogger(Image.class);

	// Image description
	private String				alt	= "";

	/**
	 * Default constructor
	 */
	public Image() {
		super();
	}

	/**
	 * Constructor
	 */
	public Image(String value) {
		super();
		
		setValue(value);
	}

	/**
	 * Generate the image item
	 */
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<img ");

		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}

		// The value holds the image source and is escaped before output.
		out.write(" src=\"");
		out.write(getHTMLValue());
		out.write("\"");
		
		// name and id are written only for a non-empty name. alt is always written and is empty by
		// default.
		if (!"".equals(getName())) {
			out.write(" name=\"");
			out.write(getName());
			out.write("\"");
			out.write(" id=\"");
			out.write(getName());
			out.write("\"");
		}
		
		out.write(" alt=\"");
		out.write(getAlt());
		out.write("\"");

		generateEvents(out);

		out.write(">");
	}

	/**
	 * @return the alt
	 */
	public String getAlt() {
		return alt;
	}

	/**
	 * @param alt
	 *            the alt to set
	 */
	public void setAlt(String alt) {
		this.alt = alt;
	}
}
