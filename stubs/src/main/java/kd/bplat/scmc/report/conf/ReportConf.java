// Stand-in for the host platform: a report configuration (metadata/reports.json): columns, source blocks, data handle class.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.List;

public class ReportConf {
    private List<BigTableColConf> columns = new ArrayList<>();
    private List<SrcBlockConf> blocks = new ArrayList<>();
    private String handle;

    public List<BigTableColConf> getBigTableColConf() {
        return columns;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return blocks;
    }

    public String getHandle() {
        return handle;
    }
}
