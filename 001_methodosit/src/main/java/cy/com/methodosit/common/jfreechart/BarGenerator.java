/*
 * Builds a vertical bar chart from the row values collected by the base class and writes it as a
 * PNG. addValues adds one bar per row to a dataset kept for the generator's lifetime, and endTable
 * labels the axes from the visible controls, styles the bars and renders the chart once.
 */
package cy.com.methodosit.common.jfreechart;

import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MTable;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarGenerator extends AbstractChartGenerator {
	private static final Logger log = Logger.getLogger(BarGenerator.class.getName());
	private DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	
	
	@Override
	public void addValues(MTable tableEl, int rowNum){
		// With three values, col3 is the bar height, col1 the series and col2 the category; with
		// two, col2 is the height, col1 the category, and all bars share one unnamed series; 0 is
		// the converter's fallback.
		if(tableEl.hasGroups() || tableEl.getVisibleControlCount() >= 3){
			dataset.addValue(converter.toDouble(col3, 0d)
					, col1, col2);
		}else {
			dataset.addValue(converter.toDouble(col2, 0d)
					, "", col1);

		}
	}
	
	
	@Override
	public void endTable(MTable tableEl, int rowNum) {
		boolean legend = false;
		String seriesLabel = ""; 
		String x_valueLabel ="";
		int countrolCount = tableEl.getVisibleControlCount();
		// Fewer than two visible controls writes no chart and queues an error message on the
		// context.
		if(countrolCount < 2){
			log.error("Table needs at least two visible controls");
			context.getMessages().addMessage("E_NOT_ENOUGH_CONTROLS", Message.Level.ERROR);
			return;
		}
		// The first label goes on the category axis, the second on the value axis; e.g. region,
		// year, amount give year and amount, plus a legend for the series.
		if(!tableEl.hasGroups() && countrolCount < 3){
			seriesLabel = tableEl.getNthVisible(
					0, 0).getLabel();
			x_valueLabel = tableEl.getNthVisible(
					1, 0).getLabel();
		}else {
			legend = true;
			if(countrolCount >= 3){
				seriesLabel = tableEl.getNthVisible(
						1, 0).getLabel();
				x_valueLabel = tableEl.getNthVisible(
						2, 0).getLabel();
			}else {
				seriesLabel = tableEl.getNthVisible(
						0, 0).getLabel();
				x_valueLabel = tableEl.getNthVisible(
						1, 0).getLabel();	
			}
		}
		JFreeChart chart = ChartFactory.createBarChart(
				tableEl.getTitle()
				,seriesLabel
				,x_valueLabel
				,dataset
				, PlotOrientation.VERTICAL
				, legend // legend
				,true   // tool tips
				,false // urls
			);

			
			BarRenderer renderer = (BarRenderer) chart.getCategoryPlot().getRenderer();
			renderer.setDrawBarOutline(true);
			// No gap between bars of one category, and no bar wider than 10% of the plot.
			renderer.setItemMargin(0d);
			renderer.setMaximumBarWidth(0.1);
			CategoryAxis domainAxis = chart.getCategoryPlot().getDomainAxis();
			domainAxis.setCategoryLabelPositions(
				CategoryLabelPositions.UP_45 );
			try {
				ChartUtilities.writeChartAsPNG(stream, chart, CHART_WIDTH, CHART_HEIGHT);
			}catch (IOException ioe){
				log.error("Chart IOException on writeChartAsPNG():"+ioe.toString());
			}        		
	}
	
}
