// Stand-in for the host platform: the example; opens a report form on a data file and runs a script of commands as the host would, printing what the plugins changed.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;

public class ReportHost {
    private final PrintStream out;
    private Form form;

    public ReportHost(PrintStream out) {
        this.out = out;
    }

    /** Arguments: data file, form id, and a script file (standard input when absent). */
    public static void main(String[] args) throws Throwable {
        Store.load(Path.of(args[0]));
        ReportHost host = new ReportHost(System.out);
        host.open(args[1], null);
        BufferedReader script = args.length > 2 ? Files.newBufferedReader(Path.of(args[2]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = script.readLine(); line != null; line = script.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                host.run(line.trim());
            }
        }
    }

    public Form form() {
        return form;
    }

    /** An open form: its model, view, plugin and list data plugin, as the host keeps them. */
    public static class Form {
        public final String formId;
        public final JsonObject meta;
        public final MainEntityType originalType;
        public final FormView view;
        public final DataModel model;
        public final AbstractReportFormPlugin plugin;
        public final ReportQueryParam openedParam;
        /** The model's fields set since the form opened. */
        public final Set<String> setSinceOpen = new HashSet<>();

        Form(String formId, ReportShowParameter parameter) throws Exception {
            this.formId = formId;
            this.meta = EntityMetadataCache.readJson("metadata/forms.json").getAsJsonObject(formId);
            this.originalType = EntityMetadataCache.getDataEntityType(formId);
            this.openedParam = parameter.getReportQueryParam();
            this.view = new FormView(parameter);
            this.plugin = meta.has("plugin") ? (AbstractReportFormPlugin) Class.forName(meta.get("plugin").getAsString())
                    .getDeclaredConstructor().newInstance() : new AbstractReportFormPlugin() {
                    };
            plugin.setView(view);
            this.model = new DataModel((MainEntityType) originalType.clone(), args -> {
                setSinceOpen.add(args.getProperty().getName());
                plugin.propertyChanged(args);
            });
            view.setModel(model);
        }

        public ReportList list() {
            return view.getControl("reportlistap");
        }
    }

    /** Opens a form: entity type, listeners, new data; a form opened with a query gets its model from it and runs it. */
    public Form open(String formId, ReportShowParameter parameter) throws Throwable {
        if (parameter == null) {
            parameter = new ReportShowParameter();
            parameter.setFormId(formId);
        }
        form = new Form(formId, parameter);
        out.println("== form " + formId + " ==");
        refreshEntityType();
        FilterGrid commonfs = form.view.getControl("commonfs");
        List<Map<String, Object>> filterColumns = new ArrayList<>();
        if (form.meta.has("commonfs")) {
            form.meta.getAsJsonArray("commonfs").forEach(c -> filterColumns.add(new HashMap<>(Map.of("fieldName", c.getAsString()))));
        }
        commonfs.setFilterColumns(filterColumns);
        form.plugin.registerListener(new EventObject(this));
        form.plugin.afterCreateNewData(new EventObject(this));
        if (form.openedParam != null) {
            for (kd.bos.entity.report.FilterItemInfo item : form.openedParam.getFilter().getFilterItems()) {
                if (form.model.getDataEntityType().getProperty(item.getPropName()) != null) {
                    form.model.loadValue(item.getPropName(), item.getValue());
                }
            }
            form.plugin.afterSetModelValue(form.model.getDataEntity());
            form.setSinceOpen.clear();
            query();
        }
        return form;
    }

