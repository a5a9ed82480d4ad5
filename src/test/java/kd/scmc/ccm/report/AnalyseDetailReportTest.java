/*
 * Drives the ccm_analyse_detail_new report through HostScript.run. That helper loads the test
 * data, opens the form in a report host, runs each scripted command and returns everything
 * printed. Each test cuts that text either with after, which keeps the output from the last echo
 * of a command, or with substring between two command echoes. It then checks the filter values,
 * the column lists and the rows that the form printed.
 */
package kd.scmc.ccm.report;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseDetailReportTest {
    private static final String FORM = "ccm_analyse_detail_new";
    /**
     * These are the key columns every scheme shows. The tests append the amount or quantity
     * columns, which follow the scheme's quota type.
     */
    private static final String KEYS = "role0,role1,scheme,billno,billkey,billop,direction,quotatype,createtime,creator,";

    @Test
    void pickingASchemeFillsTheFilterFromItAndShowsItsRoles() throws Throwable {
        // Scheme 701 fills the dimension, org function and currency filters from the scheme.
        // Switching to 703 then changes the column set.
        String out = run(FORM, "set schema_s 701", "f7 schema_s", "show", "set schema_s 703");
        String shown = after(out, "> show");
        assertTrue(shown.contains("dimension_s = 501") && shown.contains("orgfunc_s = 01") && shown.contains("currency_s = 1"), out);
        assertTrue(shown.contains("caption role0_s = 客户") && shown.contains("caption role1_s = 供应商"), out);
        assertTrue(shown.contains("visible role1_s = true") && shown.contains("visible role2_s = false")
                && shown.contains("visible role3_s = false"), out);
        assertTrue(shown.contains("showkeycols = " + KEYS + "originalcurrency_amt,convertedcurrency_amt,"), out);
        assertTrue(shown.contains("showqtycols = original_amt,converted_amt,"), out);
        // The scheme picker allows only three check types and only schemes with status C.
        assertTrue(out.contains("f7 schema_s filters: [checktype.number in (KZFW001, KZFW003, KZFW010) and status = C]"), out);
        String qty = after(out, "> set schema_s 703");
        // Quantity scheme 703 swaps the currency columns for measureunit_qty and shows
        // converted_qty as its only quantity column.
        assertTrue(qty.contains("showkeycols = " + KEYS + "measureunit_qty,") && qty.contains("showqtycols = converted_qty,"), qty);
    }

    @Test
    void queryGivesTheSchemesQuotaJournalsNarrowedByTheFilter() throws Throwable {
        // The first query runs before any scheme is set and must be refused. Later queries narrow
        // by bill key, then by direction and role.
        String out = run(FORM, "query", "set schema_s 701", "set billkey_s ar_finarbill", "query", "set billkey_s sm_salorder", "query",
                "set direction_s REDUCE", "set role0_s 1001", "query");
        assertTrue(out.contains("query refused\ntip: 请指定信控方案。"), out);
        // This slice starts at the first query that printed columns, the ar_finarbill one. It must
        // hold no row at all.
        String otherBills = out.substring(out.indexOf("> query\ncolumns"), out.indexOf("> set billkey_s sm_salorder"));
        assertFalse(otherBills.contains("[0]") || otherBills.contains("AR-009"), otherBills);
        String all = out.substring(out.indexOf("> set billkey_s sm_salorder"), out.indexOf("> set direction_s"));
        assertTrue(all.contains("原币[originalcurrency_amt 原币 | original_amt 原币金额] | 折算币[convertedcurrency_amt 折算币 | converted_amt 折算币金额]"), all);
        // The DOTALL pattern requires newest-first order across lines: SO-006, SO-003, SO-002,
        // then SO-001.
        assertTrue(all.matches("(?s).*billno=SO-006 .*billop=push .*\n.*billno=SO-003 .*\n.*billno=SO-002 .*billop=关闭.*\n.*billno=SO-001 .*billop=提交.*"), all);
        assertFalse(all.contains("AR-001") || all.contains("SO-004"), all);
        // The last query adds direction REDUCE and role0 1001 on top of sm_salorder. That keeps
        // SO-001 and SO-006 and drops SO-002 and SO-003.
        String narrowed = after(out, "> query");
        assertTrue(narrowed.contains("SO-001") && narrowed.contains("SO-006"), narrowed);
        assertFalse(narrowed.contains("SO-002") || narrowed.contains("SO-003"), narrowed);
    }

    @Test
    void availableModeLabelsTheQuotaRowsAndExportBlanksThem() throws Throwable {
        // CALAVAILABLE mode with quota 1000 and temp quota 200 frames the role0 1001 journals with
        // labelled quota rows.
        String out = run(FORM, "set schema_s 701", "set caltype_s CALAVAILABLE", "set quota_s 1000", "set tempquota_s 200",
                "set role0_s 1001", "query", "export");
        String rows = out.substring(out.indexOf("> query"), out.indexOf("> export"));
        assertTrue(rows.contains("[0] role0= role1= scheme=信用额度 billno= ") && rows.contains("converted_amt=1000"), rows);
        assertTrue(rows.contains("[1] role0= role1= scheme=临时额度 billno= ") && rows.contains("converted_amt=200"), rows);
        // Row 5, after the journals, is the available row. It blanks every key column and carries
        // 950.
        assertTrue(rows.contains("[5] role0= role1= scheme=可用额度 billno= billkey= billop= direction= quotatype= createtime= ") && rows.contains("converted_amt=950"), rows);
        String exported = after(out, "> export");
        // Export keeps the rows but blanks the scheme label that the query put on the available
        // row.
        assertTrue(exported.contains("[5] role0= role1= scheme= billno= billkey= billop= direction= quotatype= createtime= "), exported);
        assertFalse(exported.contains("SCMC-CCM-RPT"), exported);
    }

    @Test
    void quantityJournalsShowTheirMeasureUnit() throws Throwable {
        String rows = after(run(FORM, "set schema_s 703", "query"), "> query");
        assertTrue(rows.contains("measureunit_qty 计量单位 | converted_qty 数量"), rows);
        assertTrue(rows.contains("[1] role0=客户甲 role1=供应商甲 scheme=数量方案 billno=SO-004 ") && rows.contains("measureunit_qty=件 converted_qty=30"), rows);
        // The quantity scheme in available mode labels its quota rows with quantity captions. Row
        // 4 holds the available quantity 100.
        String available = after(run(FORM, "set schema_s 703", "set caltype_s CALAVAILABLE", "set quota_s 100", "set tempquota_s 20", "query"), "> query");
        assertTrue(available.contains("[0] role0= role1= scheme=信用数量 ") && available.contains("measureunit_qty= converted_qty=20\n"), available);
        assertTrue(available.contains("[4] role0= role1= scheme=可用数量 billno= billkey= billop= direction= quotatype= createtime= creator= "
                + "measureunit_qty= converted_qty=100"), available);
    }

    @Test
    void clickOpensTheLinesBillAndRefreshDropsTheQuotaRowsOrIsCancelledOnAnotherDimension() throws Throwable {
        // Row 6 is a journal line whose billno click opens its bill. Scheme 711 then changes the
        // dimension before the second refresh.
        String out = run(FORM, "set schema_s 701", "set caltype_s CALAVAILABLE", "set quota_s 1000", "set tempquota_s 0", "query",
                "click 6 billno", "refresh",
                "set schema_s 711", "refresh");
        assertTrue(out.contains("opened: bill sm_salorder pk 5001 VIEW MainNewTabPage"), out);
        // This slice holds the first refresh, which drops the labelled available row.
        String refreshed = out.substring(out.indexOf("> refresh"), out.indexOf("> set schema_s 711"));
        assertFalse(refreshed.contains("可用额度"), refreshed);
        assertTrue(after(out, "> refresh").contains("refresh cancelled\ntip: 信用控制维度发生变化，请重新查询。"), out);
    }
}
