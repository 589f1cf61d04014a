package cy.com.methodosit.common;

/**
 * All the constants that are used in the system.
 */
public final class Const {
    /**
     * The private constructor keeps this holder of constants from being instantiated. Each String
     * and int field here is a compile-time constant, so Java copies its value into the classes
     * that use it, and those classes must be recompiled when a value changes.
     */
    private Const() {
    }

    /**
     * This is a two-character string, so "00" and "0" are different values. Leading zeroes count
     * only if it is compared as a string.
     */
    public static final String ADMIN_LEVEL = "00";

    /**
     * The trailing slash lets a file name be appended directly, for example XMLPATH +
     * CONTROLS_FILE gives "/WEB-INF/xml/controls.xml".
     */
    public static final String XMLPATH = "/WEB-INF/xml/";
    public static final String CONTROLS_FILE = "controls.xml";

    /**
     * These names are also resolved against XMLPATH in the same way, so they must not start with a
     * slash.
     */
    public static final String HEADER_FILE = "header.xml";
    public static final String TRAILER_FILE = "trailer.xml";

    // Converting table name to String Token
    public static final String SEARCH_TABLE = "s";
    public static final String TEMPLATE_TABLE = "t";
    public static final String OPTIONAL_TABLE = "o";
    public static final String AUDIT_TABLE = "o";

    // token for global parameter table name
    public static final String GLOBAL_PARAMETER_TABLE = "gparmd";

    /**
     * Conversion factor from ems to pixels.
     */
    public static final int EM2PX = 5;

    // form fields
    public static final String PARAM_ACTION = "do";
    public static final String PARAM_ACTION_BUTTON = "do_button";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_LOCALE = "locale";
    public static final String PARAM_PDFFORM = "pdfform";

    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_FORMATCHART = "formatCHART";
    public static final String PARAM_FUNCTION = "function";
    public static final String PARAM_ORIENT = "orient";
    public static final String PARAM_COLUMNS = "cols";
    public static final String PARAM_LAST_TAB = "lastTabName";
    public static final String PARAM_FORM_ID = "pw";

    // special file import
    public static final String PARAM_IMPORTFILE = "importfile";

    // this is used for the delete button
    public static final String DELETE_LABEL = "delete";

    // the name of the hidden field used by select dropdowns to set the target form page
    public static final String GOTO_NAME = "gotopg";

    // the name of the hidden field used by the drop-down button in grids
    public static final String DELETE_NAME = "d";

    // start from form
    // NEVER means that the start from form value is not actually used except if a record is copied
    // ONCE means that the detail form starts from the last available record in the grid
    // EACHROW means that a detail form appears for each row, something happens only in reports for child grids (details per each row)
    public static final String STARTFORM_NEVER = "NEVER";
    public static final String STARTFORM_ONCE = "ONCE";
    public static final String STARTFORM_EACHROW = "EACHROW";

    // css style constants
    public static final String SEARCH_TABLE_STYLE = "st"; // grid search criteria form
    public static final String DATA_TABLE_STYLE = "dt"; // main data entry group fields
    public static final String FRAME_TABLE_STYLE = "frame"; // for framing something
    public static final String NESTED_TABLE_STYLE = "nested"; // for nesting something, especially opt tables
    public static final String DETAIL_GRID_TABLE_STYLE = "gd"; // detail grid
    public static final String DETAIL_FORM_TABLE_STYLE = "d"; // detail form
    public static final String DETAIL_REPORT_GRID_TABLE_STYLE = "rdg"; // report detail grid
    public static final String DETAIL_REPORT_FORM_TABLE_STYLE = "rdf"; // report detail form
    public static final String REPORT_CHILD_TABLE_STYLE = "rc"; // report child, can appear on form/grid
    public static final String ERROR_MSG_STYLE = "error";
    public static final String WARN_MSG_STYLE = "warn";
    public static final String OK_MSG_STYLE = "ok";

    public static final String DELETE_STYLE = "del"; // used in the drop-down menu of grids, a checkbox
    public static final String SELECT_STYLE = "sel"; // used to select grid entries (selection only)
    public static final String UPDATE_BUTTON_STYLE = "bu"; // draws a button inside groups that act like updates
    public static final String GROUP_HEADER_STYLE = "gh"; // group headers for titles
    public static final String TABLE_ROW_STYLE = "rowt"; // table row, to distinguish from real tr <tr> tags
    public static final String READONLY_STYLE = "ro"; // readonly same as normal but without background color
    public static final String READONLY_NUMBER_STYLE = "nro"; // readonly and numeric, datatype
    public static final String NUMBER_STYLE = "n"; // numeric fields

    public static final String MESSAGE_LAYER_STYLE = "messages"; // top layer for error/warning/ok messages

    public static final String TRAILER_NUMBER_STYLE = "nt"; // used to mark distinctly trailer numbers
    public static final String SORTING_COLUMN_STYLE = "sortl"; // used to mark distinctly grid labels that can be sorted
    public static final String CAPTION_STYLE = "cap"; // main caption styling

    // Some commonly used String and Int constants
    public static final String AUTO = "AUTO";
    public static final String CAPTION = "caption";
    public static final String STRING = "STRING";
    public static final String NLSSTRING = "NLSSTRING";
    public static final String DATE = "DATE";
    public static final String DATETIME = "DATETIME"; // combination of date/time
    public static final String INT = "INT";
    public static final String CODEINT = "CODEINT"; // works as a string, so leading zeroes don't count
    public static final String DECIMAL = "DECIMAL";
    public static final String BOOLEAN = "BOOLEAN";
    public static final String TRISTATE = "TRISTATE";
    public static final String MESSAGEDIGEST = "MESSAGEDIGEST";

    // the name of the template that is currently in use
    // this can be either a POST session parameter or a session attribute
    public static final String PARAM_TEMPLATE_ID = "tid";
    public static final String PARAM_TEMPLATE_DESCR = "templatedescr";
    // in this case values can be only on the session namespace
    public static final String PARAM_TEMPLATE_LOADID = "loadtid";

    // dynamic SQL creation statics
    public static final String CASCADE = "CASCADE"; // ON DELETE/UPDATE CASCADE
    public static final String RESTRICT = "RESTRICT"; // ON DELETE/UPDATE RESTRICT
    public static final String IGNORE = "IGNORE"; // Ignore referential dependency

    // uniform names for used browsers
    public static final String BROWSER_IE = "IE";
    public static final String BROWSER_IE_MOBILE = "IEMOBILE";
    public static final String BROWSER_FIREFOX = "FIREFOX";
    public static final String BROWSER_OTHER = "OTHER";

    // printing related
    public static final String LANDSCAPE = "LANDSCAPE";
    public static final String PORTRAIT = "PORTRAIT";

    // group record types, for reports
    public static final int DETAIL = 0;
    public static final int GROUPHEADER = 1;
    public static final int GROUPTRAILER = 2;

    // default implementation classes, may be substituted with new ones
    public static final String DEFAULT_READER_CLASS = "cy.com.methodosit.common.jdbc.ServerDataReader";
    public static final String DEFAULT_WRITER_CLASS = "cy.com.methodosit.common.jdbc.ServerDataWriter";
    /**
     * This one points into this package rather than the jdbc subpackage, so it must follow any
     * move of that class separately.
     */
    public static final String DEFAULT_MESSAGES_CLASS = "cy.com.methodosit.common.Message";
}
