/*
 * Holds the form-side logic shared by the credit quota report forms. schemeChange clears the
 * dependent filters and refills them from the scheme. showRoleFields then shows and captions the
 * role filter fields of the scheme's dimension and stores the dimension id in the page cache.
 * getEntityType reads that cached id and gives each of the dimension's role filter fields the base
 * data type of its role, working on a copy of the entity type. verifyQuery stops any query that
 * has no scheme.
 */
package kd.scmc.ccm.report;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.FieldEdit;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Base of the credit quota report forms: keeps dimension, organisation function, currency and
 * the role filter fields (shown, captioned and typed by the scheme's dimension) in step with the
 * scheme in scheme_s, and queries only with a scheme.
 */
@SdkDeprecated
public class RptFormBasePlugin extends AbstractReportFormPlugin {

    /**
     * 方案变化：清空维度、组织职能、币别及角色过滤值，再按方案重新带出，并按维度显示角色过滤字段
     */
    protected void schemeChange() {
        // Clearing first means no dimension, organisation function, currency or role value from
        // the previous scheme stays behind when the new scheme has no dimension.
        IDataModel model = this.getModel();
        model.setValue("dimension_s", null);
        model.setValue("orgfunc_s", null);
        model.setValue("currency_s", null);
        // Every role filter field is cleared, including the ones the new dimension will show
        // again.
        for (String key : getAllFilterControlKeys()) {
            model.setValue(key, null);
        }
        DynamicObject scheme = (DynamicObject) model.getValue("scheme_s");
        // Organisation function and currency are copied only when the scheme has a dimension;
        // otherwise all three stay empty.
        if (scheme != null && scheme.getDynamicObject("dimension") != null) {
            model.setValue("dimension_s", scheme.get("dimension"));
            model.setValue("orgfunc_s", scheme.get("orgfunc"));
            model.setValue("currency_s", scheme.get("currency"));
        }
        // This runs after the new values are set, so field visibility follows the new scheme.
        showRoleFields();
    }

    /**
     * 界面维度的角色映射；维度须已指定
     */
    protected DimensionEntryFieldMapper getMapper() {
        // Each call builds a new mapper, which loads the dimension again.
        DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
        return new DimensionEntryFieldMapper(dimension.getPkValue());
    }

    /**
     * 外部设置过滤值后，按方案的维度显示角色过滤字段，保留已设置的角色值
     */
    @Override
    public void afterSetModelValue(DynamicObject dataEntity) {
        // Unlike schemeChange this clears nothing, so role values set from outside are kept.
        showRoleFields();
    }

    /**
     * 显示维度的角色过滤字段并以角色名称为标题，隐藏其余角色过滤字段；没有维度时全部隐藏
     */
    private void showRoleFields() {
        // Starts with every role filter field marked as hidden and removes each one the dimension
        // uses; the list is built fresh on each call, so removing from it affects nothing else.
        List<String> unvisiableKeys = getAllFilterControlKeys();
        List<String> visiableKeys = new LinkedList<>();
        DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme_s");
        DynamicObject dimension = scheme == null ? null : scheme.getDynamicObject("dimension");
        if (dimension != null) {
            // getEntityType reads this entry to retype the role filter fields.
            this.getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            for (String roleNumber : mapper.getRoleNumbers()) {
                // For example, the dimension's first role shows role0_s.
                String roleFilterKey = mapper.getRoleFilterKey(roleNumber);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // The role name is set both as the control caption and as the property's display
                // name.
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumber));
                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
            }
        } else {
            // Removing the entry makes getEntityType keep the original entity type.
            this.getPageCache().remove("dimensionid");
        }
        // Each visibility call is made only with a non-empty list of keys.
        if (!visiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
    }

    /**
     * 按页面缓存的维度，将角色过滤字段改为维度角色的基础资料
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        String dimensionId = this.getPageCache().get("dimensionid");
        // With no cached dimension, the entity type is left as super set it.
        if (StringUtils.isBlank(dimensionId)) {
            return;
        }
        MainEntityType newEntityType;
        try {
            // The changes go to a clone, so the event's original entity type is not modified.
            newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException e1) {
            // A clone failure is rethrown as an unchecked exception.
            throw new RuntimeException(e1);
        }
        // The cached value is the dimension id as text, turned back into a Long.
        DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionId));
        for (String roleNumber : mapper.getRoleNumbers()) {
            String baseDataKey = mapper.getBaseDataKey(roleNumber);
            // Each role's filter field role<i>_s is expected to be a multi-select base data
            // property.
            MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(mapper.getRoleFilterKey(roleNumber));
            prop.setBaseEntityId(baseDataKey);
            // The collection item's fbasedataid property is pointed at the same base data entity.
            // It takes its complex type from that entity and its reference id from the item's
            // fbasedataid_id, so the field and its items agree.
            BasedataProp basedataProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
            basedataProp.setBaseEntityId(baseDataKey);
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey).getSubEntityType(new ArrayList<>(0)));
            IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
            basedataProp.setRefIdProp(refProp);
            basedataProp.setRefIdPropName(refProp.getName());
        }
        // The modified clone replaces the form's entity type.
        e.setNewEntityType(newEntityType);
    }

    /**
     * 查询前须指定信控方案
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Shows a tip and stops the query when no scheme is chosen; otherwise the base class
        // decides.
        if (queryParam.getFilter().getDynamicObject("scheme_s") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信控方案。", "RptFormBasePlugin_0", "scmc-ccm-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 角色过滤字段：以role开头的多选基础资料字段
     */
    private List<String> getAllFilterControlKeys() {
        List<String> filterControlKeys = new LinkedList<>();
        // Scans the model's entity type; a property counts only if it is multi-select base data
        // and its name starts with role, so role fields of other types are left out.
        for (IDataEntityProperty prop : this.getModel().getDataEntityType().getProperties()) {
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }
}
