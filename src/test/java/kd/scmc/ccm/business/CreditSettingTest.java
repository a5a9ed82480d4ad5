/*
 * Checks the credit settings that HostScript.load puts into the store: the role field mapping of
 * dimension 501, the quota type and bill strategy order of scheme 702, and the role fields that
 * ar_finarbill registers.
 */
package kd.scmc.ccm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.report.HostScript;

class CreditSettingTest {

    /**
     * Reloads the test data before each test so every test starts from the same store; null adds
     * no extra sections.
     */
    @BeforeEach
    void load() throws Exception {
        HostScript.load(null);
    }

    @Test
    void mapperGivesTheRoleFieldsOfTheDimensionInEntryOrder() {
        // Dimension 501 has two role entries, CUSTOMER then SUPPLIER, so the mapper numbers their
        // fields role0/role1 and roletype0/roletype1 by entry position.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(501L);
        assertEquals(List.of("CUSTOMER", "SUPPLIER"), mapper.getRoleNumbers());
        assertEquals(List.of("role0", "role1"), mapper.getRoleFieldKeys());
        assertEquals(List.of("roletype0", "roletype1"), mapper.getFieldTypeKeys());
        // The filter key is the role field key with _s appended, matching the report filter fields
        // such as role1_s.
        assertEquals("role1_s", mapper.getRoleFilterKey("SUPPLIER"));
        assertEquals("roletype1", mapper.getFieldTypeKey("SUPPLIER"));
        assertEquals("bd_supplier", mapper.getBaseDataKey("SUPPLIER"));
        // The base data key can be looked up by role number or by field type key, and both give
        // bd_supplier here.
        assertEquals("bd_supplier", mapper.getBaseDataKey("roletype1"));
        assertEquals("bd_customer", mapper.getFieldBaseDataKey("role0"));
        assertEquals("供应商", mapper.getRoleDisplayName("role1").getLocaleValue());
        // A role outside the dimension gives null from each lookup rather than an error, and role2
        // lies past the two entries.
        assertNull(mapper.getRoleFieldKey("MATERIAL"));
        assertNull(mapper.getRoleFilterKey("MATERIAL"));
        assertNull(mapper.getBaseDataKey("MATERIAL"));
        assertNull(mapper.getRoleDisplayName("role2"));
    }

    @Test
    void schemeGivesItsQuotaTypeAndBillStrategiesInEntryOrder() {
        CreditScheme scheme = new CreditServiceFacade().getScheme(702L);
        assertEquals("days", scheme.getQuotaType().getQuotaType());
        // Bill strategies keep the scheme's entry order: sm_salorder first, then ar_finarbill.
        assertEquals(List.of("sm_salorder", "ar_finarbill"),
                scheme.getBillStrategies().stream().map(BillStrategy::getAssingEntityKey).collect(Collectors.toList()));
    }

    @Test
    void billRegistrationGivesNoFieldForAnUnmappedRole() {
        EntityConfig config = new CreditServiceFacade().getConfig("ar_finarbill");
        assertNotNull(config.getRoleField("CUSTOMER"));
        // ar_finarbill registers a field only for CUSTOMER, so asking for SUPPLIER gives null.
        assertNull(config.getRoleField("SUPPLIER"));
    }
}
