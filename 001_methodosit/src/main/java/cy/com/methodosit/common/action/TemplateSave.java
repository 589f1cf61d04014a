package cy.com.methodosit.common.action;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.jdbc.Template;

import org.apache.log4j.Logger;

class TemplateSave extends Next  {

	private static final Logger log = Logger.getLogger(TemplateSave.class.getName());
	private boolean saveas;
	
	public TemplateSave(boolean saveas) {
		this.saveas = saveas;
	}

	@Override
	public void initialProcess() throws BackEndException {
		log.debug("saving template");

		Template template = new Template();

		String tidStr = clientData.getParameter("t", "tid", 0);
		// A missing or unparsable id gives -1, which leads to an insert.
		int tid  = Convert.toCodeInt(tidStr, -1);

		if (tid != -1 && !saveas ) {
			// we have tid, and we are not saving as.
			// overwrite template
			template.update(tid, context);
		} else {
			// we don't have tid, or we are saving as -> create new template
			template.insert(context);
		}

		// This message is added before buffering, so bufferTables never adds NORECORDS afterwards.
		context.getMessages().ok("TEMPLATE_SAVED_OK");
		super.initialProcess();
	}

}
