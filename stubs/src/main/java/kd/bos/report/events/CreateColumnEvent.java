// Stand-in for the host platform: the columns of a report list after a query built them.
package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent {
    private final List<AbstractReportColumn> columns;
    private final ReportQueryParam queryParam;

    public CreateColumnEvent(List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
        this.columns = columns;
        this.queryParam = queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
