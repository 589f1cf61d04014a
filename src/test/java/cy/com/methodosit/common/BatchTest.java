/*
 * Runs a counting BatchJob through Batch threads and through the job's own init and destroy, then
 * reads how many times execute was called. The counter is an AtomicInteger because the batch
 * thread increments it while the test thread reads it.
 */
package cy.com.methodosit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** loopSeconds: above 0 repeats, 0 runs once, missing or invalid never runs */
public class BatchTest {

	static class CountingJob extends BatchJob {
		final AtomicInteger runs = new AtomicInteger();

		public void execute() {
			runs.incrementAndGet();
		}
	}

	/**
	 * Sets or clears loopSeconds before the Batch is built, lets it run for waitMillis, then
	 * interrupts it and joins without a limit, so the count returned cannot change afterwards.
	 */
	private static int runs(String loopSeconds, long waitMillis) throws Exception {
		if (loopSeconds == null) {
			System.clearProperty("loopSeconds");
		} else {
			System.setProperty("loopSeconds", loopSeconds);
		}
		CountingJob job = new CountingJob();
		Batch batch = new Batch(job);
		batch.start();
		batch.join(waitMillis);
		batch.interrupt();
		batch.join();
		return job.runs.get();
	}

	@Test
	public void loopSecondsRules() throws Exception {
		assertTrue(runs("1", 2500) >= 2);
		assertEquals(1, runs("0", 1000));
		assertEquals(0, runs(null, 500));
		assertEquals(0, runs("often", 500));
	}

	@Test
	public void eachJobServletHasItsOwnThread() throws Exception {
		System.setProperty("loopSeconds", "0");
		CountingJob first = new CountingJob();
		CountingJob second = new CountingJob() {
		};
		first.init();
		second.init();
		Thread.sleep(500);
		first.destroy();
		second.destroy();
		assertEquals(1, first.runs.get());
		assertEquals(1, second.runs.get());
	}
}
