/*
 * Holds the metadata of one form control, such as its control and data type, database column,
 * layout, lookup settings, events and select options, and uses it to check and format user-entered
 * strings. Setters fill the fields, then fixDefaultValues derives the defaults that depend on the
 * control and data type. setMinValue and setMaxValue parse bounds into a Date or a double
 * according to the dataType at the time they run. setValidationMask compiles regexes that
 * applyMask pairs by index with the parts of the display mask. The two verifyValue methods apply
 * the length, type and bound rules, one reporting into a Message collector and the other returning
 * false at the first failure.
 */
package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.util.Util;

import java.text.ParseException;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Implements Cloneable so that clone() can call super.clone() without it throwing.
 */
public class MControl extends MControlPack implements Cloneable {

    public enum ButtonStyle {ICON, TEXT};

    private static final Logger log = Logger.getLogger(MControl.class);

    private MControl baseControl;

    /**
     * Created only by addEvent or setEvent, so a control without events keeps null here and
     * getEventCount reports 0.
     */
    private Vector<MEvent> events=null;
	private Vector<MSelectOption> options=null;
    private String name="";
    private String tname="";
	private ControlType controlType;
    private ButtonType buttonType;
    /**
     * Compared literally against "STRING", "DATE", "DATETIME", "INT", "DECIMAL" and "CODEINT"
     * throughout the class; any other value gets no type-specific parsing or bound check.
     */
    private String dataType ="STRING";
    private String dbname= "";
	private  boolean save=false;
	private  boolean optional = false;
    private boolean group = false;
    private boolean updatable=true;
	private  String label = "";
	private  String labelKey = "";
	private  String style="";
	private  String labelStyle="";
	private  String boxStyle="";
	private  String defaultValue="";
	/**
	 * -1 marks the size as unset; fixDefaultValues replaces any value of 0 or less.
	 */
	private  int size=-1;
	private  int columnSpan=1;
	private  int rowSpan=1;
	private String trailer ="";
    private  int maxLength=0;
	private  boolean mandatory=false;
	private  boolean readonly=false;
    private  boolean print = true;
    /**
     * Raw bound text as given; minDateValue or minNumberValue holds the parsed form, chosen by the
     * dataType in effect when setMinValue ran.
     */
    private String minValue;
	private String maxValue;
    private int minDigits = 2;
    private int maxDigits = 2;
	/**
	 * Becomes true when setMinValue gets a non-empty bound, and is reset to false if that bound
	 * fails to parse.
	 */
	private boolean hasMinCheck=false;
	private boolean hasMaxCheck=false;
	private  Date minDateValue;
	private  Date maxDateValue;
	private  double minNumberValue;
	private  double maxNumberValue;
    private String displayMask="";
    /**
     * displayMask split on '|'; part i is the replacement used when validation pattern i matches.
     * It stays null until setDisplayMask is first called.
     */
    private String[] displayMaskParts;
	private String validationMask="";
	/**
	 * One compiled regex per '|'-separated part of validationMask; null when the mask is empty or
	 * when any part failed to compile.
	 */
	private Vector<Pattern> patterns = null;
	private  int rows=0;
	private int cols=0;
	private  String baseURL ="";
	private  String target="";
	private  String selectString ="";
	private  String searchString ="";
	private  String codeColumn ="";
	private String labelColumn = "";
	private String extraControls ="";
	private String searchControl="";
	private String extraSearchControls="";
	private String master="";
	private boolean masterIsGlobal = false;
	private String URL="";
	private int order = 0;
	private String help="";
	private String helpKey="";
    private String selectModelClass="";
    private MTable parentTable;
    private Vector<MControl> filteredControls=null;
    private String icon="";

    /**
     * Read once at class load from the ButtonsAppearance property. A missing value, or one that is
     * not exactly ICON or TEXT, falls back to ICON; valueOf is case sensitive, so "text" also
     * falls back.
     */
    public static final ButtonStyle defaultButtonStyle;
    static {
        ButtonStyle temp;
        String t= GlobalProperties.get("ButtonsAppearance");
        if (t == null)
            temp=ButtonStyle.ICON;
        else
            try {
                temp=ButtonStyle.valueOf(t);
            } catch (IllegalArgumentException e){
                temp=ButtonStyle.ICON;
        }
        defaultButtonStyle=temp;
    }

    public MControl() {
        super();
    }

