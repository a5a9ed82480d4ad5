/*
 * Drives the credit quota summary and its journal detail form through scripted host runs. The
 * summary side covers amount and quantity column groups chosen by scheme, total rows, role
 * filters, the scheme picker's org limit and grouping by customer. Summary clicks open the detail
 * form with the row's filters carried over. The detail side covers direction totals, role and
 * dimension-value filters, and available-quota framing. rows counts printed row starts, and after
 * keeps the text from the last echo of a command.
 */
package kd.scmc.ccm.report;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.rows;
import static kd.scmc.ccm.report.HostScript.run;
import static kd.scmc.ccm.report.HostScript.runWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The credit quota summary ccm_analyse_sum_rpt and its journal detail ccm_analyse_detail_rpt.
 */
class CreditQuotaReportTest {
    private static final String SUM = "ccm_analyse_sum_rpt";
    private static final String DETAIL = "ccm_analyse_detail_rpt";

    @Test
    void summaryGivesArchiveFiguresAndATotalRowUnderTheSchemesMark() throws Throwable {
        // Scheme 701 is an amount scheme and 703 a quantity one, and the slice between the two
        // echoes holds the 701 query only.
        String out = run(SUM, "set scheme_s 701", "query", "set scheme_s 703", "query");
        String amt = out.substring(out.indexOf("> query"), out.indexOf("> set scheme_s 703"));
        assertTrue(amt.contains("columns: scheme 信控方案 | dimensionvalue 维度值 | role0 客户 | role1 供应商 | 额度["), amt);
        // Archive 1001|2001 gives available 950 = quota 1000 + temp 200 - reduce 300 + increase
        // 50.
        assertTrue(amt.contains("[0] scheme=额度方案 dimensionvalue=1001|2001 role0=客户甲 role1=供应商甲 quota_amt=1000 "
                + "tempquota_amt=200 reducesum_amt=300 increasesum_amt=50 availablequota_amt=950"), amt);
        // Row 3 is the 合计 total over the three archive rows above it. Its quota of 1600 includes
        // row 0's 1000.
        assertTrue(amt.contains("[3] scheme=合计 ") && amt.contains("quota_amt=1600 tempquota_amt=200 reducesum_amt=400"), amt);
        // An amount scheme shows neither the quantity group nor the 特批总额 group.
        assertFalse(amt.contains("数量[") || amt.contains("特批总额[") || amt.contains("quota_qty"), amt);
        String qty = after(out, "> query");
        assertTrue(qty.contains("数量[unit_qty 计量单位 | quota_qty 信用数量") && !qty.contains("额度["), qty);
        // The quantity archive gives available 80 = 80 + 20 - 30 + 10.
        assertTrue(qty.contains("quota_qty=80 tempquota_qty=20 reducesum_qty=30 increasesum_qty=10 availablequota_qty=80"), qty);
    }

    @Test
    void quantitySummaryShowsEachArchivesUnitButNotOnSummedOrTotalRows() throws Throwable {
        // The second query turns on isshowed, which groups the rows by role.
        String out = run(SUM, "set scheme_s 703", "query", "set isshowed true", "query");
        String archives = out.substring(out.indexOf("> query"), out.indexOf("> set isshowed"));
        assertTrue(archives.contains("[0] scheme=数量方案 dimensionvalue=1001|2001 role0=客户甲 role1=供应商甲 unit_qty=件 quota_qty=80"), archives);
        // The quantity total row blanks the dimension value, the roles and the unit.
        assertTrue(archives.contains("[2] scheme=合计 dimensionvalue= role0= role1= unit_qty= quota_qty=120"), archives);
        // A grouped row sums archives, so it blanks the dimension value, role1 and the unit.
        assertTrue(after(out, "> query").contains("[0] scheme=数量方案 dimensionvalue= role0=客户甲 role1= unit_qty= quota_qty=80"), out);
    }

    @Test
    void summaryNeedsASchemeAndNarrowsByTheDimensionsRoleValues() throws Throwable {
        // Setting 711 and then null leaves no scheme, so the query is refused. 711 alone follows,
        // then 701 narrowed by role1 2002.
        String out = run(SUM, "set scheme_s 711", "set scheme_s null", "query", "set scheme_s 711", "query", "set scheme_s 701", "set role1_s 2002", "query");
        assertTrue(out.contains("> query\nquery refused\ntip: 请指定信控方案。"), out);
        // lastIndexOf finds the second 711 echo, so the slice holds only the 711 query.
        String material = out.substring(out.lastIndexOf("> set scheme_s 711"), out.indexOf("> set scheme_s 701"));
        // Scheme 711's dimension has a single role, captioned 物料, so the dimension value 3001 has
        // one part.
        assertTrue(material.contains("role0 物料 | 额度[") && material.contains("[0] scheme=物料额度方案 dimensionvalue=3001 role0=物料甲 quota_amt=100"), material);
        String bySupplier = after(out, "> query");
        // Both rows of the 701 query carry supplier 2002, once under customer 1002 and once under
        // 1001.
        assertTrue(bySupplier.contains("[0] scheme=额度方案 dimensionvalue=1002|2002 role0=客户乙 role1=供应商乙 "), bySupplier);
        assertTrue(bySupplier.contains("[1] scheme=额度方案 dimensionvalue=1001|2002 role0=客户甲 role1=供应商乙 "), bySupplier);
        assertEquals(3, rows(bySupplier), bySupplier);
    }

