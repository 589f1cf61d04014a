package cy.com.methodosit.common.Meta;

//Interface for classes holding a MTablePack
interface MTablePackHolder
{
	/**
	 * Returns the pack of tables held by the implementing class.
	 */
	public MTablePack getTables();
}
