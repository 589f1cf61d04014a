/*
 * Adds reference entries whose labels are dictionary translations, kept in case-insensitive label
 * order.
 */
package cy.com.methodosit.common.jdbc;

public class DictionaryReferenceTable extends ReferenceTable
{
  @Override
  protected void add(String code, String value)
  {
    String label = getContext().getDictionary().getString(value);
    for(int i =0; i< getSize();i++){
      // Strict comparison places equal labels after existing ones.
      if(label.compareToIgnoreCase(getLabel(i)) < 0)  {
        insert(code,label,i);
        return;
      }
    }
    super.add(code, label);
  }
}
