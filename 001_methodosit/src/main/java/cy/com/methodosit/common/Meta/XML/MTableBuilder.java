/*
 * Turns a table element of a form XML document into an MTable model, and writes an MTable model
 * back out as XML. build reads the element's attributes and then its sections (filter, expression,
 * recordsets, update statements, controls, buttons, nested tables) in a fixed order. When expand
 * is set and the element names a table to extend, createBaseMTable builds that base table from its
 * own file by calling build again, and extendFromElement then lays the element over it. generate
 * walks the model in a matching section order, writing either every attribute or only those that
 * differ from what build would default. getMTable creates the model object from a class name.
 */
package cy.com.methodosit.common.Meta.XML;

import static cy.com.methodosit.common.Convert.ifempty;
import static cy.com.methodosit.common.Convert.toXMLString;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.DOM.DOMIterator;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MArgument;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MControlTemplates;
import cy.com.methodosit.common.Meta.MExpression;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MFilterMatch;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.Meta.MUpdateKey;
import cy.com.methodosit.common.Meta.StatementType;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTableBuilder {

	private final static Logger log = Logger.getLogger(MTableBuilder.class);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private MTableBuilder() {
		super();
	}
	
	/**
	 * Overload with no caller-supplied class, so the model class comes from the element's
	 * implementingClass attribute or the MTable default.
	 */
	public static MTable build(Element tableEl, MControlTemplates defaultControls, String formFileName, boolean expand,
			boolean isReport, Dictionary dictionary) {
		return build(tableEl, defaultControls, formFileName, expand, isReport, dictionary, null);
	}

	/**
	 * Builds one table model. Returns null when an extended base table or its file cannot be
	 * found, or when the model class yields no instance. With expand false the extends attribute
	 * is ignored and the element is read as a standalone definition.
	 */
	public static MTable build(Element tableEl, MControlTemplates defaultControls, String formFileName, boolean expand,
			boolean isReport, Dictionary dictionary, String implementingClass) {
		
		// DOM getAttribute returns an empty string for an absent attribute, which is why the
		// checks in this class compare with "" rather than null. The base table is built first and
		// the current element is applied on top of it.
		if(expand &&  !"".equals(tableEl.getAttribute("extends"))) {
			String fileName = tableEl.getAttribute("extendsFile");
			// Without extendsFile, the base table is looked up in the same form file.
			if("".equals(fileName)) {
				fileName = formFileName;
			} else {
				// Walks up from the form file's folder to the nearest ancestor named WEB-INF and
				// resolves extendsFile under its xml subfolder. For example,
				// .../WEB-INF/forms/a.xml with extendsFile b.xml gives .../WEB-INF/xml/b.xml. With
				// no WEB-INF ancestor, the attribute value is used as the path unchanged.
				File webInfPath = new File(formFileName).getParentFile();
				while (webInfPath != null && !webInfPath.getName().equals("WEB-INF")) {
					webInfPath = webInfPath.getParentFile();
				}
				if(webInfPath != null) {
					File f = new File(new File(webInfPath, "xml"), fileName);
					fileName = f.getPath();
				}
			}
			// Here the element's implementingClass attribute takes precedence over the caller's
			// argument, the reverse of the order used for a standalone table below.
			MTable table = createBaseMTable(fileName, defaultControls, tableEl.getAttribute("extends"),
					isReport, dictionary, ifempty(tableEl.getAttribute("implementingClass"), implementingClass)
					);
			if(table==null) return null;
			extendFromElement(table, tableEl, defaultControls, dictionary);
			return table;
		}
		// The caller's implementingClass comes first and the element attribute second; getMTable
		// supplies the MTable default when both are empty.
		MTable table = getMTable( ifempty(implementingClass, tableEl.getAttribute("implementingClass"))  );
		if(table==null) return null;
		table.setDictionary(dictionary);
		
		table.setName(tableEl.getAttribute("name"));
		
		table.setColumns(Convert.toCodeInt(tableEl.getAttribute("columns"), 0));
		// The function must be set before the title, expandable and print defaults below, because
		// each of them depends on it.
		table.setFunction(tableEl.getAttribute("function"));
		// In an expanded report build, DATA tables are switched to REPORT.
		if (expand && isReport && TableFunction.DATA == table.getFunction()) {
			table.setFunction(TableFunction.REPORT);
		}
		String titleKey = tableEl.getAttribute("title");
		// The literal title "notitle" forces an empty title key.
		if ("notitle".equals(titleKey)) {
			table.setTitleKey("");
		} else {
			// The Search default is chosen only when the function is SEARCH and the newly created
			// model's own title key is empty. Otherwise the title attribute is used as given, even
			// when it is empty.
			if (TableFunction.SEARCH == table.getFunction() && "".equals(table.getTitleKey())) {
				table.setTitleKey("Search");
			} else {
				table.setTitleKey(titleKey);
			}
		}
		table.setFormat(tableEl.getAttribute("format"));
		table.setChartFormat(tableEl.getAttribute("chartFormat"));
		table.setDataFrom(tableEl.getAttribute("dataFrom"));
		// Name and title key are already set, so tabName and tabTitle can fall back to them. The
		// tab title text is then resolved through the dictionary from whichever key was chosen.
		table.setTabName( ifempty(tableEl.getAttribute("tabName"), table.getName()));
		table.setTabTitleKey( ifempty(tableEl.getAttribute("tabTitle"), table.getTitleKey()));
		table.setTabTitle(dictionary.getString(table.getTabTitleKey()));
		table.setNewRowStatus(tableEl.getAttribute("newRecordStatus"));
		String ch = tableEl.getAttribute("columnHeaders");
		// An absent columnHeaders attribute means headers are shown.
		if ("".equals(ch)) {
			table.setColumnHeaders(true);
		} else {
			table.setColumnHeaders(Convert.toBoolean(ch));
		}
		table.setStyle(tableEl.getAttribute("style"));
		String exTemp = tableEl.getAttribute("expandable");
		// An absent expandable attribute makes only SEARCH tables expandable.
		if ("".equals(exTemp)) {
			table.setExpandable(TableFunction.SEARCH == table.getFunction());
		} else {
			table.setExpandable(Convert.toBoolean(exTemp));
		}
		table.setVisible(Convert.toBoolean(tableEl.getAttribute("visible"), true));
		table.setBuffered(Convert.toBoolean(tableEl.getAttribute("buffered"), true));
		String print = tableEl.getAttribute("print");
		// When print is absent, printing is on except for HEADER tables and virtual tables.
		if ("".equals(print)) {
			table.setPrint(TableFunction.HEADER != table.getFunction() && !table.isVirtual());
		} else {
			table.setPrint(Convert.toBoolean(print));
		}
		table.setPrintOnNewPage(Convert.toBoolean(tableEl.getAttribute("printOnNewPage")));
		table.setStartNewForm(tableEl.getAttribute("startNewForm"));
		table.setPageSize(tableEl.getAttribute("printPageSize"));
		table.setPageOrientation(tableEl.getAttribute("printPageOrientation"));
		table.setNeedsAdd(Convert.toBoolean(tableEl.getAttribute("needsAdd")));
		table.setExtendsTable(tableEl.getAttribute("extends"));
		table.setExtendsFile(tableEl.getAttribute("extendsFile"));
		table.setSourceURL(tableEl.getAttribute("sourceURL"));
		table.setHeight(Convert.toCodeInt(tableEl.getAttribute("height"), 0));
		
		String dsc = tableEl.getAttribute("serverReaderClass");
		// The server reader class is set only when the attribute is given; otherwise the model
		// keeps its own value.
		if(dsc!=null && !"".equals(dsc)) table.setServerReaderClass(dsc);
		Element filterEl = DOMIterator.getElementByName(tableEl, "filter");
		if (filterEl != null) {
			MFilter filter = new MFilter();
			filter.setMaster(filterEl.getAttribute("master"));
			// getElementsByTagName searches all descendants, so match elements at any depth under
			// filter are collected, in document order.
			NodeList pairs = filterEl.getElementsByTagName("match");
			int pairsLength = pairs.getLength();
			for (int i = 0; i < pairsLength; i++) {
				Element matchEl = (Element) pairs.item(i);
				filter.addMatch(new MFilterMatch(matchEl.getAttribute("master"), matchEl.getAttribute("detail"),
						matchEl.getAttribute("alias")));
			}
			table.setFilter(filter);
		}
		// A missing defaultRecords attribute yields -1.
		table.setDefaultRecords(Convert.toCodeInt(tableEl.getAttribute("defaultRecords"), -1));
		
		Element expressionEl = DOMIterator.getElementByName(tableEl, "expression");
		if (expressionEl != null) {
			NodeList expNodes = expressionEl.getElementsByTagName("exp");
			int expNodesLength = expNodes.getLength();
			for (int i = 0; i < expNodesLength; i++) {
				Element expEl = (Element) expNodes.item(i);
				table.addExpression(new MExpression(expEl.getAttribute("control"), expEl.getAttribute("attribute"), expEl
						.getAttribute("script")));
			}
		}

		Element recordEl = DOMIterator.getElementByName(tableEl, "recordset");
		if (recordEl != null) {
			MRecordset rs = MRecordsetBuilder.build(recordEl);
			table.setRecordset(rs);
		}
		Element recordElNew = DOMIterator.getElementByName(tableEl, "recordsetNew");
		if (recordElNew != null) {
			MRecordset rs = MRecordsetBuilder.build(recordElNew);
			// The recordset used for new rows is flagged with setHasAttributes(false), unlike the
			// main recordset.
			rs.setHasAttributes(false);
			table.setRecordsetNew(rs);
		}
		// Scans direct children for update statements. A tag counts as one when
		// StatementType.valueOf accepts it; otherwise valueOf throws IllegalArgumentException. The
		// scan stops at the controls element, so statement elements placed after controls are
		// never read, and generate writes updates before controls to match.
		NodeList allNodes = tableEl.getChildNodes();
		int tablesLength = allNodes.getLength();
		for (int i = 0; i < tablesLength; i++) {
			if (allNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) allNodes.item(i);
			try {
				StatementType.valueOf(element.getTagName());
				MUpdate update = MUpdateBuilder.build(element);
				table.addUpdate(update);
			} catch (IllegalArgumentException e) {
				if ("controls".equals(element.getTagName())) {
					break;
				}
			}
		}
		Element controlsEl = DOMIterator.getElementByName(tableEl, "controls");
		if (controlsEl != null) {
			NodeList list = controlsEl.getChildNodes();
			int listLength = list.getLength();
			// orderInColumns changes only where each control lands. When false, controls are
			// appended in document order; when true, they are laid out column by column.
			boolean orderInColumns =  Convert.toBoolean(controlsEl.getAttribute("orderInColumns"));
			if(!orderInColumns) {
				for (int i = 0; i < listLength; i++) {
					if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					MControl control = MControlBuilder.createControl((Element) list.item(i), defaultControls, expand,
							dictionary);
					table.addControl(control);
				}
			} else {
				// Counts element children first, so the grid size is known and the control count
				// is set before any control is placed.
				int actualControls=0;
				for (int i = 0; i < listLength; i++) {
					if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					actualControls++;
				}
				table.setControlCount(actualControls);
				// controlColumns is half the table's columns, or 1 when columns is 0 or less.
				// maxRows is the number of controls divided by controlColumns, rounded up.
				int controlColumns = table.getColumns() > 0 ? table.getColumns() / 2 : 1;
				int maxRows = (actualControls + controlColumns - 1) / controlColumns;
				// row wraps to 0 and col advances once a column holds maxRows entries, and each
				// control goes to index row * controlColumns + col. For example, columns 4 gives
				// controlColumns 2, and 5 controls give maxRows 3. The controls then land at
				// indexes 0, 2, 4, 1, 3, so the row-major list shows the first three down the left
				// column and the last two down the right.
				int row = -1;
				int col = 0;
				for (int i = 0; i < listLength; i++) {
					if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					row++;
					if (row == maxRows) {
						row = 0;
						col++;
					}
					MControl control = MControlBuilder.createControl((Element) list.item(i), defaultControls, expand,
							dictionary);
					table.replaceControl(control, row * controlColumns + col);
				}
				// Any index left empty by the placement is filled with a control of type space.
				// One shared instance fills every gap.
				MControl space = new MControl();
				space.setControlType(ControlType.space);
				for (int i = 0; i < table.getControlCount(); i++) {
					if (table.getControl(i, 0) == null)
						table.replaceControl(space, i);
				}
			}
		} else if (!"".equals(table.getDataFrom())) {
			// With no controls element, a dataFrom attribute borrows the controls of another table
			// in the same form file. If that table is missing, the error is logged and no controls
			// are added. The borrowed control objects are added as returned by getControl, not
			// rebuilt.
			MTable dataFromTable = createBaseMTable(formFileName, defaultControls, table.getDataFrom(),
					isReport, dictionary, null);
			if (dataFromTable == null) {
				log.error("dataFrom table=" + table.getDataFrom() + " does not exist.");
			} else {
				for (int i = 0; i < dataFromTable.getControlCount(); i++) {
					table.addControl(dataFromTable.getControl(i, 0));
				}
			}
		}
		// Buttons are appended in document order with the same expand flag as controls.
		Element buttonsEl = DOMIterator.getElementByName(tableEl, "buttons");
		if (buttonsEl != null) {
			NodeList buttonNodes = buttonsEl.getChildNodes();
			int buttonsNum = buttonNodes.getLength();
			for (int i = 0; i < buttonsNum; i++) {
				if (buttonNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				MControl button = MControlBuilder.createControl((Element) buttonNodes.item(i), defaultControls, expand,
						dictionary);
				table.addButton(button);
			}
		}
		// Each element child of nested is built recursively with the same form file and flags, and
		// is marked nested before it is attached.
		Element nestedEl = DOMIterator.getElementByName(tableEl, "nested");
		if (nestedEl != null) {
			NodeList nodes = nestedEl.getChildNodes();
			int num = nodes.getLength();
			for (int i = 0; i < num; i++) {
				if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				MTable t = MTableBuilder.build((Element) nodes.item(i), defaultControls, formFileName, expand, isReport,
						dictionary);
				t.setNested(true);
				table.addNested(t);
			}
		}
		return table;
	}

	/**
	 * Loads the XML file through DocumentPool, finds the table element whose name equals
	 * tableName, and builds it with expand true. A base that itself extends another table is
	 * therefore resolved recursively. Returns null when the document is unavailable or no table
	 * matches.
	 */
	private static MTable createBaseMTable(String XMLFile,
			MControlTemplates controlTemplates, String tableName,
			boolean isReport, Dictionary dictionary, String implementingClass) {
		Document document = DocumentPool.getDocument(XMLFile);
		if (document == null)
			return null;
		Element formEl = document.getDocumentElement();
		// getElementsByTagName covers the whole document, so nested tables can match too, and the
		// first match in document order is used.
		NodeList tableNodes = formEl.getElementsByTagName("table");
		int tablesLength = tableNodes.getLength();
		for (int i = 0; i < tablesLength; i++) {
			Element tableEl = (Element) tableNodes.item(i);
			if (tableName.equals(tableEl.getAttribute("name"))) {
				return MTableBuilder.build(tableEl, controlTemplates, XMLFile, true,
						isReport, dictionary, implementingClass);
			}
		}
		return null;
	}

	/**
	 * Lays a table element over an already built model. Each scalar attribute replaces the current
	 * value only when present, because the current value is passed as the fallback. Sections are
	 * merged by key rather than replaced, except filter, which is replaced whenever the element
	 * has one.
	 */
	public static void extendFromElement(MTable table, Element tableEl,
			MControlTemplates defaultControls, Dictionary dictionary) {

		table.setName(ifempty(tableEl.getAttribute("name"), table.getName()));
		table.setColumns(Convert.toCodeInt(tableEl.getAttribute("columns"), table.getColumns()));
		table.setTitleKey(ifempty(tableEl.getAttribute("title"), table.getTitleKey()));
		// Enum-valued properties are passed back by name so that an absent attribute keeps the
		// current setting; a null format or chart format stays null.
		table.setFormat(ifempty(tableEl.getAttribute("format"),
				table.getFormat() == null ? null : table.getFormat().name()));
		table.setChartFormat(ifempty(tableEl.getAttribute("chartFormat"),
				table.getChartFormat() == null ? null : table.getChartFormat().name()));
		// The base model must already have a function, because its name is read here without a
		// null check.
		table.setFunction(ifempty(tableEl.getAttribute("function"), table.getFunction().name()));
		table.setDataFrom(ifempty(tableEl.getAttribute("dataFrom"), table.getDataFrom()));
		table.setTabName(ifempty(tableEl.getAttribute("tabName"), table.getTabName()));
		table.setTabTitleKey(ifempty(tableEl.getAttribute("tabTitle"), table.getTabTitleKey()));
		// The tab title text is resolved again from the tab title key, which may have just
		// changed.
		table.setTabTitle(dictionary.getString(table.getTabTitleKey()));

		String newRecordStatus = tableEl.getAttribute("newRecordStatus");
		if (newRecordStatus != null && !"".equals(newRecordStatus)) {
			table.setNewRowStatus(newRecordStatus);
		}
		table.setColumnHeaders(Convert.toBoolean(tableEl.getAttribute("columnHeaders"), table
				.getColumnHeaders()));
		table.setStyle(ifempty(tableEl.getAttribute("style"), table.getStyle()));
		table.setExpandable(Convert.toBoolean(tableEl.getAttribute("expandable"), table.getExpandable()));
		table.setVisible(Convert.toBoolean(tableEl.getAttribute("visible"), table.isVisible()));
		table.setBuffered(Convert.toBoolean(tableEl.getAttribute("buffered"), table.isBuffered()));
		table.setPrint(Convert.toBoolean(tableEl.getAttribute("print"), table.getPrint()));
		table.setPrintOnNewPage(Convert.toBoolean(tableEl.getAttribute("printOnNewPage"), table.getPrintOnNewPage()));
		table.setStartNewForm(ifempty(tableEl.getAttribute("startNewForm"), table.getStartNewForm()));
		table.setPageSize(ifempty(tableEl.getAttribute("printPageSize"), table.getPageSize()));
		table.setPageOrientation(ifempty(tableEl.getAttribute("printPageOrientation"), table.getPageOrientation()));
		table.setNeedsAdd(Convert.toBoolean(tableEl.getAttribute("needsAdd"), table.getNeedsAdd()));
		// A resulting SEARCH function forces title "Search", style "st" and expandable true,
		// overriding any values just read from the element.
		if (TableFunction.SEARCH == table.getFunction()) {
			table.setTitleKey("Search");
			table.setStyle("st");
			table.setExpandable(true);
		}
		table.setHeight(Convert.toCodeInt(tableEl.getAttribute("height"), table.getHeight()));
		table.setServerReaderClass(ifempty(tableEl.getAttribute("serverReaderClass"), table.getServerReaderClass()));

		Element filterEl = DOMIterator.getElementByName(tableEl, "filter");
		if (filterEl != null) {
			MFilter filter = new MFilter();
			filter.setMaster(filterEl.getAttribute("master"));
			NodeList pairs = filterEl.getElementsByTagName("match");
			int pairsLength = pairs.getLength();
			for (int i = 0; i < pairsLength; i++) {
				Element matchEl = (Element) pairs.item(i);
				filter.addMatch(new MFilterMatch(matchEl.getAttribute("master"), matchEl.getAttribute("detail"),
						matchEl.getAttribute("alias")));
			}
			table.setFilter(filter);
		}
		table.setDefaultRecords(Convert.toCodeInt(tableEl.getAttribute("defaultRecords"), table.getDefaultRecords()));
		// Expressions from the element are appended to the base table's list; they are not merged.
		Element expressionEl = DOMIterator.getElementByName(tableEl, "expression");
		if (expressionEl != null) {
			NodeList expNodes = expressionEl.getElementsByTagName("exp");
			int expNodesLength = expNodes.getLength();
			for (int i = 0; i < expNodesLength; i++) {
				Element expEl = (Element) expNodes.item(i);
				table.addExpression(new MExpression(expEl.getAttribute("control"), expEl.getAttribute("attribute"), expEl
						.getAttribute("script")));
			}
		}
		// Select strings are replaced as a whole only when the new recordset has at least one, so
		// an element without a select keeps the base query. Arguments are matched by parameter and
		// columns by name: matches are replaced and the rest are appended.
		Element recordEl = DOMIterator.getElementByName(tableEl, "recordset");
		if (recordEl != null) {
			MRecordset newRs = MRecordsetBuilder.build(recordEl);
			MRecordset existingRs = table.getRecordset();
			if (existingRs == null) {
				table.setRecordset(newRs);
			} else {
				if (newRs.getSelectStringCount() > 0) {
					existingRs.deleteSelectStrings();
					for (int i = 0; i < newRs.getSelectStringCount(); i++) {
						existingRs.addSelectString(newRs.getSelectString(i));
					}
				}
				for (int i = 0; i < newRs.getArgumentCount(); i++) {
					existingRs.replaceOrAddArgumentByParameter(newRs.getArgument(i));
				}
				for (int i = 0; i < newRs.getColumnCount(); i++) {
					existingRs.replaceOrAddColumnByName(newRs.getColumn(i));
				}
			}
		}
		// recordsetNew merges select strings and arguments the same way, but its columns are not
		// merged.
		Element recordElNew = DOMIterator.getElementByName(tableEl, "recordsetNew");
		if (recordElNew != null) {
			MRecordset newRs = MRecordsetBuilder.build(recordElNew);
			MRecordset existingRs = table.getRecordsetNew();
			if (existingRs == null) {
				table.setRecordsetNew(newRs);
			} else {
				if (newRs.getSelectStringCount() > 0) {
					existingRs.deleteSelectStrings();
					for (int i = 0; i < newRs.getSelectStringCount(); i++) {
						existingRs.addSelectString(newRs.getSelectString(i));
					}
				}
				for (int i = 0; i < newRs.getArgumentCount(); i++) {
					MArgument newArg = newRs.getArgument(i);
					existingRs.replaceOrAddArgumentByParameter(newArg);
				}
			}
		}
		// The same tag scan as in build: tags that are not statements are skipped, and the
		// controls tag ends the scan.
		NodeList allNodes = tableEl.getChildNodes();
		int tablesLength = allNodes.getLength();
		for (int i = 0; i < tablesLength; i++) {
			if (allNodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) allNodes.item(i);
			try {
				StatementType.valueOf(element.getTagName());
			} catch (IllegalArgumentException e) {
				if ("controls".equals(element.getTagName())) {
					break;
				} else {
					continue;
				}
			}
			MUpdate update = MUpdateBuilder.build(element);
			// An update is matched to an existing one by statement type and target table;
			// unmatched updates are appended.
			MUpdate existingUpdate = table.getUpdate(update.getStatementType(), update.getTable());
			if (existingUpdate == null) {
				table.addUpdate(update);
			} else {
				// For a match, the audit, audit label, complete and reference flags are taken from
				// the new update. Its columns and keys are then merged by name, overwriting the
				// listed properties of existing ones and appending new ones.
				existingUpdate.setAudit(update.isAudit());
				existingUpdate.setAuditLabel(update.getAuditLabel());
				existingUpdate.setComplete(update.isComplete());
				existingUpdate.setReference(update.isReference());

				for (int j = 0; j < update.getColumnCount(); j++) {
					MUpdateColumn column = update.getColumn(j);
					MUpdateColumn existingColumn = existingUpdate.getColumnByName(column.getName());
					if (existingColumn == null) {
						existingUpdate.addColumn(column);
					} else {
						existingColumn.setAudit(column.getAudit());
						existingColumn.setAuditLabel(column.getAuditLabel());
						existingColumn.setAuto(column.getAuto());
						existingColumn.setUnique(column.isUnique());
						existingColumn.setParameter(column.getParameter());
						existingColumn.setType(column.getType());
					}
				}
				for (int j = 0; j < update.getKeyCount(); j++) {
					MUpdateKey key = update.getKey(j);
					MUpdateKey existingKey = existingUpdate.getKeyByName(key.getName());
					if (existingKey == null) {
						existingUpdate.addKey(key);
					} else {
						existingKey.setType(key.getType());
						existingKey.setParameter(key.getParameter());
					}
				}
			}
		}
		Element controlsEl = DOMIterator.getElementByName(tableEl, "controls");
		if (controlsEl != null) {
			NodeList list = controlsEl.getChildNodes();
			int listLength = list.getLength();
			for (int i = 0; i < listLength; i++) {
				if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element controlEl = (Element) list.item(i);
				// A control is identified by its name attribute, falling back to tname.
				String cName = controlEl.getAttribute("name");
				if ("".equals(cName))
					cName = controlEl.getAttribute("tname");
				if ("".equals(cName)) {
					// Anonymous controls - Add always
					table.addControl(MControlBuilder.createControl(controlEl, defaultControls, true, dictionary));
				} else {
					// A named control already in the table is extended in place when the tag gives
					// the same ControlType. When the type differs, it is replaced under the same
					// name by a freshly built control. Unknown names are appended.
					MControl control = table.getControl(cName, 0);
					if (control != null) {
						ControlType controlType = null;
						try {
							// A tag that is not a ControlType leaves controlType null, which
							// differs from any non-null control type, so the existing control is
							// replaced.
							controlType = ControlType.valueOf(controlEl.getTagName());
						} catch (IllegalArgumentException e) {
							log.error("No such control Type:" + controlType + " :" + e.toString());
							controlType = null;
						}
						if (controlType == control.getControlType()) {
							MControlBuilder.extendFromElement(control, controlEl, dictionary);
						} else {
							table.replaceControl(
									MControlBuilder.createControl(controlEl, defaultControls, true, dictionary), cName);
						}
					} else {
						table.addControl(MControlBuilder.createControl(controlEl, defaultControls, true, dictionary));
					}
				}
			}
		}
		// Buttons are never merged: each button in the element is appended after the base table's
		// buttons.
		Element buttonsEl = DOMIterator.getElementByName(tableEl, "buttons");
		if (buttonsEl != null) {
			NodeList buttonNodes = buttonsEl.getChildNodes();
			int buttonsNum = buttonNodes.getLength();
			for (int i = 0; i < buttonsNum; i++) {
				if (buttonNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				MControl button = MControlBuilder.createControl((Element) buttonNodes.item(i), defaultControls, true,
						dictionary);
				table.addButton(button);
			}
		}
	}

	/**
	 * Writes the table element to out, preceded by its stored comments as XML comments. It is
	 * followed by the sections in the order expression, filter, recordset, recordsetNew, updates,
	 * controls, nested tables, buttons, so updates precede controls as build's scan requires. An
	 * IOException is logged and swallowed, which can leave partial output.
	 */
	static void generate(MTable table, BufferedWriter out, boolean expanded) {
		try {
			out.newLine();
			for (int i = 0; i < table.getCommentCount(); i++) {
				out.write("\t<!--");
				out.write(table.getComment(i));
				out.write("-->");
				out.newLine();
			}
			out.write("\t<table");
			// Expanded output writes every attribute, empty ones included, so reading it back does
			// not rely on build's defaults.
			if (expanded) {
				out.write(" name=\"" + table.getName() + "\"");
				out.write(" dataFrom=\"" + table.getDataFrom() + "\"");
				out.write(" tabName=\"" + table.getTabName() + "\"");
				out.write(" tabTitle=\"" + table.getTabTitleKey() + "\"");
				out.write(" title=\"" + table.getTitleKey() + "\"");
				out.write(" function=\"" + table.getFunction().name() + "\"");
				out.write(" format=\"" + table.getFormat().name() + "\"");
				if (table.getChartFormat() != null) {
					out.write(" chartFormat=\"" + table.getChartFormat().name() + "\"");
				} else {
					out.write(" chartFormat=\"\"");
				}
				out.write("\n\t\t");
				out.write(" newRecordStatus=\"" + table.getNewRowStatus() + "\"");
				out.write(" columnHeaders=\"" + table.getColumnHeaders() + "\"");
				out.write(" style=\"" + table.getStyle() + "\"");
				out.write(" expandable=\"" + table.getExpandable() + "\"");
				out.write(" visible=\"" + table.isVisible() + "\"");
				out.write(" buffered=\"" + table.isBuffered() + "\"");
				out.write("\n\t\t");
				out.write(" height=\"" + table.getHeight() + "\"");
				out.write(" columns=\"" + table.getColumns() + "\"");
				out.write(" defaultRecords=\"" + table.getDefaultRecords() + "\"");
				out.write("\n\t\t");
				out.write(" print=\"" + table.getPrint() + "\"");
				out.write(" printOnNewPage=\"" + table.getPrintOnNewPage() + "\"");
				out.write(" startNewForm=\"" + table.getStartNewForm() + "\"");
				if (!"".equals(table.getPageSize()) && table.getPageSize() != null) {
					out.write(" printPageSize=\"" + table.getPageSize() + "\"");
				}
				if (!"".equals(table.getPageOrientation()) && table.getPageOrientation() != null) {
					out.write(" printPageOrientation=\"" + table.getPageOrientation() + "\"");
				}
				out.write(" needsAdd=\"true\"");
				out.write("\n\t\t");
				out.write(" serverReaderClass=\"" + table.getServerReaderClass() + "\"");
				out.write("\n\t\t");
				out.write(" implementingClass=\"" + table.getImplementingClass() + "\"\n");
				out.write("\n\t\t");
			} else {
				// Compact output leaves out values that build would reproduce from defaults.
				// Examples are tabName equal to name, tabTitle equal to title, columnHeaders true,
				// height or columns of 0, A4 size and PORTRAIT orientation.
				out.write(" name=\"" + table.getName() + "\"");
				if (!"".equals(table.getDataFrom())) {
					out.write(" dataFrom=\"" + table.getDataFrom() + "\"");
				}
				if (!"".equals(table.getTabName()) && !table.getTabName().equals(table.getName())) {
					out.write(" tabName=\"" + table.getTabName() + "\"");
				}
				if (!"".equals(table.getTabTitleKey()) && !table.getTabTitleKey().equals(table.getTitleKey())) {
					out.write(" tabTitle=\"" + table.getTabTitleKey() + "\"");
				}
				out.write(" title=\"" + table.getTitleKey() + "\"");
				out.write(" function=\"" + table.getFunction().name() + "\"");
				out.write(" format=\"" + table.getFormat().name() + "\"");
				if (table.getChartFormat() != null) {
					out.write(" chartFormat=\"" + table.getChartFormat().name() + "\"");
				}
				if (!table.getNewRowStatus().isNew()) {
					out.write(" newRecordStatus=\"" + table.getNewRowStatus() + "\"");
				}
				if (!table.getColumnHeaders()) {
					out.write(" columnHeaders=\"" + table.getColumnHeaders() + "\"");
				}
				if (!"".equals(table.getStyle())) {
					out.write(" style=\"" + table.getStyle() + "\"");
				}
				out.write(" expandable=\"" + table.getExpandable() + "\"");
				if (!table.isVisible()) {
					out.write(" visible=\"" + table.isVisible() + "\"");
				}
				if (!table.isBuffered()) {
					out.write(" buffered=\"" + table.isBuffered() + "\"");
				}
				out.write("\n\t\t");
				if (table.getHeight() > 0) {
					out.write(" height=\"" + table.getHeight() + "\"");
				}
				if (table.getColumns() > 0) {
					out.write(" columns=\"" + table.getColumns() + "\"");
				}
				// defaultRecords is written only when above 1, so both 1 and the -1 default are
				// left out.
				if (table.getDefaultRecords() > 1) {
					out.write(" defaultRecords=\"" + table.getDefaultRecords() + "\"");
				}
				out.write("\n\t\t");

				out.write(" print=\"" + table.getPrint() + "\"");
				out.write(" printOnNewPage=\"" + table.getPrintOnNewPage() + "\"");
				if (!"".equals(table.getPageSize()) && table.getPageSize() != null
						&& !"A4".equals(table.getPageSize())) {
					out.write(" printPageSize=\"" + table.getPageSize() + "\"");
				}
				if (!"".equals(table.getPageOrientation()) && table.getPageOrientation() != null
						&& !"PORTRAIT".equals(table.getPageOrientation())) {
					out.write(" printPageOrientation=\"" + table.getPageOrientation() + "\"");
				}
				if (table.getNeedsAdd()) {
					out.write(" needsAdd=\"true\"");
				}
				out.write(" startNewForm=\"" + table.getStartNewForm() + "\"");
				out.write("\n\t\t");

				if (!"".equals(table.getExtendsTable()) && table.getExtendsTable() != null) {
					out.write(" extends=\"" + table.getExtendsTable() + "\"");
				}
				if (!"".equals(table.getExtendsFile()) && table.getExtendsFile() != null) {
					out.write(" extendsFile=\"" + table.getExtendsFile() + "\"");
				}
				if (!"".equals(table.getSourceURL()) && table.getSourceURL() != null) {
					out.write(" sourceURL=\"" + table.getSourceURL() + "\"");
				}
				String t = table.getServerReaderClass();
				// The jdbc ServerDataReader class and the MTable class are treated as defaults and
				// omitted.
				if (!"".equals(t) && t != null && !"cy.com.methodosit.common.jdbc.ServerDataReader".equals(t)) {
					out.write(" serverReaderClass=\"" + table.getServerReaderClass() + "\"");
				}
				if (!"".equals(table.getImplementingClass()) && !"cy.com.methodosit.common.Meta.MTable".equals(table.getImplementingClass())) {
					out.write(" implementingClass=\"" + table.getImplementingClass() + "\"\n");
				}
			}
			out.write(">");
			out.newLine();
			out.newLine();
			if (table.getExpressionCount() > 0) {
				out.write("\n\t\t<expression>");
				out.newLine();
				for (int i = 0; i < table.getExpressionCount(); i++) {
					if (expanded) {
						out.write("\t\t\t<exp ");
						out.write(" control=\"" + table.getExpression(i).getControl() + "\"");
						out.write(" attribute=\"" + table.getExpression(i).getAttribute() + "\"");
						// Scripts go through toXMLString before being placed in the attribute.
						// Compact output also drops an empty control and the attribute name
						// "value".
						out.write(" script=\"" + toXMLString(table.getExpression(i).getScript()) + "\"");
						out.write("/>");
						out.newLine();
					} else {
						out.write("\t\t\t<exp ");
						if (!"".equals(table.getExpression(i).getControl())) {
							out.write(" control=\"" + table.getExpression(i).getControl() + "\"");
						}
						if (!"value".equals(table.getExpression(i).getAttribute())) {
							out.write(" attribute=\"" + table.getExpression(i).getAttribute() + "\"");
						}
						out.write(" script=\"" + toXMLString(table.getExpression(i).getScript()) + "\"");
						out.write("/>");
						out.newLine();
					}
				}
				out.write("\t\t</expression>\n\n");
			}
			if (table.getFilter() != null) {
				out.write("\t\t<filter master=\"" + table.getFilter().getMaster() + "\">");
				out.newLine();
				for (int i = 0; i < table.getFilter().getMatchCount(); i++) {
					MFilterMatch fmatch = table.getFilter().getMatch(i);
					out.write("\t\t\t<match master=\"");
					out.write(fmatch.getMaster());
					out.write("\" ");
					out.write("detail=\"");
					out.write(fmatch.getDetail());
					out.write("\" ");
					// alias is written in expanded mode, or otherwise only when it is not empty.
					if (expanded || !"".equals(fmatch.getAlias())) {
						out.write(" alias=\"");
						out.write(fmatch.getAlias());
						out.write("\" ");
					}
					out.write("/>");
					out.newLine();
				}
				out.write("\t\t</filter>");
				out.newLine();
			}
			if (table.getRecordset() != null) {
				MRecordsetBuilder.generate(table.getRecordset(), out, expanded);
			}
			if (table.getRecordsetNew() != null) {
				MRecordsetBuilder.generate(table.getRecordsetNew(), out, expanded);
			}
			for (int i = 0; i < table.getUpdateCount(); i++) {
				MUpdateBuilder.generate(table.getUpdate(i), out, expanded);
			}
			// Controls are written by index using getControl(i, 0), followed by the table's delete
			// control when it has one.
			if (table.getControlCount() > 0) {
				out.write("\n\t\t<controls>");
				for (int i = 0; i < table.getControlCount(); i++) {
					MControl mcontrol = table.getControl(i, 0);
					MControlBuilder.generate(mcontrol, out, expanded);
				}
				if (table.getDeleteControl() != null) {
					MControlBuilder.generate(table.getDeleteControl(), out, expanded);
				}
				out.write("\n\t\t</controls>");
			}
			if (table.getNestedCount() > 0) {
				out.write("\n\t\t<nested>");
				for (int i = 0; i < table.getNestedCount(); i++) {
					MTableBuilder.generate(table.getNested(i), out, expanded);
				}
				out.write("\n\t\t</nested>");
			}
			if (table.getButtonCount() > 0) {
				out.write("\n\t\t<buttons>");
				for (int i = 0; i < table.getButtonCount(); i++) {
					MControlBuilder.generate(table.getButton(i), out, expanded);
				}
				out.write("\n\t\t</buttons>");
			}
			out.write("\n\n\t</table>");
			out.newLine();
		} catch (IOException e) {
			log.error("generate:" + e.toString());
		}
	}
	
	/**
	 * Creates the model through Util.getInstance, using the MTable class when the name is null or
	 * empty. It records the name with setImplementingClass so that generate can write it back, and
	 * returns null when no instance is obtained.
	 */
	private static MTable getMTable(String tableClassName) {
		if(tableClassName == null || "".equals(tableClassName)) {
			tableClassName = "cy.com.methodosit.common.Meta.MTable";
		}
		if (log.isDebugEnabled())
			log.debug("tableClassName:" + tableClassName);
		MTable table = null;
		// The named class must be MTable or a subclass of it, otherwise this cast throws
		// ClassCastException.
		table = (MTable) Util.getInstance(tableClassName);
		if(table==null) return null;
		table.setImplementingClass(tableClassName);
		return table;
	}
}
