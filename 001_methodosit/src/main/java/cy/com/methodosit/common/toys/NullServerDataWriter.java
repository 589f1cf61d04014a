/*
 * A ServerDataWriter whose delete, insert and update overrides have empty bodies, so no row
 * changes are written for any table, while everything else it inherits keeps the base behavior.
 */
package cy.com.methodosit.common.toys;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.jdbc.ServerDataWriter;

public class NullServerDataWriter extends ServerDataWriter
{
	@Override
	protected void delete(MUpdate updateEl, MTable table, boolean deleteAll) throws BackEndException
	{
	}

	@Override
	protected void insert(MUpdate updateEl, MTable table, boolean insertAll) throws BackEndException
	{
	}

	@Override
	protected void update(MUpdate updateEl, MTable table) throws BackEndException
	{
	}
}
