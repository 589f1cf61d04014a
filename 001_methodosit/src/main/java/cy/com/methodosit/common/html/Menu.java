/*
 * Writes menu HTML from an AbstractMenuData cursor: all submenu divs first, then the menu bar. The
 * output is built into a string that is stored in the session and also written to the output.
 * menuData must be set before generate; it is walked twice, after startSubMenu and after
 * startMenuBar, with next() advancing and the getters reading the current row. Back-end failures
 * are logged rather than thrown, so a failed pass leaves whatever markup was already written.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.AbstractMenuData;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.SessionData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * <p>Generates the HTML for the menu bar and its submenus
 * 
 */
class Menu {
	private static final Logger log = Logger.getLogger(Menu.class);

	private AbstractMenuData menuData;

	public void setMenuData(AbstractMenuData menuData) {
		this.menuData = menuData;
	}

	public void generate(Writer out, Writer js, SessionData sessionData) {
			try {
				// Cache the generated menu in the session
				StringWriter writer = new StringWriter();
				// Rendering into a StringWriter first lets the same text be saved with setMenu and
				// written to out. sessionData must be non-null here.
				generateCached(new PrintWriter(writer));
				String cachedMenu = writer.toString();

				sessionData.setMenu(cachedMenu);
				out.write(cachedMenu);
			} catch (IOException e) {
				log.error(e.toString(),e);
			}
	}
	/**
	 * Generate the HTML necessary to create the menu.
	 * @param out
	 */
	private void generateCached(PrintWriter out) {
		try {
			// Submenu divs are emitted ahead of the menu bar div.
			generateSubMenu(out, menuData);
			menuData.startMenuBar();
			out.println();
			// Start MENUBAR
			out.print("<div class=\"mt\">");
			while (menuData.next()) {
				final String menu = menuData.getMenuName();
				/*
				 * A mouse over the menubar shows a list of first level menu
				 * items under the menubar
				 */
				out.println();
				out.print("<span onclick=\"shm(event,'");
				out.print(menu);
				out.print("',this)\" ");
				out.print("onmouseover=\"sm('");
				out.print(menu);
				out.print("',this)\" ");
				out.print("onmouseout=\"cm()\" ");
				out.print("class=\"mb\">");
				out.print(menuData.getMenuLabel());
				out.println("</span>");
			}

			out.println("</div>");
		} catch (BackEndException e) {
			log.error(e.toString());
		}
	}

	private void generateSubMenu(PrintWriter out, AbstractMenuData menuData)
			throws BackEndException {
		try {
			// Generate the submenus
			menuData.startSubMenu();
			// A new div opens whenever the parent name changes, closing the previous one. Parents
			// A, A, B give div A with two rows, then div B, so rows should arrive grouped by
			// parent.
			String lastMenu = "";
			while (menuData.next()) {
				String menu = menuData.getParentMenu();
				if (!menu.equals(lastMenu)) {
					if (!"".equals(lastMenu)) {
						out.print("</div>");
					}
					out.println();
					out.print("<div id=\"");
					out.print(menu);
					out.println("\" class=\"mm\">");
					lastMenu = menu;
				}
				// ITEM rows become links to getReference(); any other type is written as a nested
				// submenu entry whose hover handler gets its menu name.
				if ("ITEM".equals(menuData.getMenuType())) {
					String href = menuData.getReference();

					out.print("<div class=\"mi\" ");
					// Only items whose parent is of type MAIN get an onmouseover handler.
					if ("MAIN".equals(menuData.getParentType())) {
						out.print("onmouseover=\"hsm()");
						out.print("\" ");
					}
					out.print(">");
					out.print("<a href=\"");
					out.print(href);
					out.print("\">");
					out.print(menuData.getMenuLabel());
					out.println("</a></div>");
				} else // It is a submenu
				{
					String submenu = menuData.getMenuName();
					out.print("<div class=\"ms\" ");
					out.print("onmouseover=\"ssm(event,'");
					out.print(submenu);
					out.print("',this)\" >");
					out.print(menuData.getMenuLabel());
					out.println("</div>");
				}
			}
			// Closes the last group; with no rows lastMenu stays empty and nothing is written.
			if (!"".equals(lastMenu)) {
				out.print("</div>");
			}
		} catch (BackEndException e) {
			log.error(e.toString());
			// Rethrown after logging, so generateCached skips the menu bar pass.
			throw e;
		}
	}
}
