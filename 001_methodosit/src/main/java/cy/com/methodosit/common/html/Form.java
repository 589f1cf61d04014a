package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML form
 *
 */
class Form extends FlushableItemContainer {
	private static final Logger log = Logger.getLogger(Form.class.getName());

	// GET or POST
	private String method = "POST";

	/**
	 * Empty by default. setURI ignores null or empty, so once a URI is set it cannot be cleared.
	 */
	private String URI = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.FlushableItemContainer#generateStart(java.io.
	 * Writer, java.io.Writer)
	 */
	protected void generateStart(Writer out, Writer js) throws IOException {
		// The name is used for both the id and the name attributes. The method goes out as stored,
		// with no check.
		out.write("<form action=\"");
		out.write(URI);
		out.write("\" method=\"");
		out.write(method);
		out.write("\" id=\"");
		out.write(getName());
		out.write("\" name=\"");
		out.write(getName());
		out.write("\"");

		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}
		out.write(">");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.FlushableItemContainer#generateEnd(java.io.
	 * Writer, java.io.Writer)
	 */
	protected void generateEnd(Writer out, Writer js) throws IOException {
		out.write("</form>");
	}

	/**
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return the uRI
	 */
	public String getURI() {
		return URI;
	}

	/**
	 * @param URI
	 *            the uRI to set if not empty
	 */
	public void setURI(String URI) {
		// Null or empty keeps the current URI.
		if (URI == null || "".equals(URI))
			return;

		this.URI = URI;
	}
}
