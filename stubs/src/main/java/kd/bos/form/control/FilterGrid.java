// Stand-in for the host platform: the common filter grid; its columns are maps with a fieldName.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }
}
