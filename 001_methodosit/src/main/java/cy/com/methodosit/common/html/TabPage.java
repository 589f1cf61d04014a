/*
 * Writes one tab page as a div whose id is the page name and whose class is tp when visible or tpi
 * when hidden, wrapping its items.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

class TabPage extends ItemContainer {


  @Override
  public void generate(Writer out, Writer js) throws IOException {
    out.write("<div class=\"");
    if (isVisible()) out.write("tp");
    else out.write("tpi");
    out.write("\" id=\"");
    out.write(getName());
    out.write("\">");
    generateItems(out, js);
    out.write("</div>");
  }

}
