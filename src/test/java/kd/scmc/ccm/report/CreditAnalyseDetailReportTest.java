/*
 * Checks the ccm_analyse_detail report in two ways. Scripted host runs cover role captions,
 * refusal without a dimension, one row per creating bill and click links. Direct calls on
 * CreditAnalyseDetailReportHandle, with a ReportDataCtx built from a ReportQueryParam and the
 * form's report conf, check the source block filter and that shown columns do not leak from one
 * query's context into the next.
 */
package kd.scmc.ccm.report;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.Store;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.scmc.ccm.report.newanalysedetail.CreditAnalyseDetailReportHandle;

class CreditAnalyseDetailReportTest {
    private static final String FORM = "ccm_analyse_detail";

    @Test
    void pickingADimensionShowsItsRoles() throws Throwable {
        // Switching from dimension 501 to 502 clears the scheme and currency picked under 501. It
        // also leaves only role0 visible.
        String out = run(FORM, "set dimension_s 501", "f7 role1_s", "set schema_s 701", "set currency_s 1", "set dimension_s 502", "show");
        assertTrue(out.contains("caption role0_s = 客户") && out.contains("caption role1_s = 供应商"), out);
        // While 501 is set, the role1 picker lists the suppliers S001 and S002, and a picked
        // currency shows as a one-item list.
        assertTrue(out.contains("f7 role1_s lists: S001, S002\n") && out.contains("currency_s = [1]"), out);
        String shown = after(out, "> show");
        assertTrue(shown.contains("schema_s = []") && shown.contains("currency_s = []"), shown);
        assertTrue(shown.contains("visible role0_s = true") && shown.contains("visible role1_s = false"), shown);
    }

    @Test
    void queryGivesOneRowPerCreatingBillNewestFirst() throws Throwable {
        // The first query runs with no dimension and is refused with a tip.
        String out = run(FORM, "query", "set dimension_s 501", "query");
        assertTrue(out.contains("query refused\ntip: 请指定信用控制维度。"), out);
        String rows = after(out, "> query");
        assertFalse(rows.contains("role2 ") || rows.contains("role3 "), rows);
        // Rows come newest first, so AR-201 leads, and role2 and role3 columns are left out for a
        // two-role dimension.
        assertTrue(rows.contains("[0] role0=客户甲 role1=供应商甲 scheme=额度方案 createbillno=AR-201"), rows);
        assertTrue(rows.contains("srcbillno=AR-201 updateamt=30 "), rows);
        assertTrue(rows.contains("[1] role0=客户甲 role1=供应商甲 scheme=额度方案 createbillno=SO-101"), rows);
        // SO-101's lines are summed into one row: 100 updated, 30 released and 20 closed leave 50
        // occupied (100 - 30 - 20).
        assertTrue(rows.contains("updateamt=100 updateamt_converted=100 releaseamt=30 releaseamt_converted=30 closeamt=20 "
                + "closeamt_converted=20 occupyamt=50 occupyamt_converted=50"), rows);
        assertTrue(rows.contains("[2] role0=客户乙 role1=供应商乙 scheme=额度方案 createbillno=SO-401 ") && rows.contains("billno=AR-401 "), rows);
        // SO-401 keeps its original and converted figures apart: 6 original against 40 converted.
        assertTrue(rows.contains("updateamt=6 updateamt_converted=40 ") && rows.contains("occupyamt=6 occupyamt_converted=40"), rows);
        // There is no fourth row, and SO-199 yields none.
        assertFalse(rows.contains("[3]") || rows.contains("SO-199"), rows);
    }

    @Test
    void clickOpensTheCreatingBillOrTheRowsBill() throws Throwable {
        // On row 2, createbillno opens the creating bill, billno opens the row's own bill, and
        // scheme has no link.
        String out = run(FORM, "set dimension_s 501", "query", "click 2 createbillno", "click 2 billno", "click 2 scheme");
        assertTrue(out.contains("> click 2 createbillno\nopened: bill sm_salorder pk 5401 VIEW MainNewTabPage"), out);
        assertTrue(out.contains("> click 2 billno\nopened: bill ar_finarbill pk 6401 VIEW MainNewTabPage"), out);
        assertTrue(out.contains("> click 2 scheme\nno link: scheme"), out);
        out = run(FORM, "set dimension_s 501", "query", "click 0 srcbillno");
        assertTrue(out.contains("opened: bill ar_finarbill pk 5201 VIEW MainNewTabPage"), out);
    }

    @Test
    void releaseLinesAloneGiveNoRow() throws Throwable {
        // Under scheme 703 the journal lines are release lines only, so no row forms.
        String rows = after(run(FORM, "set dimension_s 501", "set schema_s 703", "query"), "> query");
        assertFalse(rows.contains("[0]"), rows);
    }

    @Test
    void roleWithMasterFiltersOnTheMastersOfThePickedRecords() throws Exception {
        HostScript.load(null);
        ReportQueryParam param = new ReportQueryParam();
        // The custom parameters carry the dimension record taken from the store and role0 as a
        // list of picked record ids.
        param.getCustomParam().put("dimension", Store.get().find("ccm_dimension", 501L));
        param.getCustomParam().put("role0", List.of(1011L));
        ReportDataCtx ctx = new ReportDataCtx(param, ReportDataHandle.loadReportConf(FORM), new LinkedHashSet<>(),
                new LinkedHashSet<>(), new LinkedHashSet<>());
        // modifyBlocks works on a list copy of the configured source blocks.
        List<SrcBlockConf> blocks = new ArrayList<>(ctx.getReportConf().getSrcBlockConf());
        new CreditAnalyseDetailReportHandle().modifyBlocks(blocks, ctx);
        // The picked record 1011 turns into its master 1001 in the role0 condition, which follows
        // the quota type condition.
        assertEquals("1 = 1 and quotatype in (amount, qty, privilegeamt) and role0 in (1001)", blocks.get(0).getDataFs().toString());
    }

    @Test
    void shownColumnsOfOneQueryDoNotJoinTheNextQuerysColumns() throws Exception {
        HostScript.load(null);
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("dimension", Store.get().find("ccm_dimension", 501L));
        // The first query's context starts with entityid in its first column set.
        ReportDataCtx first = new ReportDataCtx(param, ReportDataHandle.loadReportConf(FORM), new LinkedHashSet<>(List.of("entityid")),
                new LinkedHashSet<>(), new LinkedHashSet<>());
        // Setup and the post-group transform run on the first context. Then the big table columns
        // are gathered into a fresh set, as the next query would do.
        new CreditAnalyseDetailReportHandle().setupCtx(first);
        new CreditAnalyseDetailReportHandle().transFormAfterGroup(new ArrayList<>(), first);
        Set<String> next = new LinkedHashSet<>();
        new CreditAnalyseDetailReportHandle().handleBigtableCols(next, first);
        assertFalse(next.contains("entityid") || next.contains("updateamt"), next.toString());
    }
}
