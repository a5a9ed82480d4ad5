// Stand-in for the host platform: the columns of a data set.
package kd.bos.algo;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** -1 when there is no such column. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public Field getField(String name, boolean failIfMissing) {
        int index = getFieldIndex(name);
        if (index < 0 && failIfMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return index < 0 ? null : fields[index];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }
}
