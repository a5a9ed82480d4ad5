package kd.scmc.ccm.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyseDetailReportTest {

    @Test
    void pickingASchemeFillsTheFilterFromItAndShowsItsRoles() throws Throwable {
        String out = HostScript.run("ccm_analyse_detail_new", "set schema_s 701", "f7 schema_s", "show");
        String shown = HostScript.after(out, "> show");
        assertTrue(shown.contains("dimension_s = 501"), out);
        assertTrue(shown.contains("orgfunc_s = 01"), out);
        assertTrue(shown.contains("currency_s = 1"), out);
        assertTrue(shown.contains("caption role0_s = 客户") && shown.contains("caption role1_s = 供应商"), out);
        assertTrue(shown.contains("visible role1_s = true") && shown.contains("visible role2_s = false")
                && shown.contains("visible role3_s = false"), out);
        assertTrue(out.contains("f7 schema_s filters: [checktype.number in (KZFW001, KZFW003, KZFW010) and status = C]"), out);
    }
}
