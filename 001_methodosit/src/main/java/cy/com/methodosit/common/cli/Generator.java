/*
 * Renders a form's layout as plain console text for the command-line shell, as one
 * AbstractGenerator visitor. Only four callbacks print anything: the table header line, each
 * control's label and name within a row, the blank line closing a table, and the button list.
 * Every other callback is empty, so data values, totals, messages and row status fields never
 * appear. Listing buttons then waits on Shell.prompt, which reads from the same console input the
 * shell uses.
 */
package cy.com.methodosit.common.cli;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.RowStatus;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The Generator class.
 * The class is a visitor of the MForm class, building the form in CLI mode.
 *
 */
public class Generator extends AbstractGenerator {
	private static final Logger log = Logger.getLogger(Generator.class.getName());

	public Generator() {
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void init() {
	}

	@Override
	public void setOutputStream(OutputStream stream) {
	}

	@Override
	public void startForm(MForm form) {
	}

	@Override
	public void endForm(MForm form) {
	}

	@Override
	public void createButtons(MTable tableEl) {
		// A table with no buttons prints nothing and skips the Enter pause, so only tables with
		// buttons block on input.
		if (tableEl.getButtonCount() == 0) {
			return;
		}
		System.out.println();
		System.out.println("--------- Buttons --------");
		for (int i=0;i<tableEl.getButtonCount();i++) {
			System.out.println(tableEl.getButton(i).getLabel() + " [" + tableEl.getButton(i).getLabel() +"]");
		}
		System.out.println();
		Shell.prompt("Enter to return");
	}

	@Override
	public void startTable(MTable tableEl) {
		System.out.println();
		// Header takes the form "function title [name]", preceded by a blank line.
		System.out.println(tableEl.getFunction() + " " + tableEl.getTitle() + " [" + tableEl.getName() + "]");
	}

	@Override
	public boolean skipTable(MTable tableEl) {
		return false;
	}

	@Override
	public void startGroupHeader(MTable tableEl) {
	}

	@Override
	public void endGroupHeader(MTable table) {
	}

	@Override
	public void startRow(MTable tableEl, int rowNum) {
		// Each row begins on a fresh line. Its controls then print side by side through
		// createItemFromElement, with no separator between them.
		System.out.println();		
	}

	@Override
	public void endRow(MTable tableEl, int rowNum) {
	}

	@Override
	public void startGroupDetail(MTable tableEl, int rowNum) {
	}
	@Override
	public void endGroupDetail(MTable tableEl, int rowNum) {
	}

	@Override
	public void createGroupTrailer(MTable tableEl, double[] totals) {
	}

	@Override
	public void createMessages(Message messages) {
	}
	
	@Override
	public void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value,
			int band) {
		// Only the label and name are printed. Value, row number and band are ignored, so the
		// output lists the fields rather than their data.
		System.out.print(controlEl.getLabel() + " [" + controlEl.getName() + "]");
	}

	@Override
	public void createStatusField(String tableName, int rowNum, RowStatus status) {
	}

	@Override
	public void createTrailer(MTable tableEl, double[] totals) {
	}

	@Override
	public void endTable(MTable tableEl, int rowNum) {
		System.out.println();		
	}

	@Override
	public void removeTable(MTable tableEl) {
	}

}
