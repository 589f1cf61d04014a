/*
 * Renders a label as an HTML span with style class "l". The span can carry an id and name, event
 * attributes, a hover title, a trailing colon, an asterisk when the mandatory marker is visible,
 * and a help icon whose alt text repeats the help string.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Images;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Label extends Item {
	private static final Logger log = Logger.getLogger(Label.class
			.getName());
	/**
	 * Defaults to true, so a label ends in a colon unless showColon(false) is called before
	 * generate.
	 */
	private boolean showColon = true;
	/**
	 * An empty string means no help, and generate then omits both the title attribute and the help
	 * icon.
	 */
	private String help = "";

	public Label(String value) {
		super();
		this.setValue(value);
		this.setStyle("l");
	}

	public void showColon(boolean showColon) {
		this.showColon = showColon;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	@Override
	public void setMandatory(boolean mandatory) {
		// Only stores the flag; generate asks isMandatoryVisible rather than reading this field
		// directly.
		this.mandatory = mandatory;
	}

	@Override 
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<span class=\"");
		out.write(this.getStyle());
		out.write("\"");
		// The id and name attributes are written only when the item has a non-empty name.
		if (!"".equals(getName())) {
			out.write(" id=\"");
			out.write(getName());
			out.write("\" name=\"");
			out.write(getName());
			out.write("\" ");
		}
		generateEvents(out);
		if (!"".equals(help)) {
			out.write(" title=\"");
			out.write(help);
			out.write("\" ");
		}
		out.write(">");
		out.write(this.getHTMLValue());
		if (this.showColon)
			out.write(":");
		if (isMandatoryVisible())
			out.write("&nbsp;*");
		if (!"".equals(help)) {
			out.write("<span class=\"help\"> ");
			out.write("<img src=\"");
			out.write(Images.HELP);
			out.write("\" alt=\"");
			out.write(help);
			out.write("\">");
			out.write("</span>");
		}
		out.write("</span>");

	}

}
