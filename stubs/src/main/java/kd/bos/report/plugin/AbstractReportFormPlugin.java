// Stand-in for the host platform: the base of report form plugins, with empty report hooks.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    private ReportQueryParam queryParam;

    /** The query param of the form: the one it was opened with, else the last query's. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
            NumberFormatProvider numberFormatProvider) {
    }

    /** Called with the model's data object after filter values were set from outside. */
    public void afterSetModelValue(DynamicObject dataEntity) {
    }
}
