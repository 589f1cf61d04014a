/*
 * Holds one pairing of a master value with a detail value, plus an optional alias and a data type;
 * only the data type can change after construction.
 */
package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

public class MFilterMatch extends MObject {

    private static final Logger log = Logger.getLogger(MFilterMatch.class);

    private String master = "";
    private String detail = "";
    private String alias = "";
    /**
     * Stays "INT" unless setDataType is called, since neither constructor sets it.
     */
    private String dataType = "INT";

    public MFilterMatch(String master, String detail, String alias) {
        this.master = master;
        this.detail = detail;
        this.alias = alias;
    }

    /**
     * Leaves alias as the empty string rather than null.
     */
    public MFilterMatch(String master, String detail) {
        this.master = master;
        this.detail = detail;
    }

    public String getMaster() {
        return master;
    }

    public String getDetail() {
        return detail;
    }

    public String getAlias() {
        return alias;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

}
