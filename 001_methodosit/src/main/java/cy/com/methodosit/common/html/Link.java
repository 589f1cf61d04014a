/*
 * Renders a link item as an anchor followed by a hidden input with the same name, so the link's
 * value is also posted with the form. setValue supplies the href suffix and, optionally, a child
 * Text used as the visible caption. generate concatenates baseURL and href and picks the caption
 * from the child items, the padded value or the plain value, in that order.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Link extends ItemContainer {
	private static final Logger log = Logger.getLogger(Link.class
			.getName());
	/**
	 * Written immediately before href: with the default "#", an href of "42" yields "#42".
	 */
	private String baseURL = "#";
	private String target = "";

	private String href = "";

	public Link() {
		super();
	}

	public Link(String name) {
		this();
		this.setName(name);
	}

	/**
	 * The Link reference and descriptive text are separated by a special delimiter ("|").
	 * Clients can set either or both fields in a single call.
	 * 
	 * The default BaseUrl is #
	 */
	@Override
	public void setValue(String value) {
		if (value == null) {
			super.setValue("");
		} else {
			super.setValue(value);
			// For example, "edit?id=5|Open" stores href "edit?id=5" and adds a Text child "Open";
			// without a bar the whole value becomes href.
			int idx = value.indexOf("|");
			if (idx > -1) {
				Text l = new Text(value.substring(idx + 1));
				add(l);
				href = value.substring(0, idx);
			} else {
				href = value;
			}
		}
	}

	@Override
	public void generate(Writer out, Writer js) throws IOException {
		final String value = this.getHTMLValue();

		out.write("<a");
		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(this.getStyle());
			out.write("\"");
		}
		out.write(" id=\"");
		// The "link" prefix keeps the anchor id distinct from the hidden input written below,
		// which uses the bare name.
		out.write("link" + getName());
		out.write("\" ");
		out.write(" href=\"");
		out.write(baseURL);
		out.write(href);
		out.write("\"");
		// warnSave(event) is attached unless the target is _blank or an onclick handler already
		// exists. An sw call, carrying the target when one is set, is then added in either case.
		if (!"_blank".equals(target) && !this.hasEvent("onclick")) {
			this.addEvent("onclick", "warnSave(event)");
		}
		if (!"".equals(target)) {
			out.write(" target=\"");
			out.write(target);
			out.write("\"");
			this.addEvent("onclick", "sw('" + target + "')");
		} else {
			this.addEvent("onclick", "sw()");
		}
		if (getTabIndex() > 0) {
			out.write(" tabindex=");
			out.write(Convert.toCodeString(getTabIndex()));
		}
		generateEvents(out);
		out.write(">");
		// Caption precedence is child items, then the value passed to HTMLPad with a width capped
		// at 10 (size 25 gives 10), otherwise the raw value.
		if (this.getItemCount() > 0) {
			generateItems(out, js);
		} else if (this.getSize() > 0) {
			out.write(Convert.HTMLPad(value, Math.min(this.getSize(), 10)));
		} else
			out.write(value);
		out.write("</a>");
		out.write("<input type=\"hidden\" ");
		out.write(" id=\"");
		out.write(this.getName());
		out.write("\"");
		out.write(" name=\"");
		out.write(this.getName());
		out.write("\"");
		out.write(" value=\"");
		out.write(value);
		out.write("\">");

	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
