/*
 * Lets a report table take its title, format, chart format, function, column count and page
 * orientation from the client data. Apart from the title, each value comes from row 0 of table
 * gparmd. Each getter uses the table's own definition when client data are absent or the value is
 * empty or unusable.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;

import org.apache.log4j.Logger;

public class TemplateReportMTable extends MTable {
	private static final Logger log = Logger.getLogger(TemplateReportMTable.class);

    @Override
    public String getTitle(){
    	ClientData clientData= getClientData();
		if (clientData!=null){
    		// Whenever client data exist, the title is read from row 0 of table t.
    		return clientData.getParameter("t","templatedescr",0);	
    	}else{
    		return super.getTitle();
    	}
    }
    
    
	@Override
	public MTable.Format getFormat() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getFormat();
		}
		String tName="d";
		if (clientData.isEmpty("gparm"+tName,"format",0)){
    		return super.getFormat();
    	}else{
    		try {
    			// valueOf accepts only the exact constant name; any other text throws, and the
    			// defined format is used instead, as in getChartFormat.
    			return Format.valueOf(clientData.getParameter("gparm"+tName,"format",0));
    		} catch (IllegalArgumentException e) {	// as getFunction
    			return super.getFormat();
    		}
    	}	
	}
	
	
	@Override
	public MTable.ChartFormat getChartFormat() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getChartFormat();
		}
		String tName="d";
		if (clientData.isEmpty("gparm"+tName,"formatCHART",0)){
    		return super.getChartFormat();
    	}else{
    		try {
    			return ChartFormat.valueOf(clientData.getParameter("gparm"+tName,"formatCHART",0));
    		} catch (IllegalArgumentException e) {	// as getFunction
    			return super.getChartFormat();
    		}
    	}	
	}


	@Override
	public TableFunction getFunction() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getFunction();
		}
		TableFunction ret=null;
		// Null and empty are tested here directly rather than with isEmpty, and an unknown name is
		// logged before falling back.
		String temp=clientData.getParameter("gparm"+"d","function",0);
		if (temp==null || "".equals(temp)){
			return super.getFunction();
		}
		try {
			ret=TableFunction.valueOf(temp);
		}catch(IllegalArgumentException e){
			log.error("No such TableFunction:"+temp + " :"+e.toString());
			ret= super.getFunction();
		}
		return	ret;
	}

	@Override
	public int getColumns() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getColumns();
		}
		// The default of -1 covers a missing value; only a positive count overrides, so 0 or -1
		// keeps the defined column count.
		int cols = clientData.getInt("gparm"+"d", "cols",0,-1);
		if(0<cols){
			return cols;
		}else{
			return super.getColumns();
		}
	}
	
	
	@Override
	public String getPageOrientation() {
		ClientData clientData= getClientData();
		if (clientData==null){
			return super.getPageOrientation();
		}
		String tName="d";
		if (clientData.isEmpty("gparm"+tName,"orient",0)){
    		return super.getPageOrientation();
    	}else{
    		return clientData.getParameter("gparm"+tName,"orient",0);
    	}	
	}
}
