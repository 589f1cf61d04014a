/*
 * Runs a BatchJob on its own thread, either once or repeatedly with a pause between runs, the
 * period coming from the constructor or the loopSeconds global property.
 */
package cy.com.methodosit.common;

import org.apache.log4j.Logger;

public class Batch extends Thread {

    /**
     * Logger
     */
    static final private Logger log = Logger.getLogger(Batch.class);

    private BatchJob job;
    /**
     * Below zero means never run, zero means run once, above zero means repeat every that many
     * seconds.
     */
    private int seconds=-1;

    public Batch (BatchJob job) {
        try {
            // If reading the property throws, -1 leaves the job unrun.
            this.seconds = Convert.toCodeInt(GlobalProperties.get("loopSeconds"));
        } catch (Exception e) {
            seconds = -1;
        }
        this.job= job;
    }

    public Batch (BatchJob job, int seconds) {
        this.job= job;
        this.seconds=seconds;
    }

    @Override
    public void run() {
        if (seconds>0)
            do {
                try {
                    job.execute();
                    // Seconds 30 sleeps 30000 ms; an interrupt here ends the thread.
                    try { Thread.sleep(seconds*1000); } catch(Exception e) { System.err.println("Thread.sleep("+seconds*1000 +") exception:"+e.toString()); return; }

                } catch (Exception e) {
                    // A failing run ends the loop for good.
                    System.err.println(e.toString());
                    break;
                }
            } while(!interrupted());
        else
            if (seconds==0)
                job.execute();

    }
}
