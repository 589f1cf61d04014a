/*
 * Holds the tables of one HTML form together with form-level settings (script and style files,
 * events, title, page defaults, helper class names), and rewrites that table set through expand
 * before use. expand drops abstract tables, may add template and column-selection tables, links
 * detail tables to masters through their filters, and pushes page defaults down. It then adds
 * export buttons, wires an onload event for a single frame, and asks a reflectively created
 * ServerDataWriter to build statements for every update. The steps run in a fixed order, so filter
 * linking and page defaults also reach the tables generated earlier in the same call. Recursive
 * helpers walk nested table packs, and each generated table runs applyTransformations(this) before
 * addTable.
 */
package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.ServerDataWriter;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class represents a collection of tables that will be rendered in the
 * same HTML form.
 */
public class MForm extends MTablePack implements MTablePackHolder
{
	private static final Logger log = Logger.getLogger(MForm.class);
	/**
	 * The script list, the style list and the event list are all created on the first add; while
	 * null, their counts read as zero.
	 */
	private Vector<String> jsFiles;
	private Vector<String> cssFiles;
	private Vector<MEvent> events = null;
	private String inputChannel = "";
	private String title = "";
	private String titleKey = "";
	/**
	 * When true, expand adds the template tables before anything else is generated.
	 */
	private boolean template = false;
	/**
	 * expand forces this false for reports, then sets it true again whenever template or
	 * column-selection tables are generated, so a report uses tabs only when it has optional
	 * columns.
	 */
	private boolean useTab = false;
	private boolean hasMenu = true;
	private boolean hasHeader = false;
	/**
	 * Fully qualified name that expand instantiates through Util.getInstance to build update
	 * statements; the setter trims it.
	 */
	private String serverWriterClass = "cy.com.methodosit.common.jdbc.ServerDataWriter";
	private String messagesClass = "cy.com.methodosit.common.Message";
	private String validatorClass = null;
	private MControlTemplates controlTemplates = null;
	private String dictionaryFile;
	/**
	 * Form-wide fallbacks copied into every table, nested ones included, whose own page size or
	 * orientation is empty; the setters ignore empty strings, so these defaults cannot be blanked.
	 */
	private String pageSize = "A4";
	private String pageOrientation = "PORTRAIT";
	private String formSource; // the original XML Form
	/**
	 * Read by the visibility overrides of the generated template tables; while it is null they
	 * fall back to the table's default visibility.
	 */
	private ClientData clientData = null;
	private boolean saveContext = false;
	private String extendsFile;

	@Override
	public Object clone()
	{
		// Adds no copying of its own beyond super.clone and only narrows the returned type to
		// MForm.
		MForm clone = (MForm) super.clone();
		return clone;
	}

