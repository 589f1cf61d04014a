/*
 * Writes a single non-breaking space and nothing to the script writer.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

class Space extends Item{

  @Override
  public void generate(Writer out, Writer js) throws IOException {
    out.write("&nbsp;");
  }

}
