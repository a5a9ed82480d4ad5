// Stand-in for the host platform: a grouping in progress; rows with the same keys become one row with the sums.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Field[] fields = new Field[keys.length + sums.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new Field(keys[i]);
        }
        for (int i = 0; i < sums.size(); i++) {
            fields[keys.length + i] = new Field(sums.get(i));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.getRows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row[meta.getFieldIndex(k)]);
            }
            Object[] group = groups.computeIfAbsent(key, k -> Arrays.copyOf(k.toArray(), fields.length));
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal value = Row.toDecimal(row[meta.getFieldIndex(sums.get(i))]);
                if (value != null) {
                    BigDecimal total = Row.toDecimal(group[keys.length + i]);
                    group[keys.length + i] = total == null ? value : total.add(value);
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
