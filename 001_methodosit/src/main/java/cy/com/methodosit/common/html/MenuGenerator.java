/*
 * Declares a menu producer that takes a Dictionary and renders to page and script writers for a
 * given session.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.SessionData;

import java.io.PrintWriter;

/**
 * Generates a menu
 *
 */
interface MenuGenerator {

	void setDictionary(Dictionary dictionary);

	void generate(PrintWriter out, PrintWriter js, SessionData sessionData);
}
