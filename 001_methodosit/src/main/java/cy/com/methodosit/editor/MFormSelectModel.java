/*
 * Fills a fixed list of value and label pairs for a control from the form named in the "filename"
 * parameter of table "s". init loads that form, adds its dictionary to a dictionary shared by all
 * instances, and then branches on the trimmed select string. "tableList" lists the form's tables,
 * "templateList" its control templates, and "controlList" the controls of a table chosen by the
 * control's name. Any other select string adds nothing.
 */
package cy.com.methodosit.editor;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MControlTemplates;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.select.FixedList;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Lists the tables, the control templates or the controls of a table of the
 * form named in the "filename" parameter, depending on the select string.
 */

public class MFormSelectModel extends FixedList {
	private static Logger log = Logger.getLogger(MFormSelectModel.class.getName());
	private MForm form;
	private MTable table;
	/**
	 * Static, so one dictionary is shared by all instances; each init adds the opened form's
	 * dictionary to it, and every label is translated through it.
	 */
	private static Dictionary dictionary = new Dictionary();

	public String cacheKey() {
		return null;
	}

	public void init( MTable table, int rowNum) {
		String filename;
		String selectString;

		selectString = getSelectString();
		selectString = selectString.trim();
		if (log.isDebugEnabled()) {
			log.debug("Control:"+ control.getName() + " selectString=" +selectString );
		}



		ClientData clientData = getContext().getClientData();
		// Without a filename, or when the form cannot be opened, no entries are added and the list
		// stays empty.
		if (clientData.isEmpty("s", "filename", 0)) {
			return;
		}
		filename = clientData.getParameter("s", "filename", 0);
		log.debug("Control:"+ control.getName() + " filename=" +filename );

		form = DocumentPool.getMForm(filename, false, false, dictionary, null);
		if (form == null) {
			log.warn("Control:"+ control.getName() + " Could not open Form for filename=" + filename);
			return;
		}
		// ALWAYS ADD THE DICTIONARY of THIS form
		if (!"".equals(form.getDictionaryFile())) {
			dictionary.addFormDictionary(form.getDictionaryFile());
		}

		if ("tableList".equals(selectString)) {
			MTable t;
			for (int i= 0; i < form.getTableCount(); i++) {
				t = form.getTable(i);
				// Header tables are left out; every other table is listed by name with its
				// translated title.
				if (TableFunction.HEADER != t.getFunction()) {
					add(t.getName(), dictionary.getString(t.getTitle()));
				}
			}
		}
		else if ("templateList".equals(selectString)) {
			MControl c;
			String name;
			MControlTemplates controlTemplates = form.getControlTemplates();
			Vector names = controlTemplates.getControlNames();
			for (int i = 0; i < names.size(); i++) {
				name = (String) names.get(i);
				c = controlTemplates.getControl(name);
				// A label reads "name->translated label (type)", or "name (type)" when the
				// template has no label.
				String label = c.getLabel();
				if (!"".equals(label)) {
					label = name + "->" + dictionary.getString(label);
				}
				else {
					label = name;
				}
				label += " (" + c.getControlType() + ")";
				add(name, label);
			}
		}
		else if ("controlList".equals(selectString)) {
			log.debug("Control:"+ control.getName() + ". bulding controlList." );
			MControl c;
			MTable controlsTable = null;

			// The control's own name picks the table: "master" uses the table named in
			// filterMaster of table "t", and "detail" the table named in its name parameter. Any
			// other control finds none and logs an error.
			if ("master".equals(control.getName())) {
				controlsTable = form.getTableByName(clientData.getParameter("t", "filterMaster", 0));
			}
			else if ("detail".equals(control.getName())) {
				controlsTable = form.getTableByName(clientData.getParameter("t", "name", 0));
			}
			if (controlsTable == null) {
				log.error("Control:"+ control.getName() + ". Could not find table." );
				return;
			}
			for (int i = 0; i < controlsTable.getControlCount(); i++) {
				c = controlsTable.getControl(i, 0);
				// Space and line controls are skipped, and a control without a label is listed
				// under its own name, which is then passed through the dictionary.
				if (ControlType.space == c.getControlType() || ControlType.line == c.getControlType()) {
					continue;
				}
				String label = c.getLabel();
				if ("".equals(label) || label == null) {
					label = c.getName();
				}
				add(c.getName(), dictionary.getString(label));
			}
		}
	}

}