	/** 
	 * expands form to include template management, control selection etc
	 */
	public void expand(Dictionary dictionary, boolean isReport)
	{
		// Abstract tables are removed through the iterator so the walk is not disturbed; none of
		// the later steps sees them.
		Iterator<MTable> iterator = iterator();
		while(iterator.hasNext())
		{
			if(iterator.next().getFunction() == TableFunction.ABSTRACT)
				iterator.remove();
		}
		
		// Template tables are added before the size snapshot below, so the column-selection loop
		// visits them too.
		if(template)
			createTemplateTables(dictionary);
		
		// Create the tables necessary for column selection
		if(isReport)
			setUseTab(false);
		// The count is captured once, so selection tables appended during the loop are not visited
		// in turn; with 3 original tables of which one has optional columns, the loop runs 3 times
		// although 4 tables then exist.
		int size = getTableCount();
		for(int i = 0;  i < size; i++)
		{
			MTable table = getTable(i);
			if(table.getRecordset() != null &&
				(table.hasOptional() || table.hasOptionalAttributes()))
			{
				setUseTab(true);
				createColumnSelectionTable(table, dictionary);
				// Nested tables get their own selection table only when their containing table
				// qualifies; the nested table's own optional flags are not checked here.
				for(int j = 0; j < table.getNestedCount(); j++)
					createColumnSelectionTable(table.getNested(j), dictionary);
			}
		}

		// Handle master/detail dependencies
		fixFilters(this, isReport);
		
		// Set default page orientation and size for all tables
		setTableDefaults(this);
		
		// Add export buttons to the first non-report table that has visible
		// controls and buttons
		if(hasPrintableTable())
		{
			// The second argument is the default that Convert.toBoolean uses for each global
			// property; only PDF's default is true.
			boolean hasCSV =
				Convert.toBoolean(GlobalProperties.get("ShowExportCSV"), false);
			boolean hasXML =
				Convert.toBoolean(GlobalProperties.get("ShowExportXML"), false);
			boolean hasPDF =
				Convert.toBoolean(GlobalProperties.get("ShowExportPDF"), true);
			boolean hasPrint =
				Convert.toBoolean(GlobalProperties.get("ShowExportPrint"), false);
			if(hasCSV || hasXML || hasPDF || hasPrint)
			{
				MTable t = null;
				int ct = getTableCount();
				// Only the first table that is not a header, report or report-chart table and has
				// at least one visible control and one button receives the exports; the break
				// below ends the search after it.
				for(int i = 0; i < ct; i++)
				{
					t = getTable(i);
					if(t.getFunction() != TableFunction.HEADER &&
						t.getFunction() != TableFunction.REPORT &&
						t.getFunction() != TableFunction.REPORT_CHART &&
						t.getVisibleControlCount() > 0 &&
						t.getButtonCount() > 0)
					{
						// Two space controls are placed before the export buttons that are
						// appended below.
						t.addButton(new MControl(ControlType.space, dictionary));
						t.addButton(new MControl(ControlType.space, dictionary));
						if(hasCSV)
						{
							// An existing button of this type is reused instead of duplicated; in
							// either case it is renamed, relabelled and given its defaults, and
							// the same pattern repeats for each export type.
							MControl button = t.getButton(ButtonType.CSV);
							if(button == null)
							{
								button = new MControl(dictionary);
								button.setControlType(ControlType.button);
								button.setButtonType(ButtonType.CSV);
								t.addButton(button);
							}
							button.setName(ButtonType.CSV.name()); // override template name
							button.setLabelKey("export_csv");
							button.fixDefaultValues();
						}
						if(hasXML)
						{
							MControl button = t.getButton(ButtonType.XML);
							if(button == null)
							{
								button = new MControl(dictionary);
								button.setControlType(ControlType.button);
								button.setButtonType(ButtonType.XML);
								t.addButton(button);
							}
							button.setName(ButtonType.XML.name()); // override template name
							button.setLabelKey("export_xml");
							button.fixDefaultValues();
						}
						if(hasPDF)
						{
							MControl button = t.getButton(ButtonType.PDF);
							if(button == null)
							{
								button = new MControl(dictionary);
								button.setControlType(ControlType.button);
								button.setButtonType(ButtonType.PDF);
								t.addButton(button);
							}
							button.setName(ButtonType.PDF.name());  // override template name
							button.setLabelKey("export_pdf");
							button.fixDefaultValues();
						}
						if(hasPrint)
						{
							MControl button = t.getButton(ButtonType.PRINT);
							if(button == null)
							{
								button = new MControl(dictionary);
								button.setControlType(ControlType.button);
								button.setButtonType(ButtonType.PRINT);
								t.addButton(button);
							}
							button.setName(ButtonType.PRINT.name());  // override template name
							button.setLabelKey("export_print");
							button.fixDefaultValues();
						}
						break;
					}
				}
			}
		}
		
		// If a frame has been declared, add an onload action to the form that
		// loads it automatically
		String frameName = null;
		// Exactly one FRAME table is required; finding a second one clears frameName, so no
		// automatic load is created.
		for(int i = 0; i < getTableCount(); i++)
		{
			MTable table = getTable(i);
			if(TableFunction.FRAME == table.getFunction())
			{
				if(frameName != null)
				{
					log.info("More than one frame exists. Will not create automatic load");
					frameName = null;
					break;
				}
				else
					frameName = table.getName();
			}
		}
		if(frameName != null)
		{
			String linkName = null;
			String tableName = null;
			// Finds the first link control whose target is the frame, scanning tables in order and
			// reading each control with getControl(j, 0); its name and its table's name form the
			// onload call.
			for(int i = 0; i < getTableCount(); i++)
			{
				MTable table = getTable(i);
				for(int j = 0; j < table.getControlCount(); j++)
				{
					MControl c = table.getControl(j, 0);
					if(c.getControlType() == ControlType.link &&
							frameName.equals(c.getTarget()))
					{
						linkName = c.getName();
						tableName = table.getName();
						break;
					}
				}
				if(linkName != null)
					break;
			}
			if(linkName != null)
			{
				// For table orders and link lk, the event script is clickLink('orders','lk',0).
				addEvent(new MEvent("onload", "clickLink('" + tableName + "','" + linkName + "',0)"));
			}
		}
		// Statements are built unless JDBCDisabled converts to true.
		if(!Convert.toBoolean(GlobalProperties.get("JDBCDisabled")))
		{
			// Create prepared statements
			ServerDataWriter writer = (ServerDataWriter)Util.getInstance(serverWriterClass);
			// A null result from Util.getInstance skips statement creation without any log entry.
			if(writer != null)
				setTableStatements(this, writer);
		}
	}
	
