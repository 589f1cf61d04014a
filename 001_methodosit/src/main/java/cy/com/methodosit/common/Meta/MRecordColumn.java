/*
 * Holds one record-set column as plain strings (name, include, from, where, group, joinGroup) plus
 * an aggregate flag. The constructor fills all of these except joinGroup, which stays empty until
 * setJoinGroup is called. Only from, where, joinGroup and aggregate can be changed after
 * construction.
 */
package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

public class MRecordColumn extends MObject
{
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MRecordColumn.class);
	private String           name    = "";
	private String           include = "";
	private String           group   = "";
	private String           from    = "";
	private String           where   = "";
	private boolean          aggregate;
	private String           joinGroup = "";

	/**
	 * Arguments are stored as given, so a null argument replaces the empty-string default of its
	 * field. The parameter order puts from and where before group, unlike the field order.
	 */
	public MRecordColumn(String name, String include, String from, String where, String group, boolean aggregate)
	{
        this.name    = name;
        this.include = include;
        this.from    = from;
        this.where   = where;
        this.group   = group;
        this.aggregate = aggregate;
	}

	public String getName ()
	{
		return name;
	}
	
	public String getInclude ()
	{
		return include;
	}
	
	public String getGroup ()
	{
		return group;
	}

	public String getFrom(){
		return from;
	}
	
	public void setFrom(String from){
		this.from = from;
	}

	public String getWhere(){
		return where;
	}

	public void setWhere(String where){
		this.where = where;
	}
	
	/**
	 * @return Returns the joinGroup.
	 */
	public String getJoinGroup() {
		return joinGroup;
	}

	/**
	 * @param joinGroup The joinGroup to set.
	 */
	public void setJoinGroup(String joinGroup) {
		this.joinGroup = joinGroup;
	}

	public boolean getAggregate() {
		return aggregate;
	}

	public void setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
	}
	
}
