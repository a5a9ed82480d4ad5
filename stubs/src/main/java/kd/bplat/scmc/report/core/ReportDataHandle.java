// Stand-in for the host platform: the report engine; list data plugin of the configured reports, driven by the configuration's data handle.
package kd.bplat.scmc.report.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;

public class ReportDataHandle extends AbstractReportListDataPlugin {
    private static final String LINETYPE = "linetype";

    private ReportDataCtx ctx;
    private IReportDataHandle handle;

    /** A fresh copy of the form's configuration from metadata/reports.json; null when the form has none. */
    public static ReportConf loadReportConf(String formId) {
        return new Gson().fromJson(EntityMetadataCache.readJson("metadata/reports.json").get(formId), ReportConf.class);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        setQueryParam(queryParam);
        queryParam = getQueryParam();
        ReportConf conf = loadReportConf(getFormId());
        handle = conf.getHandle() == null ? new IReportDataHandle() {
        } : (IReportDataHandle) Class.forName(conf.getHandle()).getDeclaredConstructor().newInstance();

        // 1. context
        FilterInfo filter = queryParam.getFilter();
        Set<String> showKeyCols = ReportUtil.parseCombColVal(filter.getString("showkeycols"));
        if (showKeyCols.isEmpty()) {
            conf.getBigTableColConf().stream().filter(c -> !"B".equals(c.getCalType())).forEach(c -> showKeyCols.add(c.getCol()));
        }
        Set<String> showQtyCols = ReportUtil.parseCombColVal(filter.getString("showqtycols"));
        if (showQtyCols.isEmpty()) {
            conf.getBigTableColConf().stream().filter(c -> "B".equals(c.getCalType()) && c.isDefShow()).forEach(c -> showQtyCols.add(c.getCol()));
        }
        ctx = new ReportDataCtx(queryParam, conf, showKeyCols, ReportUtil.parseCombColVal(filter.getString("sumkeycols")), showQtyCols);
        handle.setupCtx(ctx);

        // 2. columns and blocks
        Set<String> repoColFilter = new LinkedHashSet<>();
        conf.getBigTableColConf().stream().map(BigTableColConf::getCol)
                .filter(c -> ctx.getShowKeyCols().contains(c) || ctx.getShowQtyCols().contains(c)).forEach(repoColFilter::add);
        repoColFilter.addAll(ctx.getShowKeyCols());
        repoColFilter.addAll(ctx.getShowQtyCols());
        handle.handleBigtableCols(repoColFilter, ctx);
        List<SrcBlockConf> blocks = new ArrayList<>(conf.getSrcBlockConf());
        for (SrcBlockConf block : blocks) {
            handle.handleBlockDataSelectCols(repoColFilter, block, ctx);
        }
        handle.modifyBlocks(blocks, ctx);

        // 3. query and union the blocks; a block's mapped columns that are no report column come along
        List<String> names = new ArrayList<>();
        names.add(LINETYPE);
        repoColFilter.stream().filter(c -> !LINETYPE.equals(c)).forEach(names::add);
        Set<String> confCols = new LinkedHashSet<>();
        conf.getBigTableColConf().forEach(c -> confCols.add(c.getCol()));
        blocks.forEach(b -> b.getRepoColFullSrcColMap().keySet().stream()
                .filter(c -> !confCols.contains(c) && !names.contains(c)).forEach(names::add));
        Field[] fields = names.stream().map(Field::new).toArray(Field[]::new);
        RowMeta meta = new RowMeta(fields);
        List<Object[]> rows = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            rows.addAll(queryBlock(block, names, filter.getQFilters()));
        }
        DataSetX data = new DataSetX(new DataSet(meta, rows));