	/**
	 * Recursive initialization of document tables statements
	 */
	private void setTableStatements(MTablePack tables, ServerDataWriter writer)
	{
		// Depth-first: each table's updates go to the writer, then its nested pack is walked the
		// same way.
		for(int t = 0; t < tables.getTableCount(); t++)
		{
			MTable table = tables.getTable(t);
			for(int i = 0; i < table.getUpdateCount(); i++)
				writer.createStatements(table.getUpdate(i));
			if(table.getNestedCount() > 0)
				setTableStatements(table.getTables(), writer);
		}
		
	}
	
	/**
	 * Recursively sets page setting defaults to all tables
	 */
	private void setTableDefaults(MTablePack tables)
	{
		// Only empty values are replaced, so a table that sets its own size or orientation keeps
		// it; nested tables inherit the form's value, not their containing table's.
		for(int i = 0; i < tables.getTableCount(); i++)
		{
			MTable table = tables.getTable(i);
			if("".equals(table.getPageOrientation()))
				table.setPageOrientation(getPageOrientation());
			if("".equals(table.getPageSize()))
				table.setPageSize(getPageSize());
			if(table.getNestedCount() > 0)
				setTableDefaults(table.getTables());
		}
	}

	/**
	 * Recursively traverses all tables contained in the given MTablePack,
	 * links detail tables to their master tables and sets _AUTO defaults
	 * on the master columns and _FILTER defaults on the detail columns
	 * of their filters.
	 */
	private void fixFilters(MTablePack tables, boolean isReport)
	{
		for(int i = 0; i < tables.getTableCount(); i++)
		{
			MTable child = tables.getTable(i);
			// Nested tables are handled before their container's own filter, so links are made at
			// every depth.
			if(child.getNestedCount() > 0)
				fixFilters(child.getTables(), isReport);
			MFilter filter = child.getFilter();
			if(filter != null)
			{
				// Masters are looked up by name on this form, even while walking a nested pack.
				MTable parent = getTableByName(filter.getMaster());
				if(parent == null)
				{
					// todo:add this check to the first phase of XML parsing
					log.error("Table " + child.getName() +
							" has table " + filter.getMaster() + " as parent which does not exist.");
				}
				else
				{
					// The child is registered with its master even when virtual; virtual children
					// skip every remaining step.
					parent.addFilterChild(child);
					if(!child.isVirtual()) // if table not (auto)virtual
					{
						// In reports, a top-level detail table is moved into its master's nested
						// list and deleted from this form by name.
						if(isReport && !child.isNested())
						{
							// convert to nested report
							parent.addNested(child);
							child.setNested(true);
							deleteTable(child.getName());
							// After deletion the following tables shift down one place; with [A,
							// B, C] and B moved, i goes from 1 back to 0, and the loop's increment
							// then visits C at index 1.
							i--; // adjust counter
						}
						// forcibly add virtual parent argument in child
						child.addParentArgument();

						if(Util.isAndroid())
						{
							// Show one master row per page
							parent.getRecordset().setRowsPerPage(1);
						}

						// Set auto default values for the master tables and
						// hidden defaults for the detail control
						for(int j = 0; j < filter.getMatchCount(); j++)
						{
							// Each match pairs a master column with a detail column. The master
							// control is marked to be saved with default _AUTO, and the detail
							// control gets default _FILTER. A missing control is logged and that
							// match skipped; a missing master control also skips its detail
							// control.
							MFilterMatch mmatch = filter.getMatch(j);
							MControl mcontrol;
							String masterControlName = mmatch.getMaster();
							mcontrol = parent.getControl(masterControlName, 0);
							if(mcontrol == null)
								log.error("Cound not find master control " +
										masterControlName + " in table " +
										parent.getName() + " for child column " +
										child.getName() + "." + mmatch.getDetail());
							else
							{
								mcontrol.setSave(true);
								mcontrol.setDefaultValue("_AUTO");
								if(log.isDebugEnabled())
									log.debug("set:_AUTO and Save:" + filter.getMaster() + " for " + masterControlName);
								String detailControlName = mmatch.getDetail();
								mcontrol = child.getControl(detailControlName, 0);
								if(mcontrol == null)
									log.error("Cound not find detail control " +
										detailControlName + " in table " +
										child.getName() + " for master column " +
										parent.getName() + "." + mmatch.getMaster());
								else
								{
									mcontrol.setDefaultValue("_FILTER");
									if(log.isDebugEnabled())
										log.debug("set:_FILTER:" + child.getName() + " for " + detailControlName);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public String getInputChannel()
	{
		return inputChannel;
	}
	
	public void setInputChannel(String inputChannel)
	{
		this.inputChannel = inputChannel;
	}
	
	public int getJavaScriptFileCount()
	{
		if(jsFiles == null)
			return 0;
		return jsFiles.size();
	}
	
	public String getJavaScriptFile(int i)
	{
		// Returns null instead of failing when no file was ever added or after
		// deleteJavaScriptFiles.
		if(jsFiles == null)
			return null;
		return jsFiles.get(i);
	}
	
	public void addJavaScriptFile(String value)
	{
		if(jsFiles == null)
			jsFiles = new Vector<>();
		jsFiles.add(value);
	}

	/**
	 * Dropping the list makes the count zero; a later add starts a new list.
	 */
	public void deleteJavaScriptFiles()
	{
		jsFiles = null;
	}
	
	public int getCSSFileCount()
	{
		if(cssFiles == null)
			return 0;
		return cssFiles.size();
	}
	
	public String getCSSFile(int i)
	{
		if(cssFiles == null)
			return null;
		return cssFiles.get(i);
	}
	
	public void addCSSFile(String value)
	{
		if(cssFiles == null)
			cssFiles = new Vector<>();
		cssFiles.add(value);
	}

	public void deleteCSSFiles()
	{
		cssFiles = null;
	}

	public int getEventCount()
	{
		if(events == null)
			return 0;
		return events.size();
	}
	
	public MEvent getEvent(int i)
	{
		return events.get(i);
	}
	
	public void addEvent(MEvent event)
	{
		if(events == null)
			events = new Vector<>();
		events.add(event);
	}

	public void deleteEvents()
	{
		events = null;
	}

	public String getTitle()
	{
		return title;
	}
	
	public String getTitleKey()
	{
		return titleKey;
	}
	
	public boolean getTemplate()
	{
		return template;
	}
	
	public void setTemplate(boolean template)
	{
		this.template = template;
	}
	
	/**
	 * Only top-level tables are checked; report tables nested inside them are not consulted.
	 */
	public boolean isReport()
	{
		int tableCount = getTableCount();
		for(int i = 0; i < tableCount; i++)
		{
			MTable table = getTable(i);
			if(table.isReportTable())
				return true;
		}
		return false;
	}

	/**
	 * Does form contain expressions?
	 */
	public boolean hasExpressions()
	{
		// Like isReport, this looks only at top-level tables and stops at the first one with an
		// expression.
		int tableCount = getTableCount();
		for(int i = 0; i < tableCount; i++)
		{
			MTable table = getTable(i);
			if(table.getExpressionCount() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Any table suitable for graphical presentation ?
	 */
	public boolean hasPrintableTable()
	{
		// Decides whether expand adds export buttons; true as soon as any top-level table has
		// print enabled.
		int tableCount = getTableCount();
		for(int i = 0; i < tableCount; i++)
		{
			if(getTable(i).getPrint())
				return true;
		}
		return false;
	}

	@Override
	/**
	 * Overrides the MTablePackHolder method, which in case of MForm
	 * object is the MForm itself
	 */
	public MTablePack getTables()
	{
		return this;
	}

	/**
	 * Returns the server data writer class name. Default is
	 * cy.com.methodosit.common.jdbc.ServerDataWriter
	 * @return the serverWriterClass
	 */
	public String getServerWriterClass()
	{
		return serverWriterClass;
	}
	
	/**
	 * Sets the server data writer class name, which must extend
	 * cy.com.methodosit.common.ServerDataWriter.
	 * @param serverWriterClass the serverWriterClass to set
	 */
	public void setServerWriterClass(String serverWriterClass)
	{
		// Stored trimmed, because expand passes the value to Util.getInstance.
		this.serverWriterClass = serverWriterClass.trim();
	}
	
	/**
	 * Returns the Messages class for this MForm.
	 * @return the messagesClass
	 */
	public String getMessagesClass()
	{
		return messagesClass;
	}

	/**
	 * Sets the Messages class for this class. Default is 
	 * cy.com.methodosit.common.Message
	 * @param messagesClass the messagesClass to set
	 */
	public void setMessagesClass(String messagesClass)
	{
		// Stored trimmed, like the server writer class name.
		this.messagesClass = messagesClass.trim();;
	} 

	public String getValidatorClass()
	{
		return validatorClass;
	}
	
	/**
	 * Sets the Validator class for this class. Default is null
	 * @param validatorClass
	 */
	public void setValidatorClass(String validatorClass)
	{
		// Stored as given without trimming, unlike the two class names above, and it may stay
		// null.
		this.validatorClass = validatorClass;
	} 

	/**
	 * For internal use only
	 * @param title the title to set
	 */
	private void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Sets the title key for this form and looks up the title in the dictionary
	 * @param titleKey the dictionary key of the title
	 */
	public void setTitleKey(String titleKey)
	{
		this.titleKey = titleKey;
		// The title is resolved once here from the dictionary the form already holds; later
		// dictionary changes do not update it.
		title = dictionary.getString(titleKey);
	}
	
	public boolean getUseTab()
	{
		return useTab;
	}

	public void setUseTab(boolean useTab)
	{
		this.useTab = useTab;
	}

	public boolean getHasMenu()
	{
		return hasMenu;
	}


	public void setHasMenu(boolean hasMenu)
	{
		this.hasMenu = hasMenu;
	}

	public boolean getHasHeader()
	{
		return hasHeader;
	}

	public void setHasHeader(boolean hasHeader)
	{
		this.hasHeader = hasHeader;
	}
	
	public String getDictionaryFile()
	{
		return dictionaryFile;
	}

	public void setDictionaryFile(String dictionaryFile)
	{
		this.dictionaryFile = dictionaryFile;
	}


	public String getPageOrientation()
	{
		return pageOrientation;
	}

	public void setPageOrientation(String pageOrientation)
	{
		// Empty input is ignored, so the form keeps a non-empty value for setTableDefaults to
		// copy.
		if(!"".equals(pageOrientation))
			this.pageOrientation = pageOrientation;
	}

	public String getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(String pageSize)
	{
		if(!"".equals(pageSize))
			this.pageSize = pageSize;
	}
	
	public MControlTemplates getControlTemplates()
	{
		return controlTemplates;
	}

	public void setControlTemplates(MControlTemplates controlTemplates)
	{
		this.controlTemplates = controlTemplates;
	}
	
	public String getFormSource()
	{
		return formSource;
	}

	public void setFormSource(String formSource)
	{
		this.formSource = formSource;
	}

	public ClientData getClientData()
	{
		return clientData;
	}

	public void setClientData(ClientData clientData)
	{
		this.clientData = clientData;
	}

	public boolean getSaveContext()
	{
		return saveContext;
	}

	public void setSaveContext(boolean saveContext)
	{
		this.saveContext = saveContext;
	}

	public String getExtendsFile()
	{
		return extendsFile;
	}

	/**
	 * Used internally to handle master-details
	 * @param extendsFile
	 */
	public void setExtendsFile(String extendsFile)
	{
		this.extendsFile = extendsFile;
	}

	/**
	 * creates virtual tables that allow using templates
	 *
	 */
	private void createTemplateTables(Dictionary dictionary)
	{
		// useTab is set even when the template tables already exist and the method returns early.
		useTab = true;
		
		// Template tables already present?
		if(getTableByName("tlinks") != null)
			return;

		// tlinks is a virtual grid with one link per row, filled from the templates query below.
		MTable table = new MTable(dictionary);
		table.setVirtual(true);
		table.setFormat(MTable.Format.GRID);
		table.setColumnHeaders(false);
		table.setName("tlinks");
		table.setTabName("_top");
		table.setFunction(TableFunction.TEMPLATE);
		table.setTitleKey("existreport");
		table.setStyle("st");
		table.setExpandable(true);
		table.setColumns(1);
		table.setOrder(1);
		MRecordset rs = new MRecordset();
		rs.addArgument(new MArgument("", "_FILE", "t.url", "", "STRING", true));
		// The query concatenates into one url column a query string of the form
		// ?f=<url>&do=<token>&loadtid=<id>|<descr>, with the ampersands written XML-escaped;
		// t.descr is the second constructor argument.
		rs.addSelectString(new MRecordSelect("select concat('?f=',concat(t.url,concat('&amp;do=" +
				ActionType.TEMPLATE_LOAD.getToken() + "&amp;" +
						"loadtid" + "=',concat(t.id,concat('|',t.descr " +
								")))))" +
				" as url" +
				" from templates t", "t.descr"));
		table.setRecordset(rs);
		MControl control = new MControl(dictionary);
		control.setControlType(ControlType.link);
		control.setName("url");
		control.setDbname("url");
		control.setSize(120);
		control.fixDefaultValues();
		table.addControl(control);
		table.applyTransformations(this);
		addTable(table);

		// "t" table, for admins only
		table = new MTable(dictionary)
		{
			// Two tables named t are added, and their visibility tests on the session user level
			// "00" are opposite, so with client data at most one of them shows; without client
			// data both fall back to default visibility.
			@Override
			public boolean isVisible()
			{
				ClientData clientData = getClientData();
				if(clientData == null)
					return super.isVisible();
				else
					return "00".equals(clientData.getSessionData().getUserLevel());
			}
		};
		// This variant offers an editable template name, a delete control, a hidden template id
		// and save and save-as buttons.
		table.setVirtual(true);
		table.setFormat(MTable.Format.FORM);
		table.setName("t");
		table.setTabName("t");
		table.setFunction(TableFunction.TEMPLATE);
		table.setTitleKey("templates");
		table.setStyle("st");
		table.setExpandable(false);
		table.setColumns(2);
		table.setOrder(2);
		control = new MControl(dictionary);
		control.setControlType(ControlType.input);
		control.setLabelKey("templatename");
		control.setName("templatedescr");
		control.setDbname("templatedescr");
		control.setSize(30);
		control.setMaxLength(100);
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.delete);
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.hidden);
		control.setName("tid");
		control.setDbname("tid");
		control.fixDefaultValues();
		table.addControl(control);
		MControl button = new MControl(dictionary);
		button.setControlType(ControlType.button);
		button.setButtonType(ButtonType.SAVETEMPLATE);
		button.fixDefaultValues();
		table.addButton(button);
		button = new MControl(dictionary);
		button.setControlType(ControlType.button);
		button.setButtonType(ButtonType.SAVETEMPLATEAS);
		button.fixDefaultValues();
		table.addButton(button);
		table.applyTransformations(this);
		addTable(table);
		
		// "t" table, for all non-admin users
		table = new MTable(dictionary)
		{
			@Override
			public boolean isVisible()
			{
				ClientData clientData = getClientData();
				if(clientData == null)
					return super.isVisible();
				else
					return !"00".equals(clientData.getSessionData().getUserLevel());
			}
		};
		// This variant carries only a hidden template description, so it shows no save buttons.
		table.setVirtual(true);
		table.setFormat(MTable.Format.FORM);
		table.setName("t");
		table.setTabName("t");
		table.setFunction(TableFunction.TEMPLATE);
		table.setTitleKey("templates");
		table.setStyle("st");
		table.setExpandable(false);
		table.setColumns(2);
		table.setOrder(2);
		control = new MControl(dictionary);
		control.setControlType(ControlType.hidden);
		control.setName("templatedescr");
		control.setDbname("templatedescr");
		control.fixDefaultValues();
		table.addControl(control);
		table.applyTransformations(this);
		addTable(table);

		// "gparmd" table, for function-specific options
		table = new MTable(dictionary);
		// gparmd holds per-function layout options: function, report format, chart format,
		// orientation and column count, all select lists except the free-text column count.
		table.setVirtual(true);
		table.setFormat(MTable.Format.FORM);
		table.setName("gparmd");
		table.setFunction(TableFunction.TEMPLATE);
		table.setTitleKey("templates_layout");
		table.setStyle("st");
		table.setExpandable(false);
		table.setColumns(2);
		table.setOrder(3);
		control = new MControl(dictionary);
		control.setControlType(ControlType.selectlist);
		control.setLabelKey("rep_function");
		control.setName("function");
		control.setDbname("function");
		control.setSize(25);
		control.addOption(new MSelectOption(TableFunction.REPORT.name(), TableFunction.REPORT.name(), dictionary));
		control.addOption(new MSelectOption(TableFunction.CHART.name(), TableFunction.CHART.name(), dictionary));
		control.addOption(new MSelectOption(TableFunction.REPORT_CHART.name(), TableFunction.REPORT_CHART.name(), dictionary));
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.selectlist);
		control.setLabelKey("format_rep");
		control.setName("format");
		control.setDbname("format");
		control.setSize(15);
		control.addOption(new MSelectOption(MTable.Format.GRID.name(), MTable.Format.GRID.name(), dictionary));
		control.addOption(new MSelectOption(MTable.Format.FORM.name(), MTable.Format.FORM.name(), dictionary));
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.selectlist);
		control.setLabelKey("format_chart");
		control.setName("formatCHART");
		control.setDbname("formatCHART");
		control.setSize(15);
		control.addOption(new MSelectOption(MTable.ChartFormat.BAR.name(), MTable.ChartFormat.BAR.name(), dictionary));
		control.addOption(new MSelectOption(MTable.ChartFormat.PIE.name(), MTable.ChartFormat.PIE.name(), dictionary));
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.selectlist);
		control.setLabelKey("orient");
		control.setName("orient");
		control.setDbname("orient");
		control.setSize(18);
		// These option values match the strings the form uses for pageOrientation, such as its
		// PORTRAIT default.
		control.addOption(new MSelectOption("LANDSCAPE", "LANDSCAPE", dictionary));
		control.addOption(new MSelectOption("PORTRAIT", "PORTRAIT", dictionary));
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.input);
		control.setLabelKey("columns");
		control.setName("cols");
		control.setDbname("cols");
		control.setSize(5);
		control.setMaxLength(5);
		control.fixDefaultValues();
		table.addControl(control);
		table.applyTransformations(this);
		addTable(table);
	}

	/**
	 * Creates a MTableAlt that allows user to select columns / order
	 * and sorting.
	 * @param parentTable
	 * @param dictionary
	 */
	private void createColumnSelectionTable(MTable parentTable,
			Dictionary dictionary)
	{
		// Named "o" plus the parent's name, so orders gives oorders; an existing table with that
		// name stops creation, so repeated calls add nothing.
		String tableName = "o" + parentTable.getName();
		if(getTableByName(tableName) != null)
			return;
		MTableAlt table = new MTableAlt(dictionary);
		table.setVirtual(true);
		table.setFormat(MTable.Format.GRID);
		table.setFunction(TableFunction.OPTIONAL);
		table.setName(tableName);
		table.setTabName(tableName);
		table.setTitleKey("optselcols");
		table.setStyle("st");
		table.setExpandable(false);
		table.setColumns(6);
		table.setOrder(4);
		int controlCount = parentTable.getControlCount();
		int j=0;
		// For each optional parent control, two controls are appended at positions 0 and 1: a
		// read-only input holding the parent control's label key and a hidden field holding its
		// name.
		for(int i = 0; i < controlCount; i++)
		{
			if(parentTable.getControl(i, 0).getOptional())
			{
				// j counts optional controls only; a parent with 5 controls of which 2 are
				// optional yields 2 default records.
				j++;
				MControl control = new MControl(dictionary);
				control.setControlType(ControlType.input);
				control.setReadonly(true);
				control.setDataType("NLSSTRING");
				control.setName("columnname");
				control.setDbname("columnname");
				control.setLabelKey("optcolumn");
				control.setDefaultValue(parentTable.getControl(i, 0).getLabelKey());
				control.setSize(45);
				control.fixDefaultValues();
				table.append(control, 0);
				control = new MControl(dictionary);
				control.setControlType(ControlType.hidden);
				control.setName("column");
				control.setDbname("column");
				control.setDefaultValue(parentTable.getControl(i, 0).getName());
				control.fixDefaultValues();
				table.append(control, 1);
			}
		}
		// one default record per optional column
		table.setDefaultRecords(j);
		// Per-row controls follow: an include checkbox, a position, a sort position, a descending
		// checkbox and a group number; the position, sort and group inputs accept at most four
		// characters.
		MControl control = new MControl(dictionary);
		control.setControlType(ControlType.checkbox);
		control.setName("in");
		control.setDbname("in");
		control.setLabelKey("optinclude");
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.input);
		control.setName("pos");
		control.setDbname("pos");
		control.setLabelKey("optorder");
		control.setSize(4);
		control.setMaxLength(4);
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.input);
		control.setName("sort");
		control.setDbname("sort");
		control.setLabelKey("optsort");
		control.setSize(4);
		control.setMaxLength(4);
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.checkbox);
		control.setName("sortdir");
		control.setDbname("sortdir");
		control.setLabelKey("optdescending");
		control.fixDefaultValues();
		table.addControl(control);
		control = new MControl(dictionary);
		control.setControlType(ControlType.input);
		control.setName("group");
		control.setDbname("group");
		control.setLabelKey("optgroup");
		control.setSize(4);
		control.setMaxLength(4);
		control.fixDefaultValues();
		table.addControl(control);
		// Transformations run before addTable, as for the template tables, and this table's order
		// 4 places it after the template tables' orders 1 to 3.
		table.applyTransformations(this);
		addTable(table);
	}
}
