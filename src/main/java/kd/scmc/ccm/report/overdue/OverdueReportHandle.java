/*
 * Narrows the credit journal source blocks of the overdue report to the bill entities picked in
 * the billMainEntity parameter, adding an entitykey-in condition to each ccm_journal block's
 * filter.
 */
package kd.scmc.ccm.report.overdue;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * 客户逾期报表的数据处理：按选中的逾期单据过滤信用日志
 */
public class OverdueReportHandle implements IReportDataHandle {

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // 未选择逾期单据时不过滤
        Set<String> billMainEntity = (Set<String>) ctx.getParam("billMainEntity");
        if (billMainEntity == null || billMainEntity.isEmpty()) {
            return;
        }
        for (SrcBlockConf srcBlockConf : blockCollector) {
            // The entity match ignores case, and blocks of any other source entity keep their
            // filter unchanged.
            if ("ccm_journal".equalsIgnoreCase(srcBlockConf.getSrcEntity())) {
                QFilter dataFs = srcBlockConf.getDataFs();
                // A block with no filter starts from an always-true one, so the entitykey
                // condition has something to join.
                if (dataFs == null) {
                    dataFs = QFilter.of("1=1");
                }
                dataFs.and(new QFilter("entitykey", "in", billMainEntity));
                // The filter is set back on the block, which matters when the always-true filter
                // was created here.
                srcBlockConf.setDataFs(dataFs);
            }
        }
    }
}
