/*
 * Deletes the saved template whose id is read from the "t"/"tid" parameter and queues a success or
 * error message. It then continues with the inherited default processing in either case.
 */
package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.jdbc.Template;

import java.text.ParseException;

import org.apache.log4j.Logger;

class TemplateDelete extends DefaultAction {
	private static final Logger log = Logger.getLogger(TemplateDelete.class.getName());

	@Override
	public void initialProcess() throws BackEndException {
		log.debug("deleting template");

		String tidStr = clientData.getParameter("t", "tid", 0);
		Template template = new Template();
		try {
			template.delete(Convert.toCodeInt(tidStr), context);
			context.getMessages().ok("TEMPLATE_DELETE_OK");
		} catch (ParseException e) {
			log.error(e.toString());
			context.getMessages().error("E_TEMPLATE_DELETE");
		}

		// Runs whether or not the delete succeeded, because the parse failure is caught above.
		super.initialProcess();
	}


}