    public MControl(Dictionary dictionary) {
        this.dictionary = dictionary;

    }

    public MControl(ControlType controlType,Dictionary dictionary) {
        this.controlType=controlType;
        this.dictionary = dictionary;
    }

    /**
     * Derives defaults that depend on other fields, so call it after every setter for the control
     * has run; a setter called later can bring back values these rules replace, such as a size of
     * -1. Template controls are rejected with a logged error and left untouched.
     */
    public void fixDefaultValues() {

        if (ControlType.template ==controlType) {
            log.error("We should not have template controlType here");
            return;
        }

        // Delete controls are always renamed to "d", even if a name was set, and this happens
        // before dbname is computed.
        if (ControlType.delete ==controlType)
            name = "d";

        // Buttons, delete and file lookup controls never map to a column, so their dbname is
        // cleared; every other control, including one whose controlType is null, defaults its
        // column to its name when none was given.
        if ((ControlType.button != getControlType())&&(ControlType.delete != controlType)&&
                (ControlType.filelookup !=controlType )){
            if ("".equals(dbname))
                dbname = name;
        } else {
            dbname = "";
        }

        if ((dataType== null) || ("".equals(dataType)))
            dataType ="STRING";

        // Text, image, line and space are display-only, so readonly is forced; buttons are made
        // non-updatable below but are not made readonly.
        if ((ControlType.text == controlType)||(ControlType.image == controlType)||
                (ControlType.line== controlType)||(ControlType.space == controlType))
            readonly= true;

        if ((ControlType.button == controlType)||(ControlType.image == controlType)||
                (ControlType.line== controlType)||(ControlType.space == controlType))
            updatable=false;

        // An unset size becomes 20 for DATETIME and 10 for everything else, DATE included; for
        // example a DATETIME control with size -1 ends with size 20.
        if (size <=0)
            if ("DATE".equals(dataType))
                size = 10;
            else if ("DATETIME".equals(dataType))
                size = 20;
            else
                size= 10;

        // Values below their minimum are clamped, not rejected: spans go to 1, maxLength to 0
        // (which verifyValue treats as no limit), digit counts back to 2, and rows and cols to 0.
        if (columnSpan <= 0)
            columnSpan = 1;
        if (rowSpan <= 0)
            rowSpan = 1;

        if (maxLength < 0)
            maxLength = 0;

        if (minDigits < 0)
            minDigits = 2;

        if (maxDigits < 0)
            maxDigits = 2;

        if (rows < 0)
            rows= 0;
        if (cols < 0)
            cols = 0;

        // Runs after the size defaulting, so a textarea's size always ends equal to its cols,
        // which were clamped to 0 or more just above; a textarea with cols 0 ends with size 0.
        if (ControlType.textarea == controlType)
            size = cols;

        // Fills the select model only when none was given. select picks the Android or the JDBC
        // class depending on Util.isAndroid(), selectlist picks the fixed list, and every other
        // type picks the lookup table class.
        if ((selectModelClass == null) || ("".equals(selectModelClass))) {
            if (ControlType.select.equals(controlType)) {
                if (Util.isAndroid())
                    selectModelClass = "cy.com.methodosit.common.android.AndroidSelectModel";
                else
                    selectModelClass="cy.com.methodosit.common.jdbc.ReferenceTable";
            } else if (ControlType.selectlist.equals(controlType)) {
                selectModelClass = "cy.com.methodosit.common.select.FixedList";
            } else {
                selectModelClass= "cy.com.methodosit.common.jdbc.LookupTable";
            }
        }

        // The button defaults chain: the label comes from the dictionary, keyed by the button
        // type's enum name; the name falls back to that same enum name; the icon falls back to the
        // name, which may have just been set. For a button missing its label or name, this needs a
        // non-null buttonType and dictionary.
        if (ControlType.button == controlType) {
            if ("".equals(getLabel()) || (getLabel() == null)) {
                setLabel(dictionary.getString(buttonType.name()));
            }

            if ("".equals(getName()) || (getName() == null)) {
                setName(buttonType.name());
            }

            if ("".equals(getIcon()) || (getIcon() == null)) {
                setIcon(getName());
            }
        }

        // hidden, delete, filelookup and button controls are excluded from printed output.
        if ((ControlType.hidden == controlType) || (ControlType.delete == controlType)||(ControlType.filelookup ==controlType) ||(ControlType.button == controlType))
            print = false;
    }

