/*
 * Takes the report title and page orientation from values the user entered in the client data, and
 * falls back to the form's own definition when there are no client data or the value is empty.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MForm;

import org.apache.log4j.Logger;

public class TemplateReportMForm extends MForm {
	private static final Logger log = Logger.getLogger(TemplateReportMForm.class);

    @Override
    public String getTitle(){
        ClientData clientData= getClientData();
		if (clientData!=null){
	    	// Row 0 of table t holds the template description that replaces the defined title.
	    	if (clientData.isEmpty("t","templatedescr",0)){
	    		return super.getTitle();
	    	}else{
	    		return clientData.getParameter("t","templatedescr",0);	
	    	}	
	    }else{
	    	return super.getTitle();
	    }
    }
	@Override
	public String getPageOrientation() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getPageOrientation();
		}
		String tName="d";
		if (clientData.isEmpty("gparm"+tName,"orient",0)){
    		return super.getPageOrientation();
    	}else{
    		return clientData.getParameter("gparm"+tName,"orient",0);
    	}	
	}
}