    /** Runs one command of the script and prints what it changed. */
    public void run(String line) throws Throwable {
        out.println("> " + line);
        String[] parts = line.split("\\s+", 3);
        Map<String, String> before = snapshot();
        int tips = form.view.getTips().size();
        int shown = form.view.getShownForms().size();
        refreshEntityType();
        switch (parts[0]) {
            case "set":
                form.model.setValue(parts[1], parse(parts[1], parts.length > 2 ? parts[2] : "null"));
                break;
            case "apply":
                for (String pair : parts[1].split(",")) {
                    String key = pair.substring(0, pair.indexOf('='));
                    form.model.loadValue(key, saved(key, parse(key, pair.substring(pair.indexOf('=') + 1).replace('|', ','))));
                    form.setSinceOpen.add(key);
                }
                form.plugin.afterSetModelValue(form.model.getDataEntity());
                break;
            case "f7":
                f7(parts[1]);
                break;
            case "query":
                query();
                break;
            case "refresh":
                BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("refresh"));
                form.plugin.beforeDoOperation(args);
                if (args.isCancel()) {
                    out.println("refresh cancelled");
                } else {
                    query(form.plugin.getQueryParam() != null ? form.plugin.getQueryParam() : queryParam());
                }
                break;
            case "click":
                click(Integer.parseInt(parts[1]), parts[2], tips, shown);
                return;
            case "export":
                export();
                break;
            case "show":
                snapshot().forEach((k, v) -> out.println("  " + k + " = " + v));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        if (!"show".equals(parts[0])) {
            snapshot().forEach((k, v) -> {
                if (!Objects.equals(before.get(k), v)) {
                    out.println("  " + k + " = " + v);
                }
            });
        }
        printNews(tips, shown);
    }

    private void printNews(int tips, int shown) {
        form.view.getTips().subList(tips, form.view.getTips().size()).forEach(t -> out.println("tip: " + t));
        form.view.getShownForms().subList(shown, form.view.getShownForms().size()).forEach(f -> out.println("opened: " + f));
    }

    /** The plugin may give the model another entity type on each request. */
    private void refreshEntityType() throws Exception {
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs((MainEntityType) form.originalType.clone());
        form.plugin.getEntityType(e);
        if (e.getNewEntityType() != null) {
            form.model.setDataEntityType(e.getNewEntityType());
        }
    }

    private Object parse(String key, String text) {
        DynamicProperty prop = form.model.getDataEntityType().getProperty(key);
        if ("null".equals(text) || text.isEmpty()) {
            return null;
        }
        if ("mulbasedata".equals(prop.getKind())) {
            return java.util.Arrays.stream(text.split(",")).map(ReportHost::pk).collect(Collectors.toList());
        }
        return "basedata".equals(prop.getKind()) ? pk(text) : text;
    }

