/*
 * Drives the filter panel, query setup and drill-through of a credit-control analysis summary
 * report. Picking a credit-control dimension, or creating new data, clears dependent filters,
 * shows only the role filter fields that the dimension maps, relabels them, and rebuilds the
 * display and sum column combos. It also caches the dimension id under "dimensionid", which
 * getEntityType reads to point those role fields at each role's base data entity. Before a query,
 * the dimension is validated and cached under KEY_QUERY_DIMENSION, custom parameters and QFilters
 * are built, and role columns missing from the list are inserted. A refresh is cancelled when the
 * dimension has changed since that query. Clicking a linked cell opens the overdue or detail
 * report, filtered from the clicked row and its scheme.
 */
package kd.scmc.ccm.report.analysesum;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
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
import kd.scmc.ccm.report.ReportField;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for F7 selection on the scheme and role filter fields and for hyperlink clicks on the
 * report list; the form events below are the platform's report plugin hooks.
 */
public class AnalyseSumReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Form number passed to PermissionHelper, together with the app id and the permission item id,
     * when the scheme list is limited to organizations the user may access.
     */
    private static final String KEY_ANALYSE_SUM = "ccm_analyse_sum_new_rpt";
    /**
     * 信用控制维度
     */
    private static final String KEY_DIMENSION_S = "dimension_s";
    /**
     * 信用方案
     */
    private static final String KEY_SCHEMA_S = "schema_s";
    /**
     * 组织职能
     */
    private static final String KEY_ORGFUNC_S = "orgfunc_s";
    /**
     * 币种
     */
    private static final String KEY_CURRENCY_S = "currency_s";
    /**
     * 是否超额
     */
    private static final String KEY_QUATOOVER_S = "quatoover_s";
    /**
     * 当前查询时使用的维度
     */
    private static final String KEY_QUERY_DIMENSION = "now_query_dimension";
    /**
     * 信控业务服务外观
     */
    private CreditServiceFacade facade = new CreditServiceFacade();

    /**
     * 注册事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // The scheme control is looked up with a null check, while the four role controls and the
        // report list are used directly, so those keys are expected to exist on this form.
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getView().getControl(KEY_SCHEMA_S);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        // The role0_s to role3_s fields are the dynamic role filter fields; beforeF7Select tells
        // them apart from the scheme field by property name and matches them to roles through the
        // mapper.
        MulBasedataEdit role0 = this.getView().getControl("role0_s");
        role0.addBeforeF7SelectListener(this);

        MulBasedataEdit role1 = this.getView().getControl("role1_s");
        role1.addBeforeF7SelectListener(this);

        MulBasedataEdit role2 = this.getView().getControl("role2_s");
        role2.addBeforeF7SelectListener(this);

        MulBasedataEdit role3 = this.getView().getControl("role3_s");
        role3.addBeforeF7SelectListener(this);

        // Without this registration hyperLinkClick is never called and linked cells do not drill
        // through.
        ReportList list = (ReportList) this.getControl("reportlistap");
        list.addHyperClickListener(this);

    }

    /**
     * F7选择前按信用控制维度过滤信用方案与维度基础资料
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The property name selects the branch below: the scheme field gets scheme filters, and
        // any other field is treated as a role filter field.
        String name = e.getProperty()
                .getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        DynamicObject dimension = (DynamicObject) this.getModel()
                .getValue(KEY_DIMENSION_S);

        // Both the scheme list and the role lists are filtered by the dimension, so with no
        // dimension the picker is cancelled and a tip is shown instead of an unfiltered list.
        if (dimension == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u8bf7\u6307\u5b9a\u4fe1\u7528\u63a7\u5236\u7ef4\u5ea6\u3002", "AnalyseSumReportPlugin_0", "scmc-ccm-report", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 选择信用方案时，增加已审核条件过滤及控制维度条件过滤
        if (KEY_SCHEMA_S.equals(name)) {

            // 信用控制维度一致
            QFilter filter1 = new QFilter("dimension.id", "=", dimension.getPkValue());
            // 信用控制形式仅限 KZFW001、KZFW002、KZFW006
            QFilter filter2 = new QFilter("checktype.number", "in", new String[] { "KZFW001", "KZFW002", "KZFW006" });

            // Only audited schemes are offered, using the same status value that getSchemas and
            // beforeQuery use.
            QFilter filter3 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
            // The development parameter must be the exact string "true"; any other value, null
            // included, leaves the scheme list unrestricted by organization.
            if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
                String appId = this.getView().getFormShowParameter().getAppId();
                HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM, appId, "47150e89000000ac");
                if (!permOrgResult.hasAllOrgPerm()) {
                    // Added only when the user lacks permission on all organizations; the scheme's
                    // main organization must then be one of the permitted ones.
                    filter3.and("mainorg", "in", permOrgResult.getHasPermOrgs());
                }
            }

            // The three conditions are ANDed and appended to any filters the list already carries,
            // so same dimension, one of the three check types and the audit rule must all hold.
            showParameter.getListFilterParameter()
                    .getQFilters()
                    .add(filter1.and(filter2)
                            .and(filter3));
        } else {
            // A role field gets a filter only if its name matches, ignoring case, the filter key
            // of one of the dimension's roles; a field matching no role opens with no extra
            // filter.
            if (!ObjectUtils.isEmpty(dimension)) {
                DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
                List<String> roleNumbers = mapper.getRoleNumbers();// 获取主数据角色
                for (String roleNumber : roleNumbers) {
                    if (!name.equalsIgnoreCase(mapper.getRoleFilterKey(roleNumber))) {
                        continue;
                    }
                    // Every role list is limited to status "C" records.
                    QFilter filter = new QFilter("status", "=", "C");// 维度基础资料仅显示审核通过的数据
                    // 客户、供应商、物料仅显示主数据（masterid = id）
                    switch (roleNumber) {
                        case "SUPPLIER":
                        case "CUSTOMER":
                        case "MATERIAL":
                            // For these three role numbers only master records, where masterid
                            // equals id, are listed; any other role number keeps just the status
                            // condition.
                            filter = filter.and(QFilter.of("masterid = id"));
                            break;
                    }
                    showParameter.getListFilterParameter()
                            .getQFilters()
                            .add(filter);
                }
            }
        }
    }

    /**
     * 新建数据后按维度初始化筛选界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs the same reset as a dimension change so the filter panel matches whatever dimension
        // the new data starts with, including none.
        super.afterCreateNewData(e);
        this.dimensionChange();
    }

    /**
     * 维度变更时的处理：清空相关筛选值，按维度重建动态维度字段及维度下拉项
     */
    private void dimensionChange() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Scheme, currency and over-quota filters depend on the previous dimension, so they are
        // emptied before the panel is rebuilt.
        model.setValue(KEY_SCHEMA_S, null);
        model.setValue(KEY_CURRENCY_S, null);
        model.setValue(KEY_QUATOOVER_S, null);
        
        // 获取维度对象
        DynamicObject dimension = (DynamicObject) model.getValue(KEY_DIMENSION_S);
        // Collects every multi-select role field of the entity, whether or not the new dimension
        // uses it.
        List<String> allFilterControlKeys = this.getAllFilterControlKeys();
        
        // 把字段上的值先清空
        for (String key : allFilterControlKeys) {
            // Role values from the previous dimension may point at a different base data entity,
            // so every role field is cleared.
            this.getModel().setValue(key, null);
        }
        
        // 记录维度变化后的界面显示/隐藏相关的控件keys
        List<String> visiableKeys = new LinkedList<>();
        // This is the same list object, not a copy, so removing each mapped filter key below
        // leaves exactly the role fields to hide; with role0_s to role3_s and a dimension mapping
        // two of them, those two are shown and the other two hidden.
        List<String> unvisiableKeys = allFilterControlKeys;
        List<String> roleNumbers = new ArrayList<>();
        List<ComboItem> combos = new ArrayList<>(16);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        // Removes common filter grid columns whose field name starts with "role" or equals
        // "isover", then pushes the grid to the client with updateView so the change shows.
        List<Map<String, Object>> baseFilterColumns = filterGrid.getFilterColumns().stream().filter(d -> !((String) d.get("fieldName")).startsWith("role") && !((String) d.get("fieldName")).equals("isover")).collect(Collectors.toList());
        filterGrid.setFilterColumns(baseFilterColumns);
        this.getView().updateView("commonfs");
        // 维度不为空时，处理相关字段
        if (dimension != null) {
        	// The id is kept as a string in the page cache; getEntityType reads it on a later
        	// request, and removing it when no dimension is set makes getEntityType keep the
        	// original entity type.
        	this.getPageCache().put("dimensionid", dimension.getString("id"));
            // 获取字段数据映射关系
            DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
            roleNumbers = mapper.getRoleNumbers();// 获取主数据角色，根据维度重新安排
            for (String roleNumer : roleNumbers) {
                String roleFilterKey = mapper.getRoleFilterKey(roleNumer);// 动态维度显示字段
                visiableKeys.add(roleFilterKey);
                unvisiableKeys.remove(roleFilterKey);
                // The display name is looked up by the role field key, not the filter key, and is
                // used for the caption, the property display name and the combo item text.
                LocaleString roleDisplayName = mapper.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));

                FieldEdit control = this.getControl(roleFilterKey);
                control.setCaption(roleDisplayName);
                DynamicProperty property = (DynamicProperty) control.getProperty();
                property.setDisplayName(roleDisplayName);
                // The combo value is the role field key, the column key of the report data, while
                // the filter key names the filter panel field.
                combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
                getModel().setValue(roleFilterKey, null);
            }
        } else {
        	this.getPageCache().remove("dimensionid");
        }
        // Four fixed combo items follow the role items, with values orgscope, scheme, currency and
        // checktype, so the combos are never empty even without a dimension.
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u63a7\u5236\u7ec4\u7ec7\u8303\u56f4", "AnalyseSumReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4fe1\u63a7\u65b9\u6848", "AnalyseSumReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5e01\u79cd", "AnalyseSumReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
        combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u5f62\u5f0f", "AnalyseSumReportPlugin_6", "scmc-ccm-report", new Object[0])), "checktype"));
        
        // 处理控件的显示
        if (!visiableKeys.isEmpty()) {
            // setVisible is called only for non-empty key lists.
            view.setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
        }

        if (!unvisiableKeys.isEmpty()) {
            view.setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
        }
        
        // 设置显示维度、合计维度
        ComboEdit item = this.getView()
                .getControl("showkeycols");
        ComboEdit sumkeycols = this.getView()
                .getControl("sumkeycols");
        // Both combos receive the same items, but only showkeycols gets a default selection here;
        // sumkeycols keeps whatever value it holds.
        item.setComboItems(combos);
        StringBuilder selectedCols = new StringBuilder();
        // Every item is selected and each value is followed by a comma; with no dimension the
        // value is "orgscope,scheme,currency,checktype,".
        combos.stream()
                .forEach(d -> selectedCols.append(d.getValue())
                        .append(','));
        this.getModel().setValue("showkeycols", selectedCols);
        sumkeycols.setComboItems(combos);
    }

    /**
     * 处理值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the dimension, the shown key columns and the scheme field are handled; other
        // properties fall through to default.
        super.propertyChanged(e);
        String key = e.getProperty()
                .getName();
        switch (key) {
            case KEY_DIMENSION_S:
                dimensionChange();
                break;
            // A sum column must also be a shown column, so the sum combo is rebuilt from the shown
            // set and the sum selection is narrowed to it.
            case "showkeycols":
                // 显示维度发生变化
                IDataModel model = this.getModel();
                Set<String> sumKeyCols = ReportUtil.parseCombColVal(model, "sumkeycols");
                Set<String> showKeyCols = ReportUtil.parseCombColVal(model, "showkeycols");
                // fillComboItem rebuilds the sumkeycols items from the report configuration,
                // keeping only columns in the shown set; it does nothing when no dimension is set.
                this.fillComboItem("sumkeycols", colConf -> {
                    return showKeyCols.contains(colConf.getCol());
                });
                // retainAll returns true only when something was removed; for example sum {scheme,
                // currency} and shown {scheme, orgscope} leave {scheme}, written back as
                // ",scheme,".
                boolean result = sumKeyCols.retainAll(showKeyCols);
                // 合计维度有过滤出来的情况,同步维度
                if (result) {
                    // An empty intersection clears the field with null rather than writing ",,".
                    model.setValue("sumkeycols", sumKeyCols.isEmpty() ? null : "," + StringUtils.join(sumKeyCols, ",") + ",");
                }
                break;
            // In both branches all three flags are true, so showqtycols lists calType "B" columns
            // ending in _amt, _overdueday or _overdueamt, and its default selection is those
            // columns marked defShow.
            case KEY_SCHEMA_S:
                // 方案发生变化，重新填充数量列及其默认值
                DynamicObjectCollection schemacol = (DynamicObjectCollection) this.getModel().getValue(KEY_SCHEMA_S);
                if (schemacol.size() > 0) {
                    List<Long> schemeIds = schemacol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter checkTypeFilter = new QFilter("id", "in", schemeIds);
                    boolean checkformula = true;
                    boolean checkassingday = true;
                    boolean checkassingbalance = true;
                    this.fillComboItem("showqtycols", colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                    this.fillDefVals("showqtycols", colConf -> showqtyFilter(colConf, checkformula, checkassingday, checkassingbalance));
                } else {
                    this.fillComboItem("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
                    this.fillDefVals("showqtycols", colConf -> showqtyFilter(colConf, true, true, true));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取所有筛选界面的动态维度控件的主键
     */
    private List<String> getAllFilterControlKeys() {
        // Returns a new list on each call, so callers may remove entries without affecting later
        // calls; dimensionChange and afterSetModelValue rely on this.
        List<String> filterControlKeys = new LinkedList<>();
        // 取实体中以role开头的多选基础资料字段
        MainEntityType dataEntityType = this.getModel()
                .getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            // Only multi-select base data properties whose name starts with "role" count;
            // single-select or other role-named fields are skipped.
            if (prop instanceof MulBasedataProp && prop.getName()
                    .startsWith("role")) {
                filterControlKeys.add(prop.getName());
            }

        }
        return filterControlKeys;
    }

    /**
     * 用于筛选combobox的选项
     */
    private interface ColFilter {
        /**
         * 对报表列配置进行过滤
         * 
         * @param colConf
         * @return true-保留 false-丢弃
         */
        abstract boolean filter(BigTableColConf colConf);
    }

    /**
     * 填充指定控件
     * 
     * @param comboCol
     * @param filter
     */
    private void fillComboItem(String comboCol, ColFilter filter) {
        // 加载报表配置
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel()
                .getDataEntityType()
                .getName());
        // 获取信用控制维度
        DynamicObject dimension = (DynamicObject) this.getModel()
                .getValue(KEY_DIMENSION_S);
        // Without a dimension the role display names cannot be resolved, so the combo keeps its
        // current items.
        if (dimension == null) {
            return;
        }

        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue()); // 字段数据映射关系
        List<ComboItem> combos = new ArrayList<>(16);
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        // Columns are taken in configuration order; a column whose key is one of the dimension's
        // role field keys gets its name replaced by the role display name before the filter is
        // applied.
        for (BigTableColConf colConf : bigTableColConfs) {
            if (fieldMapper.getRoleFieldKeys()
                    .contains(colConf.getCol())) {
                colConf.setColName(fieldMapper.getRoleDisplayName(colConf.getCol())
                        .getLocaleValue());
            }
            // The filter decides inclusion only; the item text is the column name and the value is
            // the column key.
            if (filter.filter(colConf)) {
                combos.add(new ComboItem(new LocaleString(colConf.getColName()), colConf.getCol()));
            }
        }
        ComboEdit item = this.getView()
                .getControl(comboCol);
        // Replaces the items only; the field's selected value is left as it is.
        item.setComboItems(combos);
    }

    /**
     * Drill-through from a linked cell: only detail rows whose scheme has the check type that the
     * clicked column needs open another report, and every other case shows a tip and returns
     * before any form opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The row's scheme, check type name, line type and amount columns drive every check below.
        DynamicObject rowData = reportModel.getRowData(event.getRowIndex());
		ReportShowParameter param = new ReportShowParameter();
		// The opened report uses the same permission item id as the scheme permission checks.
		param.setPermissionItemId("47150e89000000ac");
		DynamicObject scheme = null;
        // A blank or "0" line type marks a detail row; any other value is a total row, which has
        // no single scheme or dimension value to drill into.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(rowData.getString("linetype")) || "0".equals(rowData.getString("linetype"))) {

            if (!ObjectUtils.isEmpty(rowData.getDynamicObject("scheme"))) {
                Object schemePK = rowData.getDynamicObject("scheme").getPkValue();
                // Loads the scheme with its check type number, dimension, organization function
                // and currency, which the check below and getCustomFilter read.
                scheme = BusinessDataServiceHelper.loadSingle(rowData.getDynamicObject("scheme").getPkValue(), "ccm_scheme", "id,masterid,orgscope,orgfunc,dimension,dimension.id,currency,currency.id,checktype,checktype.number");
                // actual_overdueday needs check type KZFW002 and actual_overdueamt needs KZFW006,
                // both opening ccm_overdue_new_rpt; any other linked column needs KZFW001 and
                // opens ccm_analyse_detail_new.
                if ("actual_overdueday".equals(fieldName)) {
                    // KZFW002
                    if (!"KZFW002".equals(scheme.getString("checktype.number"))) {
                        // On a check type mismatch the tip names the row's check type through
                        // checktype.name and the form is not opened.
                        String errMsg = String.format(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u5f62\u5f0f\u4e3a\u201c%1$s\u201d\u65f6\uff0c\u65e0\u9700\u7a7f\u900f\u67e5\u8be2\u8be5\u9879\u7684\u660e\u7ec6\u6570\u636e\u3002", "CCM-W-885316", "scmc-ccm-report", new Object[0]), rowData.getString("checktype.name"));
                        getView().showTipNotification(errMsg);
                        return;
                    }
                    param.setFormId("ccm_overdue_new_rpt");

                    // 跳转到逾期单据
                    param.setQueryParam(getQueryParam(rowData, scheme, fieldName));
                } else if ("actual_overdueamt".equals(fieldName)) {
                    // KZFW006
                    if (!"KZFW006".equals(scheme.getString("checktype.number"))) {
                        String errMsg = String.format(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u5f62\u5f0f\u4e3a\u201c%1$s\u201d\u65f6\uff0c\u65e0\u9700\u7a7f\u900f\u67e5\u8be2\u8be5\u9879\u7684\u660e\u7ec6\u6570\u636e\u3002", "CCM-W-885316", "scmc-ccm-report", new Object[0]), rowData.getString("checktype.name"));
                        getView().showTipNotification(errMsg);
                        return;
                    }
                    param.setFormId("ccm_overdue_new_rpt");

                    param.setQueryParam(getQueryParam(rowData, scheme, fieldName));

                } else {
                    // KZFW001
                    if (!"KZFW001".equals(scheme.getString("checktype.number"))) {
                        String errMsg = String.format(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u5f62\u5f0f\u4e3a\u201c%1$s\u201d\u65f6\uff0c\u65e0\u9700\u7a7f\u900f\u67e5\u8be2\u8be5\u9879\u7684\u660e\u7ec6\u6570\u636e\u3002", "CCM-W-885316", "scmc-ccm-report", new Object[0]), rowData.getString("checktype.name"));
                        getView().showTipNotification(errMsg);
                        return;
                    }
                    param.setFormId("ccm_analyse_detail_new");
                    param.setQueryParam(getQueryParam(rowData, scheme, fieldName));
                }
            } else {
                // A detail row without a scheme cannot be filtered, so only a plain message is
                // shown.
                String errMsg = "Data Exception[scheme is null]";
                getView().showTipNotification(errMsg);
                return;
            }

        } else {
            String errMsg = String.format(ResManager.loadKDString("\u5408\u8ba1\u884c\u7ed3\u679c\u65e0\u9700\u7a7f\u900f\u67e5\u8be2\u660e\u7ec6\u6570\u636e\u3002", "CCM-W-464154", "scmc-ccm-report", new Object[0]));
            getView().showTipNotification(errMsg);
            return;
        }

        // The target report opens in the same target container and with the same show type as this
        // form, and the custom parameter marks it as opened from a hyperlink.
        param.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        param.getOpenStyle().setShowType(getView().getFormShowParameter().getFormConfig().getShowType());
        param.setCustomParam("isopenbyhyperlink", Boolean.TRUE);
        this.getView().showForm(param);
    }

    /**
     * Builds the target report's filter: getCustomFilter supplies scheme, dimension and role
     * values, and the clicked column decides which quota and calculation items are added.
     */
    private ReportQueryParam getQueryParam(DynamicObject row, DynamicObject scheme, String fieldName) {
        FilterInfo filter = getCustomFilter(row, scheme);
        ReportQueryParam queryParam = new ReportQueryParam();
        if ("actual_overdueday".equals(fieldName) || "actual_overdueamt".equals(fieldName)) {
            // For the overdue columns the clicked cell value becomes quota_s, and the temporary
            // value comes from "tmp_" plus the part after the first underscore; actual_overdueday
            // reads tmp_overdueday and actual_overdueamt reads tmp_overdueamt.
            filter.addFilterItem("quota_s", row.getBigDecimal(fieldName));
            filter.addFilterItem("tempquota_s", row.getBigDecimal("tmp_" + fieldName.split("_")[1]));
            filter.addFilterItem("caltype_s", "CALAVAILABLE");
        } else {
            // Other columns carry a suffix that ReportField derives from the scheme's check type
            // number; the column name is compared with the reduce, increase and quota keys built
            // from it.
            String checkType = scheme.getDynamicObject("checktype").getString("number");
            ReportField reportField = new ReportField();
            String relationMark = reportField.getRelationMark(checkType);
            // reducesum_<mark> drills into reducing entries and increasesum_<mark> into increasing
            // entries; any other column passes quota_<mark> and quotatmp_<mark> of the row with
            // CALAVAILABLE.
            if (("reducesum_" + relationMark).equals(fieldName)) {
                filter.addFilterItem("direction_s", "REDUCE");
                filter.addFilterItem("caltype_s", "CALREDUCE");
            } else if (("increasesum_" + relationMark).equals(fieldName)) {
                filter.addFilterItem("direction_s", "INCREASE");
                filter.addFilterItem("caltype_s", "CALINCREASE");
            } else {
                filter.addFilterItem("quota_s", row.getBigDecimal("quota_" + relationMark));
                filter.addFilterItem("tempquota_s", row.getBigDecimal("quotatmp_" + relationMark));
                filter.addFilterItem("caltype_s", "CALAVAILABLE");
            }
        }
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * Starts from the filter panel dimension, but when the row has a scheme, the scheme's own
     * dimension, organization function and currency are used; on the drill-through path the row's
     * scheme has already been checked.
     */
    private FilterInfo getCustomFilter(DynamicObject row, DynamicObject scheme) {
        FilterInfo filter = new FilterInfo();
        DynamicObject dimension = (DynamicObject) this.getModel()
                .getValue(KEY_DIMENSION_S);
        String orgFunc = null;
        DynamicObject currency = null;
        if (row.getDynamicObject("scheme") != null) {
        	dimension = scheme.getDynamicObject("dimension");
        	orgFunc = scheme.getString("orgfunc");
        	currency = scheme.getDynamicObject("currency");
        }
        // The mapper is built from the dimension chosen above, so role keys follow the scheme's
        // dimension when there is one.
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        MainEntityType dataEntityType = this.getModel()
                .getDataEntityType();
        Set<String> keySet = dataEntityType.getFields()
                .keySet();

        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        // 动态字段数据处理
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);// 动态维度隐藏字段
            String roleFilterKey = fieldMapper.getRoleFilterKey(roleNumber);// 动态维度显示字段

            // A role item is added only when both keys are non-empty, the filter key is a field of
            // this report entity and the row has the role column; its value is the row's role
            // object, so the target report shows only the clicked row's members.
            if (kd.bos.util.StringUtils.isNotEmpty(roleFieldKey) && kd.bos.util.StringUtils.isNotEmpty(roleFilterKey) && keySet.contains(roleFilterKey) && row.containsProperty(roleFieldKey)) {
                filter.addFilterItem(roleFilterKey, row.getDynamicObject(roleFieldKey));
            }
        }
        // These keys are the same strings as the KEY_ constants, so the target report reads them
        // as its own scheme, dimension, function and currency filters.
        filter.addFilterItem("schema_s", scheme);
        filter.addFilterItem("dimension_s", dimension);
        filter.addFilterItem("orgfunc_s", orgFunc);
        filter.addFilterItem("currency_s", currency);
        // A non-empty dimension value is passed through as is; an empty one is looked up from
        // credit archives instead.
        String dimensionValue = (String) row.get("dimensionvalue");
        if (dimensionValue.isEmpty()) {
            // 行上没有维度值时，从信用档案中查询
            queryDimensionValue(row, filter, dimension, fieldMapper);
        } else {
            filter.addFilterItem("dimensionvalue_s", row.get("dimensionvalue"));
        }
        return filter;
    }

    /**
     * 查询维度值
     */
    private void queryDimensionValue(DynamicObject row, FilterInfo filter, DynamicObject dimension, DimensionEntryFieldMapper fieldMapper) {
        // Archives must belong to the row's scheme and the dimension, and for each role selected
        // in showdimensions its type key must equal the role's base data key and its role field
        // must equal the row's value.
        QFilter schemeFilter = new QFilter("scheme.id", "=", row.getDynamicObject("scheme").getPkValue());
        QFilter dimensionFilter = new QFilter("dimension.id", "=", dimension.getPkValue());
        DynamicObjectCollection showDimensions = (DynamicObjectCollection) this.getModel().getValue("showdimensions");
        List<QFilter> roleTypeFilters = new LinkedList<>();
        List<QFilter> roleFilters = new LinkedList<>();
        for (DynamicObject showDimension : showDimensions) {
            DynamicObject role = showDimension.getDynamicObject("fbasedataid");
            String roleNumber = role.getString("number");
            String fieldTypeKey = fieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
            roleTypeFilters.add(new QFilter(fieldTypeKey, "=", baseDataKey));

            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);
            // The row's role key may be a Long or a numeric String, which is parsed to long; a key
            // of any other type adds no role condition.
            Object roleFieldPk = row.getDynamicObject(roleFieldKey).getPkValue();
            if (roleFieldPk instanceof Long) {
                roleFilters.add(new QFilter(roleFieldKey, "=", (Long) roleFieldPk));
            } else if (roleFieldPk instanceof String) {
                roleFilters.add(new QFilter(roleFieldKey, "=", Long.parseLong((String) roleFieldPk)));
            }
        }
        // The per-role conditions are folded into one ANDed filter, with the role type conditions
        // and the role value conditions kept as two separate filters.
        QFilter roleTypeFilter = null;
        for (QFilter f : roleTypeFilters) {
            if (roleTypeFilter == null) {
                roleTypeFilter = f;
            } else {
                roleTypeFilter = roleTypeFilter.and(f);
            }
        }
        QFilter roleFilter = null;
        for (QFilter f : roleFilters) {
            if (roleFilter == null) {
                roleFilter = f;
            } else {
                roleFilter = roleFilter.and(f);
            }
        }
        // Every matching archive contributes its dimension value, joined with commas; two archives
        // with "A" and "B" give "A,B", and none gives an empty string.
        DynamicObject[] archives = BusinessDataServiceHelper.load("ccm_archive", "id,dimensionvalue", new QFilter[] { schemeFilter, dimensionFilter, roleTypeFilter, roleFilter });
        List<String> dimensionValues = new LinkedList<>();
        for (DynamicObject archive : archives) {
            dimensionValues.add(archive.getString("dimensionvalue"));
        }
        filter.addFilterItem("dimensionvalue_s", String.join(",", dimensionValues));
    }

    /**
     * @param colConf 报表配置项
     * @param checkformula 是否包含以_amt结尾的列
     * @param checkassingday 是否包含以_overdueday结尾的列
     * @param checkassingbalance 是否包含以_overdueamt结尾的列
     * @return 计算类型为B且命中任一包含条件时返回true
     */
    private boolean showqtyFilter(BigTableColConf colConf, boolean checkformula, boolean checkassingday, boolean checkassingbalance) {
        // calType must be "B", and the column key must end with one of the enabled suffixes; a "B"
        // column ending in _overdueday passes when checkassingday is true, while a column of any
        // other calType never passes.
        boolean filter = "B".equals(colConf.getCalType());
        boolean andFilter = false;
        if (checkformula) {
            andFilter = andFilter || colConf.getCol()
                    .endsWith("_amt");
        }
        if (checkassingday) {
            andFilter = andFilter || colConf.getCol()
                    .endsWith("_overdueday");
        }
        if (checkassingbalance) {
            andFilter = andFilter || colConf.getCol()
                    .endsWith("_overdueamt");
        }

        return filter && andFilter;
    }

    /**
     * Writes the default selection of a combo: columns that pass the filter and are marked
     * defShow, joined by commas with no leading or trailing comma.
     */
    private void fillDefVals(String comboCol, ColFilter filter) {
        // 加载报表配置
        ReportConf conf = ReportDataHandle.loadReportConf(this.getModel()
                .getDataEntityType()
                .getName());
        List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
        StringBuilder selectedCols = new StringBuilder();
        // The counter puts a comma before every column but the first; three passing columns of
        // which two are defShow give "a,b", and none gives an empty string.
        int i = 0;
        for (BigTableColConf colConf : bigTableColConfs) {
            if (filter.filter(colConf)) {
                if (colConf.isDefShow()) {
                    if (i > 0) {
                        selectedCols.append(',');
                    }
                    selectedCols.append(colConf.getCol());
                    i++;
                }
            }
        }
        this.getModel()
                .setValue(comboCol, selectedCols.toString());
    }

    /**
     * With no scheme selected, every audited scheme of the current dimension is loaded; otherwise
     * only the selected ones, still limited to audited status, with currency and bill strategy
     * entries.
     */
    private DynamicObject[] getSchemas() {
        // 获取查询的信用方案
        DynamicObjectCollection schemaCollection = (DynamicObjectCollection) this.getModel()
                .getValue(KEY_SCHEMA_S);

        QFilter schemaFilter;
        if (schemaCollection == null || schemaCollection.isEmpty()) {
            DynamicObject dimension = (DynamicObject) this.getModel()
                    .getValue(KEY_DIMENSION_S);

            schemaFilter = new QFilter("dimension", "=", dimension.getPkValue());
        } else {
            List<Long> schemaIds = schemaCollection.stream()
                    .map(d -> d.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            schemaFilter = new QFilter("id", "in", schemaIds);
        }
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        // 查询方案的属性
        DynamicObject[] schemas = BusinessDataServiceHelper.load("ccm_scheme", "id,currency,entry.billstrategy", new QFilter[] { schemaFilter,
                statusFilter });
        return schemas;
    }

    /**
     * 动态生成报表的类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Runs when the report's entity type is built; without a cached dimension id the original
        // type is kept.
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        String dimensionIdStr = this.getPageCache().get("dimensionid");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dimensionIdStr)) {
            return;
        }
        MainEntityType newEntityType = null;
        try {
            // Changes are made on a clone so the original type is left unchanged, and a clone
            // failure is rethrown as an unchecked exception.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new RuntimeException(e1);
        }

        // 动态维度处理
        DimensionEntryFieldMapper dimensionEntryFieldMapper = new DimensionEntryFieldMapper(Long.valueOf(dimensionIdStr));
        List<String> roleNumbers = dimensionEntryFieldMapper.getRoleNumbers();
        // For each role the filter field is pointed at the role's base data entity, so its picker
        // and values use that entity.
        for (String roleNumber : roleNumbers) {
            String fieldTypeKey = dimensionEntryFieldMapper.getFieldTypeKey(roleNumber);
            String baseDataKey = dimensionEntryFieldMapper.getBaseDataKey(fieldTypeKey);
            String roleFilterKey = dimensionEntryFieldMapper.getRoleFilterKey(roleNumber);

            // Roles whose base data key is bd_customer are left with the entity the field already
            // declares; any other key retargets the outer property and its inner fbasedataid
            // property.
            if (!"bd_customer".equals(baseDataKey)) {
                MulBasedataProp prop = (MulBasedataProp) newEntityType.getProperty(roleFilterKey);
                prop.setBaseEntityId(baseDataKey);
                // 修改多选基础资料下一层的BasedataProp
                BasedataProp bPropMul = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                bPropMul.setBaseEntityId(baseDataKey);
                MainEntityType newDT = EntityMetadataCache.getDataEntityType(baseDataKey);
                // The inner property's complex type is the base entity's sub type built with an
                // empty field list, and its reference id property is fbasedataid_id from the
                // collection item type.
                EntityType newSimpleDT = newDT.getSubEntityType(new ArrayList<String>(0));
                bPropMul.setComplexType(newSimpleDT);
                IDataEntityProperty refProp = prop.getDynamicCollectionItemPropertyType().getProperty("fbasedataid_id");
                bPropMul.setRefIdProp(refProp);
                bPropMul.setRefIdPropName(refProp.getName());
            }

            // Every mapped role, bd_customer included, gets the dimension's display name on its
            // field property.
            LocaleString roleDisplayName = dimensionEntryFieldMapper.getRoleDisplayName(dimensionEntryFieldMapper.getRoleFieldKey(roleNumber));
            FieldEdit control = this.getControl(roleFilterKey);
            DynamicProperty property = (DynamicProperty) control.getProperty();
            property.setDisplayName(roleDisplayName);
        }

        e.setNewEntityType(newEntityType);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 校验信用控制维度，以及逾期类方案的单据是否配置了维度字段映射
        FilterInfo filterInfo = queryParam.getFilter();
        // Both the query filter and the model must carry a dimension; if either lacks one, a tip
        // is shown and the query does not run.
        if (filterInfo.getString("dimension_s") == null || this.getModel().getValue("dimension_s") == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u6307\u5b9a\u4fe1\u7528\u63a7\u5236\u7ef4\u5ea6\u3002", "AnalyseSumReportPlugin_4", "scmc-ccm-report", new Object[0]));
            return false;
        }
        DynamicObject dimensionObject = (DynamicObject) this.getModel().getValue("dimension_s");
        DimensionReader dimensionReader = new DimensionReader();
        Dimension dimension = dimensionReader.getDimension((Long) dimensionObject.getPkValue());
        DynamicObject[] schemes = this.getSchemas();
        if (schemes != null && schemes.length > 0) {
            for (DynamicObject schemeObject : schemes) {
                CreditScheme scheme = facade.getScheme((Long) schemeObject.getPkValue());
                String quotaType = scheme.getQuotaType()
                        .getQuotaType();
                // Only schemes whose quota type is "days" or "overdueamt" are checked; others, and
                // such schemes with no bill strategies, pass.
                if ("days".equals(quotaType) || "overdueamt".equals(quotaType)) { // 逾期类的方案
                    // 获取单据注册
                    if (scheme.getBillStrategies() != null && !scheme.getBillStrategies().isEmpty()) {
                        // 取第一个单据策略
                        BillStrategy billStrategy = scheme.getBillStrategies()
                                .get(0);
                        // Only the first bill strategy is read; its assign entity configuration
                        // must map a field for every role type of the dimension.
                        String assingEntityKey = billStrategy.getAssingEntityKey();
                        EntityConfig entityConfig = facade.getConfig(assingEntityKey);
                        List<Role> roles = dimension.getRoles();
                        for (Role role : roles) {
                            String roleType = role.getRoleType();
                            Field roleField = entityConfig.getRoleField(roleType);
                            // The first role without a mapping stops the query, and the tip names
                            // the entity's display name and the role name.
                            if (roleField == null) {
                                // 没有找到维度字段的映射关系，返回false
                                String entityKey = entityConfig.getEntityKey();
                                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
                                String entityDisplayName = dataEntityType.getDisplayName()
                                        .getLocaleValue();

                                String messageTemplate = ResManager.loadKDString("\u903e\u671f\u5355\u636e\u201c%1$s\u201d\u6ca1\u6709\u914d\u7f6e\u201c%2$s\u201d\u7ef4\u5ea6\u7684\u5b57\u6bb5\u6620\u5c04\uff0c\u8bf7\u524d\u5f80\u201c\u5355\u636e\u6ce8\u518c\u201d\u754c\u9762\u8fdb\u884c\u914d\u7f6e\u3002",
                                        "AnalyseSumReportPlugin_5", "scmc-ccm-report", new Object[0]);

                                this.getView()
                                        .showTipNotification(String.format(messageTemplate, entityDisplayName, role.getRoleName()));
                                return false;
                            }
                        }
                    }

                }
            }
        }
        // When every overdue scheme maps all roles, the decision passes to the base class.
        return super.verifyQuery(queryParam);
    }

    /***
     * 处理刷新操作，检查维度是否更改
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only the refresh operation is checked; every other operation passes unchanged.
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        if ("refresh".equals(op.getOperateKey())) {
            // Refresh reuses the last query's layout, so it is cancelled when no query has run
            // yet, no dimension is set, or the dimension id differs from the one cached in
            // beforeQuery; querying with 100 and then switching to 200 compares "100" with "200"
            // and cancels.
            DynamicObject dimension = (DynamicObject) this.getModel()
                    .getValue(KEY_DIMENSION_S);
            // 维度与上次查询时不一致，取消刷新并提示重新查询
            if (dimension == null || dimension.getPkValue() == null || this.getPageCache().get(KEY_QUERY_DIMENSION) == null ||
                    !this.getPageCache().get(KEY_QUERY_DIMENSION).equals(dimension.getPkValue().toString())) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u7ef4\u5ea6\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\u3002", "AnalyseSumReportPlugin_7", "scmc-ccm-report", new Object[0]));
            }
        }
    }

    /***
     * 处理查询，需要增加维度中配置的与单据映射的字段
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Caches the dimension id as a string for the refresh check in beforeDoOperation.
        super.beforeQuery(queryParam);
        // 缓存当前使用的查询维度
        DynamicObject dimension = (DynamicObject) this.getModel()
                .getValue(KEY_DIMENSION_S);
        if (dimension.getPkValue() != null) {
            this.getPageCache().put(KEY_QUERY_DIMENSION, dimension.getPkValue().toString());
        }

        // 获取方案
        DynamicObjectCollection schemacol = (DynamicObjectCollection) this.getModel().getValue(KEY_SCHEMA_S);
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue(KEY_CURRENCY_S);
        // The data side reads these custom parameters: the dimension object, the over-quota flag,
        // the scheme and currency collections, the common filter of ccm_analyse_sum_repo and
        // today's date.
        queryParam.getCustomParam().put("dimension", dimension);
        queryParam.getCustomParam().put("quatoover", this.getModel().getValue("quatoover_s"));
        queryParam.getCustomParam().put("scheme", schemacol);
        queryParam.getCustomParam().put("currency", currency);
        queryParam.getCustomParam().put("commonFilter", queryParam.getFilter().getCommFilter("ccm_analyse_sum_repo"));
        ReportList rptList = (ReportList) this.getControl("reportlistap");
        // The date is taken once per query, so all rows of one query share the same day.
        Date today = new Date();
        queryParam.getCustomParam().put("today", today);

        // pageFs always holds the dimension condition, then either the selected schemes or, with
        // none selected, the audited KZFW001, KZFW002 and KZFW006 schemes, with the same
        // organization limit as the scheme picker.
        List<QFilter> pageFs = new ArrayList<>();
        QFilter dimensionFilter = new QFilter("dimension_s", "=", dimension.getPkValue());
        pageFs.add(dimensionFilter);
        if (schemacol.size() > 0) {
            QFilter schemeFilter = new QFilter("scheme", "in", schemacol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(schemeFilter);
        } else {
            // 信用控制形式仅限 KZFW001、KZFW002、KZFW006 的已审核方案
            QFilter schemeFilter = new QFilter("scheme.checktype.number", "in", new String[] { "KZFW001", "KZFW002", "KZFW006" })
                    .and(new QFilter("scheme.status", "=", StatusEnum.AUDIT.getValue()));

            if ("true".equals(DevParamServiceHelper.getValue(DevParamConstant.REPORT_SCHEMEF7_ENABLE_PERMISSION))) {
                String appId = this.getView().getFormShowParameter().getAppId();
                HasPermOrgResult permOrgResult = PermissionHelper.getAllPermOrgs(KEY_ANALYSE_SUM, appId, "47150e89000000ac");
                if (!permOrgResult.hasAllOrgPerm()) {
                    schemeFilter.and("scheme.mainorg", "in", permOrgResult.getHasPermOrgs());
                }
            }
            pageFs.add(schemeFilter);
        }
        // A currency condition is added only when at least one currency is selected.
        if (currency != null && currency.size() > 0) {
            QFilter currencyFilter = new QFilter("currency", "in", currency.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            pageFs.add(currencyFilter);
            
        }

        // Only ReportColumn entries contribute field keys; other column kinds are skipped, so a
        // role key under another column kind does not count as present.
        List<AbstractReportColumn> columns = rptList.getColumns();
        Set<String> columnKeys = new HashSet<>(columns.size());
        for (int i = 0; i < columns.size(); ++i) {
            AbstractReportColumn column = columns.get(i);
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                columnKeys.add(fieldKey);
            }
        }
        DimensionEntryFieldMapper fieldMapper = new DimensionEntryFieldMapper(dimension.getPkValue());
        List<String> roleNumbers = fieldMapper.getRoleNumbers();
        List<AbstractReportColumn> dimensionColumns = new ArrayList<>(roleNumbers.size());
        // Every role passes its selected ids, an empty list when none, as a custom parameter keyed
        // by its role field key.
        for (String roleNumber : roleNumbers) {
            String roleFieldKey = fieldMapper.getRoleFieldKey(roleNumber);// 动态维度隐藏字段
            DynamicObjectCollection roleCol = (DynamicObjectCollection) this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
            queryParam.getCustomParam().put(roleFieldKey, roleCol.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList()));
            // A role with no column in the list gets a base data column captioned with its display
            // name, and only then is a QFilter for its selected ids added to pageFs.
            if (!columnKeys.contains(roleFieldKey)) {
                // 动态创建列
                String baseDataKey = fieldMapper.getBaseDataKey(roleNumber);
                ReportColumn baseDataColumn = ReportColumn.createBaseDataColumn(roleFieldKey, baseDataKey);
                baseDataColumn.setCaption(fieldMapper.getRoleDisplayName(roleFieldKey));
                
                dimensionColumns.add(baseDataColumn);

                // 动态创建过滤
                DynamicObjectCollection roleCollection = (DynamicObjectCollection) this.getModel().getValue(fieldMapper.getRoleFilterKey(roleNumber));
                if (roleCollection.size() > 0) {
                    List<Long> pkIds = roleCollection.stream().map(d -> d.getLong("fbasedataid.id")).collect(Collectors.toList());
                    QFilter roleFilter = new QFilter(fieldMapper.getRoleFieldKey(roleNumber), "in", pkIds);
                    pageFs.add(roleFilter);
                }
            }
        }

        // Replaces the filter's QFilters with the list built above.
        queryParam.getFilter().setQFilters(pageFs);

        // The role columns are inserted after the first column, in the mapper's role order.
        columns.addAll(1, dimensionColumns);
    }

    /***
     * 处理行-单元格的样式
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // Cells of the isover column are drawn in the given foreground colour when isover equals
        // '1'.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("isover");
        cellStyleRule.setForeColor("#FD6C6A");
        cellStyleRule.setCondition("isover = '1'");
        cellStyleRules.add(cellStyleRule);
    }

    /**
     * 将后台带过来的方案值进行处理
     * 
     * @param scheme
     */
	public void afterSetModelValue(DynamicObject scheme) {
		// Restores filters from the given object: the dimension is set and cached as
		// dimensionChange would, but role fields get the object's values instead of being cleared;
		// a null object changes nothing.
		if (scheme != null) {
			// 获取所有筛选界面的控件的主键
			List<String> allFilterControlKeys = this.getAllFilterControlKeys();
			// 记录维度变化后的界面显示/隐藏相关的控件keys
			List<String> visiableKeys = new LinkedList<>();
			List<String> unvisiableKeys = allFilterControlKeys;
			List<ComboItem> combos = new ArrayList<>(16);
			// 获取维度对象
			DynamicObject dimension = scheme.getDynamicObject("dimension_s");
            // Setting the dimension and caching its id lets getEntityType build the role fields
            // for this dimension.
            getModel().setValue("dimension_s", dimension);
            getPageCache().put("dimensionid", dimension.getString("id"));

			DimensionEntryFieldMapper mapper = new DimensionEntryFieldMapper(dimension.getPkValue());
			List<String> roleNumbers = mapper.getRoleNumbers(); // 获取主数据角色，根据维度重新安排
			for (String roleNumer : roleNumbers) {
				String roleFilterKey = mapper.getRoleFilterKey(roleNumer); // 动态维度显示字段
				// The base data key of the role is used to reload the saved role records.
				String roleFilterTypeKey = mapper.getBaseDataKey(roleNumer);
				visiableKeys.add(roleFilterKey);
				unvisiableKeys.remove(roleFilterKey);
				LocaleString roleDisplayName = mapper
						.getRoleDisplayName(mapper.getRoleFieldKey(roleNumer));
				FieldEdit control = this.getControl(roleFilterKey);
				control.setCaption(roleDisplayName);
				DynamicProperty property = (DynamicProperty) control.getProperty();
				property.setDisplayName(roleDisplayName);
				combos.add(new ComboItem(roleDisplayName, mapper.getRoleFieldKey(roleNumer)));
				// A role value is restored only when it is a multi-select base data collection;
				// any other value, or none, clears the role field.
				if (scheme.get(roleFilterKey) != null 
						&& scheme.get(roleFilterKey) instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection roleValueCol = (MulBasedataDynamicObjectCollection)scheme.get(roleFilterKey); // 获取方案单据中维度基础资料属性的值
					if (roleValueCol != null && roleValueCol.size() > 0) {
						// Ids come from each entry's fbasedataid, collected in a set so a repeated
						// id is loaded once; entries without fbasedataid are skipped.
						Set<Object> roleValueIDs = new HashSet<>(roleValueCol.size());
						for(DynamicObject roDo : roleValueCol) {
							if (roDo != null && roDo.get("fbasedataid") != null) {
								roleValueIDs.add(((DynamicObject)roDo.get("fbasedataid")).getPkValue());
							}
						}
						// Records are loaded from the cache by id and base data key and placed in
						// a new collection in the order the returned map yields them.
						Map<Object, DynamicObject> loadRoleDoMap = BusinessDataServiceHelper.loadFromCache(roleValueIDs.toArray(), roleFilterTypeKey);
						// 将方案单据中维度基础资料属性的值，重新写入筛选条件中
						MulBasedataDynamicObjectCollection newRoleMulBDDoCol = new MulBasedataDynamicObjectCollection();
						for(DynamicObject loadRoleDo : loadRoleDoMap.values()) {
							newRoleMulBDDoCol.add(loadRoleDo);
						}
						// If no record could be loaded the field is set to null rather than to an
						// empty collection.
						if (newRoleMulBDDoCol != null && newRoleMulBDDoCol.size() >= 1) {
							getModel().setValue(roleFilterKey, newRoleMulBDDoCol);
						} else {
							getModel().setValue(roleFilterKey, null);
						}
					} else {
						getModel().setValue(roleFilterKey, null);
					}
				} else {
					getModel().setValue(roleFilterKey, null);
				}
			}

			// 处理控件的显示
			if (!visiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.TRUE, visiableKeys.toArray(new String[0]));
			}

			if (!unvisiableKeys.isEmpty()) {
				this.getView().setVisible(Boolean.FALSE, unvisiableKeys.toArray(new String[0]));
			}

			// The same four fixed items as in dimensionChange follow the role items.
			combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u63a7\u5236\u7ec4\u7ec7\u8303\u56f4", "AnalyseSumReportPlugin_1", "scmc-ccm-report", new Object[0])), "orgscope"));
			combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4fe1\u63a7\u65b9\u6848", "AnalyseSumReportPlugin_2", "scmc-ccm-report", new Object[0])), "scheme"));
			combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u5e01\u79cd", "AnalyseSumReportPlugin_3", "scmc-ccm-report", new Object[0])), "currency"));
			combos.add(new ComboItem(new LocaleString(ResManager.loadKDString("\u4fe1\u7528\u63a7\u5236\u5f62\u5f0f","AnalyseSumReportPlugin_6", "scmc-ccm-report", new Object[0])), "checktype"));

			// Unlike dimensionChange, showkeycols gets no default selection here, so its current
			// value is kept.
			ComboEdit item = this.getView().getControl("showkeycols");
			item.setComboItems(combos);
			ComboEdit sumkeycols = this.getView().getControl("sumkeycols");
			sumkeycols.setComboItems(combos);
			// fillComboItem then replaces the sumkeycols items just set with the report
			// configuration columns in the current shown selection.
			Set<String> showKeyCols = ReportUtil.parseCombColVal(this.getModel(), "showkeycols");
			this.fillComboItem("sumkeycols", colConf -> {
				return showKeyCols.contains(colConf.getCol());
			});
		}
	}
    
}
