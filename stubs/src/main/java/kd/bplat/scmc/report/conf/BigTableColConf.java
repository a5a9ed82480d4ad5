// Stand-in for the host platform: a column of a report configuration (calType B: a quantity column that is summed; others are key columns).
package kd.bplat.scmc.report.conf;

public class BigTableColConf {
    private String col;
    private String colName;
    private String calType;
    private boolean defShow;
    private String showProp;
    /** The base data entity of the column's values, when it holds base data. */
    private String entity;

    public String getCol() {
        return col;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getCalType() {
        return calType;
    }

    public boolean isDefShow() {
        return defShow;
    }

    public String getShowProp() {
        return showProp;
    }

    public String getEntity() {
        return entity;
    }
}