    public int getEventCount() {
        if (events==null)
            return 0;
        return (events.size());
    }

    /**
     * events stays null until an event is added, so check getEventCount before calling this.
     */
    public MEvent getEvent(int i) {
        return events.get(i);
    }

    public void addEvent(MEvent event) {
        if (events == null)
            events = new Vector<MEvent>();
        events.add(event);
    }

    /**
     * Replaces every existing event with the single given one, whereas addEvent appends.
     */
    public void setEvent(MEvent event) {
        if (events == null)
            events = new Vector<MEvent>();
        else
            events.clear();
        events.add(event);
    }

    public int getOptionCount() {
        if (options == null)
            return (0);
        return options.size();

    }

    /**
     * options stays null until addOption runs, so check getOptionCount before calling this.
     */
    public MSelectOption getOption(int i) {
        return options.get(i);
    }

    public void addOption(MSelectOption option) {
        if (options == null)
            options = new Vector<MSelectOption>();
        options.add(option);
    }

    public String getName() {return name;}

    public String getDataType() {return dataType;}
    public String getDbname() {return dbname;}
    public boolean getSave() {return save;}
    public boolean getOptional() {return optional;}
    public boolean getGroup() {return group;}
    public String getLabel() {return label;}
    public String getLabelKey(){return labelKey;}
    public String getStyle() {return style;}
    public String getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public String getBoxStyle() {
        return boxStyle;
    }

