/*
 * Keeps tables in a vector sorted by their order value and finds them by name, searching into
 * nested table packs as well. addTable either inserts a table by its positive order, or appends it
 * and assigns an order of ten times the new size. copyTable combines the name lookup with
 * addTable, and clone copies every table.
 */
package cy.com.methodosit.common.Meta;

import java.util.Iterator;
import java.util.Vector;

/**
 * Collection of tables kept in ascending order.
 */
public class MTablePack extends MObject implements Cloneable, Iterable<MTable>
{
	private Vector<MTable> tables = new Vector<MTable>();

	public Vector<MTable> getTableVector()
	{
		return tables;
	}
	
	public Iterator<MTable> iterator()
	{
		return tables.iterator();
	}
	
	public int getTableCount()
	{
		return tables.size();
	}

	public int getNoVirtualTableCount()
	{
		int count=0;
		for (int i=0; i<tables.size(); i++){
			MTable t = tables.get(i);
			if (!t.isVirtual()){
				count++;
			}
		}
		return count;
	}

	public MTable getTable(int i)
	{
		return tables.get(i);
	}
		
	public MTable getTableByName(String tableName)
	{
		if (tableName == null){
			return null;
		}
		for(MTable table : tables)
		{
			if (tableName.equals(table.getName()))
			{
				return table;
			}
			// The search is depth first, so a nested match is returned before any later top-level
			// table is checked.
			if (table.getNestedCount()>0)
			{
				MTable r = table.getTables().getTableByName(tableName);
				if (r!=null)
				{
					return r;
				}
			}
		}
		return null;
	}
	
	public void addTable(MTable table)
	{
		int order = table.getOrder();
		// A positive order goes before the first table with a larger order, so tables with equal
		// orders keep their insertion order; e.g. orders 10, 20 plus a new 15 give 10, 15, 20.
		if (order>0)
		{
			for(int i=0; i<tables.size(); i++)
			{
				int so = tables.get(i).getOrder();
				if (order<so)
				{
					tables.insertElementAt(table,i);
					return;
				}
			}
			tables.add(table);
		} else {
			tables.add(table);
			// For an order of zero or less, the table is appended and gets size*10; e.g. the third
			// table gets 30.
			table.setOrder(tables.size()*10);
		}
	}
	
	/**
	 * Creates a copy of the table having name tableName and inserts it with name newTableName
	 * All copy conditions must be met, else no copy is performed
	 * 
	 * @param tableName 
	 * @param newTableName
	 * @return the copied table
	 */
	public MTable copyTable(String tableName, String newTableName)
	{
		if (tableName==null || newTableName == null){
			return null;
		}
		MTable table = getTableByName(tableName);
		if (table == null){
			return null;
		}
		// The table is cloned before renaming, so the source table keeps its name.
		table = (MTable)table.clone();
		table.setName(newTableName);
		this.addTable(table);

		return table;
	}
	
	/**
	 * Deletes the table named tableName.

	 * @param tableName
	 */
	public void deleteTable(String tableName)
	{
		int tableCount = tables.size();
		for (int i=0; i<tableCount; i++)
		{
			MTable table = tables.get(i);
			if (tableName.equals(table.getName()))
			{
				tables.remove(i);
				break;
			}
		}
	}

	public void deleteTable(int i)
	{
		if (tables.size()>i)
		{
			tables.remove(i);
		}
	}
	
	public Object clone()
	{
        MTablePack ret;
        try {
            ret = (MTablePack) super.clone();
            ret.tables = (Vector<MTable>)tables.clone();
    		for(int i=0; i< this.getTableCount(); i++)
			{
				ret.tables.setElementAt((MTable)getTable(i).clone(),i);
			} 
            return ret;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
