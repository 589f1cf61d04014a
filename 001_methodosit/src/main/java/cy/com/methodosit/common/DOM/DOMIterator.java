package cy.com.methodosit.common.DOM;

import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Use this class to iterate over the nodes that match a query in an Document. <br>
 * <br>
 * When this class is initialized, it parses the Document and stores locally a set of matching elements to the
 * provided query. <br>
 * If no node path is specified, like "/@XMLData", then the retrieved element is the start element itself. <br>
 * <br>
 * When queries are specified, then they must follow this rule: [searchNode/]*[attribute] <br>
 * the searchNode is a path separated by '/' or a node name, a condition enclosed in brackets. <br>
 * For example the query: <br>
 * <code>"DIV/DIV[@ID=1]/MTABLE[@NAME=holders]/@NAME"</code><br>
 * <br>
 * will search for MTABLE elements whose NAME attribute is equal to "holders", and which are <br>
 * under DIV elements with an attribute named ID and value '1'. <br>
 * <br>
 * In the above example a list of NAME attributes for the matching MTABLE elements will be retrieved <br>
 * <br>
 *
 */
public class DOMIterator implements Iterator {
	private static final Logger log = Logger.getLogger(DOMIterator.class);

	/**
	 * A cached list of Elements that matched the query
	 * */
	private Vector<Element> nodes = new Vector<Element>();

	/**
	 * The index of the last element that was retrieved via a call to next()
	 * */
	private int last = 0;

	/**
	 * If the search method includes an attribute, then this is the name of the attribute
	 * */
	private String attr = null;

	/**
	 * @param doc
	 * @param exp
	 */
	public DOMIterator(Document doc, String exp) {
		// The query is relative to the root element, so its first segment matches the root's
		// children, not the root itself.
		this(doc.getDocumentElement(), exp);
	}

	/**
	 * Creates an iterator that will query the specified node for child nodes matching the expression
	 *
	 * @param node
	 * @param exp
	 */
	public DOMIterator(Element node, String exp) {
		//matches anything but / or [, optionally followed by a [...] condition
		Pattern pattern = Pattern.compile("([^/\\[]+(?:\\[[^\\]]++\\])?)");

		// A token is a name or "*" with at most one "[@name=value]" condition, or an "@name"
		// attribute. The condition cannot contain ']'.
		Matcher matcher = pattern.matcher(exp);

		Vector<Element> found = new Vector<Element>();
		// Seeding with the start element means a query of only "@attr", or an empty one, yields
		// just that element.
		nodes.add(node);

		//iterate over each path segment
		while (matcher.find()) {
			String token = matcher.group(1);

			//if starts with @ then we have an attribute for the last node
			if (token.startsWith("@")) {
				// The attribute does not filter anything; it only changes what next() and
				// elementAt() return. A later "@" token replaces an earlier one.
				attr = token.substring(1);
			} else {
				int bracket = token.indexOf("[");
				String attribute = null;
				String value = null;
				//If Expression then split to attribute, value
				if (bracket > -1) {
					int eqPos = token.indexOf("=");
					// bracket + 2 skips "[@". For "DIV[@ID=1]": bracket 3, eqPos 7, attribute
					// "ID", value "1", token "DIV". The split is at the first '=', so the value
					// may hold '='. Quotes are compared literally.
					attribute = token.substring(bracket + 2, eqPos);
					value = token.substring(eqPos + 1, token.length() - 1);
					token = token.substring(0, bracket);
				}
				//iterate over each of the previously found elements
				for (int i = 0; i < nodes.size(); i++) {
					Element el = nodes.elementAt(i);

					NodeList list = el.getChildNodes();

					//iterate over the child nodes of the current element
					for (int j = 0; j < list.getLength(); j++) {
						//ignore non element nodes
						Node n = list.item(j);
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							// Only direct children are searched, never deeper descendants.
							if (token.equals("*") || ((Element) n).getTagName().equals(token)) {
								found.add((Element) list.item(j));
							}
						}
					}
				}
				if (attribute != null) {
					for (int i = 0; i < found.size(); i++) {
						// An element without the attribute reads as "", so it is kept only when
						// the value is empty. i-- re-checks the same index after the removal
						// shifts the rest down.
						if (!(found.elementAt(i)).getAttribute(attribute).equals(value)) {
							found.removeElementAt(i);
							i--;
						}
					}
				}

				//empty the returned list and replace it with the newly searched list
				nodes.removeAllElements();
				// Once a segment matches nothing, nodes stays empty and every later segment also
				// yields nothing.
				nodes.addAll(found);

				//empty the found list
				found.removeAllElements();
			}
		}

		if (log.isInfoEnabled()) {
			log.info(exp + " Found Total:" + nodes.size());
		}

	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		return !(last >= nodes.size());
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	public Object next() {
		if (attr == null) {
			// Past the end this returns null instead of throwing. With an attribute set it returns
			// that attribute's String, otherwise the Element.
			return (last >= nodes.size() ? null : nodes.elementAt(last++));
		} else {
			return (last >= nodes.size() ? null : nodes.elementAt(last++).getAttribute(attr));
		}
	}

	/**
	 * Retrieves the number of returned Nodes from a search
	 *
	 * @return the number of nodes that matched a search
	 */
	public int getCount() {
		return nodes.size();
	}

	/**
	 * @param i
	 * @return the i-th element that was retrieved from a search
	 */
	public Object elementAt(int i) {
		if (attr == null) {
			return (i >= nodes.size() ? null : nodes.elementAt(i));
		} else {
			return (i >= nodes.size() ? null : nodes.elementAt(i).getAttribute(attr));
		}
	}

	/**
	 * Unsupported operation. This method does nothing
	 */
	public void remove() {
		//unsupported
	}

	/**
	 * Convenience method to get a named Element that is under a specific element.
	 *
	 * @param parent the Element to search
	 * @param name the Element name to find
	 * @return the Element found or null if not found
	 */
	public static Element getElementByName(Element parent, String name) {
		NodeList list = parent.getChildNodes();
		for (int j = 0; j < list.getLength(); j++) {
			// Returns the first direct child with that name; descendants further down are not
			// searched.
			if (list.item(j).getNodeType() == Node.ELEMENT_NODE && list.item(j).getNodeName().equals(name)) {
				return (Element) list.item(j);
			}
		}
		return null;
	}
}