        // 4. transforms, group and total rows
        data = applyX(data, c -> handle.transFormAfterUnion(c, ctx));
        if (!Boolean.FALSE.equals(ctx.getUseDefGroup())) {
            data = new DataSetX(group(data.toDataSet(), ctx.getGroupPlan().getQtyCols()));
        }
        data = applyX(data, c -> handle.transFormAfterGroup(c, ctx));
        handle.beforeAddSumRow(ctx);
        DataSet result = data.toDataSet();
        if (!Boolean.FALSE.equals(ctx.getUseDefSum()) && ctx.getSumPlans() != null) {
            for (Set<String> sumPlan : ctx.getSumPlans()) {
                result = result.union(sumRows(result, sumPlan, ctx.getGroupPlan().getQtyCols()));
            }
        }
        List<IDataTransform> transforms = new ArrayList<>();
        handle.transformResult(transforms, ctx);
        for (IDataTransform transform : transforms) {
            result = transform.doTransform(result);
        }
        return result;
    }

    /** 5. the configured columns that are shown (the form's own column of a key first) and the form's other columns, through buildShowColumn. */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        Map<String, AbstractReportColumn> own = new LinkedHashMap<>();
        columns.forEach(c -> own.put(c.getFieldKey(), c));
        List<AbstractReportColumn> shown = new ArrayList<>();
        ReportColumn linetype = new ReportColumn();
        linetype.setFieldKey(LINETYPE);
        linetype.setHide(true);
        shown.add(own.getOrDefault(LINETYPE, linetype));
        for (BigTableColConf conf : ctx.getReportConf().getBigTableColConf()) {
            if (!ctx.getShowKeyCols().contains(conf.getCol()) && !ctx.getShowQtyCols().contains(conf.getCol())) {
                continue;
            }
            AbstractReportColumn column = own.get(conf.getCol());
            if (column == null) {
                ReportColumn created = conf.getEntity() == null ? new ReportColumn()
                        : ReportColumn.createBaseDataColumn(conf.getCol(), conf.getEntity());
                created.setFieldKey(conf.getCol());
                created.setCaption(new LocaleString(conf.getColName()));
                column = created;
            }
            shown.add(column);
            own.remove(conf.getCol());
        }
        ctx.getReportConf().getBigTableColConf().forEach(conf -> own.remove(conf.getCol()));
        own.remove(LINETYPE);
        shown.addAll(own.values());
        return handle.buildShowColumn(shown, ctx);
    }

    private interface Collect<T> {
        void into(List<T> collector);
    }

    private static DataSetX applyX(DataSetX data, Collect<IDataXTransform> collect) {
        List<IDataXTransform> transforms = new ArrayList<>();
        collect.into(transforms);
        for (IDataXTransform transform : transforms) {
            data = transform.doTransform(data);
        }
        return data;
    }

    /** The source rows of a block, each report column read through the column map (NULL when it has no source). */
    private static List<Object[]> queryBlock(SrcBlockConf block, List<String> names, List<QFilter> pageFilters) {
        Map<String, String> colMap = block.getRepoColFullSrcColMap();
        List<QFilter> filters = new ArrayList<>();
        filters.add(block.getDataFs());
        for (QFilter pageFilter : pageFilters) {
            filters.add(pageFilter.mapProperties(path -> {
                int dot = path.indexOf('.');
                String head = dot < 0 ? path : path.substring(0, dot);
                return colMap.containsKey(head) ? colMap.get(head) + (dot < 0 ? "" : path.substring(dot)) : path;
            }));
        }
        Expr[] exprs = new Expr[names.size()];
        for (int i = 1; i < exprs.length; i++) {
            String src = colMap.get(names.get(i));
            exprs[i] = src == null ? null : Expr.parse(src);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject source : entryRows(block.getSrcEntity(), colMap, filters.toArray(new QFilter[0]))) {
            Object[] row = new Object[names.size()];
            row[0] = "0";
            for (int i = 1; i < row.length; i++) {
                if (exprs[i] != null) {
                    row[i] = exprs[i].eval(path -> QueryServiceHelper.plain(QFilter.values(source, path).get(0)));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** The source rows that pass the filters; where the column map reads an entry, a row per entry row, holding that row alone. */
    private static List<DynamicObject> entryRows(String srcEntity, Map<String, String> colMap, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(srcEntity);
        String entry = type.getProperties().stream().map(IDataEntityProperty::getName)
                .filter(p -> "entry".equals(type.getProperty(p).getKind()) && colMap.values().stream().anyMatch(s -> s.contains(p + ".")))
                .findFirst().orElse(null);
        if (entry == null) {
            return Store.get().query(srcEntity, filters);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject source : Store.get().rows(srcEntity)) {
            List<DynamicObject> views = new ArrayList<>();
            if (source.getDynamicObjectCollection(entry).isEmpty()) {
                views.add(source);
            }
            for (DynamicObject entryRow : source.getDynamicObjectCollection(entry)) {
                DynamicObject view = new DynamicObject(type);
                type.getProperties().forEach(p -> view.set(p.getName(), source.get(p.getName())));
                DynamicObjectCollection one = new DynamicObjectCollection();
                one.add(entryRow);
                view.set(entry, one);
                views.add(view);
            }
            views.stream().filter(view -> QFilter.testAll(view, filters)).forEach(found::add);
        }
        return found;
    }

    /** Rows with the same key columns become one, the quantity columns summed. */
    private static DataSet group(DataSet data, Set<String> qtyCols) {
        List<String> keys = new ArrayList<>();
        List<String> sums = new ArrayList<>();
        for (Field field : data.getRowMeta().getFields()) {
            (qtyCols.contains(field.getName()) ? sums : keys).add(field.getName());
        }
        kd.bos.algo.GroupbyDataSet grouped = data.groupBy(keys.toArray(new String[0]));
        sums.forEach(grouped::sum);
        return grouped.finish().select(String.join(",", data.getRowMeta().getFieldNames()));
    }

    /** One total row per value of the sum key columns: those values, the quantity sums, linetype 1. */
    private static DataSet sumRows(DataSet data, Set<String> sumKeys, Set<String> qtyCols) {
        RowMeta meta = data.getRowMeta();
        Map<List<Object>, Object[]> totals = new LinkedHashMap<>();
        for (Row row : data) {
            if (!"0".equals(row.getString(LINETYPE))) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            sumKeys.forEach(k -> key.add(row.get(k)));
            Object[] total = totals.computeIfAbsent(key, k -> {
                Object[] values = new Object[meta.getFields().length];
                values[meta.getFieldIndex(LINETYPE)] = "1";
                sumKeys.stream().filter(s -> meta.getFieldIndex(s) >= 0).forEach(s -> values[meta.getFieldIndex(s)] = row.get(s));
                return values;
            });
            for (String qty : qtyCols) {
                int index = meta.getFieldIndex(qty);
                BigDecimal value = index < 0 ? null : row.getBigDecimal(qty);
                if (value != null) {
                    total[index] = total[index] == null ? value : Row.toDecimal(total[index]).add(value);
                }
            }
        }
        return new DataSet(meta, new ArrayList<>(totals.values()));
    }
}
