/*
 * Turns XML control elements into MControl objects and writes MControl objects back out as XML
 * elements. createControl is the entry point for reading. It resolves a template element by its
 * tname against a pack of default controls, then either merges the element into a clone of that
 * template or builds it on its own with a link back to it. Any other element is built from
 * scratch. generate reverses the process, and for template-based controls it relies on that base
 * link to write only the attributes that differ from the template. getChildText supplies the
 * nested text used for select and search strings.
 */
package cy.com.methodosit.common.Meta.XML;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MControlPack;
import cy.com.methodosit.common.Meta.MEvent;
import cy.com.methodosit.common.Meta.MSelectOption;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and a shared logger, with no per-instance state, so the methods are
 * called without creating a builder.
 */
public class MControlBuilder {

	/**
	 * Receives the errors for unresolvable templates and failed writes; none of these are thrown
	 * to callers.
	 */
	private final static Logger log = Logger.getLogger(MControlBuilder.class.getName());
	/**
	 * 	Create a control
	 * 
	 *	 @param element --> Xml data for creating the control
	 *	 @return a newly created control
	 */	
	public static MControl createControl(Element element, MControlPack defaultControls, boolean expand, Dictionary dictionary) {
		// Stays null when a template element has no tname or names a template absent from
		// defaultControls; both cases are only logged, so callers must check the returned value
		// for null.
		MControl control = null;
		
		// A template element is recognised by its tag name equalling the template enum constant's
		// name; defaultControls is dereferenced only on this path.
		if (ControlType.template.name().equals(element.getTagName())) {
			String tname = element.getAttribute("tname");
			// DOM getAttribute returns an empty string rather than null for a missing attribute,
			// which is why emptiness is the test here and throughout this class.
			if ("".equals(tname)) {
				log.error("Template without tname found.");
			} else {
				MControl baseControl = defaultControls.getControl(tname);
				if (baseControl == null) {
					log.error("Template " + tname + " does not exist.");
				} else {
					if (expand) {
						// Expanded mode copies the whole template and then overlays only the
						// attributes present on the element, so the result carries every template
						// setting without needing the template afterwards.
						control = (MControl) baseControl.clone();
						extendFromElement(control, element, dictionary);
					} else {
						// Unexpanded mode keeps only the element's own values and skips
						// fixDefaultValues; it records the template so generate can later compare
						// against it and write just the differences.
						control = build(element, false, dictionary);
						control.setBaseControl(baseControl);
					}
				}
			}
		} else {
			// Non-template elements pass the expand flag straight through, so fixDefaultValues
			// runs only when expand is true.
			control = build(element, expand, dictionary);
		}
		
		return control;
	}

	/**
	 * 	Build a control
	 * 
	 *	 @param controlEl --> Xml data for creating the control
	 *	 @param expand --> if true, data are merged with default ones
	 *	 @return a new control built from XML data
	 */	

