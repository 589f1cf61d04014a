/*
 * Renders one pie with a slice per row, keyed by col1 and sized by col2, on a white background,
 * and writes it as a PNG when the table ends.
 */
package cy.com.methodosit.common.jfreechart;

import cy.com.methodosit.common.Meta.MTable;

import java.awt.Color;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultPieDataset;

public class PieGenerator extends AbstractChartGenerator {
	private static final Logger log = Logger.getLogger(PieGenerator.class.getName());
	private DefaultPieDataset dataset = new DefaultPieDataset();
	@Override
	public void addValues(MTable tableEl, int rowNum) {
		if(log.isDebugEnabled())
			log.debug("["+tableEl.getName()+"] adding values.");
		// Rows are added only for tables with fewer than three visible controls; a repeated col1
		// replaces the earlier slice value.
		if(tableEl.getVisibleControlCount() < 3){
			dataset.setValue(col1, converter.toDouble(col2, 0d));
		}
	}

	@Override
	public void endTable(MTable tableEl, int rowNum) {
		JFreeChart chart = ChartFactory.createPieChart(
				null // title
				, dataset
				, true  // legend
				, false   // tool tips
				, false // urls
		);
		 
		// White chart and plot backgrounds replace the library defaults.
		chart.setBackgroundPaint(Color.white);
		Plot plot = chart.getPlot();
		plot.setBackgroundPaint(Color.white);
		try {
			ChartUtilities.writeChartAsPNG(stream, chart, CHART_WIDTH, CHART_HEIGHT);
		}catch (IOException ioe){
			log.error("Chart IOException on writeChartAsPNG():"+ioe.toString());
		}        		
	}

}
