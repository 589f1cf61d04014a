package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Base class for all items output in the generated HTML
 *
 */
abstract class Item {
	private static final Logger log = Logger.getLogger(Item.class);
	
	// Name and value of the input field
	private String name = "";
	/**
	 * Never null: setValue maps null to empty, so callers can take its length without a check.
	 */
	private String value = "";

	// Size of the input field
	private int size = 0;

	// TabIndex of the input field
	private int tabIndex = 0;

	// Width of the body td containing this field
	private int columnSpan = 1;

	// Height of the body tr containing this field
	private int rowSpan = 1;
	
	// Style to use in classes
	private String style = "";
	private String boxStyle = "";
	
	// If the control is active for changes
	private boolean readOnly = false;
	
	// If the control has to be completed before updating
	protected boolean mandatory = false;
	
	// If the mandatory marking sign is visible
	private boolean mandatoryVisible = true;

	// Associated events
	private HashMap<String,ArrayList<String>> events;
	
	private String validationMask;
	private String displayMask;
	
	/**
	 * Mandatory marker, a non-breaking space and an asterisk, written after an input's tag.
	 */
	final static public String MMARK = "&nbsp;*";
	
	/**
	 * @param out
	 * @throws IOException 
	 */
	public abstract void generate(Writer out, Writer js) throws IOException ;

