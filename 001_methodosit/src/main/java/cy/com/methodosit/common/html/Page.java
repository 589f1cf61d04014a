/*
 * Builds a complete HTML page around one form and writes it in three phases. generateStart writes
 * the head with stylesheet and script links, opens the body and form, and adds the optional header
 * row, the menu, the title and messages. The inherited item code then writes the children, and
 * generateEnd closes the form and emits all collected JavaScript in one inline block. Scripts from
 * children and headers go into the shared javaScript buffer; the js writer passed in is never
 * written to. flush may run repeatedly to stream items early, and flushCalled keeps the start
 * markup from being written twice.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.AbstractMenuData;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.util.StringBuilderWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * Represents an HTML page containing a form.
 * 
 */
public class Page extends FlushableItemContainer {
	private static final Logger log = Logger.getLogger(Page.class);

	private String title = "Untitled";
	private String method = "POST";
	private boolean multiPart = false;
	private String URI = "";
	/**
	 * Accumulates script from headers, messages, child items and addJavaScript; its whole content
	 * is written once, at the end of the page.
	 */
	private StringBuilderWriter javaScript = new StringBuilderWriter(1024);
	private boolean simple = false;

	private AbstractMenuData menuData;
	private String menuText;

	/**
	 * Set by addMessages and written at the end of generateStart, just before the child items.
	 */
	private ItemContainer messageContainer = null;

	private SessionData sessionData;

	private Vector<String> jsFiles = new Vector<String>();
	private Vector<String> cssFiles = new Vector<String>();
	private Dictionary dictionary = new Dictionary();

	/**
	 * Writes only its items, with no wrapping markup; Page adds the thead row around it.
	 */
	private ItemContainer headers = new ItemContainer() {
		@Override
		public void generate(Writer out, Writer js) {
				generateItems(out, js);
		}
	};

