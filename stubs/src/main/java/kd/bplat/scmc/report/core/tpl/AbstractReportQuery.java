// Stand-in for the host platform: the base of a report's own list query class; it runs the report engine.
package kd.bplat.scmc.report.core.tpl;

import kd.bplat.scmc.report.core.ReportDataHandle;

public abstract class AbstractReportQuery extends ReportDataHandle {
}
