// Stand-in for the host platform: a source block of a report configuration: source entity, data filter, report-to-source column map.
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private String srcEntity;
    private String dataFilter;
    private Map<String, String> colMap = new LinkedHashMap<>();
    private transient QFilter dataFs;
    private transient Map<String, String> repoColSrcColMap;

    public String getSrcEntity() {
        return srcEntity;
    }

    public QFilter getDataFs() {
        if (dataFs == null && dataFilter != null) {
            dataFs = QFilter.of(dataFilter);
        }
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    /** Report column to its source: a field path or an expression on the source fields. */
    public Map<String, String> getRepoColFullSrcColMap() {
        return colMap;
    }

    public Map<String, String> getRepoColSrcColMap() {
        if (repoColSrcColMap == null) {
            repoColSrcColMap = new LinkedHashMap<>(colMap);
        }
        return repoColSrcColMap;
    }
}
