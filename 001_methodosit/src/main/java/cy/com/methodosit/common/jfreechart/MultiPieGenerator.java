/*
 * Renders the collected rows as a grid of pies, one per col1 value with a slice per col2 value
 * sized by col3, and writes it as a PNG when the table ends.
 */
package cy.com.methodosit.common.jfreechart;

import cy.com.methodosit.common.Meta.MTable;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.util.TableOrder;

public class MultiPieGenerator extends AbstractChartGenerator {
	private static final Logger log = Logger.getLogger(MultiPieGenerator.class);
	private DefaultCategoryDataset dataset = new DefaultCategoryDataset();

	@Override
	public void addValues(MTable tableEl, int rowNum) {
		if(log.isDebugEnabled())
			log.debug("["+tableEl.getName()+"] adding values.");
		// A repeated col1 and col2 pair replaces the earlier value instead of adding to it.
		dataset.addValue(converter.toDouble(col3, 0d), col1, col2);
	}

	@Override
	public void endTable(MTable tableEl, int rowNum) {
		// BY_ROW makes each row key of the dataset, that is each col1 value, its own pie.
		JFreeChart chart = ChartFactory.createMultiplePieChart(
				null // title
				, dataset
				, TableOrder.BY_ROW
				, true  // legend
				, false   // tool tips
				, false // urls
		);

		try {
			ChartUtilities.writeChartAsPNG(stream, chart, CHART_WIDTH, CHART_HEIGHT);
		}catch (IOException ioe){
			log.error("Chart IOException on writeChartAsPNG():"+ioe.toString());
		}        		
	}

}
