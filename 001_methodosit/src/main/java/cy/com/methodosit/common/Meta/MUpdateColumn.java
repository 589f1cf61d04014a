/*
 * Describes one column of an update: name, bound parameter, auto marker, type, uniqueness, audit
 * mode and label, reference checks, and an optional control. Both constructors default the
 * parameter to the name and the type to STRING, but only the full constructor parses the audit
 * mode. The key flag starts false and is set through setKey, e.g. when MUpdate marks its key
 * columns.
 */
package cy.com.methodosit.common.Meta;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents information about one column in update table(from export sql)
 * 
 * 
 * 
 */
public class MUpdateColumn extends MObject{
	/**
	 * Possible values of update statements auditing.
	 * 
	 * @see #ALWAYS
	 * @see #NEVER
	 * @see #ONCHANGE
	 * 
	 */
	public enum Audit {ALWAYS,NEVER, ONCHANGE}
	
	private static final Logger log = Logger.getLogger(MUpdateColumn.class);

	/**
	 * Starts empty, and addCheck appends without checking for duplicates.
	 */
	protected Vector<MUpdateColumnCheck> checks = new Vector<MUpdateColumnCheck>();
	private String name       = "";
	private String parameter  = "";
	private String auto       = "";
	private String type       = "";
	private String auditLabel ="";
	/**
	 * ONCHANGE stays the value for the short constructor, which never sets audit.
	 */
	private Audit audit = Audit.ONCHANGE;
	private boolean unique = false;
	private boolean uniqueInSet = false;
	private boolean key = false;
	private MControl control = null;

	/**
	 * Creates a complete updatecolumn
	 * <br />
	 * Parameter audit can have the values 'ALWAYS', 'NEVER', 'ONCHANGE'; otherwise ONCHANGE is used
	 */
	public MUpdateColumn(String name, String parameter, String auto, String type, boolean unique, boolean uniqueInSet, String audit, String auditLabel){
		this.name = name;
		// Only an empty string falls back to the name; a null parameter stays null.
		this.parameter = "".equals(parameter)?name:parameter;
		this.auto = auto;
		// E.g. a type of null or "" becomes STRING, although setType can later store any value.
		if (type==null || "".equals(type)) type = "STRING";
		this.type = type;
		this.unique = unique;
		this.uniqueInSet=uniqueInSet;
		try {
			// A null or empty audit gives ONCHANGE. Any other text must match a constant exactly;
			// e.g. "always" is logged as unknown and also gives ONCHANGE.
			if (audit!=null && !"".equals(audit)){
				this.audit = Audit.valueOf(audit);
			} else {
				this.audit = Audit.ONCHANGE;
			}
		} catch (IllegalArgumentException iae){
			log.error("MUpdateColumn audit value:"+audit+" does not exist.");
			this.audit = Audit.ONCHANGE;
		}
		this.auditLabel = auditLabel;
	}
	
	
	/**
	 * Leaves audit at ONCHANGE and auditLabel empty, with no checks and no control.
	 */
	public MUpdateColumn(String name, String parameter, String auto, String type){
		this.name = name;
		this.parameter = "".equals(parameter)?name:parameter;
		this.auto = auto;
		if (type==null || "".equals(type)) type = "STRING";
		this.type = type;
		this.unique = false;
		this.uniqueInSet=false;
	}

	public String getName(){
		return this.name;
	}	
	
	public String getParameter(){
		return this.parameter;
	}

	public String getType(){
		return this.type;
	}
	
	public String getAuto(){
		return this.auto;
	}	
	
	public boolean isUnique(){
		return this.unique;
	}	

	public boolean isUniqueInSet(){
		return this.uniqueInSet;
	}	
	
    public int getCheckCount(){
    	if (checks == null) 
    	{
    		return 0;
    	}
    	return checks.size();
    }
    
    public MUpdateColumnCheck getCheck(int i){
    	return checks.get(i);
    }

	public void addCheck(MUpdateColumnCheck ch)
    {
		checks.add(ch);
    }
	
	public void setKey(boolean b){
		this.key = b;
	}	
	
	public boolean isKey(){
		return key;
	}	

	public MControl getControl(){
		return control;
	}
	
	public void setControl(MControl control){
		this.control = control;
	}	

	public String getAuditLabel(){
		return this.auditLabel;
	}	

	public void setAuditLabel(String auditLabel){
		this.auditLabel = auditLabel;
	}	

	public Audit getAudit(){
		return this.audit;
	}	

	public void setAudit(Audit audit){
		this.audit = audit;
	}

	public void setAuto(String auto){
		this.auto = auto;
	}	
	
	public void setParameter(String parameter){
		this.parameter = parameter;
	}	
	
	public void setType(String type){
		this.type = type;
	}		
	
	public void setUnique(boolean unique){
		this.unique = unique;
	}	

	public void setUniqueInSet(boolean uniqueInSet){
		this.uniqueInSet = uniqueInSet;
	}	
	
}
