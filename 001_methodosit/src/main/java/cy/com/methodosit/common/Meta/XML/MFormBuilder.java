package cy.com.methodosit.common.Meta.XML;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Meta.MEvent;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MFormBuilder {
	private static final Logger log = Logger.getLogger(MFormBuilder.class.getName());
	


	/**
	 * Builds a MForm from an XML document. An MFormBuilder is a class that encapsulates
	 * the logic of how the form is build from the XML document.
	 *  
	 * The absoluteXMLFile is supplied for debugging only. The actual XML data is in the <code>document</code>
	 * @param document
	 * @param absoluteXMLFile The full path and file name of the original XML file
	 * @param relativeXMLFile The form file, relative to WEB-INF/xml directory (i.e. product\cy\com\methodosit\admin\form.xml)
	 * @param expand determines whether the header is added, the table transformations are applied
	 * and the MForm expand method is called.
	 * @param isReport
	 * @param dictionary
	 * @param outputType
	 * @return 
	 */
	public static MForm build(Document document, String absoluteXMLFile, String relativeXMLFile, boolean expand, boolean isReport, 
			Dictionary dictionary, OutputType outputType) {
		if (log.isDebugEnabled()) log.debug("XML File="+absoluteXMLFile+" expand="+expand+" OutputType="+outputType);
		
		Element formEl = document.getDocumentElement();
		MForm form = null;
		
		
		String tmpStr;

		// if this form extends another form, get the other one from the pool
		tmpStr = formEl.getAttribute("extendsFile");
		// When extendsFile is set, the parent form comes from DocumentPool. All further attributes
		// and tables of this document are applied on top of it by extend. A parent that cannot be
		// loaded makes the whole build return null.
		if (tmpStr != null && !"".equals(tmpStr)) {
			form = DocumentPool.getMForm(tmpStr, isReport, false, dictionary, outputType);

			if (form == null) {
				return null;
			}
			
			form.setExtendsFile(tmpStr);
			
			if (form == null) {
				return null;
			}
			
			return extend(document, absoluteXMLFile, relativeXMLFile, expand, isReport, dictionary, outputType, form);
		} else {
			// An empty implementingClass gives a plain MForm. A class that cannot be instantiated
			// makes the build return null.
			form = getMFormClass(formEl.getAttribute("implementingClass"));
			
			if (form == null) {
				return null;
			}
		}
		
		tmpStr = formEl.getAttribute("dictionaryFile");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setDictionaryFile(tmpStr);
			// The form dictionary is added before the control templates and tables are built,
			// because both receive this same dictionary.
			dictionary.addFormDictionary(tmpStr);
		}
		
		form.setDictionary(dictionary);
		MControlTemplatesXML controlTemplates = getControlTemplates(relativeXMLFile, dictionary, outputType);

		form.setFormSource(absoluteXMLFile);
		form.setControlTemplates(controlTemplates);
		form.setTitleKey(formEl.getAttribute("title"));
		form.setUseTab(Convert.toBoolean(formEl.getAttribute("useTab")));
		// hasMenu and hasHeader default to true when the attribute is absent, and saveContext
		// defaults to false.
		form.setHasMenu(Convert.toBoolean(formEl.getAttribute("hasMenu"), true));
		form.setSaveContext(Convert.toBoolean(formEl.getAttribute("saveContext"), false));
		form.setPageSize(formEl.getAttribute("printPageSize"));
		form.setPageOrientation(formEl.getAttribute("printPageOrientation"));
		tmpStr = formEl.getAttribute("serverWriterClass");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setServerWriterClass(tmpStr.trim());
		}
		
		tmpStr = formEl.getAttribute("messagesClass");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setMessagesClass(tmpStr.trim());
		}
		tmpStr = formEl.getAttribute("validatorClass");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setValidatorClass(tmpStr.trim());
		}
		
		tmpStr = formEl.getAttribute("dictionaryFile");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setDictionaryFile(tmpStr);
		}
		form.setTemplate(Convert.toBoolean(formEl.getAttribute("template")));
		form.setHasHeader(Convert.toBoolean(formEl.getAttribute("hasHeader"), true));
		
	    // A form whose file name ends with header.xml never gets a header added, so the header
	    // form does not include itself. Headers are also only added when expanding.
	    if (form.getHasHeader() && !relativeXMLFile.endsWith("header.xml") && expand) { // Do not add header/trailer if I am the header or trailer form
	    	/*
	    	 *    Looking for global property (if defined) in GlobalProperties static class 
	    	 *    if no property is found, the system falls back to the current behaviour
	    	 */
    		String headerFile = GlobalProperties.get("HeaderFile");
	    	if (headerFile == null) {
	    		// Used when the HeaderFile global property is unset. For example,
	    		// "product/admin/form.xml" gives "product/admin/header.xml".
	    		headerFile = new File(new File(relativeXMLFile).getParentFile(),"header.xml").getPath();
	    	}
	    	// The header is added before this form's own tables are read, so the header's tables
	    	// always come first in the form's table order.
	    	addHeaderTrailer(form, headerFile , dictionary, outputType);
	    }	    
	    
	    NodeList tableNodes = formEl.getChildNodes();
	    int tablesLength = tableNodes.getLength();

	    for (int i=0; i<tablesLength; i++) {
    		if (tableNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
    			if (tableNodes.item(i).getNodeType() == Node.COMMENT_NODE) {
    				// XML comments are kept on the form so that generate can write them back out.
    				form.addComment(((Comment)tableNodes.item(i)).getNodeValue());
    			}
    		} else {
    			Element nodeEl = (Element)tableNodes.item(i);

    			if (nodeEl.getTagName().equals("javaScriptFile")) {
    				form.addJavaScriptFile(nodeEl.getAttribute("filename"));
    			} else if (nodeEl.getTagName().equals("inputChannel")) {
    				form.setInputChannel(nodeEl.getAttribute("channelClass"));
    			} else if (nodeEl.getTagName().equals("event")) {
    				form.addEvent(new MEvent(nodeEl.getAttribute("name"), nodeEl.getAttribute("script")));
    			} else if (nodeEl.getTagName().equals("CSSFile")) {
    				form.addCSSFile(nodeEl.getAttribute("filename"));
    			}
    			
    			// This is a separate check, not part of the chain above. Child elements with any
    			// other tag name are ignored.
    			if (nodeEl.getTagName().equals("table")) {
    				MTable table = 
    					MTableBuilder.build(nodeEl, controlTemplates, form.getFormSource(), expand, isReport, dictionary);
    				form.addTable(table);
    				table.setVirtual(false);
    	    		if (expand) {
    	    			table.applyTransformations(form);
    	    		}
    			}
    		}
	    }

	    if (expand) {
	    	// Expansion runs only after every table, including the header tables, has been added.
	    	form.expand(dictionary, isReport);
	    }
	    
		return form;
	}

	/**
	 * Extend a form, given its parent form and the extending document
	 * @return 
	 */
	private static MForm extend(Document document, String absoluteXMLFile, String relativeXMLFile, boolean expand, boolean isReport, 
			Dictionary dictionary, OutputType outputType, MForm form) {
		Element formEl = document.getDocumentElement();
		String tmpStr;
	    
		tmpStr = formEl.getAttribute("dictionaryFile");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setDictionaryFile(tmpStr);
			dictionary.addFormDictionary(tmpStr);
		}
		
		form.setDictionary(dictionary);
		MControlTemplatesXML controlTemplates = getControlTemplates(relativeXMLFile, dictionary, outputType);

		form.setFormSource(absoluteXMLFile);
		form.setControlTemplates(controlTemplates);
		// In an extending form, an empty or absent attribute keeps the parent's value through
		// Convert.ifempty.
		form.setTitleKey(Convert.ifempty(formEl.getAttribute("title"), form.getTitleKey()));
		form.setUseTab(Convert.ifempty(formEl.getAttribute("useTab"), form.getUseTab()));
		form.setHasMenu(Convert.ifempty(formEl.getAttribute("hasMenu"), form.getHasMenu()));
		form.setSaveContext(Convert.ifempty(formEl.getAttribute("saveContext"), form.getSaveContext()));
		form.setPageSize(Convert.ifempty(formEl.getAttribute("printPageSize"), form.getPageSize()));
		form.setPageOrientation(Convert.ifempty(formEl.getAttribute("printPageOrientation"), form.getPageOrientation()));
		tmpStr = formEl.getAttribute("serverWriterClass");

		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setServerWriterClass(tmpStr.trim());
		}
		
		tmpStr = formEl.getAttribute("messagesClass");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setMessagesClass(tmpStr.trim());
		}
		tmpStr = formEl.getAttribute("validatorClass");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setValidatorClass(tmpStr.trim());
		}
		
		tmpStr = formEl.getAttribute("dictionaryFile");
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setDictionaryFile(tmpStr);
		}

		form.setTemplate(Convert.ifempty(formEl.getAttribute("template"), form.getTemplate()));

		// The header is only re-evaluated when the extending document sets hasHeader itself.
		// Otherwise the parent's header setting and any header tables it already holds are kept,
		// and no second header is added.
		tmpStr = formEl.getAttribute("hasHeader");
		
		if (tmpStr != null && !"".equals(tmpStr)) {
			form.setHasHeader(Convert.toBoolean(formEl.getAttribute("hasHeader"), true));
		    if (form.getHasHeader() && !relativeXMLFile.endsWith("header.xml") && expand) { // Do not add header/trailer if I am the header or trailer form
		    	/*
		    	 *    Looking for global property (if defined) in GlobalProperties static class 
		    	 *    if no property is found, the system falls back to the current behaviour
		    	 */
	    		String headerFile = GlobalProperties.get("HeaderFile");
		    	if (headerFile == null) {
		    		headerFile = new File(new File(relativeXMLFile).getParentFile(),"header.xml").getPath();
		    	}
		    	addHeaderTrailer(form, headerFile, dictionary, outputType);
		    }
		}
	    
	    NodeList tableNodes = formEl.getChildNodes();
	    int tablesLength = tableNodes.getLength();
		ArrayList<String> comments = new ArrayList<String>();

	    for (int i=0; i<tablesLength; i++) {
    		if (tableNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
    			if (tableNodes.item(i).getNodeType() == Node.COMMENT_NODE) {
    				comments.add(((Comment)tableNodes.item(i)).getNodeValue());
    			}
    		} else {
    			Element nodeEl = (Element)tableNodes.item(i);

    			if (nodeEl.getTagName().equals("javaScriptFile")) {
    				form.addJavaScriptFile(nodeEl.getAttribute("filename"));
    			} else if (nodeEl.getTagName().equals("inputChannel")) {
    				form.setInputChannel(nodeEl.getAttribute("channelClass"));
    			} else if (nodeEl.getTagName().equals("event")) {
    				form.addEvent(new MEvent(nodeEl.getAttribute("name"), nodeEl.getAttribute("script")));
    			} else if (nodeEl.getTagName().equals("CSSFile")) {
    				form.addCSSFile(nodeEl.getAttribute("filename"));
    			}
    			
    			if (nodeEl.getTagName().equals("table")) {
    				MTable table;
    				// A table whose name matches a table of the parent form is extended in place.
    				// Any other table is built new and appended after the parent's tables.
    				if (form.getTableByName(nodeEl.getAttribute("name")) != null) {
    					table = form.getTableByName(nodeEl.getAttribute("name"));
    					MTableBuilder.extendFromElement(table, nodeEl, controlTemplates, dictionary);
    				}
    				else {
    					table = MTableBuilder.build(nodeEl, controlTemplates, form.getFormSource(), expand, isReport, dictionary);
    					form.addTable(table);
    				}
    				
    				table.setVirtual(false);
    	    		if (expand) {
    	    			table.applyTransformations(form);
    	    		}
    			}
    		}
	    }

	    if (expand) {
	    	form.expand(dictionary, isReport);
	    }	    
	    
		return form;
	}

	
	public static void save(MForm form, boolean isReport) {
		BufferedWriter out = null;
		
		// For a report, "/x/form.xml" becomes "/x/form.xml_report__debug", otherwise
		// "/x/form.xml_debug".
		String xmlFile = form.getFormSource() + (isReport?"_report_":"") +"_debug";
		
		try {
			if (log.isDebugEnabled()) log.debug("Saving Form in "+xmlFile);
			out = new BufferedWriter(new FileWriter(xmlFile));
			generate(form, out, true);
		} catch (IOException e) {
			log.error(e.toString());
		} finally {
			// Errors on close are ignored, so a save that fails this late is not reported.
			if (out!=null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}
	}
	
	/**
	 * Constructs an MControlTemplates from the controls.xml files.
	 * The directory for the controls is incred from  Util.getRootPath() + "/WEB-INF/xml/" + relativeXMLFile
	 * 
	 * The method examines the directory and all its parent directories for a "controls.xml" file,
	 * and adds the files found starting from the outermost directory.
	 * 
	 * If the outputType is null, then the path is Util.getRootPath() + "/WEB-INF/xml/" + relativeXMLFile.getParentFile()
	 *  
	 * @param relativeXMLFile The form file, relative to WEB-INF/xml directory (i.e. product\cy\com\methodosit\admin\form.xml)
	 * @param dictionary
	 * @param outputType
	 * @return
	 */
	public static MControlTemplatesXML getControlTemplates(String relativeXMLFile, 
			Dictionary dictionary, OutputType outputType) {
		File rootXMLPath;
		
		// Resolving against "." makes the parent chain end at "." before null. For example,
		// "a/b/form.xml" checks "./a/b", "./a" and ".", so the controls.xml directly under
		// WEB-INF/xml is also found.
		File relativeXMLPath = new File(".", relativeXMLFile);
		
		if (outputType != null) {
			// With an output type, the search starts in that type's XML subdirectory of the form's
			// directory, for example "a/b/<xmlDir>". It then climbs through "a/b" and the rest.
			relativeXMLPath = new File(relativeXMLPath.getParentFile(), outputType.getXMLDirectory());
		} else {
			relativeXMLPath = relativeXMLPath.getParentFile();
		}
		
		// Util.getRootPath() + "/WEB-INF/xml/" is the dir under which the controls.xml files reside 
		rootXMLPath = new File(Util.getRootPath() + "/WEB-INF/xml/");
				
		Deque<File> controlFiles = new ArrayDeque<File>();

		// At this point we construct a path of all controls.xml files to be included
		while (relativeXMLPath != null) {
			File controlFile = new File(new File(rootXMLPath, relativeXMLPath.getPath()), "controls.xml");
			
			if (log.isDebugEnabled()) log.debug("checking control file:"+controlFile.getPath());
			if (controlFile.exists() && controlFile.canRead() && controlFile.isFile()) {
				// The walk goes from the innermost directory outwards. Pushing reverses that
				// order, so popping adds the outermost file first, and inner controls.xml files
				// extend or replace the outer definitions.
				controlFiles.push(controlFile);
			}
			
			relativeXMLPath = relativeXMLPath.getParentFile();
		}
		
		// Now we have a deque of the controls to include
		MControlTemplatesXML controlTemplates = new MControlTemplatesXML();
		while (!controlFiles.isEmpty()) {
			controlTemplates.addControlsFile(controlFiles.pop().getPath(), dictionary);
		}
		
		return controlTemplates;
	}
	
	/** Generates the form to the XML
	 * 
	 * @param out The writer to generate the output
	 * @param expanded determines whether the generation will include the expansion of controls 
	 * in every cell. Usually you set this to true when the out is a debugging out.
	 */
	public static void generate(MForm form, BufferedWriter out, boolean expanded) {
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");out.newLine();out.newLine();
			out.write("<form ");
			out.write("title=\""+form.getTitleKey()+"\" ");
			if (form.getTemplate()) {
				out.write("template=\""+form.getTemplate()+"\" ");
			}

			// Flags are written only when they differ from their defaults: useTab, saveContext and
			// template when true, hasMenu and hasHeader when false.
			if (form.getUseTab()) {out.write("useTab=\""+form.getUseTab()+"\" ");}
			if (!form.getHasMenu()) {out.write("hasMenu=\""+form.getHasMenu()+"\" ");}
			if (form.getSaveContext()) {out.write("saveContext=\""+form.getSaveContext()+"\" ");}
			if (! form.getHasHeader()) {out.write("hasHeader=\""+form.getHasHeader()+"\" ");}
			out.newLine();
			
			String tmp = form.getExtendsFile(); 
			if (tmp!= null && !"".equals(tmp)) {
				out.write("	extendsFile=\""+tmp+"\"");
				out.newLine();
			}
			
			tmp = form.getServerWriterClass();
			if (tmp!= null && !"".equals(tmp)
					&& !tmp.equals("cy.com.methodosit.common.jdbc.ServerDataWriter")) {
				out.write("	serverWriterClass=\""+tmp+"\"");
				out.newLine();
			}
			
			
			tmp = form.getMessagesClass();
			if (tmp!= null && !tmp.equals("cy.com.methodosit.common.Message")) {
				out.write("	messagesClass=\""+tmp+"\"");
				out.newLine();
			}
			
			if (form.getValidatorClass()!= null){
				out.write("	validatorClass=\""+form.getValidatorClass()+"\"");
				out.newLine();
			}
			tmp = form.getImplementingClass();
			if (tmp!= null && !"".equals(tmp)
					&& !"cy.com.methodosit.common.Meta.MForm".equals(tmp)) {
				out.write("	implementingClass=\""+tmp+"\"");
			}

			if (!"".equals(form.getDictionaryFile()) && form.getDictionaryFile() != null) {
				out.write("	dictionaryFile=\""+form.getDictionaryFile()+"\"");
			}
			out.newLine();
			
			// printPageSize is omitted when it is A4, and printPageOrientation when it is
			// PORTRAIT.
			if (!"A4".equals(form.getPageSize()))
				out.write("	printPageSize=\""+form.getPageSize()+"\"");
			if (!"PORTRAIT".equals(form.getPageOrientation())) {
				out.write(" printPageOrientation=\""+form.getPageOrientation()+"\"");
				out.newLine();
			}
			out.write("	xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			out.newLine();
			out.write("	xsi:noNamespaceSchemaLocation='http://www.formvendor.example/Form.xsd' ");
			out.write(">");
			out.newLine();
			
			out.newLine();
			
			for (int i=0; i<form.getCommentCount(); i++) {
				out.write("	<!--"); out.write(form.getComment(i)); out.write("-->");out.newLine();
			}
			
			if (!"".equals(form.getInputChannel()) && form.getInputChannel() != null) {
				out.write("	<inputChannel channelClass=\""); out.write(form.getInputChannel()); out.write("\" />");out.newLine();
			}

			for (int i=0; i<form.getJavaScriptFileCount(); i++) {
				out.write("	<javaScriptFile filename=\""); out.write(form.getJavaScriptFile(i)); out.write("\" />");out.newLine();
			}

			for (int i=0; i<form.getEventCount(); i++) {
				out.write("	<event name=\""); out.write(form.getEvent(i).getName()); out.write("\" script=\"");
				out.write(form.getEvent(i).getScript()); out.write("\" />");out.newLine();
			}
			
			for (int i=0; i<form.getCSSFileCount(); i++) {
				out.write("	<CSSFile filename=\""); out.write(form.getCSSFile(i)); out.write("\" />"); out.newLine();
			}
			
			// Output the tables
			int tableCount = form.getTableCount(); 
			for (int i=0; i<tableCount; i++) {
				MTable t = form.getTable(i);
				MTableBuilder.generate(t, out, expanded);
			}
			
			out.newLine();out.write("</form>");out.newLine();

		} catch (IOException e) {
			log.error("generate:"+e.toString());
		}
	}

	/**
	 * Adds the CSS files and tables of the header (or Trailer) form to this form.
	 * If the header form cannot be loaded, the form is marked as having no header.
	 */
	private static void addHeaderTrailer(MForm form, String filename, Dictionary dictionary, OutputType outputType) {
		// The header form is always loaded as a non-report form, whatever isReport is for the form
		// being built.
		MForm headerForm = DocumentPool.getMForm(filename, false, true, dictionary, outputType);
		if (headerForm != null) {
			for (int i=0; i<headerForm.getCSSFileCount(); i++) 
				form.addCSSFile(headerForm.getCSSFile(i));
			
			for (int i=0; i<headerForm.getTableCount(); i++) 
				form.addTable(headerForm.getTable(i));
			
		} else {
			// A header that cannot be loaded turns the flag off, so a later generate writes
			// hasHeader="false".
			form.setHasHeader(false);
		}		
	}

	private static MForm getMFormClass(String className) {
		if (className == null || "".equals(className)) {
			className = "cy.com.methodosit.common.Meta.MForm";
		}
		
		if (log.isDebugEnabled()) log.debug("className:"+className);
		MForm form = (MForm)(Util.getInstance(className));
		
		if (form == null) {
			return null;
		}

		// The class name is recorded so that generate can omit it when it is the default MForm.
		form.setImplementingClass(className);

		return form;
	}

}
