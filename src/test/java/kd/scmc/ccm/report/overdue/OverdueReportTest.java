/*
 * Runs one long script on the ccm_overdue_new_rpt form and checks its transcript. The bill entity
 * picker refuses to open until a dimension is set, and its list changes with the chosen schema.
 * Queries narrow when a bill entity is picked, a bad calculation type is cleared, and a dimension
 * with no field mapping for the picked bill is refused.
 */
package kd.scmc.ccm.report.overdue;

import static kd.scmc.ccm.report.HostScript.after;
import static kd.scmc.ccm.report.HostScript.rows;
import static kd.scmc.ccm.report.HostScript.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OverdueReportTest {
    private static final String FORM = "ccm_overdue_new_rpt";

    @Test
    void overdueFormPicksQueriesAndOpensTheLinesBill() throws Throwable {
        // After schemas 702 and 706, the query gives 4 rows. Picking ar_finarbill with caltype X
        // gives 2 rows and leaves caltype_s null, and clicking row 1 opens pk 6002.
        String out = run(FORM, "f7 billmainentity_s", "set dimension_s 501", "f7 billmainentity_s", "set schema_s 710",
                "f7 billmainentity_s", "set schema_s 702,706", "query", "set billmainentity_s ar_finarbill", "set caltype_s X",
                "query", "click 1 billno", "set dimension_s 503", "query");
        assertTrue(out.contains("f7 billmainentity_s cancelled\ntip: 请指定信用控制维度。"), out);
        assertTrue(out.contains("showkeycols = role0,role1,orgscope,scheme,currency,entryseq,checktype,"), out);
        // One picker listing offers only sm_salorder, and another offers nothing.
        assertTrue(out.contains("f7 billmainentity_s lists: sm_salorder\n"), out);
        assertTrue(out.contains("f7 billmainentity_s lists: \n"), out);
        String all = out.substring(out.indexOf("> query"), out.indexOf("> set billmainentity_s"));
        assertEquals(4, rows(all), all);
        assertTrue(all.contains("scheme=逾期额度方案 currency=美元 entryseq=1 checktype=逾期额度 actual_overdueday= actual_overdueamt=180"), all);
        String picked = out.substring(out.indexOf("> set caltype_s"), out.indexOf("> click"));
        assertEquals(2, rows(picked), picked);
        assertTrue(picked.contains("caltype_s = null"), picked);
        assertTrue(out.contains("opened: bill ar_finarbill pk 6002 VIEW MainNewTabPage"), out);
        assertTrue(after(out, "> query").contains("query refused\ntip: 逾期单据“财务应收单”没有配置“供应商”维度的字段映射"), out);
    }
}
