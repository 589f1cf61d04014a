/*
 * Servlet base whose execute runs on a background Batch thread started at servlet init and
 * interrupted at destroy, and also on each GET or POST, which answers with the run time.
 */
package cy.com.methodosit.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BatchJob extends HttpServlet {

    private Batch batch = null;

    @Override
    public final void init() {
        // The null check keeps a second init from starting another thread.
        if (batch == null) {
            batch = new Batch(this);
            batch.start();
        }
    }

    @Override
    public final void destroy() {
        // An interrupt during the sleep makes the loop return.
        batch.interrupt();
    }

    /**
     * Here you write your code
     */
    public abstract void execute();




    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        // This call runs on the request thread, apart from the background thread.
        execute();
        try {
            PrintWriter out = res.getWriter();
            out.write("Executed at " + new Date());
            out.flush();
        } catch (IOException e) {
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        doGet(req, res);
    }
}
