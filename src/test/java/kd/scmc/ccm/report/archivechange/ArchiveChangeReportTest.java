/*
 * Drives the ccm_archivechange_new_rpt report form through scripted commands and checks the text
 * transcript that each script returns. run takes the form key and commands such as show, set, f7,
 * query, refresh, click and apply. runWith first passes a JSON fragment of developer parameters
 * and permissions. after keeps the text behind the last match of a marker, and rows gives the
 * number of result rows in a piece of text.
 */
package kd.scmc.ccm.report.archivechange;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.rows;
import static kd.scmc.ccm.report.HostScript.run;
import static kd.scmc.ccm.report.HostScript.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArchiveChangeReportTest {
    private static final String FORM = "ccm_archivechange_new_rpt";
    /**
     * Comma-joined with a trailing comma, so a test can prefix role columns directly, as in
     * "role0,role1," + COLS.
     */
    private static final String COLS = "scheme,billno,gradebefore,grade,currency,begindatebefore,enddatebefore,begindate,enddate,changeperson,changedate,remarknew,";

    @Test
    void openHidesAllRolesAndOffersTheFixedColumns() throws Throwable {
        // Before any scheme is picked, the role fields are hidden and the shown key columns are
        // this fixed list. No sum key is chosen, yet the sum key pick list already starts with
        // scheme and billno.
        String shown = run(FORM, "show");
        assertTrue(shown.contains("visible role0_s = false") && shown.contains("visible role3_s = false"), shown);
        assertTrue(shown.contains("showkeycols = " + COLS), shown);
        assertTrue(shown.contains("sumkeycols = null"), shown);
        assertTrue(shown.contains("items sumkeycols = [scheme(信控方案), billno(变更单编号)"), shown);
    }

    @Test
    void pickingASchemeShowsItsRolesAndQuantityColumns() throws Throwable {
        // Picking scheme 701 fills dimension, org function and currency from it, captions the
        // roles, puts role0,role1 in front of the key columns and offers the amounts before and
        // after the change.
        String out = run(FORM, "set scheme_s 701");
        assertTrue(out.contains("dimension_s = 501") && out.contains("orgfunc_s = 01") && out.contains("currency_s = 1"), out);
        assertTrue(out.contains("caption role0_s = 客户") && out.contains("caption role1_s = 供应商"), out);
        assertTrue(out.contains("showkeycols = role0,role1," + COLS), out);
        assertTrue(out.contains("items showqtycols = [quotabefore_amt(原信用额度), quota_amt(新信用额度)]"), out);
        assertTrue(out.contains("showqtycols = quotabefore_amt,quota_amt,"), out);
    }

    @Test
    void pickersAreLimitedToAuditedSchemesOfPermittedOrgsAndMasterRoles() throws Throwable {
        // With the scheme picker permission on and only org 100 allowed, the scheme picker adds
        // mainorg in (100) to status = C and must list schemes in exactly this order.
        String out = runWith("\"devparams\": {\"REPORT_SCHEMEF7_ENABLE_PERMISSION\": \"true\"}, \"permission\": {\"allorg\": false, \"orgs\": [100]}",
                FORM, "f7 scheme_s", "set scheme_s 701", "f7 role0_s");
        assertTrue(out.contains("f7 scheme_s filters: [status = C and mainorg in (100)]"), out);
        assertTrue(out.contains("f7 scheme_s lists: FA001, FA002, FA010, FA014, FA013"), out);
        assertTrue(out.contains("f7 role0_s filters: [status = C and masterid = id]"), out);
    }

    @Test
    void queryNeedsASchemeAndGivesItsChangesInTheHandlesOrder() throws Throwable {
        // The first query is refused for lack of a scheme. The second lists every change of scheme
        // 701, and the third only those for role0 value 1001.
        String out = run(FORM, "query", "set scheme_s 701", "query", "set role0_s 1001", "query");
        assertTrue(out.contains("query refused\ntip: 请指定信控方案。"), out);
        String first = after(out, "> query\ncolumns");
        assertTrue(first.contains("原生效日期范围[begindatebefore 原生效日期 | enddatebefore 原失效日期]"), first);
        assertTrue(first.contains("新生效日期范围[begindate 新生效日期 | enddate 新失效日期]"), first);
        assertTrue(first.contains("role0 客户 | role1 供应商"), first);
        // indexOf finds the first output with columns, and the refused query has none, so this
        // slice is the unfiltered query on 701.
        String all = out.substring(out.indexOf("> query\ncolumns"), out.indexOf("> set role0_s"));
        // (?s) lets .* cross lines, so the rows must come in this order: both role0 rows of
        // BG-006, then BG-002, BG-001 and BG-003.
        assertTrue(all.matches("(?s).*客户甲.*BG-006.*\n.*客户乙.*BG-006.*\n.*BG-002.*\n.*BG-001.*\n.*BG-003.*"), all);
        assertFalse(all.contains("BG-004"), all);
        String picked = after(out, "> query");
        assertTrue(picked.contains("BG-001") && picked.contains("BG-003") && !picked.contains("BG-002"), picked);
        assertTrue(picked.contains("[0] role0=客户甲 role1=供应商甲 scheme=额度方案 billno=BG-006") && !picked.contains("客户乙"), picked);
    }

    @Test
    void quantitySchemeShowsTheChangeBillsUnit() throws Throwable {
        String out = after(run(FORM, "set scheme_s 703", "query"), "> query");
        assertTrue(out.contains("measureunit_qty 计量单位 | qtybefore_qty 原信用数量 | quantity_qty 新信用数量"), out);
        assertTrue(out.contains("billno=BG-008 ") && out.contains("measureunit_qty=件 qtybefore_qty=60 quantity_qty=80"), out);
    }

    @Test
    void changingShownColumnsNarrowsTheSumColumns() throws Throwable {
        // remarknew drops out of the sum keys once it is no longer shown. The sum key pick list
        // follows the new shown columns in their order.
        String out = run(FORM, "set scheme_s 701", "set sumkeycols ,scheme,remarknew,", "set showkeycols role0,scheme,billno,");
        String changed = after(out, "> set showkeycols");
        assertTrue(changed.contains("sumkeycols = ,scheme,"), changed);
        assertTrue(changed.contains("items sumkeycols = [role0(客户), scheme(信控方案), billno(变更单编号)]"), changed);
    }

    @Test
    void refreshRunsOnlyOnTheQueriedDimension() throws Throwable {
        // The refresh after the query on 701 lists BG-001 again. After switching to 711, refresh
        // is cancelled with the dimension-changed tip.
        String out = run(FORM, "set scheme_s 701", "query", "refresh", "set scheme_s 711", "refresh");
        assertTrue(after(out, "> refresh").contains("refresh cancelled\ntip: 信用控制维度发生变化，请重新查询。"), out);
        String first = out.substring(out.indexOf("> refresh"), out.indexOf("> set scheme_s 711"));
        assertTrue(first.contains("BG-001"), first);
    }

    @Test
    void clickOpensTheChangeBillReadOnly() throws Throwable {
        String out = run(FORM, "set scheme_s 701", "query", "click 2 billno");
        assertTrue(out.contains("opened: bill ccm_archive_change pk 1302 VIEW MainNewTabPage"), out);
    }

    @Test
    void savedFilterKeepsTheRoleValuesThatLoad() throws Throwable {
        // Of the saved role values, 9999 drops out of role1_s. Visibility and captions follow 701
        // from the filter, not the 711 set before.
        String out = run(FORM, "set scheme_s 711", "apply scheme_s=701,role0_s=1001|1003,role1_s=9999", "show");
        String shown = after(out, "> show");
        assertTrue(shown.contains("role0_s = [1001,1003]") && shown.contains("role1_s = []"), shown);
        assertTrue(shown.contains("visible role1_s = true") && shown.contains("caption role0_s = 客户"), shown);
    }

    @Test
    void billIdJoinsTheSumKeysOnlyWithBillNo() throws Throwable {
        // Summed by billno alone, row 5 totals 600 and 700 for BG-006 and still opens pk 1306.
        // Summed by scheme alone, billno is blank and the click opens pk null.
        String byBill = run(FORM, "set scheme_s 701", "set sumkeycols ,billno,", "query", "click 5 billno");
        assertTrue(byBill.contains("[5] role0= role1= scheme= billno=BG-006 ") && byBill.contains("quotabefore_amt=600 quota_amt=700"), byBill);
        assertTrue(byBill.contains("opened: bill ccm_archive_change pk 1306 "), byBill);
        String byScheme = run(FORM, "set scheme_s 714", "set sumkeycols ,scheme,", "query", "click 2 billno");
        assertTrue(byScheme.contains("[2] role0= scheme=组织额度方案 billno= "), byScheme);
        assertTrue(byScheme.contains("opened: bill ccm_archive_change pk null "), byScheme);
    }

    @Test
    void roleWithoutMasterFiltersTheEntryRowsByThePickedIds() throws Throwable {
        // With scheme 714 and role0 200, exactly one row remains: 华南公司 on BG-007.
        String out = run(FORM, "set scheme_s 714", "set role0_s 200", "query");
        String rows = after(out, "> query");
        assertTrue(rows.contains("[0] role0=华南公司 scheme=组织额度方案 billno=BG-007") && !rows.contains("华东公司"), rows);
        assertEquals(1, rows(rows), rows);
    }
}
