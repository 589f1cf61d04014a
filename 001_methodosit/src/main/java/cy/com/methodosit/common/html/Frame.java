/*
 * Renders a borderless iframe as a flushable container. The opening tag holds the class, id, name,
 * an optional src and the events, and generateEnd closes it.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Frame extends FlushableItemContainer {
	private static final Logger	log	= Logger.getLogger(Frame.class);

	private String				sourceURL;

	protected void generateStart(Writer out, Writer js) throws IOException {
		log.debug("");

		// The onload handler is added before generateEvents runs so it appears in this tag.
		// FlushableItemContainer calls generateStart at most once per instance, so the handler is
		// added only once.
		addEvent("onload","sizeFrame('" + getName() + "')");

		out.write("<iframe frameborder=\"0\" ");

		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}

		out.write(" id=\"");
		out.write(getName());
		out.write("\"");

		out.write(" name=\"");
		out.write(getName());

		// With no source URL the src attribute is omitted, and the quote written next closes
		// whichever attribute came last.
		if (getSourceURL()!=null) {
			out.write("\" src=\"");
			out.write(getSourceURL());
		}
		out.write("\" ");
		
		generateEvents(out);
		
		out.write(">");
	}

	protected void generateEnd(Writer out, Writer js) throws IOException {
		out.write("</iframe>");
	}
	
	/**
	 * @return the sourceURL
	 */
	public String getSourceURL() {
		return sourceURL;
	}

	/**
	 * @param sourceURL the sourceURL to set
	 */
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}
}