    public void setBoxStyle(String boxStyle) {
        this.boxStyle = boxStyle;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public boolean getUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    public void setMinValue(String minValue) {
        this.minValue =minValue;
        if ((minValue==null) || ("".equals(minValue))) {
            hasMinCheck = false;
            return;
        }
        hasMinCheck = true;
        Convert converter=Convert.getXMLConverter();
        // For STRING or other types neither branch runs, so hasMinCheck stays true with no parsed
        // bound; verifyValue reads bounds only inside its date and numeric branches, so nothing is
        // compared against it.
        if (dataType.equals("DATE") || dataType.equals("DATETIME"))
            try {
                this.minDateValue = converter.toDate(minValue);
            } catch (ParseException e) {
                log.error("control:" + name + ":" + e.toString());
                hasMinCheck = false;
            }
        else if (dataType.equals("INT") || dataType.equals("DECIMAL")|| dataType.equals("CODEINT")) {
            try {
                this.minNumberValue = converter.toDouble(minValue);
            } catch (ParseException e) {
                log.error("control:" + name + ":" + e.toString());
                hasMinCheck = false;
            }
        }

    }

    public String getMinValue() {
        return minValue;
    }

    public Date getMinDateValue() {
        return minDateValue;
    }

    public double getMinNumberValue() {
        return minNumberValue;
    }

    public boolean hasMinCheck() {
        return hasMinCheck;
    }

    /**
     * Mirrors setMinValue for the upper bound. It depends on the current dataType in the same way
     * and also turns the check off when the bound fails to parse.
     */
    public void setMaxValue(String maxValue) {
        this.maxValue =maxValue;
        if ((maxValue==null) || ("".equals(maxValue))) {
            hasMaxCheck = false;
            return;
        }
        hasMaxCheck = true;
        Convert converter=Convert.getXMLConverter();
        if (dataType.equals("DATE") || dataType.equals("DATETIME"))
            try {
                this.maxDateValue = converter.toDate(maxValue);
            } catch (ParseException e) {
                log.error("control:" + name + ":" + e.toString());
                hasMaxCheck = false;
            }
        else if (dataType.equals("INT") || dataType.equals("DECIMAL")|| dataType.equals("CODEINT")) {
            try {
                this.maxNumberValue = converter.toDouble(maxValue);
            } catch (ParseException e) {
                log.error("control:" + name + ":" + e.toString());
                hasMaxCheck = false;
            }
        }
    }

    public String getMaxValue() {
        return maxValue;
    }

    public Date getMaxDateValue() {
        return maxDateValue;
    }

    public double getMaxNumberValue() {
        return maxNumberValue;
    }

    public boolean hasMaxCheck() {
        return hasMaxCheck;
    }

    /**
     * null is turned into "" so that getDisplayMaskCount can rely on displayMask being non-null.
     * Splitting on '|' drops trailing empty parts, so "a|b|" yields two parts.
     */
    public void setDisplayMask(String displayMask) {
        if (displayMask == null)
            displayMask = "";
        this.displayMask = displayMask;
        this.displayMaskParts = displayMask.split("\\|");
    }
    public String getDisplayMask() {
        return displayMask;
    }

    /**
     * Requires that setDisplayMask has run and that idx is below getDisplayMaskCount().
     */
    public String getDisplayMask(int idx) {
        return displayMaskParts[idx];
    }

    public int getDisplayMaskCount() {
        // "".split returns one empty element, which is why an empty mask is checked explicitly so
        // that it reports 0 parts instead of 1.
        return ((displayMask.equals("")) ? 0 : displayMaskParts.length);
    }

    public void setValidationMask(String validationMask) {
        if (validationMask == null)
            validationMask = "";
        this.validationMask = validationMask;
        if (!"".equals(validationMask)) {
            // The mask goes through Convert.replaceAll with a doubled backslash as the target and
            // a single backslash as the replacement, then is split on '|', so each part reaches
            // Pattern.compile separately.
            String[] s = Convert.replaceAll(validationMask, "\\\\", "\\").split("\\|");
            patterns = new Vector<Pattern>();
            for (int i = 0; i < s.length; i++) {
                try {
                    patterns.add(Pattern.compile(s[i]));
                } catch (PatternSyntaxException e) {
                    log.error("control:" + name + ":" + e.toString());
                    patterns = null;
                    break;
                }
            }
        } else {
            patterns = null;
        }
    }

    public String getValidationMask() {
        return validationMask;
    }

	public int getValidationPatternCount() {
		return ((patterns == null) ? 0 : patterns.size());
	}

    /**
     * Valid only for idx below getValidationPatternCount(), since patterns is null when that count
     * is 0.
     */
    public Pattern getValidationPattern(int idx) {
        return patterns.get(idx);
    }

    /**
     * null and empty values come back unchanged. Without validation patterns, the value is parsed
     * and reformatted with the given converter according to dataType; it comes back as given when
     * parsing fails or the type has no formatter. With patterns, the first pattern matching the
     * whole value wins, and if display masks exist the value is rewritten using the display part
     * with the same index.
     */
    public String applyMask(String value, Convert converter) {
        if (value == null || "".equals(value))
            return value;

        int patternCount = getValidationPatternCount();

        if (patternCount == 0) {
            String formatType = getDataType();

            if ("DATE".equals(formatType)) {
                try {
                    return converter.toString(converter.toDate(value));
                } catch (ParseException e) {
                    return value;
                }
            } else if ("DATETIME".equals(formatType)) {
                try {
                    return converter.toString(converter.toTimestamp(value));
                } catch (ParseException e) {
                    return value;
                }
            } else if ("INT".equals(formatType)) {
                try {
                    return converter.toString(converter.toInt(value));
                } catch (ParseException e) {
                    return value;
                }
            } else if ("DECIMAL".equals(formatType)) {
                try {
                    return converter.toString(converter.toDouble(value));
                } catch (ParseException e) {
                    return value;
                }
            } else
                return value;
        }

        // Example: with validation mask (\d{2})(\d{2}) and display mask $1/$2, the value "1234"
        // matches pattern 0 and becomes "12/34", while "12a4" matches no pattern and the method
        // returns null.
        for (int i = 0; i < patternCount; i++) {
            Pattern pattern = getValidationPattern(i);
            Matcher matcher = pattern.matcher(value);
            if (matcher.matches()) {
                // Without a display mask, a matching value is returned unchanged, so the patterns
                // then act purely as a filter.
                if (getDisplayMaskCount() > 0) {
                    String dispMask = getDisplayMask(i);
                    value = matcher.replaceAll(dispMask);
                }
                return value;
            }
        }

        return null;
    }

    /**
     * Verifies if the mandatory field is present.
     *
     * @param value
     * @return false if the field is omitted, else true
     */
    public boolean verifyMandatory(String value) {
        // Whitespace-only input counts as missing, so "  " on a mandatory control gives false;
        // non-mandatory controls always pass.
        if (getMandatory()&&((value==null) || ("".equals(value.trim()))))
            return false;
        else
            return true;
    }

    /**
     * Blank values pass here because presence is verifyMandatory's job. Each failed rule adds an
     * ERROR message under the tname parameter (not the field), the control name and the row
     * number, and checking continues, so one value can collect TOOBIG plus a type error. The
     * result is false whenever messages holds any message, including ones added before this call.
     */
    public boolean verifyValue(String value, String tname, int rnum, Convert converter,Message messages) {

        if ((value == null) || ("".equals(value.trim())))
            return (true);

        int maxlength=getMaxLength();

        // Length is measured on the raw, untrimmed value; with maxLength 5, "abcdef" adds TOOBIG.
        if ((maxlength>0) && (maxlength<value.length())) {
            messages.addMessage("TOOBIG", tname, getName(), rnum, Message.Level.ERROR);
            if (log.isDebugEnabled())
                log.debug("[" + tname + "] :(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                        ": value ." + value + ". TOOBIG");
        }

        String formatType=getDataType();
        // DATETIME values go through the same toDate call as DATE. Bounds use Date.before and
        // after, so a value equal to a bound passes.
        if ("DATE".equals(formatType) || "DATETIME".equals(formatType)) {
            try {
                Date date = converter.toDate(value);
                // A null date from the converter skips both bound checks and reports no error.
                if (date != null) {
                    if (hasMinCheck() && date.before(getMinDateValue())) {
                        messages.addMessage("VALUETOOSMALL", tname, getName(), rnum, Message.Level.ERROR, converter.toString(getMinDateValue()));
                        if (log.isDebugEnabled())
                            log.debug("[" + tname + "] :(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                                ": value ." + value + ". VALUETOOSMALL");
                    }
                    if (hasMaxCheck() && date.after(getMaxDateValue())) {
                        messages.addMessage("VALUETOOBIG", tname, getName(), rnum, Message.Level.ERROR, converter.toString(getMaxDateValue()));
                        if (log.isDebugEnabled())
                            log.debug("[" + tname + "] :(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                                ": value ." + value + ". VALUETOOBIG");
                    }
                }
            } catch (ParseException e) {
                messages.addMessage("NOTADATE", tname, getName(), rnum, Message.Level.ERROR);
                if (log.isDebugEnabled())
                    log.debug("[" + tname + "] validateControl:" + "(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                        ": value ." + value + ". NOTADATE " +e.toString());
            }
        } else if ("INT".equals(formatType)||"CODEINT".equals(formatType)) {
            try {
                // INT parses with the given converter, while CODEINT uses the static
                // Convert.toCodeInt. The int is widened to double for the bound comparison, so
                // with a min bound of 1 the value "0" adds VALUETOOSMALL.
                int val = "INT".equals(formatType)?converter.toInt(value):Convert.toCodeInt(value);
                if (hasMinCheck() && val < getMinNumberValue()) {
                    messages.addMessage("VALUETOOSMALL", tname, getName(), rnum, Message.Level.ERROR, converter.toString(getMinNumberValue()));
                    if (log.isDebugEnabled())
                        log.debug("[" + tname + "] :(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                                ": value ." + value + ". VALUETOOSMALL");
                }
                // Unlike the other bound failures, this one is added without a debug log entry.
                if (hasMaxCheck() && val > getMaxNumberValue())
                    messages.addMessage("VALUETOOBIG", tname, getName(), rnum, Message.Level.ERROR, converter.toString(getMaxNumberValue()));
            } catch (ParseException e) {
                messages.addMessage("NOTANINT", tname, getName(), rnum, Message.Level.ERROR);
                if (log.isDebugEnabled())
                    log.debug("[" + tname + "] :(Table,Control,Row):" +tname + "," + getName() + "," +  rnum +
                            ": value ." + value + ". NOTANINT");
            }
        } else if ("DECIMAL".equals(formatType)) {
            try {
                // The same bounds as for INT, but compared against a double, so with a max bound
                // of 10 the value "10.5" adds VALUETOOBIG while "10" passes.
                double val=converter.toDouble(value);
                if(hasMinCheck() && val<getMinNumberValue()) {
                    messages.addMessage("VALUETOOSMALL",tname,getName(),rnum,Message.Level.ERROR, converter.toString(getMinNumberValue()));
                    if (log.isDebugEnabled())
                        log.debug("["+tname+"] :(Table,Control,Row):"+tname+","+getName()+","+rnum+
                                ": value ."+value+". VALUETOOSMALL");
                }
                if(hasMaxCheck() && val>getMaxNumberValue()) {
                    messages.addMessage("VALUETOOBIG",tname,getName(),rnum,Message.Level.ERROR, converter.toString(getMaxNumberValue()));
                    if (log.isDebugEnabled())
                        log.debug("["+tname+"] :(Table,Control,Row):"+tname+","+getName()+","+rnum+
                                ": value ."+value+". VALUETOOBIG");
                }
            } catch (ParseException e) {
                messages.addMessage("NOTADOUBLE",tname,getName(),rnum,Message.Level.ERROR);
                if (log.isDebugEnabled())
                    log.debug("["+tname+"] :(Table,Control,Row):"+tname+","+getName()+","+rnum+
                            ": value ."+value+". NOTADOUBLE");
            }
        }

        return (messages.hasMessages()) ? false : true;
    }

	/**
	 * Silent variant: it applies the same length, type and bound rules as the reporting
	 * verifyValue but returns false at the first failure. Blank input is not short-circuited, so
	 * an empty string goes through type parsing. value must be non-null because its length is read
	 * first.
	 */
	public boolean verifyValue(String value, Convert converter) {

		int maxlength=getMaxLength();
		if ((maxlength>0) && (maxlength<value.length()))
			return false;
		
		String formatType=getDataType();
		if ("DATE".equals(formatType) || "DATETIME".equals(formatType)) {
			try {
				Date date = converter.toDate(value);
				if (hasMinCheck() && date.before(getMinDateValue())) {
					return false;
				}
				if (hasMaxCheck() && date.after(getMaxDateValue())) {
					return false;
				}
			} catch (ParseException e) {
                if (log.isDebugEnabled()) log.debug(e.toString());
                return false;
			}
		} else if ("INT".equals(formatType)||"CODEINT".equals(formatType)) {
            try {
                int val = "INT".equals(formatType)?converter.toInt(value):Convert.toCodeInt(value);
				if(hasMinCheck() && val<getMinNumberValue())
					return false;
		        if(hasMaxCheck() && val>getMaxNumberValue())
					return (false);
			} catch (ParseException e) {
                if (log.isDebugEnabled()) log.debug(e.toString());
                return false;
			}
		} else if ("DECIMAL".equals(formatType)) {
			try {
                double val=converter.toDouble(value);
				if(hasMinCheck() && val<getMinNumberValue())
					return (false);
				if(hasMaxCheck() && val>getMaxNumberValue())
					return (false);
            } catch (ParseException e) {
                if (log.isDebugEnabled()) log.debug(e.toString());
                return false;
            }
		}
		return (true);
	}

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getSize() {return size;}

    public void setSize(int size) {
        this.size = size;
    }

    public String getTrailer() {return trailer;}

    public void setTrailer(String trailer) {
        this.trailer= trailer;
    }

    public int getMaxLength() {return maxLength;}
    public boolean getMandatory() {return mandatory;}
    public boolean getReadonly() {return readonly;}
	/**
	 * isPrint and getPrint both return the same print field.
	 */
	public boolean isPrint(){ return print;}
    public boolean getPrint(){ return print;}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public int getRows() {return rows;}
    public int getCols() {return cols;}
    public int getColumnSpan() {return columnSpan;}
    public int getRowSpan() {return rowSpan;}
    public String getBaseURL() {return baseURL;}
    public String getTarget() {return target;}
    public String getSelectString() {return selectString;}

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    public String getSearchString() {return searchString;}

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getCodeColumn() {return codeColumn;}
    public String getExtraControls() {return extraControls;}
    public String getSearchControl() {return searchControl;}
    public String getExtraSearchControls() {return extraSearchControls;}
    public String getLabelColumn() {return labelColumn;}
    public String getMaster() {return master;}
    public boolean getMasterIsGlobal(){return masterIsGlobal;}

    public void setMasterIsGlobal(boolean masterIsGlobal) {
        this.masterIsGlobal = masterIsGlobal;
    }

    public String getURL() {return URL;}

    public void setName(String name) {
        this.name = name;
    }

    public ControlType getControlType() {
        return controlType;
    }

    /**
     * The name must match a ControlType constant exactly; an unknown name is logged and leaves
     * controlType null, which fixDefaultValues then handles as an ordinary control that needs a
     * dbname.
     */
    public void setControlType(String type) {
        try {
            this.controlType=ControlType.valueOf(type);
        } catch (IllegalArgumentException e) {
            log.error("control:" + name + ":" + "No such control Type:" + type + " :" + e.toString());
            this.controlType=null;
        }
    }

    public void setControlType(ControlType type) {
        this.controlType=type;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    /**
     * An unknown name is logged and leaves buttonType null; a null button type cannot supply the
     * label or name defaults in fixDefaultValues.
     */
    public void setButtonType(String type) {
        try {
            this.buttonType=ButtonType.valueOf(type);
        } catch (IllegalArgumentException e) {
            log.error("control:" + name + ":" + "No such Button Type:" + type + " :" + e.toString());
            this.buttonType = null;
        }
    }

    public void setButtonType(ButtonType type) {
        this.buttonType=type;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /**
     * Private, so outside code sets the label only through setLabelKey; fixDefaultValues uses it
     * for default button labels.
     */
    private void setLabel(String label) {
        this.label= label;
    }

    /**
     * Resolves the label through the dictionary at once, so the dictionary must be set first; a
     * later dictionary change does not update the label.
     */
    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
        this.label=dictionary.getString(labelKey);
    }

    public void setMaxLength(int maxlength) {
        this.maxLength = maxlength;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setCodeColumn(String codeColumn) {
        this.codeColumn = codeColumn;
    }

    public void setExtraControls(String extraControls) {
        // Empty input is stored as the two-character string "[]", so the getter then returns "[]"
        // rather than ""; the two setters below do the same.
        this.extraControls = (("".equals(extraControls))?"[]":extraControls);
    }

    public void setSearchControl(String searchControl) {
        this.searchControl = (("".equals(searchControl))?"[]":searchControl);
    }

    public void setExtraSearchControls(String extraSearchControls) {
        this.extraSearchControls = (("".equals(extraSearchControls))?"[]":extraSearchControls);
    }

    public void setLabelColumn(String labelColumn) {
        this.labelColumn = labelColumn;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getSelectModelClass() {
        return selectModelClass;
    }

    public void setSelectModelClass(String selectModelClass) {
        this.selectModelClass = selectModelClass;
    }

    public String getTName() {
        return tname;
    }

    public void setTName(String tname) {
        this.tname = tname;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getHelp() {
        return help;
    }

    private void setHelp(String help) {
        this.help = help;
    }

    public String getHelpKey() {
        return helpKey;
    }

    /**
     * The help text is resolved at once from the dictionary. Each "\n" becomes a space, so
     * "Enter\ncode" is stored as "Enter code"; other characters are kept.
     */
    public void setHelpKey(String helpKey) {
        this.helpKey = helpKey;
        this.help = dictionary.getString(helpKey);
        if (!"".equals(this.help))
            this.help = Convert.replaceAll(this.help,"\n"," ");
    }

    public int getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(int minDigits) {
        this.minDigits = minDigits;
    }

    public int getMaxDigits() {
        return maxDigits;
    }

    public void setMaxDigits(int maxDigits) {
        this.maxDigits = maxDigits;
    }

    public MControl getBaseControl() {
        return baseControl;
    }

    public void setBaseControl(MControl baseControl) {
        this.baseControl = baseControl;
    }

    public MTable getParentTable() {
        return parentTable;
    }

    public void setParentTable(MTable parentTable) {
        assert parentTable != null : "ParentTable of a control should have been null but found " + parentTable.getName();
        this.parentTable= parentTable;
    }

    /**
     * Created on first use like events, so getFilteredControl requires getFilteredControlCount()
     * to be above 0.
     */
    public void addFilteredControl (MControl control) {
        if (filteredControls == null)
            filteredControls = new Vector<MControl>();
        filteredControls.add(control);
    }

    public int getFilteredControlCount() {
        if (filteredControls==null)
            return (0);
        return (filteredControls.size());
    }

    public MControl getFilteredControl(int index) {
        return (filteredControls.get(index));
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Shallow copy through Object.clone, except that the events and options vectors are copied.
     * Adding or removing entries on the clone leaves the original's lists intact, but the MEvent
     * and MSelectOption objects are shared, as are filteredControls, patterns, displayMaskParts,
     * parentTable and baseControl.
     */
    @Override
    public Object clone() {
        try {
            MControl mc = (MControl) super.clone();
            if (events != null)
                mc.events = (Vector<MEvent>) events.clone();
            if (options != null)
                mc.options = (Vector<MSelectOption>) options.clone();
            return mc;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
