/*
 * Hooks the ServerDataWriter afterUpdate step to reload the reference parameters in
 * GlobalProperties, so cached values follow the data just written.
 */
package cy.com.methodosit.common.baseApp;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.jdbc.ServerDataWriter;

/**
 * BackEnd class for the reference parameters.
 *
 */
public class RefParameterDataWriter extends ServerDataWriter {

	@Override
	public void afterUpdate() throws BackEndException {
		GlobalProperties.loadRefParameters();
	}
	
	
}