	private static MControl build(Element controlEl, boolean expand, Dictionary dictionary) {

		// Every attribute is read directly from the element, so an absent one yields the empty
		// string or the numeric default given here, never a value inherited from elsewhere.
		MControl control = new MControl(dictionary);
		
		control.setControlType(controlEl.getTagName());
		control.setName(controlEl.getAttribute("name"));
		control.setTName(controlEl.getAttribute("tname"));
		control.setDictionary(dictionary);
		// The type attribute is interpreted by control kind: it becomes the button type for
		// buttons and the data type for every other kind.
		if (ControlType.button == control.getControlType()) {
			control.setButtonType(controlEl.getAttribute("type"));
			control.setIcon(controlEl.getAttribute("icon"));
		} else {
			control.setDataType(controlEl.getAttribute("type"));
		}
		control.setDbname(controlEl.getAttribute("dbname"));
		control.setSave(Convert.toBoolean(controlEl.getAttribute("save")));
		control.setOptional(Convert.toBoolean(controlEl.getAttribute("optional")));
		// updatable is the only flag read with an explicit default of true; save, optional, group,
		// mandatory and readonly use the single-argument Convert.toBoolean.
		control.setUpdatable(Convert.toBoolean(controlEl.getAttribute("updatable"), true));
		control.setGroup(Convert.toBoolean(controlEl.getAttribute("group")));
		control.setLabelKey(controlEl.getAttribute("label"));
		control.setHelpKey(controlEl.getAttribute("help"));
		control.setStyle(controlEl.getAttribute("style"));
		control.setLabelStyle(controlEl.getAttribute("labelStyle"));
		control.setBoxStyle(controlEl.getAttribute("boxStyle"));
		control.setDefaultValue(controlEl.getAttribute("default"));
		// Numeric attributes go through Convert.toCodeInt with a fallback. order falls back to 0,
		// and size, spans, maxLength, digit counts, rows and cols fall back to -1. generate writes
		// those values only when they are above zero, or above one for spans, so -1 acts as unset.
		control.setOrder(Convert.toCodeInt(controlEl.getAttribute("order"), 0));
		control.setSize(Convert.toCodeInt(controlEl.getAttribute("size"), -1));
		control.setColumnSpan(Convert.toCodeInt(controlEl.getAttribute("columnSpan"), -1));
		control.setRowSpan(Convert.toCodeInt(controlEl.getAttribute("rowSpan"), -1));
		control.setTrailer(controlEl.getAttribute("trailer"));
		control.setMaxLength(Convert.toCodeInt(controlEl.getAttribute("maxLength"), -1));
		control.setMandatory(Convert.toBoolean(controlEl.getAttribute("mandatory")));
		control.setReadonly(Convert.toBoolean(controlEl.getAttribute("readonly")));
		// print defaults to true: an absent or empty attribute is mapped to true here instead of
		// being passed to Convert.toBoolean.
		String print = controlEl.getAttribute("print");
		if ("".equals(print)) {
			control.setPrint(true);
		} else {
			control.setPrint(Convert.toBoolean(print));
		}
		control.setMinValue(controlEl.getAttribute("minValue"));
		control.setMaxValue(controlEl.getAttribute("maxValue"));
		control.setMaxDigits(Convert.toCodeInt(controlEl.getAttribute("maxDigits"), -1));
		control.setMinDigits(Convert.toCodeInt(controlEl.getAttribute("minDigits"), -1));
		control.setDisplayMask(controlEl.getAttribute("displayMask"));
		control.setValidationMask(controlEl.getAttribute("validationMask"));
		control.setRows(Convert.toCodeInt(controlEl.getAttribute("rows"), -1));
		control.setCols(Convert.toCodeInt(controlEl.getAttribute("cols"), -1));
		control.setBaseURL(controlEl.getAttribute("baseURL"));
		control.setTarget(controlEl.getAttribute("target"));
		// selectString and searchString come from child element text, not attributes, and are
		// trimmed by getChildText; an absent child gives an empty string.
		control.setSelectString(getChildText(controlEl, "selectString"));
		control.setSearchString(getChildText(controlEl, "searchString"));
		control.setCodeColumn(controlEl.getAttribute("codeColumn"));
		control.setLabelColumn(controlEl.getAttribute("labelColumn"));
		control.setExtraControls(controlEl.getAttribute("extraControls"));
		control.setSearchControl(controlEl.getAttribute("searchControl"));
		control.setExtraSearchControls(controlEl.getAttribute("extraSearchControls"));
		control.setMaster(controlEl.getAttribute("master"));
		control.setMasterIsGlobal(Convert.toBoolean(controlEl.getAttribute("masterIsGlobal")));
		control.setSelectModelClass(controlEl.getAttribute("selectModelClass"));
		control.setURL(controlEl.getAttribute("URL"));

		// getElementsByTagName matches all descendants in document order, not only direct
		// children, so each event element anywhere under this control is added, in that order.
		NodeList eventNodes = controlEl.getElementsByTagName("event");
		int eventsLength = eventNodes.getLength();
		if (eventsLength > 0) {
			for (int i = 0; i < eventsLength; i++) {
				Element eventEl = (Element) eventNodes.item(i);
				control.addEvent(new MEvent(eventEl.getAttribute("name"), eventEl.getAttribute("script")));
			}
		}
		// Options are gathered the same way, and each MSelectOption receives the dictionary along
		// with its code and label.
		NodeList optionNodes = controlEl.getElementsByTagName("option");
		int optionsLength = optionNodes.getLength();
		if (optionsLength > 0) {
			for (int i = 0; i < optionsLength; i++) {
				Element optionEl = (Element) optionNodes.item(i);
				control.addOption(new MSelectOption(optionEl.getAttribute("code"), optionEl.getAttribute("label"), dictionary));
			}
		}
		// Skipped when expand is false, as createControl does for template elements, leaving the
		// fields exactly as read from the element.
		if (expand) {
			// if not template, fix default values
			control.fixDefaultValues();
		}
	
		return control;
	}

