/*
 * Converts between user-entered or stored text and numbers, booleans, dates, timestamps and SQL
 * dates, and escapes text for HTML, XML and CSV output. Instances come from getConverter, which
 * keeps one per locale in each thread's own table, or from getXMLConverter, which builds a new one
 * with year-first patterns. Instance methods use the instance's unsynchronized formatters, so an
 * instance should stay on the thread that got it. Typed date input first passes through the inner
 * DateFormatter, which widens short forms to day/month/year before strict parsing. Conversions
 * that take a pattern string share one static formatter cache and lock each formatter while using
 * it.
 */
package cy.com.methodosit.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

/*
 * Converts data from and to Date, Timestamp, Integers and Strings.
 * Parsing and formatting are locale aware.
 * Directly from and to SQL is Timestamp and Date.
 */
public class Convert {
    
    private static final Logger log = Logger.getLogger(Convert.class);
    /**
     * Set once when the class loads; the value plainText makes toMessageDigest return its input
     * unchanged.
     */
    private static final String messageDigestAlgorithm;
    
    private Locale locale;
    /**
     * Parses and prints whole numbers in the converter's locale; parsing stops at the decimal
     * separator, so "3.7" reads as 3 under an English locale.
     */
    private NumberFormat integerFormat;
    /**
     * Two fixed decimal places with grouping; toString(double, 2, 2) reuses it instead of building
     * a new format.
     */
    private NumberFormat doubleFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timestampFormat;
    /**
     * Widens short typed dates before dateFormat parses them in toDate(String).
     */
    private DateFormatter dateFormatter;
    /**
     * Formatters keyed by pattern string, shared by every thread and every converter;
     * toDate(String, String) and toString(Date, String) lock each formatter while it works because
     * SimpleDateFormat keeps working state in the instance.
     */
    private static Hashtable dateFormatCache = new Hashtable();
    
    /**
     * Gives each thread its own locale-to-converter table, so getConverter never hands one
     * converter's formatters to two threads.
     */
    private static ThreadLocal localConverterCache = new ThreadLocal() {
        protected Hashtable initialValue() {
            return new Hashtable();
        }
    };
    
    // after the caches: reading a property may load the reference parameters, which need converters
    static {
        String md = GlobalProperties.get("MessageDigestAlgorithm");
        // A missing property falls back to SHA-256.
        if (md == null) {
            md = "SHA-256";
        }
        messageDigestAlgorithm = md;
    }
    
    /**
     * Returns null for a null locale; otherwise the first call on a thread for a locale builds the
     * converter, and later calls on that thread return the same instance.
     */
    public static Convert getConverter(Locale locale) {
        if (locale == null) {
            return null;
        }
        Convert c = null;
        Hashtable cache = (Hashtable) localConverterCache.get();
        if ((c = (Convert) cache.get(locale)) == null) {
            c = new Convert(locale);
            cache.put(locale, c);
        }
        return c;
    }

    /**
     * Builds a new converter on every call; nothing is cached.
     */
    public static Convert getXMLConverter() {
        return new Convert();
    }
    
    private Convert(Locale locale) {
        if (log.isDebugEnabled()) {
            log.debug("locale is " + locale + " country:" + locale.getCountry());
        }
        this.locale = locale;
        integerFormat = NumberFormat.getIntegerInstance(locale);
        doubleFormat = NumberFormat.getNumberInstance(locale);
        doubleFormat.setMinimumFractionDigits(2);
        doubleFormat.setMaximumFractionDigits(2);
        doubleFormat.setGroupingUsed(true);
        // Only the country is checked, case-insensitively, so any locale with country US gets
        // month-first patterns and every other locale, including one with no country, gets
        // day-first ones.
        if (locale.getCountry().equalsIgnoreCase("US")) {
            dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            dateFormatter = new USDateFormatter();
        } else {
            dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            dateFormatter = new DateFormatter();
        }
        // Strict parsing rejects out-of-range parts, so day 31 of month 2 throws ParseException
        // instead of rolling into the next month.
        dateFormat.setLenient(false);
        timestampFormat.setLenient(false);
    }