	/**
	 * Flushes any items not yet sent
	 * 
	 * @param out
	 * @param js
	 */
	public void flush(Writer out, Writer js) {
		// A plain item has nothing pending, so a flush writes all of it. IO errors are logged, not
		// thrown.
		try {
			generate(out, js);
		} catch (IOException e) {
			log.error(e.toString(), e);
		}

	}
	
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = (value == null ? "" : value);
	}

	/**
	 * @return the value as a string ready for output HTML
	 */
	public String getHTMLValue() {
		return Convert.toHTMLString(value);
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param tabIndex the tabIndex to set
	 */
	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	/**
	 * @return the tabIndex
	 */
	public int getTabIndex() {
		return tabIndex;
	}
	
	/**
	 * @param style the style to set if not empty
	 */
	public void setStyle(String style) {
		// Null or empty keeps the current style, so a style cannot be cleared here. Use addStyle
		// to extend it.
		if (style==null || "".equals(style))
			return;	
		this.style = style;
	}

	/**
	 * Extend an existing style
	 * 
	 * @param style the style to append
	 */
	public void addStyle(String style) {
		// Joins with a space. For example, style "a" plus "b" gives "a b".
		if (this.style==null || "".equals(this.style))
			this.style = style;	
		else
			this.style += " " + style;
	}
	
	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * @return boxStyle
	 */
	public String getBoxStyle() {
		return boxStyle;
	}

	/**
	 * @param boxStyle The style string to apply to the surrounding box
	 */
	public void setBoxStyle(String boxStyle) {
		this.boxStyle = boxStyle;
	}
	
	/**
	 * @param readOnly the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the mask
	 */
	public String getValidationMask() {
		return validationMask;
	}
	
	/**
	 * @return the mask
	 */
	public String getDisplayMask() {
		return displayMask;
	}
	
	/**
	 * @return the mandatory
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * @param mandatory the mandatory to set
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		
		// Setting false later does not remove an m(this) hook that was already added.
		if (mandatory)
			addEvent("onchange","m(this)");
	}
		
	/**
	 * @param mask to set
	 */
	public void setMask(String validationMask, String displayMask) {
		this.validationMask = validationMask;
		this.displayMask = displayMask;

		// Both masks are embedded in single quotes inside the handler.
		if(!"".equals(validationMask))
			addEvent("onchange","tmask(this,'"+ validationMask + "','" + displayMask + "')");
	}
	
	/**
	 * @return the mandatoryVisible
	 */
	public boolean isMandatoryVisible() {
		// The marker shows only when mandatoryVisible is set, the item is mandatory and it is not
		// read-only.
		return mandatoryVisible && mandatory && !readOnly;
	}

	/**
	 * Set this to false if the input is not to be marked by an *
	 * 
	 * @param mandatoryVisible the mandatoryVisible to set
	 */
	public void setMandatoryVisible(boolean mandatoryVisible) {
		this.mandatoryVisible = mandatoryVisible;
	}
	
	/**
	 * @param columnSpan the columnSpan to set
	 */
	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}

	/**
	 * @return the columnSpan
	 */
	public int getColumnSpan() {
		return columnSpan;
	}

	
	/**
	 * @return the rowSpan
	 */
	public int getRowSpan() {
		return rowSpan;
	}

	/**
	 * @param rowSpan the rowSpan to set
	 */
	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}
	
	
	/**
	 * Inserts an event to the specified position
	 * 
	 * @param event e.g. "onkeyup"
	 * @param function e.g. "clean(this,'str')"
	 * @param position e.g. 0
	 */
	public void insertEvent(String event, String function, int position) {
		if(events==null)
			events = new HashMap<String,ArrayList<String>>();

		ArrayList<String> functions = events.get(event);
		if (functions==null) {
			functions = new ArrayList<String>();
			events.put(event, functions);
		}
		// The position must lie within 0 and the current count for that event, or ArrayList.add
		// throws IndexOutOfBoundsException.
		functions.add(position, function);
	}
	
	/**
	 * Adds an event to the array
	 * 
	 * @param event e.g. "onkeyup"
	 * @param function e.g. "clean(this,'str')"
	 */
	public void addEvent(String event, String function) {
		if(events==null)
			events = new HashMap<String,ArrayList<String>>();

		ArrayList<String> functions = events.get(event);
		if (functions==null) {
			functions = new ArrayList<String>();
			events.put(event, functions);
		}
		// Duplicates are kept, so adding the same function twice writes it twice.
		functions.add(function);
	}
	
	/**
	 * Copies the events of another item into this one
	 * 
	 * @param fromItem item whose events are added
	 */
	public void addEvents(Item fromItem) {
		if(fromItem.events==null)
			return;
		
		if(events==null)
			events = new HashMap<String,ArrayList<String>>();
		
		// Append to the existing functions of each event
		for (String event : fromItem.events.keySet()) 
		{
			// The other item's functions go after this item's own. They are copied into this
			// item's list, so the two items do not share a list.
			ArrayList<String> functions = events.get(event);
			if (functions==null)
				functions = new ArrayList<String>();
			functions.addAll(fromItem.events.get(event));
			events.put(event, functions);
		}
	}

	/**
	 * Checks whether this item has an event defined
	 * @param event
	 * @return true if event defined, false otherwise
	 */
	public boolean hasEvent(String event) {
		// An event stays defined after removeEvent empties its list, because the empty list is
		// kept.
		if(events==null)
			return false;
		ArrayList<String> functions = events.get(event);
		return functions!=null;
	}
	
	/**
	 * Removes an event/function pair from the array
	 * 
	 * @param event
	 * @param function
	 */
	public void removeEvent(String event, String function) {
		if(events==null)
			return;

		ArrayList<String> functions = events.get(event);
		if (functions==null)
			return;

		functions.remove(function);
	}
	
	/**
	 * Writes the events defined to the output stream
	 * 
	 * @param out
	 */
	protected final void generateEvents(Writer out) {
		if (events==null)
			return;
		
		try {
			// Each event becomes one attribute, with its functions joined by an escaped &&. For
			// example, m(this) and tmask(...) give onchange="m(this)&amp;&amp;tmask(...)". HashMap
			// order means the attribute order is not fixed.
			for (String event : events.keySet()) {
				ArrayList<String> functions = events.get(event);

				out.write(" ");
				out.write(event);
				out.write("=\"");
				int size = functions.size();
				for (int i=0; i<size; i++) {
					out.write(functions.get(i));
					if (i+1 < size)
						out.write("&amp;&amp;");
				}
				out.write("\" ");
			}
		} catch (IOException e) {
			log.error(e.toString(), e);
		}
	}

	/**
	 * @return true if the item flush currently completed
	 */
	protected boolean isComplete() {
		// Plain items are always complete. FlushableItemContainer overrides this.
		return true;
	}

	/**
	 * @param complete
	 */
	protected void setComplete(boolean complete) {
	}

	protected void dumpToLog(String prefix) {
		log.error(prefix+ getClass().getSimpleName()+ " " + (getName()==null? "": getName()));
	}
}
