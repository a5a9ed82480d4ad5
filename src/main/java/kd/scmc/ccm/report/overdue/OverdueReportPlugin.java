/*
 * Drives the filter panel and result list of an overdue credit report. Choosing a credit-control
 * dimension rebuilds the role filter fields (visibility, captions, base data types) and the key,
 * summary and quantity column combos, and caches the dimension id so getEntityType can retype the
 * role properties to match. The F7 pickers for schemes, bill main entities and roles are narrowed
 * by the dimension and the selected schemes. Before a query, verifyQuery checks that each scheme
 * with quota type days or overdueamt has role field mappings on its bill. beforeQuery then caches
 * the queried dimension, passes filter values as custom parameters, builds QFilters and adds the
 * missing role columns; refresh is refused once the dimension differs, and hyperlinks open the
 * row's bill read-only.
 */
package kd.scmc.ccm.report.overdue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.scmc.ccm.business.core.Dimension;
import kd.scmc.ccm.business.core.Field;
import kd.scmc.ccm.business.core.Role;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.service.CreditServiceFacade;
import kd.scmc.ccm.business.setting.DimensionEntryFieldMapper;
import kd.scmc.ccm.business.setting.DimensionReader;
import kd.scmc.ccm.business.setting.EntityConfig;
import kd.scmc.ccm.common.consts.DevParamConstant;
import kd.scmc.ccm.common.enums.StatusEnum;
import kd.scmc.ccm.common.helper.DevParamServiceHelper;
import kd.scmc.ccm.common.helper.PermissionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户逾期报表
 */