    // Use this constructor only for converting between Strings and persistency
    // formats. The formats should be full us ones as per Java's localeless settings
    private Convert() {
        Locale locale = new Locale("en_US");
        this.locale = locale;
        integerFormat = NumberFormat.getIntegerInstance(locale);
        doubleFormat = NumberFormat.getNumberInstance(locale);
        doubleFormat.setMinimumFractionDigits(2);
        doubleFormat.setMaximumFractionDigits(2);
        doubleFormat.setGroupingUsed(true);
        // Year-first patterns that do not depend on any user locale, for stored and exchanged
        // values.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormatter = new DateFormatter();
        dateFormat.setLenient(false);
        timestampFormat.setLenient(false);
    }

    public static boolean toBoolean(int arg) {
        // Only 1 counts as true; 0, 2 and negative values are false.
        return arg == 1;
    }
    
    /**
     * Accepts "true" in any letter case and exactly "1" or "on"; null, empty and every other
     * string give false.
     */
    public static boolean toBoolean(String arg) {
        if (arg == null || arg.equals("")) {
            return false;
        }
        return arg.equalsIgnoreCase("true") || arg.equals("1") || arg.equals("on");
    }

    public static boolean toBoolean(String arg, boolean defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        return arg.equalsIgnoreCase("true") || arg.equals("1") || arg.equals("on");
    }

    /**
     * Writes true as "1" and false as null, which toBoolean(String) reads back as true and false.
     */
    public static String toString(boolean arg) {
        return arg ? "1" : null;
    }

    /**
     * Returns defaultValue for null, empty or unparsable input instead of throwing.
     */
    public int toInt(String arg, int defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        int ret;
        try {
            ret = toInt(arg);
        } catch (ParseException e) {
            ret = defaultValue;
        }
        return ret;
    }
    
    public int toInt(String arg) throws ParseException {
        if (arg == null || arg.equals("")) {
            throw new ParseException("Cannot convert a null or empty value.", 0);
        }
        // NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12, and locale
        // grouping is accepted, so "1,234" gives 1234 under an English locale; intValue then
        // truncates values outside the int range.
        return integerFormat.parse(arg).intValue();
    }

