/*
 * Renders one input element of type button or submit, shown either as a text button that carries
 * its label in the value attribute, or as an icon button whose picture comes from Images.findIcon
 * as a CSS background image. The display style and the submit flag are set before generate runs.
 * generate then reads them together with the name, value, style, read-only state and tab index
 * inherited from Item, and writes any registered events last inside the tag.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.Meta.MControl;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
* Generate an HTML input button item
*
*/
class Button extends Item {

	static private final Logger log = Logger.getLogger(Button.class.getName());

	final static public String BUTTON = "button";
	final static public String SUBMIT = "submit";

	private MControl.ButtonStyle displayAs = MControl.defaultButtonStyle;
	/**
	 * Always one of the two constants above, since setSubmit is its only writer, and it is written
	 * as is into the type attribute.
	 */
	private String submitOrButton = BUTTON;

	private String icon;

	/**
	 * Constructor
	 */
	public Button(String name, String value, String icon) {
		super();
		setName(name);
		setValue(value);
		// The style is used as the class only outside the ICON branch, because icon buttons always
		// get the fixed class "icon".
		setStyle("buttonText");
		this.icon = icon;
	}

	/**
	 * Constructor using the name as value and icon
	 */
	public Button(String name) {
		super();
		setName(name);
		setValue(name);
		// The name serves as value and icon key, so new Button("save") is labelled "save" and
		// looks up the icon "save".
		this.icon = name;
		setStyle("buttonText");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.Item#generate(java.io.Writer,
	 * java.io.Writer)
	 */
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<input ");
		out.write("type=\"");
		out.write(submitOrButton);
		out.write("\"");
		if (displayAs == MControl.ButtonStyle.ICON) {

			out.write(" class=\"icon\"");
			out.write(" title=\"");
			String value = getHTMLValue();
			// An empty value falls back to the name, so the tooltip is never blank.
			if (value.equals(""))
				out.write(getName());
			else
				out.write(value);
			out.write("\" ");

			out.write(" style=\"background-image: url('");
			// The read-only flag is passed on, so the icon lookup can choose a different image for
			// disabled buttons.
			out.write(Images.findIcon(icon, isReadOnly()));
			out.write("')\" ");
		} else {
			if (!"".equals(getStyle())) {
				out.write(" class=\"");
				out.write(getStyle());
				out.write("\"");
			}
		}
		out.write(" id=\"");
		out.write(getName());
		out.write("\"");

		out.write(" name=\"");
		out.write(getName());
		out.write("\"");

		// The value attribute is written only for TEXT, because an ICON button shows its label as
		// the title instead.
		if (displayAs == MControl.ButtonStyle.TEXT) {
			out.write(" value=\"");
			String value = getHTMLValue();
			if (value.equals(""))
				out.write(getName());
			else
				out.write(value);
			out.write("\"");
		}
		// A read-only button is disabled and gets no tabindex, and a tab index of 0 or less leaves
		// the browser's default order.
		if (isReadOnly())
			out.write(" disabled ");
		else if (getTabIndex() > 0) {
			out.write(" tabindex=");
			out.write(Convert.toCodeString(getTabIndex()));
		}

		generateEvents(out);

		out.write(">");
	}

	/**
	 * @return true if the button is a submit button
	 */
	public boolean getSubmit() {
		return submitOrButton.equals(SUBMIT);
	}

	/**
	 * @param submit
	 *            true for a submit button, false for a plain button
	 */
	public void setSubmit(boolean submit) {
		this.submitOrButton = submit ? SUBMIT : BUTTON;
	}

	/**
	 * @return the displayAs
	 */
	public MControl.ButtonStyle getDisplayAs() {
		return displayAs;
	}

	/**
	 * @param displayAs
	 *            the displayAs to set
	 */
	public void setDisplayAs(MControl.ButtonStyle displayAs) {
		this.displayAs = displayAs;
	}
}