    @Test
    void summarySchemePickerLimitsCheckTypesAndOrgs() throws Throwable {
        // runWith puts a permission section before the data that limits the user to org 200. The
        // picker filter then gains mainorg in (200).
        String out = runWith("\"permission\": {\"allorg\": false, \"orgs\": [200]}", SUM, "f7 scheme_s");
        assertTrue(out.contains("f7 scheme_s filters: [checktype.number in (KZFW001, KZFW003, KZFW010) and mainorg in (200)]"), out);
        // Only schemes FA003 and FA011 pass that filter.
        assertTrue(out.contains("f7 scheme_s lists: FA003, FA011\n"), out);
    }

    @Test
    void showByCustomerIsOpenOnlyForACustomerDimension() throws Throwable {
        String out = run(SUM, "set scheme_s 711", "set scheme_s 701", "set isshowed true", "query");
        // Under scheme 711, isshowed is disabled, and scheme 701 enables it again.
        assertTrue(out.contains("> set scheme_s 711\n") && out.contains("enabled isshowed = false"), out);
        assertTrue(after(out, "> set scheme_s 701").contains("enabled isshowed = true"), out);
        // Grouping defaults to the one role id shown here.
        assertTrue(out.contains("showdimensions = [849975482177826816]"), out);
        String rows = after(out, "> query");
        // The customer row adds both 1001 archives, 1001|2001 and 1001|2002, into a quota of 1100.
        assertTrue(rows.contains("[0] scheme=额度方案 dimensionvalue= role0=客户甲 role1= quota_amt=1100 "), rows);
        assertTrue(rows.contains("[1] scheme=额度方案 dimensionvalue= role0=客户乙 "), rows);
        assertEquals(3, rows(rows), rows);
    }

    @Test
    void summaryClickOpensTheJournalsOfTheCell() throws Throwable {
        // Clicking reducesum_amt opens the detail with direction REDUCE and caltype CALREDUCE.
        String reduce = run(SUM, "set scheme_s 701", "query", "click 0 reducesum_amt", "show");
        assertTrue(after(reduce, "> show").contains("direction_s = REDUCE") && after(reduce, "> show").contains("caltype_s = CALREDUCE"), reduce);
        // == form marks the printout of the opened form, which holds only REDUCE journals such as
        // SO-001.
        assertTrue(after(reduce, "== form").contains("billno=SO-001") && !after(reduce, "== form").contains("INCREASE"), reduce);
        String increase = run(SUM, "set scheme_s 701", "query", "click 0 increasesum_amt", "show");
        assertTrue(after(increase, "> show").contains("direction_s = INCREASE") && after(increase, "> show").contains("caltype_s = CALINCREASE"), increase);
        // Clicking the total row opens no form.
        String total = run(SUM, "set scheme_s 701", "query", "click 3 quota_amt");
        assertFalse(total.contains("opened:"), total);
        // A grouped customer row passes both of its dimension values, quota 1100 and temp quota
        // 200 to the detail. The detail query with ar_finarbill then gives three rows.
        String byCustomer = run(SUM, "set scheme_s 701", "set isshowed true", "query", "click 0 availablequota_amt", "show",
                "set billkey_s ar_finarbill", "query");
        String shown = after(byCustomer, "> show");
        assertTrue(shown.contains("dimensionvalue_s = 1001|2001,1001|2002") && shown.contains("caltype_s = CALAVAILABLE")
                && shown.contains("quota_s = 1100") && shown.contains("tempquota_s = 200"), shown);
        assertEquals(3, rows(after(byCustomer, "> query")), byCustomer);
        // Grouping by both role ids makes row 1 a single archive, so only 1002|2002 is passed on.
        String byBoth = run(SUM, "set scheme_s 701", "set isshowed true", "set showdimensions 849975482177826816,849975482177826817",
                "query", "click 1 availablequota_amt", "show");
        assertTrue(after(byBoth, "> show").contains("dimensionvalue_s = 1002|2002\n"), byBoth);
    }

