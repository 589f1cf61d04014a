/*
 * Groups TabPage items into a tabbed panel. getTabPage finds a page by name or appends a new one,
 * and selectTabPage makes one page visible. generate writes a header strip, then the page bodies,
 * then a hidden lastTabName field. Every item is cast to TabPage.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Tab extends ItemContainer {

  private static final Logger log = Logger.getLogger(Tab.class.getName());

  public Tab() {
  }

  public TabPage getTabPage(String name, String title) {
    int size = getItemCount();
    TabPage tp;
    for (int i = 0; i < size; i++) {
      tp = (TabPage) getItem(i);
      // The title is only used when the page is created; an existing page keeps its title.
      if (name.equals(tp.getName())) return tp;
    }
    tp = new TabPage();
    tp.setName(name);
    tp.setValue(title);
    add(tp);
    return tp;
  }

  public void selectTabPage(String name) {
    int size = getItemCount();
    boolean found = false;
    TabPage tp;
    for (int i = 0; i < size; i++) {
      tp = (TabPage) getItem(i);
      boolean visible = name.equals(tp.getName());
      tp.setVisible(visible);
      found = found || visible;
    }
    // When no page has the given name, the first page is shown instead; an empty tab does nothing.
    if (!found && size > 0) {
      tp = (TabPage) getItem(0);
      tp.setVisible(true);
    }
  }

  @Override
  public void generate(Writer out, Writer js) throws IOException {
    out.write("<div class=\"tphs\">");

    int size = getItemCount();
    boolean visibleFound = false;
    String name, lastTabName = "";
    TabPage tp;
    for (int i = 0; i < size; i++) {
      tp = (TabPage) getItem(i);
      name = tp.getName();
      out.write("<span class=");
      // Only the first visible page gets the "tphp" header and is named in the lastTabPage script
      // variable. Later visible pages are hidden here, before generateItems runs, so at most one
      // body renders as shown.
      if (tp.isVisible() && !visibleFound) {
        visibleFound = true;
        js.write("lastTabPage='");
        js.write(name);
        js.write("';\n");
        lastTabName = name;
        out.write("\"tphp\"");
      } else {
        tp.setVisible(false);
        out.write("\"tph\"");
      }
      out.write("  id=\"h");
      out.write(name);
      out.write("\" onclick=\"showtab('");
      out.write(name);
      out.write("')\">");
      out.write(tp.getHTMLValue());
      out.write("</span>");
    }
    out.write("</div>");
    generateItems(out, js);
    // The hidden field stays empty when no page is visible.
    Hidden lastTabPage = new Hidden("lastTabName", lastTabName);
    lastTabPage.generate(out, js);
  }

}
