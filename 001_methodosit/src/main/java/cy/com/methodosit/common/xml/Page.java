/*
 * Writes XML markup to a PrintWriter, placing each start or end tag on its own line. Tag names and
 * attribute values are printed as given, while element text goes through Convert.toXMLString.
 */
package cy.com.methodosit.common.xml;

import cy.com.methodosit.common.Convert;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class Page
{
  private PrintWriter out;

  public Page(PrintWriter out)
  {
    this.out = out;
  }

  public void startTag(String name)
  {
    out.print("<");
    out.print(name);
    out.println(">");
  }

  /**
   * Attributes and values are paired by position, and pairing stops at the end of the shorter
   * list, so any extra names or values are dropped.
   */
  public void startTag(String name, List<String> attributes, List<String> values)
  {
    out.print("<");
    out.print(name);
    Iterator<String> attributeIterator = attributes.iterator();
    Iterator<String> valueIterator = values.iterator();
    while (attributeIterator.hasNext() && valueIterator.hasNext())
    {
      out.print(" ");
      out.print(attributeIterator.next());
      out.print("=\"");
      out.print(valueIterator.next());
      out.print("\"");
    }
    out.println(">");
  }

  public void endTag(String name)
  {
    out.print("</");
    out.print(name);
    out.println(">");
  }

  public void print(String value)
  {
    // A null value writes nothing, leaving the element empty.
    if (value != null)
    {
      out.print(Convert.toXMLString(value));
    }
  }
}