public class OverdueReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	/**
	 * Form key passed to the permission lookup that limits schemes to the user's permitted main
	 * orgs, both in the scheme F7 and in beforeQuery.
	 */
	private static final String KEY_ANALYSE_SUM = "ccm_overdue_new_rpt";
	/**
	 * Model key of the dimension field; a change to it triggers dimensionChange, and almost every
	 * other step reads the dimension from it.
	 */
	private static final String KEY_DIMENSION_S = "dimension_s";
    /**
     * Page-cache key holding the pk string of the dimension used by the last beforeQuery;
     * beforeDoOperation compares it with the current dimension when refresh is clicked.
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";
	
	//信用服务，用于获取信控方案和单据配置
	private CreditServiceFacade facade = new CreditServiceFacade();

    /**
     * Registers this plugin as the F7 listener for the scheme field, the bill main entity field
     * and the four role filter fields, and as the hyperlink listener of the report list. Only the
     * scheme and bill entity controls are null-checked; the list and role controls are used
     * directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schema = this.getView().getControl("schema_s");
		if (schema != null) {
			schema.addBeforeF7SelectListener(this);
		}
        BasedataEdit billMainEntity = this.getView().getControl("billmainentity_s");
		if (billMainEntity != null) {
			billMainEntity.addBeforeF7SelectListener(this);
		}

        // Hyperlink clicks in the report list are routed to hyperLinkClick.
        ReportList list = getControl("reportlistap");
        list.addHyperClickListener(this);
        
        // All four role fields share one handler; beforeF7Select tells them apart by property
        // name.
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);
        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);
        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);
        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);
    }

    /**
     * Adds list filters to the picker being opened, chosen by the property name. Every picker
     * needs a dimension first, so the scheme picker, the bill entity picker and the role pickers
     * all depend on the dimension field being filled.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObject dimension = (DynamicObject) getModel().getValue(KEY_DIMENSION_S);
        // With no dimension the F7 is cancelled and a tip is shown; nothing below runs.
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定信用控制维度。", "OverdueReportPlugin_0", "scmc-ccm-report", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Scheme picker: only schemes of this dimension whose check type number is KZFW002 or
        // KZFW006 and whose status is audited.
        if ("schema_s".equals(name)) {
            QFilter filter1 = new QFilter("dimension.id", "=", dimension.getPkValue());
    		QFilter filter2 = new QFilter("checktype.number", "in", new String[]{"KZFW002", "KZFW006"});
    		QFilter filter3 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
			// Only when the dev parameter equals the string "true" are schemes further limited to
			// permitted main orgs, and only for users who lack all-org permission. The app id
			// comes from the form's own show parameter.
			if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
        		String appId = this.getView().getFormShowParameter().getAppId();
        		HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM,appId,"47150e89000000ac");
        		if(!permOrgResult.hasAllOrgPerm()) {
					filter3.and("mainorg","in",permOrgResult.getHasPermOrgs());
				}
        	}
    		showParameter.getListFilterParameter().getQFilters().add(filter1.and(filter2).and(filter3));
        } else if ("billmainentity_s".equals(name)) {
            List<Long> billStrategyIds = new ArrayList<>();
            DynamicObject[] schemas = getSchemas();
            if (schemas != null && schemas.length > 0) {
                for (DynamicObject schema : schemas) {
                    // Schemes with no entry rows add nothing; rows after the first are never read.
                    if (schema.getDynamicObjectCollection("entry") != null && !schema.getDynamicObjectCollection("entry").isEmpty()) {
                        billStrategyIds.add((Long) schema.getDynamicObjectCollection("entry").get(0).getDynamicObject("billstrategy").getPkValue());
            		}
            	}
            }

            if (!billStrategyIds.isEmpty()) {
    			QFilter billStrategyFilter = new QFilter("id", "in", billStrategyIds);
    			DynamicObject[] billEntrys = BusinessDataServiceHelper.load("ccm_billstrategy", "assingentity", new QFilter[] {billStrategyFilter});
    			if (billEntrys != null && billEntrys.length > 0) {
    				List<String> billEntryIds = new ArrayList<>();
    				for (DynamicObject billEntry : billEntrys) {
    					DynamicObject assingEntity = billEntry.getDynamicObject("assingentity");
    					// Strategies without an assigned entity are skipped; if all are skipped,
    					// the filter becomes id in an empty list.
    					if (assingEntity != null) {
    						billEntryIds.add((String) assingEntity.getPkValue());
    					}
    				}
    				QFilter filter = new QFilter("id", "in", billEntryIds);
    				showParameter.getListFilterParameter().getQFilters().add(filter);
    			} else {
    				// No strategy loaded: the filter 1 != 1 is never true, so the picker lists
    				// nothing.
    				QFilter filter = new QFilter("1", "!=", 1);
    				showParameter.getListFilterParameter().getQFilters().add(filter);
    			}
    		} else {
				// No scheme with entry rows: the same always-false filter empties the picker.
				QFilter filter = new QFilter("1", "!=", 1);
				showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        } else {
            if (!ObjectUtils.isEmpty(dimension)) {
                DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
                List<String> roleNumbers = mapper.getRoleNumbers();
                // 先按角色 number 匹配
                for (String roleNumber : roleNumbers) {
                    if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                        continue;
                    }
                    QFilter filter = new QFilter("status", "=", "C");
                    switch (roleNumber) {
                        case "SUPPLIER":
                        case "CUSTOMER":
                        case "MATERIAL":
                            // For SUPPLIER, CUSTOMER and MATERIAL roles, only rows whose masterid
                            // equals their own id are added on top of the status filter.
                            filter = filter.and(QFilter.of("masterid = id"));
                            break;
                        default:
                    }
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            }
        }
    }

    /**
     * A newly created model runs dimensionChange so the filter panel matches whatever dimension it
     * holds.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.dimensionChange();
    }

    /**
     * Resets and rebuilds the filter panel for the current dimension. It clears the dependent
     * values and all role fields, then shows only the role fields the dimension uses and relabels
     * them. It fills the key-column combos and selects all of them, and sets the quantity columns
     * offered from the selected schemes' check types. When opened with an incoming report filter,
     * it also retypes each role field and restores its value from that filter.
     */
    private void dimensionChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 获取报表过滤对象
        ReportShowParameter rsp=null;
        ReportQueryParam queryParam=null;
        FilterInfo filter=null;
        // filter stays null when the form was not opened with a report show parameter or that
        // parameter carries no query param.
        if(getView().getFormShowParameter() instanceof ReportShowParameter){
            rsp = (ReportShowParameter) this.getView().getFormShowParameter();
        }
        if(rsp!=null){
        	queryParam=rsp.getReportQueryParam();
        }
        if(queryParam!=null){
            filter=queryParam.getFilter();
        }

        // Scheme and currency are cleared only without an incoming filter, so values preset
        // through the show parameter are kept.
        if(filter==null){
            model.setValue("schema_s",null);
            model.setValue("currency_s",null);
        }
        // Bill entity and quatoover are always cleared here, whatever filter came in.
        model.setValue("billmainentity_s", null);
        model.setValue("quatoover_s", null);
        DynamicObject dimension = (DynamicObject) model.getValue(KEY_DIMENSION_S);
        // Every role multi-base-data field is cleared and, to begin with, marked hidden; the loop
        // below moves the dimension's roles to the visible list.
        List<String> allFilterControlKeys = this.getAllFilterControlKeys();
        for (String key : allFilterControlKeys) {
            this.getModel().setValue(key, null);
        }
        List<String> visiableKeys = new LinkedList<>();
        // unvisiableKeys is the same list object as allFilterControlKeys, so each remove in the
        // loop shrinks it.
        List<String> unvisiableKeys = allFilterControlKeys;
        // 先按角色 key 定义好所有维度的角色
        List<String> roleNumbers = new ArrayList<>();
        List<ComboItem> combos = new ArrayList<>(16);
        // The common filter grid drops every column whose field name starts with "role" or equals
        // "isover", and the grid is then refreshed.
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> baseFilterColumns = filterGrid
                .getFilterColumns().stream()
                .filter(d -> !((String) d.get("fieldName")).startsWith("role")
                        && !((String) d.get("fieldName")).equals("isover"))
                .collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");
        if (dimension != null) {
        	// The dimension id is cached for getEntityType. It is removed in the else branch, so
        	// with no dimension getEntityType keeps the original type.
        	this.getPageCache().put("dimensionid", dimension.getString("id"));
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // Both the control caption and its property display name take the role's display
                // name. The role's field key becomes a combo value.
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                // 组合框赋值
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey, null);
                // Without an incoming filter, the retyping and value restore below are skipped for
                // this role.
                if(filter==null){
                    continue;
                }

                // Points the multi-base-data property and its inner fbasedataid property at the
                // role's base data entity and wires fbasedataid_id as the reference id, so a value
                // of that type can be set.
                String fieldTypeKey = mapper.getFieldTypeKey(roleNumer);
                String baseDataKey = mapper.getBaseDataKey(fieldTypeKey);
                MulBasedataProp prop = (MulBasedataProp)control.getProperty();
                prop.setBaseEntityId(baseDataKey);
                BasedataProp bPropMul = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
                bPropMul.setBaseEntityId(baseDataKey);
                bPropMul.setComplexType(EntityMetadataCache.getDataEntityType(baseDataKey));
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                bPropMul.setRefIdProp(refProp);
                bPropMul.setRefIdPropName(refProp.getName());
                FieldEdit filterControl = getControl(roleFilterKey);
                ((DynamicProperty) filterControl.getProperty()).setDisplayName(roleDisplayName);
                // The incoming filter holds one base data object per role; its id is wrapped in a
                // one-element Long array to fill the multi-select field.
                if(filter.getDynamicObject(roleFilterKey)!=null){
                    model.setValue(roleFilterKey, new Long[]{filter.getDynamicObject(roleFilterKey).getLong("id")});
                }
            }
        }else{
        	this.getPageCache().remove("dimensionid");
        }

        // Fixed key columns are appended after the role columns: org scope, scheme, currency,
        // entry sequence and check type.
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("控制组织范围", "OverdueReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "OverdueReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种", "OverdueReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("分录序号", "OverdueReportPlugin_4", "scmc-ccm-report", new Object[0])), "entryseq"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用控制形式", "OverdueReportPlugin_5", "scmc-ccm-report", new Object[0])), "checktype"));
        // Roles used by the dimension are shown; all other role fields stay hidden.
        if (!visiableKeys.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }
        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }

        ComboEdit item = this.getView().getControl("showkeycols");
        ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
        item.setComboItems(combos);
        // Builds a comma list of every combo value, each followed by a comma. For example, roles
        // with field keys a and b give "a,b,orgscope,scheme,currency,entryseq,checktype,", which
        // selects every key column.
        StringBuilder selectedCols = new StringBuilder();
        combos.stream().forEach(d -> selectedCols.append(d.getValue()).append(','));
        DynamicObjectCollection schemacol = (DynamicObjectCollection) this
                .getModel().getValue("schema_s");
        // With schemes selected, their check types are loaded. Each flag is set when any selected
        // scheme has KZFW001, KZFW002 or KZFW006, and only quantity columns whose suffix matches a
        // set flag are offered and defaulted. With no scheme selected, all three flags are true.
        if (schemacol.size() > 0) {
            List<Long> schemeIds = schemacol.stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", schemeIds);
            DynamicObject[] schemeArr = BusinessDataServiceHelper.load(
                    "ccm_scheme", "id,checktype", new QFilter[]{idFilter});
            List<DynamicObject> schemeLists = Arrays.asList(schemeArr);
            boolean checkformula = schemeLists.stream()
                    .anyMatch(d -> "KZFW001".equals(d.getDynamicObject("checktype").getString("number")));
            boolean checkassingday = schemeLists.stream()
                    .anyMatch(d -> "KZFW002".equals(d.getDynamicObject("checktype").getString("number")));
            boolean checkassingbalance = schemeLists.stream()
                    .anyMatch(d -> "KZFW006".equals(d.getDynamicObject("checktype").getString("number")));
            fillComboItem("showqtycols",
                    colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
            fillDefVals("showqtycols",
                    colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
        } else {
            fillComboItem("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
            fillDefVals("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
        }

        model.setValue("showkeycols", selectedCols);
        // The summary combo gets the same items; propertyChanged and afterSetModelValue narrow it
        // to the shown key columns.
        sumkeycols.setComboItems(combos);
    }

    /**
     * Reacts to three fields. A dimension change rebuilds the panel. A showkeycols change narrows
     * the summary columns to the shown ones. A scheme change clears the bill entity and recomputes
     * the quantity columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_DIMENSION_S:
                this.dimensionChange();
                break;
            case "showkeycols": {
                IDataModel model = this.getModel();
                // Example: summary "scheme,currency" with shown "scheme" leaves {scheme}.
                // retainAll then returns true and the value becomes ",scheme,". An empty
                // intersection stores null, and an unchanged selection is not rewritten because
                // retainAll returns false.
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                // Summary column items are limited to columns currently selected in showkeycols.
                fillComboItem("sumkeycols", (colConf -> showKeyCols.contains(colConf.getCol())));
                boolean result = sumKeyCols.retainAll(showKeyCols);
                // 需要更新已选中的汇总列
                if (result) {
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
                }
                break;
            }
            case "schema_s": {
            	// Bill entity choices come from the selected schemes, so any earlier bill entity
            	// selection is cleared.
            	this.getModel().setValue("billmainentity_s", null);
                DynamicObjectCollection schemacol = (DynamicObjectCollection) this
                        .getModel().getValue("schema_s");
                // Same check-type flag logic as in dimensionChange. No scheme selected means all
                // three column groups are allowed.
                if (schemacol.size() > 0) {
                    List<Long> schemeIds = schemacol.stream().map(d -> d.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    QFilter idFilter = new QFilter("id", "in", schemeIds);
                    DynamicObject[] schemeArr = BusinessDataServiceHelper.load(
                            "ccm_scheme", "id,checktype", new QFilter[]{idFilter});
                    List<DynamicObject> schemeLists = Arrays.asList(schemeArr);
                    boolean checkformula = schemeLists.stream()
                            .anyMatch(d -> "KZFW001".equals(d.getDynamicObject("checktype").getString("number")));
                    boolean checkassingday = schemeLists.stream()
                            .anyMatch(d -> "KZFW002".equals(d.getDynamicObject("checktype").getString("number")));
                    boolean checkassingbalance = schemeLists.stream()
                            .anyMatch(d -> "KZFW006".equals(d.getDynamicObject("checktype").getString("number")));
                    fillComboItem("showqtycols",
                            colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                    fillDefVals("showqtycols",
                            colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                } else {
                    fillComboItem("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
                    fillDefVals("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 获取当前维度下面所有过滤字段key
     *
     * @return
     */
    private List<String> getAllFilterControlKeys() {
        // Scans every property of the model's main entity type and returns the names of
        // multi-base-data properties starting with "role". The result does not depend on the
        // dimension, and it is a new list on each call, so callers may remove from it.
        List<String> filterControlKeys = new LinkedList<>();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof MulBasedataProp && prop.getName().startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }
        }
        return filterControlKeys;
    }

    /**
     * 主要用于填充汇总项
     *
     * @param comboCol
     * @param filter
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        // Loads the report column config by this entity's name. Without a dimension it returns
        // before touching the combo.
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        if (dimension == null) {
            return;
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<ComboItem> combos = new ArrayList<>(16);
        // 配置表中信控角色改为“角色x”，动态更新其为角色对应的值
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        for (BigTableColConf colConf : bigTableColConfs) {
            // Config columns whose key is one of the dimension's role field keys are renamed in
            // place to the role's display name before the filter runs.
            if (fieldMapper.getRoleFieldKeys().contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol()).getLocaleValue());
            }
            // Items keep the config's column order; the filter decides which ones enter the combo.
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        // The combo's item list is replaced as a whole.
        ComboEdit item = this.getView().getControl(comboCol);
        item.setComboItems(combos);
    }

    /**
     * Opens the clicked row's bill: the number of the row's billkey base data is the form id and
     * billid is the pk. The bill opens in view status in a new main tab.
     */
    public void hyperLinkClick(HyperLinkClickEvent event) {
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();

        // 获取点击行数据
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());

        // 按照行上的单据类型和ID打开单据
        BillShowParameter param = new BillShowParameter();
        // setFormId填单据标识
        param.setFormId(rowData.getDynamicObject("billkey").getString("number"));
        // 设置需要显示的明细单据ID
        param.setPkId(rowData.getString("billid"));
        // 设置单据操作状态 EDIT:编辑态，可用于修改单据; VIEW:查看态,不可以用于修改单据
        param.setStatus(OperationStatus.VIEW);
        // 在主页新页签中打开
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The show parameter is flagged as already having permission before the form is shown.
        param.setHasRight(true);
        this.getView().showForm(param);
    }

    /**
     * Predicate over report column configs, shared by fillComboItem and fillDefVals.
     */
    private interface ColFilter {
        boolean filter(BigTableColConf colConf);
    }

    /**
     * Accepts a column only if its cal type is "B" and its key ends with a suffix whose flag is
     * set. Example: "x_overdueday" with cal type B passes when checkassingday is true; with only
     * checkformula set it fails, and "x_overdueamt" also fails that case because it does not end
     * with "_amt". With all flags false, nothing passes.
     */
    private boolean showqtyFilter(BigTableColConf colConf, boolean checkformula, boolean checkassingday, boolean checkassingbalance) {
        boolean filter = "B".equals(colConf.getCalType());
        boolean andFilter = false;
        if (checkformula) {
            andFilter = andFilter || colConf.getCol().endsWith("_amt");
        }
        if (checkassingday) {
            andFilter = andFilter || colConf.getCol().endsWith("_overdueday");
        }
        if (checkassingbalance) {
            andFilter = andFilter || colConf.getCol().endsWith("_overdueamt");
        }
        return filter && andFilter;
    }

    /**
     * Selects by default the columns that pass the filter and are marked default-show, as a comma
     * list with no leading or trailing comma, in config order. Unlike fillComboItem, it does not
     * check the dimension and always writes, even an empty string.
     */
    private void fillDefVals(String comboCol, ColFilter filter) {
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        StringBuilder selectedCols = new StringBuilder();
        int i = 0;
        for (BigTableColConf colConf : bigTableColConfs) {
            if (filter.filter(colConf) && colConf.isDefShow()) {
                // i counts appended columns so a comma goes only between items; accepted columns a
                // and c give "a,c".
                if (i > 0) {
                    selectedCols.append(',');
                }
                selectedCols.append(colConf.getCol());
                i++;
            }
        }
        this.getModel().setValue(comboCol, selectedCols.toString());
    }

    // 查询关联信控方案
    private DynamicObject[] getSchemas() {
    	//选过信控方案时按所选方案查询，否则按当前维度下逾期类的信控方案查询
        DynamicObjectCollection schemaCollection = (DynamicObjectCollection) getModel().getValue("schema_s");
        // Schemes are picked by the selected ids if any; otherwise by the current dimension and
        // check type KZFW002 or KZFW006. Used by the bill entity picker and by verifyQuery.
        QFilter schemaFilter;
        if (schemaCollection != null && !schemaCollection.isEmpty()) {
            List<Long> schemaIds = schemaCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());

            schemaFilter = new QFilter("id", "in", schemaIds);
        } else {
        	DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);

			QFilter filter1 = new QFilter("dimension", "=", dimension.getPkValue());
    		QFilter filter2 = new QFilter("checktype.number", "in", new String[]{"KZFW002", "KZFW006"});
        	schemaFilter = filter1.and(filter2);
        }

		// The audited status filter applies in both branches; only id, currency and the entry
		// rows' bill strategy are loaded.
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        DynamicObject[] schemas = BusinessDataServiceHelper.load("ccm_scheme",
                "id,currency,entry.billstrategy", new QFilter[]{schemaFilter, statusFilter});
        return schemas;
    }
    
	/**
	 * When a dimension id is cached, supplies a cloned entity type whose role filter properties
	 * point at each role's base data entity, and gives the view controls the role display names.
	 * Without a cached id, the original type is left in place.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		String dimensionIdStr = this.getPageCache().get("dimensionid");
		if (StringUtils.isBlank(dimensionIdStr)) {
			return;
		}

		MainEntityType newEntityType = null;

		try {
			// A failed clone is rethrown as an unchecked exception.
			newEntityType = (MainEntityType) originalEntityType.clone();
		} catch (CloneNotSupportedException e1) {
			throw new RuntimeException(e1);
		}

		DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
		// 先按角色 key 定义好所有维度的角色
		List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
		for (String roleNumber : roleNumbers) {
			String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
			String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
			String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);
			// Roles whose base data is bd_customer keep the property as declared; only their
			// display name is updated below.
			if (!"bd_customer".equals(baseDataKey)) {
				MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
				prop.setBaseEntityId(baseDataKey);
				BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
				bPropMul.setBaseEntityId(baseDataKey);

				MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
				// The complex type is a sub entity type built with an empty field list, rather
				// than the full data entity type used in dimensionChange.
				EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<>(0));
				bPropMul.setComplexType(newSimpleDT);
				IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
				bPropMul.setRefIdProp(refProp);
				bPropMul.setRefIdPropName(refProp.getName());
			}
			
			LocaleString roleDisplayName = dimensionEntryFieldMapper
					.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
			FieldEdit control = getControl(roleFilterKey);
			((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
		}

		// The clone with the retyped role properties replaces the entity type for this event.
		e.setNewEntityType(newEntityType);
	}
    
    /**
     * Blocks a query unless a dimension is set in both the query filter and the model. Then, for
     * each scheme with quota type days or overdueamt, the first bill strategy's assigned entity
     * must map a field for every role type of the dimension. The first missing mapping shows a tip
     * and returns false; otherwise the superclass decides.
     */
    @Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();

    	if (filterInfo.getString("dimension_s") == null || this.getModel().getValue("dimension_s") == null) {
    		this.getView().showTipNotification(ResManager.loadKDString("请指定信用控制维度。", "OverdueReportPlugin_0", "scmc-ccm-report", new Object[0]));
    		return false;
    	}

		//当信控方案的额度类型是“逾期天数”或“逾期余额”时，逾期单据必须为维度的每个角色配置字段映射
		DynamicObject dimensionObject = (DynamicObject) this.getModel().getValue("dimension_s");
		DimensionReader dimensionReader = new DimensionReader();
		// DimensionReader supplies the roles whose role types are checked against each bill's
		// field mappings.
		Dimension dimension = dimensionReader.getDimension((Long) dimensionObject.getPkValue());//获得本维度对应的信用控制字段
		
		DynamicObject[] schemes = getSchemas();
		if (schemes != null && schemes.length > 0) {
			for (DynamicObject schemeObject : schemes) {
				CreditScheme scheme = facade.getScheme((Long) schemeObject.getPkValue());
				String quotaType = scheme.getQuotaType().getQuotaType();
				if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) {
					//该信控方案对应的额度类型为“逾期天数”或“逾期余额”
					if(scheme.getBillStrategies() == null || scheme.getBillStrategies().isEmpty()) {
						// Schemes without bill strategies are skipped, not rejected.
						continue;
					}
					// Only the first bill strategy of each scheme is checked.
					BillStrategy billStrategy = scheme.getBillStrategies().get(0);
					String assingEntityKey = billStrategy.getAssingEntityKey();
					EntityConfig entityConfig = facade.getConfig(assingEntityKey);
					List<Role> roles =  dimension.getRoles();
					for (Role role : roles) {
						String roleType = role.getRoleType();
						Field roleField = entityConfig.getRoleField(roleType);
						if (roleField == null) {
							String entityKey = entityConfig.getEntityKey();
							MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
							String entityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
							// The template takes the bill entity's display name as the first
							// argument and the role name as the second.
							String messageTemplate = ResManager.loadKDString("逾期单据“%1$s”没有配置“%2$s”维度的字段映射，请前往“单据注册”界面进行配置。", "AnalyseSumReportPlugin_5", "scmc-ccm-report", new Object[0]);
							this.getView().showTipNotification(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
        					return false;
						}
					}
				}
			}
		}
		return super.verifyQuery(queryParam);
	}

	/**
	 * On refresh, cancels with a tip if there is no dimension or pk, no query has run yet (no
	 * cached key), or the cached pk string differs. Example: after querying dimension 100 the
	 * cache holds "100"; switching to 200 makes "200" differ, so refresh is cancelled until a new
	 * query.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate op = (FormOperate) e.getSource();
		// 点击刷新时校验当前查询条件的维度和查询后的是否一致
		if ("refresh".equals(op.getOperateKey())) {
			DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension_s");
			if (dimension == null || dimension.getPkValue() == null
					|| this.getPageCache().get(KEY_QUERY_DIMENSION) == null
					|| !this.getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("信用控制维度发生变化，请重新查询。", "OverdueReportPlugin_6", "scmc-ccm-report", new Object[0]));
			}
		}
	}
    
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
    	
        // Prepares the query: caches the queried dimension for the refresh check, passes filter
        // values as custom parameters, replaces the filter's QFilters, and adds role columns
        // missing from the list.
        super.beforeQuery(queryParam);
        // 信用维度
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(KEY_DIMENSION_S);
        ReportList rptList = getControl("reportlistap");

        if (dimension.getPkValue() != null) {
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }
        // 信控方案
        DynamicObjectCollection schemacol = (DynamicObjectCollection) this
                .getModel().getValue("schema_s");
        // 币别
        DynamicObjectCollection currency = (DynamicObjectCollection) this
                .getModel().getValue("currency_s");

        // 传递参数
        queryParam.getCustomParam().put("dimension", dimension);
        // Custom parameter keys used here: dimension, quatoover, scheme, currency, commonFilter,
        // billMainEntity, today, one per role field key, and roleFilterList.
        queryParam.getCustomParam().put("quatoover", this.getModel().getValue("quatoover_s"));
        queryParam.getCustomParam().put("scheme", schemacol);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("commonFilter", queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
        
        DynamicObjectCollection billMainEntitys = (DynamicObjectCollection) this
                .getModel().getValue("billmainentity_s");
        // Bill entity ids are collected as strings into a set, so duplicates collapse.
        Set<String> billEntity = new HashSet<String>(8);
        for (DynamicObject billMainEntity : billMainEntitys) {
        	billEntity.add(billMainEntity.getString("fbasedataid.id"));
        }
        queryParam.getCustomParam().put("billMainEntity", billEntity);

        //查询当前时间传后台
        Date today = new Date();
        // The current time is taken on the form side and passed with the query.
        queryParam.getCustomParam().put("today", today);

        // The dimension filter is always present; this list replaces the filter's QFilters once
        // all conditions are added.
        List<QFilter> pageFs = new ArrayList<>();
        QFilter dimensionFilter = new QFilter("dimension_s", "=",
                dimension.getPkValue());
        pageFs.add(dimensionFilter);

        // Selected schemes filter by id. Otherwise the scheme must have check type KZFW002 or
        // KZFW006 and audited status, with the same optional permitted-org limit as the F7, here
        // looked up with the fixed app id "ccm".
        if (schemacol.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in", schemacol
                    .stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        } else {
            QFilter schemeFilter = new QFilter("scheme.checktype.number", "in", new String[]{"KZFW002", "KZFW006"})
    				.and(new QFilter("scheme.status", "=", StatusEnum.AUDIT.getValue()));
			if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
				HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM, "ccm", "47150e89000000ac");
				if(!permOrgResult.hasAllOrgPerm()) {
					schemeFilter.and("scheme.mainorg","in", permOrgResult.getHasPermOrgs());
				}
        	}
            pageFs.add(schemeFilter);
        }
        // Currency is filtered only when at least one currency is selected.
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("currency", "in", currency
                    .stream().map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList()));
            pageFs.add(currencyFilter);
        }

        // Field keys of the plain report columns already in the list; only roles whose field key
        // is missing get a new column.
        List<AbstractReportColumn> columns = rptList.getColumns();

        // 查询出报表已有的列
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        List<QFilter> roleFilterList = new ArrayList<>();
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        // Each role's selected ids are passed under the role field key as a list, empty when
        // nothing is selected.
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);// 角色0
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel()
                    .getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey,
                    roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));

            // For a role without a column, a base data column captioned with the role's display
            // name is queued. Its selected ids, if any, also become an "in" QFilter in both the
            // page filters and roleFilterList; roles that already have a column add no QFilter.
            if (!columnKeys.contains(roleFieldKey)) {
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                dimensionColumns.add(baseDataColumn);
                DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel()
                        .getValue(fieldMapper.getRoleFilterKey(roleNumber));
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id"))
                            .collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    pageFs.add(roleFilter);
                    roleFilterList.add(roleFilter);
                }
            }
        }
        queryParam.getCustomParam().put("roleFilterList", roleFilterList);
        queryParam.getFilter().setQFilters(pageFs);

        // New role columns are inserted from index 1 in role order. For example, [A,B] with new
        // roles r0 and r1 becomes [A,r0,r1,B].
        columns.addAll(1, dimensionColumns);
    }


    /**
     * Adds one style rule for the isover field with fore colour #FD6C6A, applied where isover =
     * '1'.
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // 设置样式为红字
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("isover");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setCondition("isover = '1'");

        cellStyleRules.add(cellStyleRule);
    }

    /**
     * Applies a saved filter object to the form. When caltype_s has a value, it runs
     * dimensionChange and stops. Otherwise it takes the dimension from the object, caches its id,
     * shows and relabels the role fields, and restores each role's values. It then fills the key
     * and summary combos.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        if (scheme != null) {
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(getModel().getValue("caltype_s"))){
                this.dimensionChange();
                return;
            }

            List<String> allFilterControlKeys = this.getAllFilterControlKeys();
            List<String> visiableKeys = new LinkedList<>();
            List<String> unvisiableKeys = allFilterControlKeys;
            List<ComboItem> combos = new ArrayList<>(16);

            // The dimension is written to the model and its id cached so getEntityType retypes the
            // role properties.
            DynamicObject dimension = scheme.getDynamicObject("dimension_s");
            this.getModel().setValue(KEY_DIMENSION_S, dimension);
            this.getPageCache().put("dimensionid", dimension.getString("id"));

            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            // 先按角色 key 定义好所有维度的角色
            List<String> roleNumbers = mapper.getRoleNumbers();
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);// role0_s
                // 获得本方案中可筛选的信控维度数据类型
                String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
                // 指定信控维度数据集类型
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // 角色推送显示名称
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
                FieldEdit control = getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                ((DynamicProperty) control.getProperty()).setDisplayName(roleDisplayName);
                // 组合框赋值
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                // Role values are restored only from a non-empty multi-base-data collection; any
                // other case clears the role field.
                if (scheme.get(roleFilterKey) != null
                        && scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection) scheme
                            .get(roleFilterKey);
                    if (roleValueCol != null && roleValueCol.size() > 0) {
                        // 存在该角色匹配的基础资料列表，查询出一致的数据并赋值
                        Set<Object> roleValueIDs = new HashSet<Object>(roleValueCol.size());
                        // Ids are taken from each row's fbasedataid, skipping null rows or values;
                        // the set removes duplicates.
                        for (DynamicObject roDo : roleValueCol) {
                            if (roDo != null && roDo.get("fbasedataid") != null) {
                                roleValueIDs.add(((DynamicObject) roDo.get("fbasedataid")).getPkValue());
                            }
                        }
                        // The ids are reloaded by the role's base data key, and only the loaded
                        // objects form the new value; if none load, the field is cleared.
                        Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray() , roleFilterTypeKey);
                        MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
                        for (DynamicObject loadRoleDo : loadRoleDoMap.values()) {
                            newRoleMulBDDoCol.add(loadRoleDo);
                        }
                        if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
                            this.getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
                        } else {
                            this.getModel().setValue(roleFilterKey, null);
                        }
                    } else {
                        this.getModel().setValue(roleFilterKey, null);
                    }
                } else {
                    this.getModel().setValue(roleFilterKey, null);
                }
            }
            if (!visiableKeys.isEmpty()) {
                this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
            }
            if (!unvisiableKeys.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
            }

            // Same fixed key columns as in dimensionChange, appended after the role items.
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("控制组织范围", "OverdueReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信控方案", "OverdueReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("币种", "OverdueReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("分录序号", "OverdueReportPlugin_4", "scmc-ccm-report", new Object[0])), "entryseq"));
            combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("信用控制形式", "OverdueReportPlugin_5", "scmc-ccm-report", new Object[0])), "checktype"));

            ComboEdit item = this.getView().getControl("showkeycols");
            item.setComboItems(combos);

            ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
            sumkeycols.setComboItems(combos);

            // The summary items set just above are replaced by the columns currently chosen in
            // showkeycols.
            Set<String> showKeyCols = ReportUtil.parseCombColVal(this.getModel(), "showkeycols");
            fillComboItem("sumkeycols", (colConf -> showKeyCols.contains(colConf.getCol())));
        }
    }
    
	/**
	 * Clears caltype_s on every packaging event; afterSetModelValue reads this field to choose
	 * between dimensionChange and restoring from the saved object.
	 */
	@Override
	public void packageData(PackageDataEvent packageDataEvent) {
		// 清空计算类型
		this.getModel().setValue("caltype_s", null);
	}
}
