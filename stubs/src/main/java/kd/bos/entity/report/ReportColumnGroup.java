// Stand-in for the host platform: a captioned group of report list columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
