/*
 * Fills the customer, project and offer tables with generated rows using four threads. Each thread
 * takes its starting ids from Counter under a shared lock. It then inserts 250 customers, each
 * with 10 projects and each project with 20 offers, and commits after every customer.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.jdbc.ConnectionPool;
import cy.com.methodosit.common.jdbc.Counter;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;

import org.apache.log4j.Logger;

public class CreateTestData {
	private static Logger log=Logger.getLogger(CreateTestData.class);
	/**
	 * Per thread this yields 250 customers, 2,500 projects and 50,000 offers.
	 */
	private static final int THREADS=4; 
	private static final int CUSTOMERS=250;
	private static final int PROJECTS=10;
	private static final int OFFERS=20; 
	public static void main(String[] args) {

		for (int i=0;i<THREADS;i++) {
			CreateTestDataThread t=new CreateTestDataThread(i);
			t.start();
		}
	}
	
	public static class CreateTestDataThread extends Thread {
		private int threadNum;
		public CreateTestDataThread(int threadNum) {
			this.threadNum=threadNum;
		}
		private static final String lock="";
		@Override
		public void run() {
			Connection con=null;
			PreparedStatement customerStmn=null;
			PreparedStatement projectStmn=null;
			PreparedStatement offerStmn=null;
			Random r=new Random();
			long currentMillis=System.currentTimeMillis();
			try {
				con=ConnectionPool.getNewConnection();
				int custId,projId,offerId;
				// The static lock makes one thread's three Counter calls run together, never
				// interleaved with another thread's. Each call is passed exactly the number of ids
				// the thread then uses, one per inserted row.
				synchronized(lock) {
					custId=Counter.manual("customer", "id", CUSTOMERS);
					projId=Counter.manual("project", "id", CUSTOMERS*PROJECTS);
					offerId=Counter.manual("offer", "id", CUSTOMERS*PROJECTS*OFFERS);
				}
				
				// User codes and names are built from the id, e.g. C17 and Customer_17; each
				// project's invoice customer is its own customer.
				customerStmn=con.prepareStatement("insert into customer (ID,USER_CODE,NAME) values (?,concat('C',?),concat('Customer_',?))");
				projectStmn=con.prepareStatement("insert into project (ID,CUSTOMER_ID,USER_CODE,DESCR,PDFFORM,NOTES,INVCUSTOMER_ID,CLOSED) values (?,?,concat('P',?),'some project','','',?,null)");
				offerStmn=con.prepareStatement("insert into offer (ID,PROJECT_ID, REF_USER_ID,USER_CODE, DATE_IN, TITLE,ACCEPTED,CLOSED,MAINTENANCE) values (?,?, 1,concat('O',?),  ?,'some offer',1,null,null)");

				for (int c=0;c<CUSTOMERS;c++) {
					int i=1;
					customerStmn.setInt(i++, custId);
					customerStmn.setInt(i++, custId);
					customerStmn.setInt(i++, custId);
					customerStmn.executeUpdate();
					for (int p=0;p<PROJECTS;p++) {
						i=1;
						projectStmn.setInt(i++, projId);
						projectStmn.setInt(i++, custId);
						projectStmn.setInt(i++, projId);
						projectStmn.setInt(i++, custId);
						projectStmn.executeUpdate();
						for (int o=0;o<OFFERS;o++) {
							// nextDouble is in [0,1), so the offer date falls at random between
							// the epoch and the start of the run.
							Date dateIn=new Date((long)(currentMillis*r.nextDouble()));
							i=1;
							offerStmn.setInt(i++,offerId);
							offerStmn.setInt(i++,projId);
							offerStmn.setInt(i++,offerId);
							offerStmn.setDate(i++, dateIn);
							offerStmn.executeUpdate();
							offerId++;
						}
						projId++;
					}
					custId++;
					// Because commits happen per customer, a later failure leaves the customers
					// committed before it in place.
					con.commit();
				}
				
			} catch (SQLException e) {
				try {
					// After any failure the thread rolls back, logs and ends, skipping its
					// remaining customers.
					con.rollback();
				} catch (Exception ex) {
					//ignore
				}
				log.error(e.toString());
			} catch (BackEndException e) {
				try {
					con.rollback();
				} catch (Exception ex) {
					//ignore
				}
				log.error(e.toString());
			} finally {
				System.out.println("Thread "+threadNum+" done");
				if (offerStmn!=null)
					try {offerStmn.close();} catch (Exception e) {}
			}
		}
	}
	
}