    public static int toCodeInt(String arg, int defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        int ret;
        try {
            ret = toCodeInt(arg);
        } catch (ParseException e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Parses with Integer rules regardless of locale: no grouping separators, and the whole string
     * must be digits with an optional sign, so "1,234" and null both end in ParseException.
     */
    public static int toCodeInt(String arg) throws ParseException {
        try {
            return new Integer(arg).intValue();            
        } catch (NumberFormatException e) {
            throw new ParseException("Cannot convert to int:" + arg, 0);
        }
    }

    public long toLong(String arg, long defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        long ret;
        try {
            ret = toLong(arg);
        } catch (ParseException e) {
            ret = defaultValue;
        }
        return ret;
    }
    
    public long toLong(String arg) throws ParseException {
        if (arg == null || arg.equals("")) {
            throw new ParseException("Cannot convert a null or empty value.", 0);
        }
        // Same prefix and grouping rules as toInt, kept at full long precision.
        return integerFormat.parse(arg).longValue();
    }

    public static long toCodeLong(String arg, long defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        long ret;
        try {
            ret = toCodeLong(arg);
        } catch (ParseException e) {
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Locale-free like toCodeInt; null or any non-digit text ends in ParseException.
     */
    public static long toCodeLong(String arg) throws ParseException {
        try {
            return new Long(arg).longValue();            
        } catch (NumberFormatException e) {
            throw new ParseException("Cannot convert to int:" + arg, 0);
        }
    }

    public double toDouble(String arg, double defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        try {
            return toDouble(arg);
        } catch (ParseException e) {
            return defaultValue;
        }
    }
    
    public double toDouble(String arg) throws ParseException {
        if (arg == null || arg.equals("")) {
            throw new ParseException("Empty value cannot be converted.", 0);
        }
        // Reads the longest valid prefix using the locale's decimal and grouping separators.
        return doubleFormat.parse(arg).doubleValue();
    }
    
    /**
     * Two decimals with grouping: 1234.5 prints as "1,234.50" under an English locale.
     */
    public String toString(double value) {
        return toString(value, 2, 2);
    }
    
    /**
     * Plain digits with no grouping, whatever the locale.
     */
    public static String toCodeString(int value) {
        return (new Integer(value)).toString();
    }

    public String toString(int value) {
        return integerFormat.format(value);
    }
    
    /**
     * Only the 2,2 case reuses the cached doubleFormat; any other digit counts build a new format
     * in the converter's locale, with grouping on by default.
     */
    public String toString(double value, int minDigits, int maxDigits) {
        if (minDigits == 2 && maxDigits == 2) {
            return doubleFormat.format(value);
        }
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMinimumFractionDigits(minDigits);
        nf.setMaximumFractionDigits(maxDigits);
        return nf.format(value);
    }
    
    /**
     * Static variant that also controls grouping; it builds a new format on each call, so it needs
     * no converter.
     */
    public static String toString(double value, Locale locale, int minDigits, int maxDigits, boolean group) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMinimumFractionDigits(minDigits);
        nf.setMaximumFractionDigits(maxDigits);
        nf.setGroupingUsed(group);
        return nf.format(value);
    }
    
    public static double round1(double value) {
        // Rounds in two steps, first to hundredths then to tenths: 1.249 gives 125, then 12.5
        // rounds to 13, giving 1.3, where a single rounding to tenths would give 1.2.
        return Math.round(Math.round(value * 100)/(double)10) / (double)10;
    }
    
    public static double round2(double value) {
        // Scales by 100, rounds half up with Math.round and scales back: 1.236 gives 123.6, then
        // 124, then 1.24.
        return Math.round(value * 100) / (double)100;
    }
    
    /**
     * Scans first and returns the same string when it holds no quote or angle bracket; otherwise
     * quotes and angle brackets become entities. Text must not be null.
     */
    public static String toHTMLString(String text) {
        char[] value = text.toCharArray();
        boolean found = false;
        for (int i = 0; i < value.length; i++) {
            if ((value[i] == '"') || (value[i] == '<') || (value[i] == '>')) {
                found = true;
                break;
            }
        }
        if (!found) {
            return text;
        }

        text = replaceAll (text, "\"", "&quot;");
        text = replaceAll (text, "<", "&lt;");
        text = replaceAll (text, ">", "&gt;");
        return text;
    }
    
    public static String toHTMLWrappedString(String text) {
        // Null or empty text becomes a non-breaking space entity; otherwise only line feeds turn
        // into <BR>.
        if (text == null || "".equals(text)) {
            return "&nbsp;";
        }
        return replaceAll(text, "\n", "<BR>");
    }
      
    public static String toXMLString(String text) {
        if (text == null || "".equals(text)) {
            return "";
        }

        // Ampersands go first so the entities added by the later steps are not escaped again: "<"
        // ends as "&lt;", not "&amp;lt;".
        text = replaceAll(text, "&", "&amp;");
        text = replaceAll(text, "<", "&lt;");
        text = replaceAll(text, ">", "&gt;");
        text = replaceAll(text, "\"", "&quot;");
        return text;
    }
    
    public static String toCSVString(String text) {
        if (text == null || "".equals(text)) {
            return "";
        }
        // Line breaks become ". " and tabs ", " so the value stays on one line and holds no tabs;
        // "\r\n" turns into ". . ".
        text = replaceAll(text, "\n", ". ");
        text = replaceAll(text, "\r", ". ");
        text = replaceAll(text, "\t", ", ");
        return text;
    }  
    
    public static String HTMLPad(String text, int totalSize) {
        if (text == null) {
            text = "";
        }
        // One &nbsp; is appended per missing character, so ("ab", 5) gives "ab" plus three
        // entities; text already at or over totalSize comes back uncut.
        int pad = totalSize - text.length();
        if (pad > 0) {
            StringBuilder b = new StringBuilder(text);
            for (int i=0; i<pad; i++) {
                b.append("&nbsp;");
            }
            return b.toString();
        }
        return text;
    }
        
    /**
     * Literal, non-regex replacement of every non-overlapping match, scanning on from the end of
     * the previous match: ("a<b<c", "<", "&lt;") gives "a&lt;b&lt;c". The search string must not
     * be empty.
     */
    public static String replaceAll(String str, String what, String with) {
        int prev = 0;
        int i = str.indexOf(what);
        StringBuilder v = new StringBuilder();
        while(i != -1) {
            v.append(str.substring(prev, i)).append(with);
            prev = i + what.length();
            i = str.indexOf(what, prev);
        }
        v.append(str.substring(prev));
        return v.toString();
    }
    
    public static int findWord(String text, String word) {
        return findWord(text, word, 0);
    }
    
    /**
     * Matches only whole words bounded by whitespace or the ends of text, searching from idx; null
     * or empty arguments give -1. In "cat concat cat" from idx 1, the hit inside "concat" at 7 is
     * skipped because 'n' precedes it, and 11 is returned because it ends the text.
     */
    public static int findWord(String text, String word, int idx) {
        if (text == null || word == null) {
            return -1;
        }
        if ("".equals(word)) {
            return -1;
        }
        if ("".equals(text)) {
            return -1;
        }
        // Stepping back one lets the first indexOf start exactly at idx, while later rounds start
        // one past the previous hit.
        idx--;
        while(true) {
            idx = text.indexOf(word, idx + 1);
            if (idx == -1) {
                return -1;
            }
            // Check beginning
            if (idx != 0) {
                if (!Character.isWhitespace(text.charAt(idx - 1))) {
                    continue;
                }
            }
            // A hit followed by a non-whitespace character falls through to the next round of the
            // loop.
            int endIdx = idx + word.length();
            if (endIdx == text.length()) {
                return idx;
            } else if (Character.isWhitespace(text.charAt(endIdx))) {
                return idx;
            }
        }
    }

    /**
     * Falls back to defaultValue for empty input and for any ParseException, including one from a
     * bad day or month.
     */
    public Date toDate(String arg, Date defaultValue) {
        if (arg == null || arg.equals("")) {
            return defaultValue;
        }
        Date ret;
        try {
            ret = toDate(arg);
        } catch (java.text.ParseException e) {
            ret = defaultValue;
        }
        return ret;
    }
    
    public Date toDate(String value) throws java.text.ParseException {        
        if (value == null || value.equals("")) {
            throw new java.text.ParseException("Value was null or empty", 0);
        }
        // Keywords match in any letter case; "today" keeps the current time of day rather than
        // midnight.
        if ("today".equals(value.toLowerCase())) {
            return new Date();
        }
        if ("yesterday".equals(value.toLowerCase())) {
            return yesterday();
        }
        // Short input is widened first: "5" becomes day 5 of the current month and year, "0503"
        // day 5 of month 3 this year, and a two-digit year of 50 or less gets 2000 added while 51
        // to 99 get 1900. Text that does not match the short forms reaches the strict parser
        // unchanged.
        return dateFormat.parse(dateFormatter.formatDate(value));
    }
    
    /**
     * Custom-pattern formatters come from the shared static cache, created strict on first use of
     * a pattern and locked while parsing.
     */
    public Date toDate(String value, String format) throws java.text.ParseException {
        SimpleDateFormat df = (SimpleDateFormat) dateFormatCache.get(format);
        if (df == null) {
            df = new SimpleDateFormat(format);
            df.setLenient(false);
            dateFormatCache.put(format, df);
        }
        synchronized (df) {
            return df.parse(value);
        }
    }

    /**
     * Keywords work as in toDate, plus "now"; "today" and "now" both give the current instant.
     * Other text is parsed by the strict timestampFormat without short-form widening.
     */
    public Timestamp toTimestamp(String value) throws java.text.ParseException {
        if (value == null || value.equals("")) {
            throw new java.text.ParseException("Value was null or empty", 0);
        }
        if ("today".equals(value.toLowerCase())) {
            return new Timestamp(System.currentTimeMillis());
        }
        if ("now".equals(value.toLowerCase())) {
            return new Timestamp(System.currentTimeMillis());
        }
        if ("yesterday".equals(value.toLowerCase())) {
            return toTimestamp(yesterday());
        }
        return toTimestamp(timestampFormat.parse(value));
    }
    
    public Timestamp toTimestamp(String value, String format) throws java.text.ParseException {
        return toTimestamp(toDate(value, format));
    }

    /**
     * Keeps the millisecond value; null gives null.
     */
    public static Timestamp toTimestamp(Date value) {
        if (value == null) {
            return null;
        }
        return new Timestamp(value.getTime());
    }

    public Timestamp toTimestamp(java.sql.Date value) {
        if (value == null) {
            return null;
        }
        return new Timestamp(value.getTime());
    }

    /**
     * Empty or bad input ends in ParseException from toDate(String).
     */
    public java.sql.Date toSQLDate(String value) throws ParseException {
        java.util.Date date = toDate(value);
        if (date == null) {
            return null;
        }
        return new java.sql.Date(date.getTime());
    }

    /**
     * Empty or unparsable input yields defaultValue's instant, and null only when that default is
     * null.
     */
    public java.sql.Date toSQLDate(String value, java.sql.Date defaultValue) {
        java.util.Date date = toDate(value, defaultValue);
        if (date == null) {
            return null;
        }
        return new java.sql.Date(date.getTime());
    }
    
    /**
     * Uses the JVM's default time zone and calendar, and obtains a new DatatypeFactory on every
     * call.
     */
    public static javax.xml.datatype.XMLGregorianCalendar
            toXMLGregorianCalendar(java.sql.Date value) throws DatatypeConfigurationException {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(value);
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
    }
    
    /**
     * Converts through the calendar's own time zone to a millisecond instant; null gives null.
     */
    public static java.sql.Date toSQLDate(XMLGregorianCalendar value) {
        if (value == null) {
            return null;
        }
        return new java.sql.Date(value.toGregorianCalendar().getTimeInMillis());
    }

    public static java.sql.Date getTodaySQL() {
        return new java.sql.Date(System.currentTimeMillis());
    }    

    public static Date getToday() {
        return new Date();
    }
    
    /**
     * Null prints as an empty string; the formatter comes from the shared pattern cache and is
     * locked while formatting.
     */
    public static String toString(Date value, String format) {
        if (value == null) {
            return "";
        }
        SimpleDateFormat df = (SimpleDateFormat) dateFormatCache.get(format);
        if (df == null) {
            df = new SimpleDateFormat(format);
            df.setLenient(false);
            dateFormatCache.put(format, df);
        }
        String s;
        synchronized (df) {
            s = df.format(value);
        }
        return (s == null) ? "" : s;
    }
    
    /**
     * showMinutes picks timestampFormat, with hours and minutes, over dateFormat; seconds are
     * never printed.
     */
    public String toString(Date value, boolean showMinutes) {
        if (value == null) {
            return "";
        }
        if (showMinutes) {
            String s = timestampFormat.format(value);
            return (s == null) ? "" : s;
        }
        String s = dateFormat.format
        		(value);
        return (s == null) ? "" : s;
    }

    public String toString(Date value) {
        if (value == null) {
            return "";
        }
        String s = dateFormat.format(value);
        return (s == null) ? "" : s;
    }
    
    /**
     * Prints hours and minutes only; seconds and fractions are dropped.
     */
    public String toString(Timestamp value) {
        if (value == null) {
            return "";
        }
        String s = timestampFormat.format(value);
        return (s == null) ? "" : s;
    }

    public String toString(java.sql.Date value) {
        if (value == null) {
            return "";
        }
        // Wrapping in java.util.Date makes overload resolution pick toString(Date); passing the
        // java.sql.Date itself would select this method again and recurse.
        return toString(new Date(value.getTime()));
    }
    
    public String toString(java.sql.Date value, String format) {
        if (value == null) {
            return "";
        }
        // The same wrapping reaches the static pattern-based toString(Date, String) instead of
        // this method.
        return toString(new Date(value.getTime()), format);
    }    
    
    /**
     * Current time of day moved back one calendar day in the default time zone.
     */
    public static Date yesterday() {
        GregorianCalendar d = new GregorianCalendar();
        d.add(Calendar.DATE, -1);
        return d.getTime();
    }
    
    /**
     * Clears hour, minute and second but keeps the input's milliseconds, so 14:30:15.250 becomes
     * 00:00:00.250 on the same day.
     */
    public static Timestamp dayStart(Date dateIn) {
        GregorianCalendar d = new GregorianCalendar();
        d.setTime(dateIn);
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        return new Timestamp(d.getTimeInMillis());
    }

    /**
     * Sets 23:59:59 while keeping the input's milliseconds.
     */
    public static Timestamp dayEnd(Date dateIn) {
        GregorianCalendar d = new GregorianCalendar();
        d.setTime(dateIn);
        d.set(Calendar.HOUR_OF_DAY, 23);
        d.set(Calendar.MINUTE, 59);
        d.set(Calendar.SECOND, 59);
        return new Timestamp(d.getTimeInMillis());
    }    
    
    /**
     * Null maps to the JVM default; "EN" maps to language en with country UK, "US" to en_US, which
     * the constructor recognises for month-first formats, and "EL" or "gr" to el. Anything else
     * splits on underscores: "fr_CA" gives fr and CA, parts after the second are ignored, and a
     * single part becomes a language-only locale.
     */
    public static Locale toLocale(String lang) {
        if (lang == null) {
            return Locale.getDefault();
        }
        if ("EN".equalsIgnoreCase(lang)) {
            return new Locale("en", "UK");
        }
        if ("US".equalsIgnoreCase(lang)) {
            return new Locale("en", "US");
        }
        if ("EL".equalsIgnoreCase(lang) || "gr".equalsIgnoreCase(lang)) {
            return new Locale("el");
        }
        log.debug("lang=" + lang);
        String [] p = lang.split("_");
        if (p.length >= 2) {
            return new Locale(p[0], p[1]);
        } else {
            return new Locale(lang);
        }
    }

    /**
     * Keeps oldValue when newValue is null or empty; whitespace-only text still counts as a new
     * value.
     */
    public static String ifempty(String newValue, String oldValue) {
	    return ("".equals(newValue) || newValue == null)?oldValue:newValue;
    }

    /**
     * Non-empty text is read by toBoolean, so "yes" gives false, not oldValue.
     */
    public static boolean ifempty(String newValue, boolean oldValue) {
	    return ("".equals(newValue) || newValue == null)?oldValue:toBoolean(newValue);
    }

    /**
     * Whitespace-only text becomes null, so callers need only test for null.
     */
    public static String trimAndNull(String value) {
        if (value != null) {
            value = value.trim();
            if ("".equals(value)) {
                value = null;
            }
        }
        return value;
    }
    
    /**
     * A negative maxLen means no limit; ("abcdef", 3) gives "abc".
     */
    public static String maxLen(String value, int maxLen) {
        if (value == null) {
            return null;
        }
        if (maxLen >= 0 && value.length() > maxLen) {
            return value.substring(0, maxLen);
        }
        return value;
    }
    
    /**
     * Joins underscore-separated words in lower camel case: "order_line_no" gives "orderLineNo";
     * the first word keeps its case, and text with no underscore comes back unchanged.
     */
    public static String toMethodName(String arg) {
        String [] words = arg.split("_");
        if (words.length == 1) {
            return words[0];
        }
        StringBuilder newStr = new StringBuilder(words[0]);
        for (int i=1; i<words.length; i++) {
            newStr.append(words[i].substring(0, 1).toUpperCase())
                .append(words[i].substring(1));
        }
        return newStr.toString();
    }
    
    /**
     * Hashes the UTF-8 bytes and returns uppercase hex, two digits per byte; an unknown algorithm
     * or encoding is logged and yields null.
     */
    public static String toMessageDigest(String text) {
        try {
            if ("plainText".equals(messageDigestAlgorithm)) {
                return text;
            }
            MessageDigest   md = MessageDigest.getInstance(messageDigestAlgorithm);
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch(UnsupportedEncodingException e) {
            log.error(e.toString());
        } catch(NoSuchAlgorithmException e) {
            log.error(e.toString());
        }
        return null;
    }

    /**
     * Masks each byte to 0..255 and zero-pads values under 16: byte -1 gives "FF" and byte 10
     * gives "0A". Null input gives an empty string.
     */
    public static String toHex(byte [] bytes) {
        String result = "";
        
        if (bytes != null) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                if ((bytes[i] & 0xff) < 0x10) {
                    sb.append("0");
                }

                // convert the byte to a hex string
                // and append it to the string buffer.
                sb.append(Long.toString(bytes[i] & 0xff, 16));
            }
            result = sb.toString().toUpperCase();
            log.debug(sb.toString().toUpperCase());
        }

        return result;
    }
    
    /**
     * Rewrites short typed dates into full day/month/year text for dateFormat; it reads digits
     * with the outer converter's toInt, so that converter's integer format applies.
     */
    private class DateFormatter {
    
        private Pattern datePattern;
        private Pattern timestampPattern;
    
        public DateFormatter() {
            Pattern pattern = null;
            try {
                // Accepts one or two day digits, then an optional month of up to two digits and a
                // year of up to four, each slash optional: "5", "5/3", "0503" and "5/3/07" all
                // match.
                pattern = Pattern.compile("^([0-9]{1,2})\\/?([0-9]{0,2})\\/?([0-9]{0,4})$");
            } catch(PatternSyntaxException e) {
                log.error(e.toString());
            }
            datePattern = pattern;

            try {
                pattern = Pattern.compile("^([0-9]{1,2})\\/?([0-9]{0,2})\\/?([0-9]{0,4}) ?([0-9]{0,2}):?([0-9]{0,2})$");
            } catch(PatternSyntaxException e) {
                log.error(e.toString());
            }
            timestampPattern = pattern;
        }
        
        public String formatDate(String value) throws ParseException {
            Matcher matcher = datePattern.matcher(value);
            // Text that does not match is returned as is, for the strict parser to accept or
            // reject.
            if (!matcher.matches()) {
                return value;
            }
            GregorianCalendar today = new GregorianCalendar();
            int dd = 0, mm = 0, yy = 0;
            int matchCount = matcher.groupCount();
            // groupCount reports the pattern's three groups on every match, so this branch runs
            // for every match.
            if (matchCount == 3) {
                dd = toInt(matcher.group(1));
                if ("".equals(matcher.group(2))) {
                    mm = today.get(Calendar.MONTH) + 1;
                } else {
                    mm = toInt(matcher.group(2));
                }
                if ("".equals(matcher.group(3))) {
                    yy = today.get(Calendar.YEAR);
                } else {
                    yy = toInt(matcher.group(3));
                    // Two-digit pivot: 0 to 50 become 2000 to 2050, 51 to 99 become 1951 to 1999,
                    // and three- or four-digit years stay unchanged.
                    if (yy <= 50) {
                        yy += 2000;
                    } else if (yy <= 99) {
                        yy += 1900;
                    }
                }
                value = formatDate(dd, mm, yy);
            }
            return value;
        }
        
        /**
         * Prints without zero padding, so 5, 3 and 2007 give "5/3/2007"; the strict dd and MM
         * fields still parse single digits.
         */
        protected String formatDate(int dd, int mm, int yy) {
            return dd + "/" + mm + "/" + yy;
        }
        
        public String formatTimestamp(String value) throws ParseException {
            Matcher matcher = timestampPattern.matcher(value);
            if (matcher.matches()) {
                GregorianCalendar today = new GregorianCalendar();
                int dd = 0, month = 0, yy = 0, hh = 0, minutes = 0;
                int matchCount = matcher.groupCount();
                if (matchCount == 5) {
                    dd = toCodeInt(matcher.group(1));
                    if ("".equals(matcher.group(2))) {
                        month = today.get(Calendar.MONTH) + 1;
                    } else {
                        month = toCodeInt(matcher.group(2));
                    }
                    if ("".equals(matcher.group(3))) {
                        yy = today.get(Calendar.YEAR);
                    } else {
                        yy = toCodeInt(matcher.group(3));
                        if (yy <= 50) {
                            yy += 2000;
                        } else if (yy <= 99) {
                            yy += 1900;
                        }
                    }
                    if ("".equals(matcher.group(4))) {
                        hh = 0;
                    } else {
                        hh = toCodeInt(matcher.group(4));
                    }
                    if ("".equals(matcher.group(5))) {
                        minutes = 0;
                    } else {
                        minutes = toCodeInt(matcher.group(5));
                    }
                    value = formatTimestamp(dd, month, yy, hh, minutes);
                }
            }
            return value;
        }
        
        protected String formatTimestamp(int dd, int month, int yy, int hh, int minutes) {
            return dd + "/" + month + "/" + yy + " " + hh + ":" + minutes;
         }
    }
    
    private class USDateFormatter extends DateFormatter {
    
    }

}
