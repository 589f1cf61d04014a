package cy.com.methodosit.common.Meta.XML;

import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MControlTemplates;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides XML functionality to MControlTemplates 
 * 
 */
public class MControlTemplatesXML extends MControlTemplates {
	private static final Logger log = Logger.getLogger(MControlTemplatesXML.class.getName());
	
	/**
	 * This method adds the controls in controlsFile xml file to the existing
	 * controls. The algorithm is as follows:<br>
	 * For each control in the controlsFile:
	 * <ol>
	 * <li>If the control does not exist it is created.</li>
	 * <li>Else if the control does exist and has the same controlType it is extended.</li>
	 * <li>Else if the control does exist and has different controlType it is replaced.</li>
	 * </ol>
	 * @param absoluteFileName The absolute filename of the xml containing the controls 
	 * @param dictionary
	 */ 
	public void addControlsFile(String absoluteFileName, Dictionary dictionary) {
		if (log.isDebugEnabled()) log.debug("Adding controls file:"+absoluteFileName);
		
		Document document = DocumentPool.getDocument(absoluteFileName);
		
		// A missing or unreadable file is only logged. The templates already loaded stay as they
		// are.
		if (document == null) {
			if (log.isInfoEnabled()) log.info("Template file "+absoluteFileName+" could not be opened.");
			return;
		}
		
		Element el = document.getDocumentElement();	
        
	    NodeList list = el.getChildNodes();
	    int listLength = list.getLength();

	    for (int i=0; i<listLength; i++) {
	    	// Only element children are controls. Whitespace text and XML comments between them
	    	// are skipped.
	    	if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
	    		Element controlEl = (Element)list.item(i);
	    		// Controls are matched by their name attribute. When the attribute is absent, the
	    		// DOM returns an empty string, not null.
	    		MControl control = getControl(controlEl.getAttribute("name"));
				
	    		if (control == null) {
	    			addControl(MControlBuilder.createControl(controlEl, this, true, dictionary));
	    		} else {
	    			ControlType controlType = null;
	    			
	    			try {
	    				controlType = ControlType.valueOf(controlEl.getTagName());
					} catch (IllegalArgumentException e) {
	    				log.error("No such control Type:"+controlEl.getTagName()+" :"+e.toString());
	    				controlType=null;
					}

	    			
					// An unrecognised tag name leaves controlType null, so an existing control is
					// then replaced rather than extended, unless its own type is also null.
					// Extending is only done when both types match exactly.
					if (controlType == control.getControlType()) {
	    				MControlBuilder.extendFromElement(control, controlEl, dictionary);
	    			} else {
	    				replaceControl(MControlBuilder.createControl(controlEl, this, true, dictionary), control.getName());
	    			}	    			
	    		}
			}
		}
	}
	
	public void generate(BufferedWriter out, boolean expanded) {
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");out.newLine();
	        out.write("<controls");out.newLine();
	        out.write("\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");out.newLine();
	        out.write("\txsi:noNamespaceSchemaLocation='http://www.formvendor.example/Form.xsd'>");out.newLine();

	        for (int i=0; i<getControlCount(); i++) {
	        	MControlBuilder.generate(getControl(i, 0), out, expanded);
	        	out.newLine();
	        }
			out.write("</controls>");out.newLine();	        				     
		} catch (IOException e) {
			// An IOException is only logged, so the writer may hold a partly written document.
			log.error("generate:"+e.toString());
		}
	}
	
	
}