	/**
	 * Overlays an element onto an existing control, in createControl a clone of a template. Each
	 * string attribute goes through Convert.ifempty with the control's current value as the second
	 * argument. Each number or flag goes through a converter whose fallback is the current value,
	 * so attributes absent from the element leave the control's settings in place. Unlike build,
	 * it never sets the control type, tname or dictionary.
	 */
	public static void extendFromElement(MControl control, Element controlEl, Dictionary dictionary) {
		control.setName(Convert.ifempty(controlEl.getAttribute("name"), control.getName()));
		if (ControlType.button == control.getControlType()) {
			// The current button type is passed back as its enum name, the same string form the
			// attribute itself would carry.
			control.setButtonType(Convert.ifempty(controlEl.getAttribute("type"), control.getButtonType().name()));
			control.setIcon(Convert.ifempty(controlEl.getAttribute("icon"), control.getIcon()));
		} else {
			control.setDataType(Convert.ifempty(controlEl.getAttribute("type"), control.getDataType()));
		}
		control.setDbname(Convert.ifempty(controlEl.getAttribute("dbname"), control.getDbname()));
		control.setLabelKey(Convert.ifempty(controlEl.getAttribute("label"), control.getLabelKey()));
		control.setHelpKey(Convert.ifempty(controlEl.getAttribute("help"), control.getHelpKey()));
		control.setStyle(Convert.ifempty(controlEl.getAttribute("style"), control.getStyle()));
		control.setLabelStyle(Convert.ifempty(controlEl.getAttribute("labelStyle"), control.getLabelStyle()));
		control.setBoxStyle(Convert.ifempty(controlEl.getAttribute("boxStyle"), control.getBoxStyle()));
		control.setDefaultValue(Convert.ifempty(controlEl.getAttribute("default"), control.getDefaultValue()));
		control.setOrder(Convert.toCodeInt(controlEl.getAttribute("order"), control.getOrder()));
		control.setSize(Convert.toCodeInt(controlEl.getAttribute("size"), control.getSize()));
		control.setRowSpan(Convert.toCodeInt(controlEl.getAttribute("rowSpan"), control.getRowSpan()));
		control.setColumnSpan(Convert.toCodeInt(controlEl.getAttribute("columnSpan"), control.getColumnSpan()));
		control.setTrailer(Convert.ifempty(controlEl.getAttribute("trailer"), control.getTrailer()));
		control.setMaxLength(Convert.toCodeInt(controlEl.getAttribute("maxLength"), control.getMaxLength()));
		control.setMaxDigits(Convert.toCodeInt(controlEl.getAttribute("maxDigits"), control.getMaxDigits()));
		control.setMinDigits(Convert.toCodeInt(controlEl.getAttribute("minDigits"), control.getMinDigits()));
		control.setMandatory(Convert.toBoolean(controlEl.getAttribute("mandatory"), control.getMandatory()));
		control.setReadonly(Convert.toBoolean(controlEl.getAttribute("readonly"), control.getReadonly()));
		control.setPrint(Convert.toBoolean(controlEl.getAttribute("print"), control.getPrint()));
		control.setSelectModelClass(Convert.ifempty(controlEl.getAttribute("selectModelClass"), control.getSelectModelClass()));
		// Only a non-empty minValue or maxValue replaces the current bound; an absent one leaves
		// the existing bound untouched.
		String attributeValue = controlEl.getAttribute("minValue");
		if (!"".equals(attributeValue)) {
			control.setMinValue(attributeValue);
		}
		attributeValue = controlEl.getAttribute("maxValue");
		if (!"".equals(attributeValue)) {
			control.setMaxValue(attributeValue);
		}
		control.setDisplayMask(Convert.ifempty(controlEl.getAttribute("displayMask"), control.getDisplayMask()));
		control.setValidationMask(Convert.ifempty(controlEl.getAttribute("validationMask"), control.getValidationMask()));
		control.setRows(Convert.toCodeInt(controlEl.getAttribute("rows"), control.getRows()));
		control.setCols(Convert.toCodeInt(controlEl.getAttribute("cols"), control.getCols()));
		control.setBaseURL(Convert.ifempty(controlEl.getAttribute("baseURL"), control.getBaseURL()));
		control.setTarget(Convert.ifempty(controlEl.getAttribute("target"), control.getTarget()));
		control.setSelectString(Convert.ifempty(getChildText(controlEl, "selectString"), control.getSelectString()));
		control.setSearchString(Convert.ifempty(getChildText(controlEl, "searchString"), control.getSearchString()));
		control.setCodeColumn(Convert.ifempty(controlEl.getAttribute("codeColumn"), control.getCodeColumn()));
		control.setLabelColumn(Convert.ifempty(controlEl.getAttribute("labelColumn"), control.getLabelColumn()));
		control.setExtraControls(Convert.ifempty(controlEl.getAttribute("extraControls"), control.getExtraControls()));
		control.setSearchControl(Convert.ifempty(controlEl.getAttribute("searchControl"), control.getSearchControl()));
		control.setExtraSearchControls(Convert.ifempty(controlEl.getAttribute("extraSearchControls"), control.getExtraSearchControls()));
		control.setMaster(Convert.ifempty(controlEl.getAttribute("master"), control.getMaster()));
		// masterIsGlobal is guarded the same way, so an absent attribute keeps the current flag
		// instead of being converted from an empty string.
		attributeValue = controlEl.getAttribute("masterIsGlobal");
		if (!"".equals(attributeValue)) {
			control.setMasterIsGlobal(Convert.toBoolean(attributeValue));
		}
		control.setURL(Convert.ifempty(controlEl.getAttribute("URL"), control.getURL()));

		// Events and options from the element are appended after any entries the control already
		// holds; none are removed or replaced here.
		NodeList eventNodes = controlEl.getElementsByTagName("event");
		int eventsLength = eventNodes.getLength();
		if (eventsLength > 0) {
			for (int i = 0; i < eventsLength; i++) {
				Element eventEl = (Element) eventNodes.item(i);
				control.addEvent(new MEvent(eventEl.getAttribute("name"), eventEl.getAttribute("script")));
			}
		}
		NodeList optionNodes = controlEl.getElementsByTagName("option");
		int optionsLength = optionNodes.getLength();
		if (optionsLength > 0) {
			for (int i = 0; i < optionsLength; i++) {
				Element optionEl = (Element) optionNodes.item(i);
				control.addOption(new MSelectOption(optionEl.getAttribute("code"), optionEl.getAttribute("label"), dictionary));
			}
		}
		// updatable is likewise changed only when the attribute is present, so a template's false
		// survives an element that omits it.
		attributeValue = controlEl.getAttribute("updatable");
		if (!"".equals(attributeValue)) {
			control.setUpdatable(Convert.toBoolean(attributeValue));
		}
		control.setSave(Convert.toBoolean(controlEl.getAttribute("save"), control.getSave()));
		control.setOptional(Convert.toBoolean(controlEl.getAttribute("optional"), control.getOptional()));
		control.setGroup(Convert.toBoolean(controlEl.getAttribute("group"), control.getGroup()));
		// Defaults are fixed last, after every attribute, event and option has been applied, so
		// the adjustment sees the fully merged control.
		control.fixDefaultValues();
	}

