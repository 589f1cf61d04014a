/*
 * Reads a physical data model XML document in the constructor and fills lookup maps that the three
 * getters then only read. These maps are domain id to name, table name to column-to-domain
 * reference, table and column id to name, key columns per table, and reference checks per source
 * column. The constructor goes from the first root object to its children, then the model, its
 * domains, every table group through processTables, and finally every reference group through
 * processReference. That order matters: processTables names domains through the domain map, and
 * processReference resolves table and column ids through the id maps that processTables fills.
 */
package cy.com.methodosit.editor;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PDMFile {
	private static Logger log = Logger.getLogger(PDMFile.class);

	/**
	 * Physical domain Id attribute to its name text; filled before the tables, so the conflict
	 * check in processTables can compare names.
	 */
	private Hashtable<String, String> domains = new Hashtable<String, String>();

	/**
	 * Table name to a map of column name to the domain Ref id; a later table with the same name
	 * replaces the earlier entry.
	 */
	private Hashtable<String, Hashtable<String, String>> tables = new Hashtable<String, Hashtable<String, String>>();

	// used if table is not on the list.
	private Hashtable<String, String> columnDomains = new Hashtable<String, String>();

	/**
	 * Table Id attribute to table name, used by processReference to turn a Ref into a name.
	 */
	private Hashtable<String, String> tableID = new Hashtable<String, String>();

	/**
	 * Column Id to column name across all tables; keying by Id lets same-named columns of
	 * different tables coexist.
	 */
	private Hashtable<String, String> columnID = new Hashtable<String, String>();

	/**
	 * Source column as "table.column" to every check whose reference starts from that column, one
	 * entry per reference read.
	 */
	private Hashtable<String, Vector<MUpdateColumnCheck>> checks = new Hashtable<String, Vector<MUpdateColumnCheck>>();
 	/**
 	 * Table name to its key column names, in document order.
 	 */
 	private Hashtable<String, Vector<String>> keys = new Hashtable<String, Vector<String>>();


	/**
	 * getElementsByTagName searches all descendants, so each item(0) below is the first match in
	 * document order at any depth. A missing document or root object throws, but missing children,
	 * model or tables just return and leave the later maps empty.
	 */
	public PDMFile(final String filename) throws BackEndException {
		Document document = DocumentPool.getDocument(filename);
		if (document == null) {
			log.error("Could not open file " + filename);
			throw new BackEndException("Could not open PDMFile file "
					+ filename);
		}
		Element el = document.getDocumentElement();
		NodeList nodes = el.getElementsByTagName("o:RootObject");
		if (log.isDebugEnabled()) {
			log.debug("Got " + nodes.getLength() + " o:RootObject");
		}
		if (nodes.getLength() == 0) {
			log.error("Could not read file " + filename
					+ ".  o:RootObject node were zero");
			throw new BackEndException("PDMFile file " + filename
					+ " is not valid");
		}
		el = (Element) nodes.item(0);

		nodes = el.getElementsByTagName("c:Children");
		if (log.isDebugEnabled()) {
			log.debug("Got " + nodes.getLength() + " c:Children");
		}
		if (nodes.getLength() == 0) {
			return;
		}

		el = (Element) nodes.item(0);
		nodes = el.getElementsByTagName("o:Model");
		if (log.isDebugEnabled()) {
			log.debug("Got " + nodes.getLength() + " o:Model");
		}
		if (nodes.getLength() == 0) {
			return;
		}

		Element model = (Element) nodes.item(0);

		nodes = model.getElementsByTagName("c:Domains");
		if (log.isDebugEnabled()) {
			log.debug("Got " + nodes.getLength() + " c:Domains");
		}
		NodeList domainsList = nodes; // a model without domains has none, and its tables are still read
		// With no c:Domains element the empty list stays in place and the loop below runs zero
		// times.
		if (nodes.getLength() > 0) {
			el = (Element) nodes.item(0);
			domainsList = el.getElementsByTagName("o:PhysicalDomain");
		}
		if (log.isDebugEnabled()) {
			log.debug("Got " + domainsList.getLength()
					+ " o:PhysicalDomain");
		}
		int size = domainsList.getLength();
		for (int i = 0; i < size; i++) {
			Element d = (Element) domainsList.item(i);
			String id = d.getAttribute("Id");
			nodes = d.getElementsByTagName("a:Name");
			if (nodes.getLength() > 0) {
				String name = ((Element) nodes.item(0)).getTextContent();
				domains.put(id, name);
			} else {
				log.debug("No name found for id=" + id);
			}
		}

		NodeList tableGroups = model.getElementsByTagName("c:Tables");
		if (log.isDebugEnabled()) {
			log.debug("Got " + tableGroups.getLength()
					+ " c:Tables");
		}
		// Returning here also skips the references, so no checks are built.
		if (tableGroups.getLength() == 0) {
			return;
		}
		size = tableGroups.getLength();
		for (int i = 0; i < size; i++) {
			el = (Element) tableGroups.item(i);
			processTables(el.getElementsByTagName("o:Table"));
		}

		NodeList referencesNodes = model
				.getElementsByTagName("c:References");
		if (log.isDebugEnabled()) {
			log.debug("Got " + referencesNodes.getLength()
					+ " c:References");// NOI18N
		}
		if (referencesNodes.getLength() == 0) {
			return;
		}
		// An o:Reference group with no entries ends the constructor, so any later groups and the
		// debug dump are not reached.
		for (int j = 0; j < referencesNodes.getLength(); j++) {
			el = (Element) referencesNodes.item(j);
			NodeList referenceList = el.getElementsByTagName("o:Reference");
			if (log.isDebugEnabled()) {
				log.debug("Got " + referenceList.getLength() + " o:Reference");// NOI18N
			}
			if (referenceList.getLength() == 0) {
				return;
			}
			size = referenceList.getLength();
			for (int i = 0; i < size; i++) {
				processReference((Element) referenceList.item(i));
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Added Checks");
			for (Enumeration e = checks.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				log.debug("\t" + key + "->" + checks.get(key));
			}
		}
	}

	/**
	 * Gets the table's own column map, or the column-name fallback for an unknown table, then
	 * names the reference. For example, with ORDERS mapping CUST_ID to "o12" and "o12" named
	 * "Code", the call for ORDERS and CUST_ID returns "Code". A reference with no known name is
	 * returned as is, and null arguments or no reference give "".
	 */
	public String getDomain(String tableName, String columnName) {
		log.debug("Looking for " + tableName + "." + columnName);
		if (tableName== null)
			return "";
		if (columnName == null)
			return "";
		String domainRef = null;
		Hashtable<String, String> columns = tables.get(tableName);
		if (columns== null) {
			log.debug(tableName+" not Found");
			domainRef = columnDomains.get(columnName);
		} else {
			domainRef = columns.get(columnName);
		}
		if (domainRef == null)
			return "";
		String domain = domains.get(domainRef);

		return domain == null ? domainRef : domain;
	}
	/**
	 * Returns null for a table with no key columns read.
	 */
	public Vector getKey(String tableName){
		return keys.get(tableName);
	}
	/**
	 * The argument must be the "table.column" form built by processReference; returns null when no
	 * reference starts there.
	 */
	public Vector getCheck(String column) {
		return checks.get(column);
	}

	/**
	 * Fills tableID, columnID, tables, columnDomains and keys from one table group; may be called
	 * once per c:Tables element, adding to the same maps.
	 */
	private void processTables(NodeList tablesList) {
		if (log.isDebugEnabled())
			log.debug("Got " + tablesList.getLength() + " o:Table");
		if (tablesList.getLength() == 0)
			return;
		int size = tablesList.getLength();
		for (int i = 0; i < size; i++) {
			Element tableEl = (Element) tablesList.item(i);
			String tableId = tableEl.getAttribute("Id");
			NodeList nodes = tableEl.getElementsByTagName("a:Name");
			if (nodes.getLength() == 0) {
				log.debug("No name found for table ");
				continue;
			}
			String tableName = ((Element) nodes.item(0)).getTextContent();
			// The id is recorded even for a table without columns, so references to it still
			// resolve.
			tableID.put(tableId, tableName);
			nodes = tableEl.getElementsByTagName("c:Columns");// subnodes
			if (nodes.getLength() == 0) {
				continue;
			}
			Element el = (Element) nodes.item(0);
			NodeList columnList = el.getElementsByTagName("o:Column");
			if (log.isDebugEnabled())
				log.debug(tableName + ":" + columnList.getLength()
						+ " o:Column");
			if (columnList.getLength() == 0) {
				continue;
			}
			Hashtable<String, String> columns = new Hashtable<String, String>();
			for (int j = 0, cLength = columnList.getLength(); j < cLength; j++) {
				Element columnEl = (Element) columnList.item(j);
				String cId = columnEl.getAttribute("Id");
				nodes = columnEl.getElementsByTagName("a:Name");

				if (nodes.getLength() == 0) {
					log.debug("No name found for column");
					continue;
				}
				String cName = ((Element) nodes.item(0)).getTextContent();
				// The column id is recorded before the domain checks, so columns without a domain
				// still resolve in keys and references.
				columnID.put(cId, cName);
				nodes = columnEl.getElementsByTagName("c:Domain");
				if (nodes.getLength() == 0) {
					continue;
				}
				el = (Element) nodes.item(0);
				nodes = el.getElementsByTagName("o:PhysicalDomain");
				if (nodes.getLength() == 0) {
					continue;
				}
				el = (Element) nodes.item(0);
				String domainRef = el.getAttribute("Ref");
				log.debug("\tadding column:" + cName + "->" + domainRef);

				// A column with no domain is skipped before this point, so it is absent from the
				// table's map.
				columns.put(cName, domainRef);
				String oldDomain = columnDomains.get(cName);
				// The first domain reference seen for a column name stays in the fallback. A later
				// one is only logged, and only when the two domain names differ. Two different
				// references with the same name raise no warning.
				if (oldDomain != null) {
					oldDomain = domains.get(oldDomain);
					String newDomain = domains.get(domainRef);
					if (oldDomain == null ? newDomain != null : !oldDomain.equals(newDomain))
						log
								.warn("More than one domain found ("
										+ oldDomain
										+ " and "
										+ newDomain
										+ ") for column: "
										+ cName);
				} else {
					columnDomains.put(cName, domainRef);
				}
			}
			// Stored even if no column kept a domain, so the table is known and getDomain does not
			// use the fallback for it.
			tables.put(tableName, columns);
			nodes= tableEl.getElementsByTagName("c:Keys");// subnodes
			if (nodes.getLength() == 0)
				continue;
			el= (Element)nodes.item(0);
			nodes=el.getElementsByTagName("o:Key");
			if (log.isDebugEnabled())
				log.debug(tableName+":"+nodes.getLength()+" o:Key");
			if (nodes.getLength()==0)
				continue;
			// Only the first o:Key of the table is read.
			el=(Element)nodes.item(0);
			nodes =el.getElementsByTagName("c:Key.Columns");
			if (log.isDebugEnabled())
				log.debug(tableName+":"+nodes.getLength()+" c:Key.Columns");
			if (nodes.getLength()== 0)
				continue;
			el = (Element) nodes.item(0);
			NodeList keyColumnList= el.getElementsByTagName("o:Column");
			if (log.isDebugEnabled())
				log.debug(tableName+":"+keyColumnList.getLength()+" o:Column for Keys");
			if (keyColumnList.getLength()== 0)
				continue;
			Vector <String>keyColumns = new Vector<String>();
			for (int j=0; j< keyColumnList.getLength();j++){
				Element column= (Element)keyColumnList.item(j);
				String ref = column.getAttribute("Ref");
				// The Ref is named through columnID; a Ref not recorded there adds null, since
				// Vector accepts null.
				keyColumns.add(columnID.get(ref));
				if (log.isDebugEnabled())
					log.debug("Added Key Column " + columnID.get(ref)+" for "+tableName);

			}
			keys.put(tableName,keyColumns);
		}
	}

	/**
	 * Builds one check from a reference: Object1 gives the source table and column, and Object2
	 * gives the target stored in the check. Table and column ids are resolved through the maps
	 * from processTables, so every table group must be read first.
	 */
	private void processReference(Element referenceEl) {
		if (log.isDebugEnabled()) {
			NodeList nodeList = referenceEl.getElementsByTagName("a:Name");
			Element o = (Element) nodeList.item(0);
			log.debug("reference Name:" + o.getTextContent());
		}
		MUpdateColumnCheck mcheck = new MUpdateColumnCheck();
		NodeList nodeList;

		nodeList = referenceEl.getElementsByTagName("a:UpdateConstraint");
		Element o = (Element) nodeList.item(0);
		String cType = o.getTextContent();
		// The text "1" gives RESTRICT; any other text gives CASCADE.
		if ("1".equals(cType)) {
			mcheck.setUpdateConstraint("RESTRICT");
		} else {
			mcheck.setUpdateConstraint("CASCADE");
		}
		nodeList = referenceEl.getElementsByTagName("a:DeleteConstraint");
		o = (Element) nodeList.item(0);
		cType = o.getTextContent();
		if ("1".equals(cType)) {
			mcheck.setDeleteConstraint("RESTRICT");
		} else {
			mcheck.setDeleteConstraint("CASCADE");
		}
		// "c:Object1"
		nodeList = referenceEl.getElementsByTagName("c:Object1");
		o = (Element) nodeList.item(0);
		// The side may hold an o:Table or an o:Shortcut, and either one's Ref is looked up in
		// tableID; a Ref not found there gives a null name.
		nodeList = o.getElementsByTagName("o:Table");
		Element t = (Element) nodeList.item(0);
		if (t == null) {
			nodeList = o.getElementsByTagName("o:Shortcut");
			t = (Element) nodeList.item(0);
		}
		String id = t.getAttribute("Ref");
		String table1Name = tableID.get(id);
		// "c:Object2"
		nodeList = referenceEl.getElementsByTagName("c:Object2");
		o = (Element) nodeList.item(0);
		nodeList = o.getElementsByTagName("o:Table");
		t = (Element) nodeList.item(0);
		if (t == null) {
			nodeList = o.getElementsByTagName("o:Shortcut");
			t = (Element) nodeList.item(0);
		}
		id = t.getAttribute("Ref");
		String table2Name = tableID.get(id);

		nodeList = referenceEl.getElementsByTagName("c:Joins");
		Element join = (Element) nodeList.item(0);

		// Only the first join is read, so a reference over several column pairs records just the
		// first pair.
		nodeList = join.getElementsByTagName("o:ReferenceJoin"); // subnodes
		Element refJoin = (Element) nodeList.item(0);
		nodeList = refJoin.getElementsByTagName("c:Object1");
		o = (Element) nodeList.item(0);
		nodeList = o.getElementsByTagName("o:Column");
		Element c = (Element) nodeList.item(0);
		if (c == null) {
			nodeList = o.getElementsByTagName("o:Shortcut");
			c = (Element) nodeList.item(0);
		}

		id = c.getAttribute("Ref");
		String column1Name = columnID.get(id);

		nodeList = refJoin.getElementsByTagName("c:Object2");
		o = (Element) nodeList.item(0);
		nodeList = o.getElementsByTagName("o:Column");
		c = (Element) nodeList.item(0);
		if (c == null) {
			nodeList = o.getElementsByTagName("o:Shortcut");
			c = (Element) nodeList.item(0);
		}

		id = c.getAttribute("Ref");
		String column2Name = columnID.get(id);
		mcheck.setRefTable(table2Name);
		mcheck.setRefColumn(column2Name);
		Vector<MUpdateColumnCheck> thisChecks = checks.get(table1Name + "."
				+ column1Name);
		log.debug("adding new check for " + table1Name + "." + column1Name);
		// The list is created on the first reference from this source column; later ones from the
		// same column are appended to it.
		if (thisChecks == null) {
			thisChecks = new Vector<MUpdateColumnCheck>();
			checks.put(table1Name + "." + column1Name, thisChecks);
		}
		thisChecks.add(mcheck);

	}
}