    /** A saved filter holds the ids of multi-select base data, not loaded objects. */
    private Object saved(String key, Object value) {
        DynamicProperty prop = form.model.getDataEntityType().getProperty(key);
        if (!"mulbasedata".equals(prop.getKind()) || value == null) {
            return value;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
        return ((List<?>) value).stream().map(pk -> {
            DynamicObject saved = new DynamicObject(type);
            saved.set("id", pk);
            return saved;
        }).collect(Collectors.toList());
    }

    private static Object pk(String text) {
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    private void f7(String key) {
        BasedataEdit edit = form.view.getControl(key);
        DynamicProperty prop = (DynamicProperty) edit.getProperty();
        ListShowParameter list = new ListShowParameter();
        list.setFormId(prop.getBaseEntityId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(prop, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            out.println("f7 " + key + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        out.println("f7 " + key + " filters: " + filters);
        out.println("f7 " + key + " lists: " + Store.get().query(prop.getBaseEntityId(), filters.toArray(new QFilter[0])).stream()
                .map(o -> String.valueOf(o.get("number"))).collect(Collectors.joining(", ")));
    }

    /** The filter from the model's fields, or the opened query's filter with the model's other fields and those set since it opened. */
    private ReportQueryParam queryParam() {
        ReportQueryParam param = form.openedParam != null ? form.openedParam : new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        for (IDataEntityProperty p : form.model.getDataEntityType().getProperties()) {
            if ("id".equals(p.getName()) || form.openedParam != null && filter.getFilterItem(p.getName()) != null
                    && !form.setSinceOpen.contains(p.getName())) {
                continue;
            }
            Object value = form.model.getValue(p.getName());
            if ("mulbasedata".equals(((DynamicProperty) p).getKind())) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(item -> objects.add(item.getDynamicObject("fbasedataid")));
                value = objects;
            }
            filter.addFilterItem(p.getName(), value);
        }
        return param;
    }

    public void query() throws Throwable {
        query(queryParam());
    }

    private void query(ReportQueryParam param) throws Throwable {
        form.plugin.setQueryParam(param);
        if (!form.plugin.verifyQuery(param)) {
            out.println("query refused");
            return;
        }
        ReportList list = form.list();
        list.setColumns(designedColumns());
        form.plugin.beforeQuery(param);
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(form.meta.get("listPlugin").getAsString())
                .getDeclaredConstructor().newInstance();
        dataPlugin.setFormId(form.formId);
        dataPlugin.setQueryParam(param);
        DataSet data = dataPlugin.query(param, null);
        List<AbstractReportColumn> shown = dataPlugin.getColumns(list.getColumns());
        form.plugin.afterCreateColumn(new CreateColumnEvent(shown, param));
        list.setColumns(shown);
        list.setRows(rowObjects(data, shown));
        List<CellStyleRule> rules = new ArrayList<>();
        form.plugin.setCellStyleRules(rules);
        print(shown, list.getRows(), rules, true);
    }

    /** The report list's columns as the form's metadata designs them. */
    private List<AbstractReportColumn> designedColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        if (form.meta.has("columns")) {
            form.meta.getAsJsonArray("columns").forEach(c -> columns.add(column(c.getAsJsonObject())));
        }
        return columns;
    }

    private static AbstractReportColumn column(JsonObject json) {
        if (json.has("children")) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setFieldKey(json.get("key").getAsString());
            group.setCaption(new LocaleString(json.get("caption").getAsString()));
            json.getAsJsonArray("children").forEach(c -> group.getChildren().add(column(c.getAsJsonObject())));
            return group;
        }
        ReportColumn column = json.has("entity") ? ReportColumn.createBaseDataColumn(json.get("key").getAsString(), json.get("entity").getAsString())
                : new ReportColumn();
        column.setFieldKey(json.get("key").getAsString());
        column.setCaption(new LocaleString(json.has("caption") ? json.get("caption").getAsString() : column.getFieldKey()));
        column.setHyperlink(json.has("hyperlink") && json.get("hyperlink").getAsBoolean());
        column.setHide(json.has("hide") && json.get("hide").getAsBoolean());
        return column;
    }

    /** Each data set row as a data object; a base data column holds the loaded object. */
    private List<DynamicObject> rowObjects(DataSet data, List<AbstractReportColumn> columns) {
        Map<String, String> entities = new HashMap<>();
        ReportConf conf = ReportDataHandle.loadReportConf(form.formId);
        if (conf != null) {
            conf.getBigTableColConf().stream().filter(c -> c.getEntity() != null).forEach(c -> entities.put(c.getCol(), c.getEntity()));
        }
        List<AbstractReportColumn> designed = designedColumns();
        designed.addAll(columns);
        leaves(designed).stream().filter(c -> c.getRefBasedataProp() != null).forEach(c -> entities.put(c.getFieldKey(), c.getRefBasedataProp()));
        DynamicObjectType type = new DynamicObjectType(form.formId);
        for (String name : data.getRowMeta().getFieldNames()) {
            type.addProperty(entities.containsKey(name) ? new BasedataProp(name, entities.get(name), new LocaleString(name))
                    : new DynamicProperty(name, "text", new LocaleString(name)));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Row row : data) {
            DynamicObject object = new DynamicObject(type);
            for (String name : data.getRowMeta().getFieldNames()) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }

    private static List<ReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                leaves.addAll(leaves(((ReportColumnGroup) column).getChildren()));
            } else {
                leaves.add((ReportColumn) column);
            }
        }
        return leaves;
    }

