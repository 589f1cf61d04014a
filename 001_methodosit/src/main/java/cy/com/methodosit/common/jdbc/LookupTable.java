/*
 * Serves a select control's codes and labels straight from the database rather than from a list
 * held in memory. Each lookup borrows a connection from ConnectionPool, runs the configured select
 * or search query with the code or search text bound as parameters, and returns the connection in
 * a finally block. search builds a small XML list of matches, which searchJSON parses back to
 * produce JSON. The list-style accessors give empty answers because no rows are held here.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.select.AbstractSelectModel;
import cy.com.methodosit.common.select.CachedBuffer;
import cy.com.methodosit.common.json.JSONConverter;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LookupTable extends AbstractSelectModel {
    private static final Logger log = Logger.getLogger(LookupTable.class);
    /**
     * Number of rows search lists before it adds the overflow marker; the exact count is traced in
     * search.
     */
    private final     int LIMIT = 20;
    
    public String cacheKey() {
        return null;
    }

    public void init(MTable table, int rowNum) {
        // Append predicate for matching codes
        String selectString = this.getSelectString();
        // The test is case-sensitive, so only a lowercase "where" stops the predicate from being
        // added; getLabelForCode and hasCode bind only parameter 1 with the code.
        if(!selectString.contains("where")) // else depend on user to make the correct where clause
            setSelectString(selectString + " where "+codeColumn+"= ?");
    }


    public String getLabelForCode(String code) {
        if(code == null || "".equals(code))return"";
        Connection con = null;
        PreparedStatement stmn = null;
        try{
            con = ConnectionPool.get();
            String selectString = this.getSelectString();
            // Relies on init having added the code predicate; nothing is appended here.
            stmn = con.prepareStatement(selectString);
            // Empty, INT and CODEINT code types are bound as integers, STRING and NLSSTRING as
            // text, and any other type gives "".
            if(!"".equals(codeType) && !"INT".equals(codeType) && !"CODEINT".equals(codeType)) {      
            	if("STRING".equals(codeType) || "NLSSTRING".equals(codeType)) {
            		stmn.setString(1,code);
            	}
            	else { // Error
            		log.error("Control:"+control.getName()+" Unknown data type "+codeType+" for code column. selectString="+selectString);
            		return ""; // Not a recognized code type
            	}
            }
            else { // Default is integer
                try {
                    // Parsed with the context's converter; hasCode parses with Convert.toCodeInt
                    // instead.
                    stmn.setInt(1,getContext().getConverter().toInt(code));
                }
                catch(ParseException e) {
                    log.error("Control:"+control.getName()+" getLabelForCode: code is not integer :"+code);
                    return ""; // Not a valid integer
                }
            }
            ResultSet rs = stmn.executeQuery();
            // Only the first row is read; no row and a SQL NULL label both give "".
            if(rs.next()){
                String label = rs.getString(labelColumn); 
                if (rs.wasNull()) label = ""; 
                return label;
            }
            else return "";
        }
        catch(SQLException e){
            log.error("Control:"+control.getName()+" Exception was:"+e.toString());
            return "";
        }finally{
            if(stmn != null){
                try{stmn.close();}catch(SQLException e){}
            }
            // The connection goes back to the pool on every path, including the early returns
            // above.
            if(con != null) ConnectionPool.put(con);
        }
    }


    public String getCodeForLabel(String label) {
        // Labels are handed back unchanged as codes.
        return label;
    }


    public boolean hasCode(String code) {
        Connection con = null;
        PreparedStatement stmn = null;
        try{
            con = ConnectionPool.get();
            String selectString = this.getSelectString();
            // Unlike getLabelForCode, this adds the predicate itself when the select has no
            // lowercase "where"; otherwise only a space is appended.
            String selectCond = selectString.indexOf("where") > -1 ? " " : " where "+codeColumn+"= ?";
            stmn = con.prepareStatement(selectString+selectCond);
            if(!"".equals(codeType) && !"INT".equals(codeType) && !"CODEINT".equals(codeType)) {      
                if("STRING".equals(codeType) || "NLSSTRING".equals(codeType)) {
                    stmn.setString(1,code);
                }
                else { // Error
                    log.error("Unknown data type "+codeType+" for code column. selectString="+selectString);
                    return false; // Not a recognized code type
                }
            }
            else { // Default is integer
                try {
                    stmn.setInt(1,Convert.toCodeInt(code));
                }
                catch(ParseException e) {
                    log.error("getLabelForCode: code is not integer :"+code);
                    return false; // Not a valid integer
                }
            }
            ResultSet rs = stmn.executeQuery();
            // True when the query returns at least one row.
            return rs.next();
        }
        catch(SQLException e){
            log.error(e.toString());
            return false;
        }finally{
            if(stmn != null){
                try{stmn.close();}catch(SQLException e){}
            }
            if(con != null) ConnectionPool.put(con);
        }
    }


    public String search(String value) {
        String searchString = getSearchString();
        if(log.isDebugEnabled()){
            log.debug("Searching with value: "+value+" Retrieving with: "+searchString);
        }
        // A null or empty search value returns "" before any connection is taken.
        if(value == null || "".equals(value))return "";
        Connection con = null;
        PreparedStatement stmn = null;
        try{
            con = ConnectionPool.get();
            stmn = con.prepareStatement(searchString);
            int ct=0;
            int idx = -1;
            // Counts every "?" in the search query so that the same value can be bound to each
            // placeholder.
            while((idx = searchString.indexOf("?",idx+1)) > -1){
                ct++;
            }
            // When the query uses LIKE, the value is wrapped in %, so "ab" becomes "%ab%" and
            // matches anywhere in the column.
            if(Convert.findWord(searchString.toLowerCase(),"like") > -1)
                value = "%"+value+"%";
            for(int i=1; i <= ct; i++){
                stmn.setString(i,value);
            }
            StringBuilder ans = new StringBuilder(100);
            ResultSet rs = stmn.executeQuery();
            ans.append("<list>");
            int i = 0; 
            Dictionary dictionary = getContext().getDictionary();
            while(rs.next()){
                // i is tested before it is incremented, so rows 1 to 21 are written; a 22nd row
                // adds an empty code with the dictionary's limit_has_more text, and reading stops.
                if(i++ > LIMIT) { // Limit the list size
                    ans.append("<code></code><label>")
                       .append(dictionary.getString("limit_has_more"))
                       .append("</label>");
                    break;
                }
                // Code and label are escaped with Convert.toXMLString so that searchJSON can parse
                // the list back.
                ans.append("<code>")
                .append(Convert.toXMLString(rs.getString(codeColumn)))
                .append("</code><label>")
                .append(Convert.toXMLString(rs.getString(labelColumn)))
                .append("</label>");
            }
            ans.append("</list>");
            if(log.isDebugEnabled()) {
                log.debug("XML list:"+ans.toString());
            }
            return ans.toString();
        }
        catch(SQLException e){
            log.error(e.toString());
            return "";
        }finally{
            if(stmn != null){
                try{stmn.close();}catch(SQLException e){}
            }
            if(con != null) ConnectionPool.put(con);
        }
        
    }


    /** the matches of search(value) as the JSON list of output=JSONLIST */
    @Override
    public String searchJSON(MTable table, int rowNum, String value) {
        Vector<String> codes = new Vector<String>();
        Vector<String> labels = new Vector<String>();
        String xml = search(value);
        if (!"".equals(xml)) {
            try {
                Element list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                NodeList c = list.getElementsByTagName("code");
                NodeList l = list.getElementsByTagName("label");
                // Codes and labels are paired by position, which relies on search writing one
                // label after each code.
                for (int i = 0; i < c.getLength(); i++) {
                    codes.add(c.item(i).getTextContent());
                    labels.add(l.item(i).getTextContent());
                }
            } catch (Exception e) {
                // A parse failure is only logged; any pairs added before it are still returned.
                log.error(e.toString());
            }
        }
        return JSONConverter.marshalList(codes, labels);
    }


    public void insert(String code, String value, int index) {
        // Do nothing. db model
    }


    /**
     * This and the accessors below return placeholders because the rows live in the database, not
     * in this model.
     */
    public String getCode(int index) {
        return "";
    }


    public String getLabel(int index) {
        return "";
    }


    public String getMasterCode(int index) {
        return "";
    }


    public int getSize() {
        return 0;
    }

    public boolean isFiltered() {
        return false;
    }


    public Vector getValues() {
        return null;
    }


    public int getIndexForCode(String code) {
        return -1;
    }


    public void setCachedBuffer(CachedBuffer buffer) {
        // does nothing. database model
    }

}
