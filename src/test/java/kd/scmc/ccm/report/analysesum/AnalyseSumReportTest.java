/*
 * Drives the ccm_analyse_sum_new_rpt form through scripted host runs. A query needs a dimension
 * and, for each overdue bill, a field mapping of each dimension role. Rows give the figures of
 * archives valid today, with an isover flag and its row style, and quatoover_s can keep only the
 * over rows. Clicks drill into ccm_overdue_new_rpt or ccm_analyse_detail_new by column and check
 * type. A refresh after the dimension changes is cancelled. The usenewcreditctl app parameter
 * leaves links only on the actual overdue columns.
 */
package kd.scmc.ccm.report.analysesum;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.rows;
import static kd.scmc.ccm.report.HostScript.run;
import static kd.scmc.ccm.report.HostScript.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseSumReportTest {
    private static final String FORM = "ccm_analyse_sum_new_rpt";

    @Test
    void pickingADimensionResetsTheFilterAndShowsItsRoles() throws Throwable {
        // The scheme picker is cancelled while no dimension is set. Switching from 501 to 503
        // resets the scheme, currency and quatoover_s filters.
        String out = run(FORM, "f7 schema_s", "set dimension_s 501", "set schema_s 701", "set quatoover_s x,1",
                "set dimension_s 503", "f7 schema_s", "show");
        assertTrue(out.contains("f7 schema_s cancelled\ntip: 请指定信用控制维度。"), out);
        // Once a dimension is set, the picker limits schemes to that dimension, three check types
        // and status C.
        assertTrue(out.contains("f7 schema_s filters: [dimension.id = 503 and checktype.number in (KZFW001, KZFW002, KZFW006) and status = C]"), out);
        String shown = after(out, "> show");
        assertTrue(shown.contains("schema_s = []") && shown.contains("currency_s = []") && shown.contains("quatoover_s = null"), shown);
        assertTrue(shown.contains("caption role0_s = 客户") && shown.contains("caption role1_s = 供应商") && shown.contains("visible role2_s = false"), shown);
        assertTrue(shown.contains("showkeycols = role0,role1,orgscope,scheme,currency,checktype,"), shown);
        assertTrue(shown.contains("filter commonfs = [scheme, currency]"), shown);
    }

    @Test
    void queryNeedsADimensionAndMappedOverdueBills() throws Throwable {
        // Dimension 503 is refused because an overdue bill lacks a mapping for its supplier role.
        String out = run(FORM, "query", "set dimension_s 503", "query");
        assertTrue(out.contains("> query\nquery refused\ntip: 请指定信用控制维度。"), out);
        assertTrue(after(out, "> query").contains("query refused\ntip: 逾期单据“财务应收单”没有配置“供应商”维度的字段映射"), out);
    }

    @Test
    void queryGivesTheFiguresOfTheArchivesValidToday() throws Throwable {
        // quatoover_s x,1 is meant to keep only the flagged rows in the second query.
        String out = run(FORM, "set dimension_s 501", "query", "set quatoover_s x,1", "query");
        String rows = out.substring(out.indexOf("> query"), out.indexOf("> set quatoover_s"));
        assertTrue(rows.contains("信用控制维度[role0 客户 | role1 供应商]") && rows.contains("信用额度[quota_amt 信用额度")
                && rows.contains("信用天数[quota_overdueday") && rows.contains("逾期额度[quota_overdueamt"), rows);
        assertTrue(rows.contains("style: isover #FD6C6A when isover = '1'"), rows);
        assertTrue(rows.contains("scheme=额度方案 currency=人民币 quota_amt=1000 quotatmp_amt=200 increasesum_amt=50 reducesum_amt=300 availablequota_amt=950"), rows);
        // The days row reaches 40 actual days, past 30 + 5, and that row is flagged isover=1.
        assertTrue(rows.contains("quota_overdueday=30 tmp_overdueday=5 actual_overdueday=40"), rows);
        // The overdue amount reaches 160 actual, past 100 + 50.
        assertTrue(rows.contains("quota_overdueamt=100 tmp_overdueamt=50 actual_overdueamt=160"), rows);
        assertEquals(5, rows(rows), rows);
        assertTrue(rows.contains("checktype=信用额度 isover=0") && rows.contains("checktype=信用天数 isover=1{#FD6C6A}"), rows);
        String over = after(out, "> query");
        // Only the two flagged rows remain, with no isover=0 row.
        assertEquals(2, rows(over), over);
        assertFalse(over.contains("isover=0"), over);
    }

    @Test
    void clicksDrillDownByColumnAndCheckType() throws Throwable {
        // sumkeycols ,scheme, adds subtotal rows, so row 5 is a total row and refuses the
        // drill-down. Row 0 is an amount row, where actual_overdueday gives a tip instead.
        String out = run(FORM, "set dimension_s 501", "set sumkeycols ,scheme,", "query", "click 5 availablequota_amt",
                "click 0 actual_overdueday", "click 2 actual_overdueday");
        assertTrue(out.contains("tip: 合计行结果无需穿透查询明细数据。"), out);
        assertTrue(out.contains("tip: 信用控制形式为“信用额度”时，无需穿透查询该项的明细数据。"), out);
        assertTrue(after(out, "== form").startsWith("== form ccm_overdue_new_rpt"), out);
        assertTrue(after(out, "== form").contains("scheme=天数方案 currency=人民币 entryseq=1 checktype=信用天数 actual_overdueday=40"), out);
        // The available figure opens the detail in available mode with rows for 1000, 200 and the
        // available 950.
        String detail = after(run(FORM, "set dimension_s 501", "query", "click 0 availablequota_amt", "refresh"), "== form");
        assertTrue(detail.startsWith("== form ccm_analyse_detail_new"), detail);
        assertTrue(detail.contains("scheme=信用额度") && detail.contains("converted_amt=1000") && detail.contains("converted_amt=200"), detail);
        assertTrue(detail.contains("scheme=可用额度 ") && detail.contains("converted_amt=950"), detail);
        // A refresh of this drilled detail keeps the available row.
        assertTrue(after(detail, "> refresh").contains("scheme=可用额度 "), detail);
        String reduce = after(run(FORM, "set dimension_s 501", "query", "click 0 reducesum_amt", "refresh"), "== form");
        assertTrue(reduce.contains("billno=SO-001") && !reduce.contains("INCREASE") && !reduce.contains("可用额度"), reduce);
    }

    @Test
    void overdueLinesOpenedFromASummaryRowAddUpToItsActualOverdueAmount() throws Throwable {
        String out = run(FORM, "set dimension_s 501", "query", "click 3 actual_overdueamt", "click 1 billno");
        assertTrue(out.contains("[3] role0=客户甲 role1=供应商甲 orgscope=华南 scheme=逾期额度方案 ") && out.contains("actual_overdueamt=160 "), out);
        String lines = after(out, "== form ccm_overdue_new_rpt");
        assertTrue(lines.contains("[0] ") && lines.contains("actual_overdueamt=180 billno=SO-011"), lines);
        assertTrue(lines.contains("[1] ") && lines.contains("actual_overdueamt=-20 billno=SO-012"), lines);
        assertTrue(lines.contains("opened: bill sm_salorder pk 5012 VIEW MainNewTabPage"), lines);
    }

    @Test
    void refreshAfterTheDimensionChangedIsCancelled() throws Throwable {
        // The dimension changes after the query, so refresh is cancelled with a tip asking for a
        // new query.
        String out = run(FORM, "set dimension_s 501", "query", "set dimension_s 503", "refresh");
        assertTrue(after(out, "> refresh").contains("refresh cancelled\ntip: 信用控制维度发生变化，请重新查询。"), out);
    }

    @Test
    void archivesOutsideTodayAreLeftOut() throws Throwable {
        // Under scheme 702 only one archive is valid today.
        String rows = after(run(FORM, "set dimension_s 501", "set schema_s 702", "query"), "> query");
        assertEquals(1, rows(rows), rows);
        assertTrue(rows.contains("role0=客户甲"), rows);
    }

    @Test
    void newCreditControlLinksOnlyTheActualOverdueColumns() throws Throwable {
        // runWith puts an appparams section before the data that turns on usenewcreditctl for this
        // run.
        String columns = after(runWith("\"appparams\": {\"ccm\": {\"usenewcreditctl\": true}}", FORM, "set dimension_s 501", "query"), "columns:");
        assertTrue(columns.contains("availablequota_amt 可用额度]") && columns.contains("actual_overdueday 实际逾期天数 (link)")
                && columns.contains("actual_overdueamt 实际逾期额度 (link)"), columns);
        assertFalse(columns.contains("reducesum_amt 减少额度 (link)"), columns);
    }
}
