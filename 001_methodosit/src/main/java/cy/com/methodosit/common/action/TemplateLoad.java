/*
 * Adds template loading to the paging action: preprocess loads the saved template whose id is in
 * the "loadtid" request parameter into the context.
 */
package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.jdbc.Template;

import java.text.ParseException;

import org.apache.log4j.Logger;

class TemplateLoad extends Next {
	private static final Logger log = Logger.getLogger(TemplateLoad.class.getName());

	@Override
	protected void preprocess() throws BackEndException {
		log.debug("loading template");

		Template template = new Template();
		try {
			// A bad id both queues a user-facing error and throws, so the caller sees the failure
			// as well as the message list.
			template.load(Convert.toCodeInt(clientData.getParameter("loadtid")), context);
		} catch (ParseException e) {
			log.error(e.toString());
			context.getMessages().error("E_TEMPLATE_LOAD");
			throw new BackEndException("E_TEMPLATE_LOAD" + " " + e.toString() );
		}

	}


}