	/**
	 * 	Output the control data to XML file
	 * 
	 *	@param control --> control to output
	 *	@param out --> XML file where information should be put
	 *	@param expanded --> if true, the "order" attribute is always written
	 */
	static void generate(MControl control, BufferedWriter out, boolean expanded) {
		// Becomes true once the opening tag has been closed with '>', which makes the method end
		// with a separate closing tag instead of '/>'. It is set for types that reach the
		// innermost branch below and for any control with events.
		boolean needsEndtag = false;
		
		// Only the template branch reads baseControl, and it calls methods on it without a null
		// check, so template-type controls need a base control, as createControl sets when expand
		// is false.
		MControl baseControl = control.getBaseControl(); 

		try {
			// Each control element starts on a new line indented three tabs; its child elements
			// are indented four.
			out.write("\n\t\t\t<");
			if (control.getControlType() != null) {
				out.write(control.getControlType().name());
			}
			// output "order" in expanded version or when it is set
			if (expanded || control.getOrder() > 0) {
				// For example, order 0 is omitted in a compact write but written as order="0" when
				// expanded is true, while order 5 is written either way.
				out.write(" order=\"" + control.getOrder() + "\"");
			}

			// The line, space and delete types write nothing beyond order and a positive size.
			if (ControlType.line == control.getControlType() || ControlType.space == control.getControlType()
					|| ControlType.delete == control.getControlType()) {
				if (control.getSize() > 0)
					out.write(" size=\"" + control.getSize() + "\"");
			} else {
				if (ControlType.button == control.getControlType()) {
					// Buttons always write their type. name and label are skipped when they equal
					// the data type, and icon is skipped when it equals the name.
					out.write(" type=\"" + control.getButtonType().name() + "\"");
					if (control.getName() != null && !control.getName().equals("") && !control.getName().equals(control.getDataType())) {
						out.write(" name=\"" + control.getName() + "\"");
					}
					if (control.getIcon() != null && !control.getIcon().equals("") && !control.getIcon().equals(control.getName())) {
						out.write(" icon=\"" + control.getIcon() + "\"");
					}
					if (control.getLabelKey() != null && !control.getLabelKey().equals("") && !control.getLabelKey().equals(control.getDataType())) {
						out.write(" label=\"" + control.getLabelKey() + "\"");
					}
					if (control.getHelpKey() != null && !control.getHelpKey().equals("") ) {
						out.write(" help=\"" + control.getHelpKey() + "\"");
					}
					if (control.getCodeColumn() != null && !control.getCodeColumn().equals("")) {
						out.write(" codeColumn=\"" + control.getCodeColumn() + "\"");
					}
					if (control.getLabelColumn() != null && !control.getLabelColumn().equals("")) {
						out.write(" labelColumn=\"" + control.getLabelColumn() + "\"");
					}
					// For buttons an extraControls or extraSearchControls value of "[]" counts as
					// empty, whereas the grabber branch below tests these for the empty string.
					if (control.getExtraControls() != null && !control.getExtraControls().equals("[]")) {
						out.write(" extraControls=\"" + control.getExtraControls() + "\"");
					}
					if (control.getExtraSearchControls() != null && !control.getExtraSearchControls().equals("[]")) {
						out.write(" extraSearchControls=\"" + control.getExtraSearchControls() + "\"");
					}
					if (control.getURL() != null && !control.getURL().equals("")) {
						out.write(" URL=\"" + control.getURL() + "\"");
					}
				} else if (ControlType.template == control.getControlType()) {
					// Each attribute here is written only when it differs from the base control
					// and is set. For example, a base readonly of false with a control readonly of
					// true writes readonly="true". The reverse case writes nothing, because
					// readonly is only ever written as true here.
					out.write(" tname=\"" + control.getTName() + "\"");
					
					// For controls based on templates, we output only the attributes that are different than the ones of their template. 
					if (!baseControl.getName().equals(control.getName()) && !"".equals(control.getName()) && !control.getName().equals(control.getTName())) {
						out.write(" name=\"" + control.getName() + "\"");
					}
					// dbname is also omitted when it equals the template name, as name is above.
					if (!baseControl.getDbname().equals(control.getDbname()) && !"".equals(control.getDbname()) && !(control.getTName().equals(control.getDbname()))) {
						out.write(" dbname=\"" + control.getDbname() + "\"");
					}
					if (!baseControl.getDataType().equals(control.getDataType()) && control.getDataType() != null && !control.getDataType().equals("") ) {
						out.write(" type=\"" + control
								.getDataType() + "\"");
					}
					if (!baseControl.getLabelKey().equals(control.getLabelKey()) && control.getLabelKey() != null && !control.getLabelKey().equals("")) {
						out.write(" label=\"" + control.getLabelKey() + "\"");
					}
					if (baseControl.getReadonly() != control.getReadonly() && control.getReadonly()) {
						out.write(" readonly=\"" + control.getReadonly() + "\"");
					}
					// print, save and group are written on a difference in either direction.
					// readonly, mandatory and optional are written only when turned on, and
					// updatable only when turned off.
					if (baseControl.getPrint() != control.getPrint()) {
						out.write(" print=\"" + control.getPrint() + "\"");
					}
					if (baseControl.getMandatory() != control.getMandatory() && control.getMandatory()) {
						out.write(" mandatory=\"" + control.getMandatory() + "\"");
					}
					if (baseControl.getSave() != control.getSave()) {
						out.write(" save=\"" + control.getSave() + "\"");
					}
					if (baseControl.getOptional() != control.getOptional() && control.getOptional()) {
						out.write(" optional=\"" + control.getOptional() + "\"");
					}
					if (baseControl.getUpdatable() != control.getUpdatable() && !control.getUpdatable()) {
						out.write(" updatable=\"" + control.getUpdatable() + "\"");
					}
					if (baseControl.getGroup() != control.getGroup()) {
						out.write(" group=\"" + control.getGroup() + "\"");
					}
					if (!baseControl.getDefaultValue().equals(control.getDefaultValue()) && control.getDefaultValue() != null && !control.getDefaultValue().equals("")) {
						out.write(" default=\"" + control.getDefaultValue() + "\"");
					}
					if (!baseControl.getTrailer().equals(control.getTrailer()) && control.getTrailer() != null && !control.getTrailer().equals("")) {
						out.write(" trailer=\"" + control.getTrailer() + "\"");
					}
					if (!baseControl.getHelpKey().equals(control.getHelpKey()) && control.getHelpKey() != null && !"".equals(control.getHelpKey())) {
						out.write(" help=\"" + control.getHelpKey() + "\"");
					}
					
					// Numeric overrides need both a difference and a positive value. A control
					// whose span is -1 never writes it, even when the template's span is 3.
					if (baseControl.getColumnSpan() != control.getColumnSpan() && control.getColumnSpan() > 0) {
						out.write(" columnSpan=\"" + control.getColumnSpan() + "\"");
					}
					if (baseControl.getRowSpan() != control.getRowSpan() && control.getRowSpan() > 0) {
						out.write(" rowSpan=\"" + control.getRowSpan() + "\"");
					}
					if (baseControl.getSize() != control.getSize() && control.getSize() > 0) {
						out.write(" size=\"" + control.getSize() + "\"");
					}
					if (baseControl.getMaxLength() != control.getMaxLength() && control.getMaxLength() > 0) {
						out.write(" maxLength=\"" + control.getMaxLength() + "\"");
					}
					// A bound is written when the control has a check that the template lacks or
					// that uses another value; an identical bound on both is omitted.
					if (control.hasMinCheck() && !(baseControl.hasMinCheck() && baseControl.getMinValue().equals(control.getMinValue()))) {
						out.write(" minValue=\"" + control.getMinValue() + "\"");
					}
					if (control.hasMaxCheck() && !(baseControl.hasMaxCheck() && baseControl.getMaxValue().equals(control.getMaxValue()))) {
						out.write(" maxValue=\"" + control.getMaxValue() + "\"");
					}
					if (baseControl.getRows() != control.getRows() && control.getRows() > 0) {
						out.write(" rows=\"" + control.getRows() + "\"");
					}
					if (baseControl.getCols() != control.getCols() && control.getCols() > 0) {
						out.write(" cols=\"" + control.getCols() + "\"");
					}
					// selectModelClass is written when the control has a non-empty one that
					// differs from the template's.
					if (!"".equals(control.getSelectModelClass()) && !baseControl.getSelectModelClass().equals(control.getSelectModelClass())) {
						out.write(" selectModelClass=\"" + control.getSelectModelClass() + "\"");
					}
				} else {
					// Plain controls always write name; other attributes are written only when
					// they differ from what build would read for an absent attribute. That means
					// dbname when it is not the name, type when it is not STRING, save, optional
					// and group when true, and updatable when false.
					out.write(" name=\"" + control.getName() + "\"");
					if (!"".equals(control.getDbname()) && !control.getName().equals(control.getDbname())) {
						out.write(" dbname=\"" + control.getDbname() + "\"");
					}
					if (control.getDataType() != null && !control.getDataType().equals("") && !"STRING".equals(control.getDataType())) {
						out.write(" type=\"" + control
								.getDataType() + "\"");
					}
					if (control.getDefaultValue() != null && !control.getDefaultValue().equals("")) {
						out.write(" default=\"" + control.getDefaultValue() + "\"");
					}
					if (control.getValidationMask() != null && !control.getValidationMask().equals("")) {
						out.write(" validationMask=\"" + control.getValidationMask() + "\"");
					}
					if (control.getSave()) {
						out.write(" save=\"" + control.getSave() + "\"");
					}
					if (control.getOptional()) {
						out.write(" optional=\"" + control.getOptional() + "\"");
					}
					if (!control.getUpdatable()) {
						out.write(" updatable=\"" + control.getUpdatable() + "\"");
					}
					if (control.getGroup()) {
						out.write(" group=\"" + control.getGroup() + "\"");
					}

					// Spans are written only above 1, so both build's -1 default and an explicit
					// single span are omitted.
					if (control.getColumnSpan() > 1) {
						out.write(" columnSpan=\"" + control.getColumnSpan() + "\"");
					}
					if (control.getRowSpan() > 1) {
						out.write(" rowSpan=\"" + control.getRowSpan() + "\"");
					}

					// Hidden controls stop after the common attributes, so they write no label or
					// style, and they self-close unless they have events.
					if (ControlType.hidden != control.getControlType()) {
						if (control.getLabelKey() != null && !control.getLabelKey().equals("")) {
							out.write(" label=\"" + control.getLabelKey() + "\"");
						}
						if (control.getHelpKey() != null && !"".equals(control.getHelpKey()) ) {
							out.write(" help=\"" + control.getHelpKey() + "\"");
						}
						if (control.getStyle() != null && !control.getStyle().equals("")) {
							out.write(" style=\"" + control.getStyle() + "\"");
						}
						if (control.getBoxStyle() != null && !control.getBoxStyle().equals("")) {
							out.write(" boxStyle=\"" + control.getBoxStyle() + "\"");
						}
						if (control.getLabelStyle() != null && !control.getLabelStyle().equals("")) {
							out.write(" labelStyle=\"" + control.getLabelStyle() + "\"");
						}
						// Links write only their URL attributes and size; baseURL passes through
						// Convert.toXMLString, while target is written as is.
						if (ControlType.link == control.getControlType()) {
							if (control.getBaseURL() != null && !control.getBaseURL().equals("")) {
								out.write(" baseURL=\"" +  Convert.toXMLString(control.getBaseURL()) + "\"");
							}
							if (control.getTarget() != null && !control.getTarget().equals("")) {
								out.write(" target=\"" + control.getTarget() + "\"");
							}
							if (control.getSize() > 0)
								out.write(" size=\"" + control.getSize() + "\"");
						} else {
							if (control.getReadonly()) {
								out.write(" readonly=\"" + control.getReadonly() + "\"");
							}
							// print is written only when false, since build reads an absent print
							// attribute as true.
							if (!control.getPrint()) {
								out.write(" print=\"" + control.getPrint() + "\"");
							}
							if (control.getTrailer() != null && !control.getTrailer().equals("")) {
								out.write(" trailer=\"" + control.getTrailer() + "\"");
							}
	
							if (control.getMandatory()) {
								out.write(" mandatory=\"" + control.getMandatory() + "\"");
							}
							// for text & checkbox we don't need size, maxLength, min & max
							if (ControlType.text == control.getControlType() || ControlType.checkbox == control.getControlType()) {
							} else {
								if (control.getSize() > 0)
									out.write(" size=\"" + control.getSize() + "\"");
								if (control.getMaxLength() > 0)
									out.write(" maxLength=\"" + control.getMaxLength() + "\"");
								if (control.hasMinCheck())
									out.write(" minValue=\"" + control.getMinValue() + "\"");
								if (control.hasMaxCheck())
									out.write(" maxValue=\"" + control.getMaxValue() + "\"");
								// Digit counts equal to 2 are not written, nor are unset ones;
								// maxDigits 4 writes maxDigits="4", while 2 or -1 writes nothing.
								if (control.getMaxDigits() > 0 && control.getMaxDigits() != 2)
									out.write(" maxDigits=\"" + control.getMaxDigits() + "\"");
								if (control.getMinDigits() > 0 && control.getMinDigits() != 2)
									out.write(" minDigits=\"" + control.getMinDigits() + "\"");
	
								// for input i dont't need rows and cols
								if (ControlType.input == control.getControlType() || ControlType.password == control.getControlType()
										|| ControlType.filelookup == control.getControlType()) {
								} else {
									// textarea writes rows and cols only when positive, then
									// self-closes unless it has events.
									if (ControlType.textarea == control.getControlType()) {
										if (control.getRows() > 0)
											out.write(" rows=\"" + control.getRows() + "\"");
										if (control.getCols() > 0)
											out.write(" cols=\"" + control.getCols() + "\"");
									} else {
										// Selection types add column, master, grabber and
										// model-class attributes; selectModelClass is written even
										// when empty.
										if (ControlType.select == control.getControlType() || ControlType.selectlist == control.getControlType()
												|| ControlType.grabber == control.getControlType() || ControlType.lookup == control.getControlType()) {
											if (control.getCodeColumn() != null && !control.getCodeColumn().equals("")) {
												out.write(" codeColumn=\"" + control.getCodeColumn() + "\"");
											}
											if (control.getLabelColumn() != null && !control.getLabelColumn().equals("")) {
												out.write(" labelColumn=\"" + control.getLabelColumn() + "\"");
											}
											if (ControlType.select == control.getControlType()) {
												if (control.getMaster() != null && !control.getMaster().equals("")) {
													out.write(" master=\"" + control.getMaster() + "\"");
												}
											}
											if (ControlType.grabber == control.getControlType()) {
												if (control.getExtraControls() != null && !control.getExtraControls().equals("")) {
													out.write(" extraControls=\"" + control.getExtraControls() + "\"");
												}
												if (control.getExtraSearchControls() != null && !control.getExtraSearchControls().equals("")) {
													out.write(" extraSearchControls=\"" + control.getExtraSearchControls() + "\"");
												}
												if (control.getSearchControl() != null && !control.getSearchControl().equals("")) {
													out.write(" searchControl=\"" + control.getSearchControl() + "\"");
												}
												if (control.getURL() != null && !control.getURL().equals("")) {
													// The grabber URL passes through
													// Convert.toXMLString, as baseURL does for links.
													out.write(" URL=\"" + Convert.toXMLString(control.getURL()) + "\"");
												}
											}
											out.write(" selectModelClass=\"" + control.getSelectModelClass() + "\"" );
										}
										// Every type that reaches this point, the selection types
										// and any type not handled by an earlier branch, is closed
										// with '>' so that child elements can follow.
										out.write(">");
										needsEndtag = true;
									}
								}
							}
						}
					}
				}
			}
			// Events always need child elements, so an opening tag that is still open is closed
			// with '>' first, and the closing tag is then required.
			if (control.getEventCount() > 0) {
				if (!needsEndtag) {
					out.write(">");
					needsEndtag = true;
				}
				for (int i = 0; i < control.getEventCount(); i++) {
					// Event names and scripts go through Convert.toXMLString, since scripts are
					// written inside attribute values.
					out.write("\n\t\t\t\t<event" 
					+ " name=\"" + Convert.toXMLString(control.getEvent(i).getName()) + "\""
					+ " script=\"" + Convert.toXMLString(control.getEvent(i).getScript()) + "\"/>");
				}
			}
			// Options are written only for selectlist; options held by other types are not output.
			if (ControlType.selectlist == control.getControlType()) {
				for (int i = 0; i < control.getOptionCount(); i++) {
					out.write("\n\t\t\t\t<option" 
					+ " code=\"" + Convert.toXMLString(control.getOption(i).getCode()) + "\""
					+ " label=\"" + Convert.toXMLString(control.getOption(i).getLabelKey()) + "\"/>");
				}
				// An empty selectlist gets one placeholder option with code and label "1", so the
				// written element always contains at least one option.
				if (control.getOptionCount() == 0) {
					out.write("\n\t\t\t\t<option code=\"1\" label=\"1\"/>\n");
				}
			}
			// Select and search strings are written as child elements for select, grabber and
			// lookup, using CRLF line breaks rather than the plain newlines used elsewhere.
			if (ControlType.select == control.getControlType() || ControlType.grabber == control.getControlType() || ControlType.lookup == control.getControlType()) {
				if (control.getSelectString() != null && !control.getSelectString().equals("")) {
					out.write("\r\n\t\t\t\t <selectString>\r\n\t\t\t\t\t");
					out.write(Convert.toXMLString(control.getSelectString()));
					out.write("\r\n\t\t\t\t </selectString>");
				}
				if (control.getSearchString() != null && !control.getSearchString().equals("")) {
					out.write("\r\n\t\t\t\t <searchString>\r\n\t\t\t\t\t");
					out.write(Convert.toXMLString(control.getSearchString()));
					out.write("\r\n\t\t\t\t </searchString>");
				}
			}
			// The closing tag is built from the control type's string form, and the opening tag
			// from its enum name.
			if (needsEndtag) {
				out.write("\n\t\t\t</" + control.getControlType() + ">");
			} else {
				out.write("/>");
			}
		} catch (IOException e) {
			// A write failure is only logged; the method returns normally and the writer may
			// already hold part of the element.
			log.error("generate:" + e.toString());
		}
	}

	/**
	 * 	Get the contents from a XML tag as a string
	 * 
	 *	@param parent --> Xml data
	 *	@param childTag --> the name of the XML tag whose contents will be returned
	 *	@return the data inside the tag as a string
	 */
    private static String getChildText(Element parent, String childTag) { 
		// Takes the first matching descendant anywhere below parent in document order, not only a
		// direct child, and returns an empty string when there is none.
		NodeList nodes = parent.getElementsByTagName(childTag);
		int selLength = nodes.getLength();
		if (selLength > 0) {
			Element childElement = (Element) nodes.item(0);
			String text = childElement.getTextContent();
			// A null text is mapped to an empty string and any other text is trimmed, so callers
			// always receive a non-null value.
			if (text == null) {
				text = "";
			} else {
				text = text.trim();
			}
			return text;
		} else {
			return "";
		}
    }

}
