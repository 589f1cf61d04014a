package cy.com.methodosit.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** find, which the master and detail rows of a save are matched with */
public class TableDataTest {

	@Test
	public void findAnswersTheFirstRowOfAValueSetAfterTheIndex() {
		TableData table = new TableData();
		table.set(0, "id", "7");
		// The index is built at this first find, so the rows set afterwards must still be found
		// through it.
		assertEquals(0, table.find("id", "7")); // the index is made here
		table.set(2, "id", "8");
		table.set(1, "id", "8");
		assertEquals(1, table.find("id", "8"));
		// The third argument is the row to start from, so row 1 is passed over.
		assertEquals(2, table.find("id", "8", 2));
	}
}
