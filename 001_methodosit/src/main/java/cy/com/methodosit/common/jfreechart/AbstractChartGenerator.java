/*
 * Collects each table row's values as the form generator walks a table, and turns them into a
 * chart instead of markup. The getGenerator factory picks a bar, single-pie or multi-pie subclass
 * from the table's chart format. For each visible control, createItemFromElement turns the value
 * into display text and stores it in col1, col2 or col3. endRow then passes them to the subclass's
 * addValues, which feeds its dataset, and the subclass's endTable renders that dataset as a PNG to
 * the stream given to setOutputStream. The other form callbacks are empty.
 */
package cy.com.methodosit.common.jfreechart;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractChartGenerator extends AbstractGenerator {
	private static final Logger log = Logger.getLogger(AbstractChartGenerator.class);
	/**
	 * Current row's display values, read by the subclasses' addValues; they are not cleared
	 * between rows, so in a grouped table col1 keeps the group header value for each detail row
	 * below it.
	 */
	protected String col1 = "";
	protected String col2 = "";
	protected String col3 = "";

	protected OutputStream stream;
	
	// Picks the chart generator for the table's chart format (bar by default).
	public static AbstractGenerator getGenerator(MetaWareJContext context
			, MTable table, OutputStream stream){
		AbstractGenerator generator = null;
		MTable.ChartFormat format = table.getChartFormat();
		// A table with no chart format gets bars; a format other than BAR or PIE returns null.
		if(format==null)
			format = MTable.ChartFormat.BAR;
		switch(format){
			case BAR:
				generator = getGenerator(context, OutputType.CHARTBAR, stream);
				break;
			case PIE:
				// Grouped tables and tables with three or more visible controls give col1 a series
				// role, so they get one pie per series rather than a single pie.
				if(table.hasGroups() || table.getVisibleControlCount() >= 3){
					generator = getGenerator(context, OutputType.CHARTMULTIPIE, stream);
				}else 
					generator = getGenerator(context, OutputType.CHARTPIE, stream);
				break;
			default:
				break;
		}
		return generator;
	}

	@Override
	public boolean isStateful(){
		return false;
	}

	@Override
	public void init() {
	}

	@Override
	public void setOutputStream(OutputStream stream) {
		this.stream = stream;		
	}
	
	/**
	 * Skip creating the table.
	 */
	@Override
	public boolean skipTable(MTable tableEl){
		return tableEl.isVirtual() 
			|| TableFunction.SEARCH == tableEl.getFunction()
			|| TableFunction.HEADER == tableEl.getFunction()
		;
		
	}

	@Override
	public void startTable(MTable tableEl) {
	}

	/**
	 * Slot for the next value within the row; reset to 0 only in endRow.
	 */
	private int column=0;

	@Override
	public void createItemFromElement(MControl controlEl, MTable tableEl
			, int rowNum, String value, int band) {
		// for now skip hidden
		ControlType controlType = controlEl.getControlType();
		if(ControlType.hidden == controlType)
			return;
		if(ControlType.delete == controlType)
			return;
		if((ControlType.select == controlType)
			||(ControlType.lookup == controlType)
			||(ControlType.selectlist == controlType)
			||(ControlType.grabber == controlType)
		){
			// Code-based controls are charted by the label their select model gives for the stored
			// code.
			SelectModel model = SelectModelFactory.getInstance(tableEl, controlEl, rowNum, context);
			value = model.getLabelForCode(value);
		} else if(ControlType.checkbox == controlType){
			value = dictionary.getString(Convert.toBoolean(value)?"d13_1":"d13_2");
		}
		
		
		if(tableEl.hasGroups()){
			// Band 1 (group header) values go to col1; detail values fill col2 then col3, and any
			// further detail value overwrites col3.
			if(band==1){ 
				col1 = value;
			}else {
				if(column==0){
					col2 = value;
					column++;
				}else{
					col3 = value;
					column++;
				}
			}
		}else{
			// Values fill col1, col2, col3 in control order, e.g. region, year, amount give
			// col1=region, col2=year, col3=amount; a fourth value would overwrite col3.
			if(column==0){
				col1 = value;
			}else if(column==1){
				col2 = value;
			}else {
				col3 = value;
			}
			column++;
		}
	}

	@Override
	public void endGroupHeader(MTable table) {

	}

	@Override
	public void createGroupTrailer(MTable tableEl, double[] totals) {
	}
	
	@Override
	public void startGroupDetail(MTable tableEl, int rowNum){

	}
	
	@Override
	public void endGroupDetail(MTable tableEl, int rowNum){}

	protected abstract void addValues(MTable tableEl, int rowNum);

	@Override
	public void endRow(MTable tableEl, int rowNum) {
		// A null or blank first value is charted under the label none.
		if(col1==null || "".equals(col1.trim()))
			col1 = "none";
		addValues(tableEl, rowNum);
		// Reset after addValues so the next row fills from the first slot again.
		column=0;
	}

	@Override
	public void startGroupHeader(MTable tableEl) {
	}

	@Override
	public void createTrailer(MTable tableEl, double[] totals) {

	}

	@Override
	public void endForm(MForm form) {
	}

	@Override
	public void removeTable(MTable tableEl) {
	}

	@Override
	public void createButtons(MTable tableEl) {
	}

	@Override
	public void createMessages(Message messages) {
	}

	@Override
	public void createStatusField(String tableName, int rowNum, RowStatus status) {
	}

	@Override
	public void startForm(MForm form) {
	}

	@Override
	public void startRow(MTable tableEl, int rowNum) {
	}

	public static final int CHART_WIDTH = 800;
	protected static final int CHART_HEIGHT = 600;

}
