// Stand-in for the host platform: reads a multi-select combo value ("a,b," or ",a,b,") as a set of keys.
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;

public class ReportUtil {
    public static Set<String> parseCombColVal(IDataModel model, String key) {
        Object value = model.getValue(key);
        return parseCombColVal(value == null ? null : value.toString());
    }

    /** The same for a combo value given as text (null gives an empty set). */
    public static Set<String> parseCombColVal(String value) {
        Set<String> cols = new LinkedHashSet<>();
        if (value != null) {
            for (String col : value.split(",")) {
                if (!col.trim().isEmpty()) {
                    cols.add(col.trim());
                }
            }
        }
        return cols;
    }
}
