package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

/**
* Generate an HTML line break
*
*/
class Break extends Item {

	/**
	 * Default constructor
	 */
	public Break() {
		super();
	}

	/**
	 * Writes only a br tag and nothing to the js writer.
	 */
	public void generate(Writer out, Writer js) throws IOException {
		out.write("<br>");
	}
}