	public Page() {
		super();
		// Registered on the body tag, which generateStart writes through generateEvents.
		this.addEvent("onload", "onload()");
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void setMenuData(AbstractMenuData menuData) {
		this.menuData = menuData;
	}

	public void setMenuText(String menuText) {
		this.menuText = menuText;
	}

	public void addMessages(ItemContainer messageContainer) {
		this.messageContainer = messageContainer;
	}

	public void addSessionData(SessionData sessionData) {
		this.sessionData = sessionData;
	}

	public void addJavaScriptFile(final String file) {
		this.jsFiles.add(file);
	}

	public void addCSSFile(final String file) {
		this.cssFiles.add(file);
	}

	@Override
	public void generate(Writer out, Writer nullJS) throws IOException {
		log.debug("");

		// If flush already ran, the head and form opening are out; only the remaining items and
		// the end are written.
		if (!this.flushCalled) {
			generateStart(out, nullJS);
			flushCalled=true;
		}
		// write all Items, collecting their JavaScript
		generateItems(out, new PrintWriter(javaScript));
		// write to the outstream the javascript
		generateEnd(out, nullJS);
		// flush the writer
		out.flush();
	}
	
	@Override
	public void flush(Writer out, Writer nullJS) {
		try {
			log.debug("");
			// An empty flush writes nothing and leaves flushCalled false.
			if (this.getItemCount() == 0) {
				return;
			}
			
			if (!flushCalled) {
				generateStart(out, nullJS);
				flushCalled = true;
			}
			// write all Items, collecting their JavaScript
			flushItems(out, javaScript);
			out.flush();
		} catch (IOException e) {
			log.error(e.toString(), e);
		}
	}


	@Override
	protected void generateStart(Writer out, Writer nullJS) {
		try {
			log.debug("");
			
			out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"   \"http://www.w3.org/TR/html4/strict.dtd\">\n\n");
			out.write("<html>\n<head><title>");
			out.write(title);
			out.write("</title>");
			out.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" >");
			out.write("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=Edge\" >");
			out.write("<link rel=\"icon\" type=\"image/png\" href=\"");
			out.write(Images.FAVICON);
			out.write("\" >");
			
			// The built-in stylesheets are appended after caller files, and the loop runs
			// backwards. If callers add a.css then b.css, the links come out as pikaday.css,
			// base.css, b.css, a.css.
			this.addCSSFile("base.css");
			this.addCSSFile("pikaday.css");

			for (int i = cssFiles.size() - 1; i >= 0; i--) {
				out.write("<LINK rel=\"stylesheet\" href=\"");
				out.write(cssFiles.elementAt(i));
				out.write("\" type=\"text/css\">");
			}
			// A US country picks the _us scripts; any other country, or no session, picks the _el
			// pair. getLocale() must be non-null when a session is set.
			if (sessionData != null && sessionData.getLocale().getCountry().equals("US")) {
				addJavaScriptFile("js/locale_us.js");
				addJavaScriptFile("js/date_us.js");
			} else {
				addJavaScriptFile("js/locale_el.js");
				addJavaScriptFile("js/date_el.js");
			}
			
			if (sessionData != null) {
				if (log.isDebugEnabled()) {
					log.debug("Browser is:"+sessionData.getBrowser());
				}
				// IE and IEMOBILE get lib_ie.js and other browsers lib_ff.js; with no session
				// neither is linked.
				if ("IE".equals(sessionData.getBrowser()) || "IEMOBILE".equals(sessionData.getBrowser())) {
					addJavaScriptFile("js/lib_ie.js");
				} else {
					addJavaScriptFile("js/lib_ff.js");
				}
			}
			addJavaScriptFile("js/lib.js");
			addJavaScriptFile("js/dg.js");
			addJavaScriptFile("js/pikaday.js");
			// Scripts load in insertion order: caller files, then locale, browser and the common
			// libraries.
			for (int i = 0; i < jsFiles.size(); i++) {
				out.write("<SCRIPT  type=\"text/javascript\" src=\"");
				out.write(jsFiles.elementAt(i));
				out.write("\"></script>");
			}

			// Added as children, so these hidden fields are written with the other items inside
			// the form.
			this.add(new Hidden("do"));
			this.add(new Hidden("do_button"));
			out.write("</head><body ");
			generateEvents(out);
			out.write(">\n");

			out.write("\n<form action=\"");
			out.write(URI);
			out.write("\" method=\"");
			out.write(method);
			out.write("\" id=\"");
			out.write("form");
			out.write("\" name=\"");
			out.write("form");
			out.write("\"");
			if (!"".equals(this.getStyle())) {
				out.write(" class=\"");
				out.write(this.getStyle());
				out.write("\"");
			}
			if (multiPart)
				out.write(" enctype=\"multipart/form-data\"");
			// The layout table's cell is closed in generateEnd; header items, when present, go in
			// a thead.
			out.write("><table id=\"w\">");
			if (headers.getItemCount() > 0) {
				out.write("\n<thead><tr><td>");
				headers.generate(out, new  PrintWriter(javaScript));
				out.write("\n</thead>");
			}

			out.write("<tbody><tr><td>");
			// menuText takes precedence over menuData; with neither set, no menu is written.
			if (menuText != null) {
				out.write(menuText);
			} else if (menuData != null) {
				Menu menu = new Menu();
				menu.setMenuData(menuData);
				if (menu != null) {
					menu.generate(out, javaScript, sessionData);
				}
			}

			// An empty title drops the title div and inner layout table. generateEnd tests the
			// same condition to close that table, so the title must not change between start and
			// end.
			if (!"".equals(title)) {
				out.write("<table class=\"layout\" id=\"layout\"><tr><td>");
				out.write("<div class=\"ftil\" >");
				out.write(title);
				out.write("</div>\n");
				out.write("</td></tr><tr><td>\n");
			}
			// write messages field 
			if (messageContainer != null) {
				messageContainer.generate(out, new  PrintWriter(javaScript));
			}
			
 		} catch (IOException e) {
			log.error(e.toString(), e);
		}

	}

	/**
	 * Writes to the output stream the closing tags for the HTML form and
	 * finally all the collected javascript.
	 */
	@Override
	protected void generateEnd(Writer out, Writer nullJS) {
		try {
			log.debug("");

			if (!"".equals(title)) {
				out.write("</td></tr></table>");
			}
			out.write("</td></tr></table></form>");
			// All collected script goes into one inline block wrapped in HTML comment markers.
			out.write("\n<script type=\"text/javascript\" >\n<!--\n");
			out.write(javaScript.toString());
			out.write("//-->\n</SCRIPT>");
			out.write("</body></html>");
		} catch (IOException e) {
			log.error(e.toString(), e);
		}

	}

	/**
	 * Returns the title.
	 * 
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 * 
	 * @param string
	 *            The title to set
	 */
	public void setTitle(final String string) {
		title = string;
	}

	/**
	 * Returns the method.
	 * 
	 * @return String
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the method.
	 * 
	 * @param method
	 *            The method to set
	 */
	public void setMethod(final String method) {
		this.method = method;
	}

	/**
	 * Returns the multiPart (used to signal that the form is used for upload).
	 * 
	 * @return boolean
	 */
	public boolean isMultiPart() {
		return multiPart;
	}

	/**
	 * Sets the multiPart.
	 * 
	 * @param multiPart
	 *            The multiPart to set
	 */
	public void setMultiPart(final boolean multiPart) {
		this.multiPart = multiPart;
	}

	/**
	 * Returns the URI.
	 * 
	 * @return String
	 */
	public String getURI() {
		return URI;
	}

	/**
	 * Sets the URI.
	 * 
	 * @param URI
	 *            The URI to set
	 */
	public void setURI(final String URI) {
		// A null or empty URI is ignored and the previous value, initially empty, stays as the
		// form action.
		if (URI == null || "".equals(URI))
			return;
		this.URI = URI;
	}

	/**
	 * Shares the buffer with item scripts, so this text appears in the final script block in call
	 * order.
	 */
	public void addJavaScript(final String newScript) {
		javaScript.write(newScript);
	}

	/**
	 * Each call wraps the shared buffer, so writes through it land in the page's script block.
	 */
	public PrintWriter getJavaScriptWriter() {
		return new PrintWriter(javaScript);
	}

	/**
	 * Headers are written only if at least one was added before generateStart runs.
	 */
	void addHeader(final Item header) {
		headers.add(header);
	}

}