    @Test
    void detailByDirectionAddsATotalRowOnlyForOneDirection() throws Throwable {
        // The first query asks for one direction. The second clears the direction and picks the
        // value 1001|2001.
        String out = run(DETAIL, "set scheme_s 701", "set dimension_s 501", "set direction_s INCREASE", "query",
                "set direction_s null", "set dimensionvalue_s 1001|2001", "query");
        String one = out.substring(out.indexOf("> query"), out.indexOf("> set direction_s null"));
        assertTrue(one.contains("[0] scheme=额度方案 dimensionvalue=1001|2001 billno=SO-002"), one);
        // Row 1 is the total row for the single direction, with both amount figures at 50.
        assertTrue(one.contains("[1] scheme= dimensionvalue= billno= billkey= direction= createtime= originalcurrency_amt= original_amt=50 convertedcurrency_amt= converted_amt=50 measureunit_qty= converted_qty= "), one);
        String both = after(out, "> query");
        // With both directions, the journals come newest first and no total row is added, which
        // makes three rows.
        assertTrue(both.matches("(?s).*billno=SO-006.*\n.*billno=SO-002.*\n.*billno=SO-001.*"), both);
        assertEquals(3, rows(both), both);
    }

    @Test
    void detailShowsTheCurrenciesAndTheUnitBesideTheirFigures() throws Throwable {
        String out = run(DETAIL, "set scheme_s 703", "set dimension_s 501", "query", "set scheme_s 701", "query");
        assertTrue(out.contains("createtime 单据操作时间 | originalcurrency_amt 原币 | original_amt 原币金额 | convertedcurrency_amt 折算币 | "
                + "converted_amt 折算币金额 | measureunit_qty 计量单位 | converted_qty 数量 |"), out);
        // The slice holds the quantity scheme 703 query, where SO-004 shows its unit beside its
        // quantity.
        String qty = out.substring(out.indexOf("> query"), out.indexOf("> set scheme_s 701"));
        assertTrue(qty.contains("billno=SO-004 ") && qty.contains("measureunit_qty=件 converted_qty=30"), qty);
        assertTrue(after(out, "> query").contains("billno=SO-002 billkey=销售订单 direction=INCREASE createtime=2026-12-02 10:00:00 "
                + "originalcurrency_amt=人民币 original_amt=50 convertedcurrency_amt=人民币 converted_amt=50"), out);
    }

    @Test
    void detailOfTheAvailableQuotaFramesTheJournals() throws Throwable {
        // Available mode on 1001|2001 with quota 1000 and temp 200 is followed by a second query
        // narrowed to ar_finarbill.
        String out = run(DETAIL, "set scheme_s 701", "set dimension_s 501", "set dimensionvalue_s 1001|2001", "set caltype_s CALAVAILABLE",
                "set quota_s 1000", "set tempquota_s 200", "query", "set billkey_s ar_finarbill", "query");
        String rows = out.substring(out.indexOf("> query"), out.indexOf("> set billkey_s"));
        // Rows 0 and 1 frame the journals with the quota 1000 and temp 200. Rows 2 to 4 are the
        // journals, and row 5 carries the available 950.
        assertTrue(rows.contains("[0] scheme= dimensionvalue= billno= billkey= direction= createtime= originalcurrency_amt= original_amt= convertedcurrency_amt= converted_amt=1000"), rows);
        assertTrue(rows.contains("[1] scheme= dimensionvalue= billno= billkey= direction= createtime= originalcurrency_amt= original_amt= convertedcurrency_amt= converted_amt=200"), rows);
        assertTrue(rows.contains("[2] scheme=额度方案") && rows.contains("[4] scheme=额度方案"), rows);
        assertTrue(rows.contains("[5] scheme= dimensionvalue= billno= billkey= direction= createtime= originalcurrency_amt= original_amt= convertedcurrency_amt= converted_amt=950"), rows);
        String picked = after(out, "> query");
        assertEquals(3, rows(picked), picked);
        // With no ar_finarbill journal left, the available row is just 1000 + 200 = 1200.
        assertTrue(picked.contains("[2] scheme= dimensionvalue= billno= billkey= direction= createtime= originalcurrency_amt= original_amt= convertedcurrency_amt= converted_amt=1200"), picked);
    }

    @Test
    void detailRoleFilterTakesEveryRecordOfTheMasterUnlessDimensionValuesAreGiven() throws Throwable {
        // role0 1001 takes every record of that master, so 1011|2001 (SO-007) appears and
        // 1002|2002 (SO-003) does not.
        String out = run(DETAIL, "set scheme_s 701", "set dimension_s 501", "set role0_s 1001", "query",
                "set dimensionvalue_s 1002|2002,1001|2002", "query");
        String byRole = out.substring(out.indexOf("> query"), out.indexOf("> set dimensionvalue_s"));
        assertTrue(byRole.contains("dimensionvalue=1011|2001 billno=SO-007") && byRole.contains("billno=SO-001"), byRole);
        assertFalse(byRole.contains("SO-003"), byRole);
        String byValues = after(out, "> query");
        assertTrue(byValues.contains("dimensionvalue=1002|2002 billno=SO-003"), byValues);
        assertFalse(byValues.contains("SO-001") || byValues.contains("SO-007"), byValues);
    }
}
