/*
 * Checks the test-data generator against the database, then saves one more customer through the
 * customer form to show that numbering continues past the generated rows. The highest customer id
 * and the offer count are read first. The generator's worker threads are then joined and the row
 * counts compared. The finally block deletes every customer above the starting id, with its
 * projects and offers.
 */
package cy.com.methodosit.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.jdbc.TestSql;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** CreateTestData against the database, then the customer form saves the next customer */
public class CreateTestDataTest {

	@Test
	public void fillsTheTablesAndTheNextCustomerSaves() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		GlobalProperties.get("Lang");
		// the counters start again from the tables' highest ids
		int customers = TestSql.run("delete from ref_counter where table_name in ('customer', 'project', 'offer');"
				+ "select ifnull(max(id), 0) from customer");
		int offers = TestSql.run("select count(*) from offer");
		CreateTestData.main(new String[0]);
		// Counts are taken only after every live CreateTestDataThread has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CreateTestData.CreateTestDataThread) {
				thread.join();
			}
		}
		try {
			assertEquals(1000, TestSql.run("select count(*) from customer where id > " + customers));
			assertEquals(offers + 200000, TestSql.run("select count(*) from offer"));

			ClientData clientData = new ClientDataImpl();
			clientData.setSessionData(new SessionData("admin"));
			clientData.addParametersFromURLString("f=offers/customer.xml&d_userCode_0=XNEXT&d_name_0=Next");
			// Row 0 of table d gets status 3, as the new customer's row.
			clientData.setStatus("d", 0, RowStatus.get("3"));
			clientData.setAction(ActionType.UPDATE);
			MetaWareJContext context = Processor.process(clientData, OutputType.XML, OutputType.XML, new ByteArrayOutputStream(), null);
			assertFalse(context.getMessages().toString(), context.getMessages().hasErrors());
			// With 1000 customers generated after the starting id, the next is expected at
			// customers + 1001; for example, 5000 before gives 6001.
			assertEquals(customers + 1001, TestSql.run("select id from customer where user_code = 'XNEXT'"));
		} finally {
			TestSql.run("delete from offer where project_id in (select id from project where customer_id > " + customers + ");"
					+ "delete from project where customer_id > " + customers + "; delete from customer where id > " + customers);
		}
	}
}
