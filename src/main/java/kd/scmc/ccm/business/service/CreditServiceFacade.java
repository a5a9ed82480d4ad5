/*
 * Reads stored credit schemes and bill registrations into the core and setting objects. getScheme
 * loads one scheme with its check type and entry bill strategies and returns a CreditScheme.
 * getConfig gathers every registration entry of one entity into a map from role type to field and
 * returns an EntityConfig. The two methods share no state and can be called in any order.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.QuotaType;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.setting.EntityConfig;

/**
 * 信控业务服务外观
 */
public class CreditServiceFacade {

    public CreditScheme getScheme(Long schemeId) {
        // Only id, check type and the entry's bill strategy are loaded, so the code below reads
        // just these fields.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "ccm_scheme", "id,checktype,entry.billstrategy");
        List<BillStrategy> billStrategies = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
            DynamicObject billStrategy = row.getDynamicObject("billstrategy");
            // Entry rows without a bill strategy are skipped, so the list keeps entry order with
            // the blank rows left out.
            if (billStrategy != null) {
                billStrategies.add(new BillStrategy(billStrategy.getString("assingentity.id")));
            }
        }
        // The quota type comes from the quotatype of the scheme's check type.
        return new CreditScheme(new QuotaType(scheme.getString("checktype.quotatype")), billStrategies);
    }

    /**
     * 单据的注册信息；没有注册时不含任何角色字段
     */
    public EntityConfig getConfig(String entityKey) {
        Map<String, Field> roleFields = new HashMap<>();
        // Loads every registration whose entity equals the key, so several registrations of one
        // entity are merged into one map.
        DynamicObject[] configs = BusinessDataServiceHelper.load("ccm_entityconfig", "entity,entry.roletype,entry.field",
                new QFilter[] { new QFilter("entity", "=", entityKey) });
        for (DynamicObject config : configs) {
            for (DynamicObject row : config.getDynamicObjectCollection("entry")) {
                // A later entry row with the same role type replaces the field from an earlier
                // row.
                roleFields.put(row.getString("roletype"), new Field(row.getString("field")));
            }
        }
        // With no registration the map is empty, and getRoleField then returns null for every
        // role.
        return new EntityConfig(entityKey, roleFields);
    }
}