    private void print(List<AbstractReportColumn> columns, List<DynamicObject> rows, List<CellStyleRule> rules, boolean packageData) {
        out.println("columns: " + columns.stream().map(ReportHost::header).filter(h -> !h.isEmpty()).collect(Collectors.joining(" | ")));
        rules.forEach(r -> out.println("style: " + r.getFieldKey() + " " + r.getForeColor() + " when " + r.getCondition()));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder text = new StringBuilder("  [" + i + "]");
            for (ReportColumn column : leaves(columns)) {
                if (column.isHide()) {
                    continue;
                }
                Object shown = display(row.get(column.getFieldKey()), column);
                if (packageData) {
                    PackageDataEvent e = new PackageDataEvent(column, row);
                    form.plugin.packageData(e);
                    shown = e.isFormatted() ? e.getFormatValue() : shown;
                }
                text.append(' ').append(column.getFieldKey()).append('=').append(shown == null ? "" : shown);
                for (CellStyleRule rule : rules) {
                    if (rule.getFieldKey().equals(column.getFieldKey())
                            && Boolean.TRUE.equals(Expr.parse(rule.getCondition()).eval(n -> QueryServiceHelper.plain(row.get(n))))) {
                        text.append('{').append(rule.getForeColor()).append('}');
                    }
                }
            }
            out.println(text);
        }
    }

    private static String header(AbstractReportColumn column) {
        if (column instanceof ReportColumnGroup) {
            String children = ((ReportColumnGroup) column).getChildren().stream().map(ReportHost::header)
                    .filter(h -> !h.isEmpty()).collect(Collectors.joining(" | "));
            return children.isEmpty() ? "" : column.getCaption() + "[" + children + "]";
        }
        ReportColumn leaf = (ReportColumn) column;
        return leaf.isHide() ? "" : leaf.getFieldKey() + " " + leaf.getCaption() + (leaf.isHyperlink() ? " (link)" : "");
    }

    private static Object display(Object value, ReportColumn column) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            String prop = column.getDisplayProp() == null ? "name" : column.getDisplayProp();
            return java.util.Arrays.stream(prop.split(",")).map(p -> String.valueOf(object.get(p))).collect(Collectors.joining(" "));
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }

    /** A click fires hyperLinkClick only on a cell of a shown link column. */
    private void click(int rowIndex, String fieldName, int tips, int shown) throws Throwable {
        ReportList list = form.list();
        if (leaves(list.getColumns()).stream().noneMatch(c -> c.getFieldKey().equals(fieldName) && c.isHyperlink() && !c.isHide())) {
            out.println("no link: " + fieldName);
            return;
        }
        for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
            listener.hyperLinkClick(new HyperLinkClickEvent(list, fieldName, rowIndex));
        }
        printNews(tips, shown);
        List<FormShowParameter> opened = form.view.getShownForms();
        if (opened.size() > shown && opened.get(opened.size() - 1) instanceof ReportShowParameter) {
            ReportShowParameter report = (ReportShowParameter) opened.get(opened.size() - 1);
            open(report.getFormId(), report);
        }
    }

    private void export() {
        DynamicObjectCollection data = new DynamicObjectCollection();
        data.addAll(form.list().getRows());
        form.plugin.preProcessExportData(form.list().getColumns(), data, new NumberFormatProvider());
        print(form.list().getColumns(), data, new ArrayList<>(), false);
    }

    /** Model values, captions, visibility, enabled state and combo items as text. */
    private Map<String, String> snapshot() {
        Map<String, String> state = new LinkedHashMap<>();
        for (IDataEntityProperty p : form.model.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName())) {
                state.put(p.getName(), DataModel.text(form.model.getValue(p.getName())));
            }
        }
        form.view.getVisible().forEach((k, v) -> state.put("visible " + k, String.valueOf(v)));
        form.view.getEnabled().forEach((k, v) -> state.put("enabled " + k, String.valueOf(v)));
        for (Control control : form.view.getControls().values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).getCaption() != null) {
                state.put("caption " + control.getKey(), String.valueOf(((FieldEdit) control).getCaption()));
            }
            if (control instanceof FilterGrid) {
                state.put("filter " + control.getKey(), ((FilterGrid) control).getFilterColumns().stream()
                        .map(c -> String.valueOf(c.get("fieldName"))).collect(Collectors.toList()).toString());
            }
            if (control instanceof ComboEdit) {
                state.put("items " + control.getKey(), ((ComboEdit) control).getComboItems().toString());
            }
        }
        return state;
    }
}
