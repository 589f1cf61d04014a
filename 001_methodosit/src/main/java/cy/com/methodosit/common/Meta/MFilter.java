/*
 * Keeps the master table name and a list of detail-to-master column matches; getMasterColumn maps
 * a detail column name to its master column.
 */
package cy.com.methodosit.common.Meta;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Links detail columns to the columns of a master MTABLE.
 */
public class MFilter extends MObject {

    private static final Logger log = Logger.getLogger(MFilter.class);

    /**
     * Stays null until the first addMatch, and getMatchCount reports 0 until then.
     */
    protected Vector<MFilterMatch> matchs = null;
    protected String master = ""; // master MTABLE name

    public int getMatchCount() {
        if (matchs == null) return 0;
        return matchs.size();
    }

    public MFilterMatch getMatch(int i) {
        return matchs.get(i);
    }

    public void addMatch(MFilterMatch match) {
        if (matchs == null) matchs = new Vector<MFilterMatch>();
        matchs.add(match);
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    /**
     * A linear scan returns the master column of the first match, so an earlier match wins when
     * detail names repeat; null means no match.
     */
    public String getMasterColumn(String detail) {
        int pairsLength = getMatchCount();

        for (int i = 0; i < pairsLength; i++) {
            if (detail.equals(getMatch(i).getDetail())) {
                return getMatch(i).getMaster();
            }
        }
        return null;
    }
}
