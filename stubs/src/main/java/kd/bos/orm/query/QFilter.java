// Stand-in for the host platform: a query condition, evaluated on data objects (dotted paths, entries match on any row).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private static final Pattern SIMPLE = Pattern.compile("^\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<)\\s*(\\S+)\\s*$");

    private final String property;
    private final String cp;
    private final Object value;
    /** Set when the right side is another field, as in "masterid = id". */
    private String rightProperty;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** The forms "1=1", "field = 'text'", "field = field" and "field = ?" with its parameter. */
    public static QFilter of(String expr, Object... params) {
        // This stub parses only a single comparison such as "1=1" or "field = ?", uses just the
        // first parameter, and throws IllegalArgumentException on any other text, whereas the
        // platform's QFilter.of also accepts compound expressions joined with and or or, each with
        // its own ? parameter.
        Matcher m = SIMPLE.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.startsWith("'")) {
            return new QFilter(m.group(1), m.group(2), right.substring(1, right.length() - 1));
        }
        if (isNumber(right)) {
            return new QFilter(m.group(1), m.group(2), new BigDecimal(right));
        }
        QFilter filter = new QFilter(m.group(1), m.group(2), null);
        filter.rightProperty = right;
        return filter;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    /** A copy whose properties (its own and those of its and-conditions) are renamed. */
    public QFilter mapProperties(UnaryOperator<String> mapper) {
        QFilter copy = new QFilter(isNumber(property) ? property : mapper.apply(property), cp, value);
        copy.rightProperty = rightProperty == null ? null : mapper.apply(rightProperty);
        for (QFilter and : ands) {
            copy.ands.add(and.mapProperties(mapper));
        }
        return copy;
    }

    public boolean test(DynamicObject row) {
        if (!testOwn(row)) {
            return false;
        }
        for (QFilter and : ands) {
            if (!and.test(row)) {
                return false;
            }
        }
        return true;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> lefts = isNumber(property) ? Collections.singletonList(new BigDecimal(property)) : values(row, property);
        List<Object> rights = rightProperty != null ? values(row, rightProperty) : null;
        for (Object left : lefts) {
            if (rights != null) {
                for (Object right : rights) {
                    if (compare(left, right)) {
                        return true;
                    }
                }
            } else if (compare(left, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object left, Object right) {
        switch (cp) {
            case "in":
                return asList(right).stream().anyMatch(r -> order(left, r) == 0);
            case "not in":
                return asList(right).stream().noneMatch(r -> order(left, r) == 0);
            case "=":
                return order(left, right) == 0;
            case "!=":
            case "<>":
                return order(left, right) != 0;
            default:
                Integer order = order(left, right);
                if (order == null || left == null || right == null) {
                    return false;
                }
                switch (cp) {
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    /** Numbers by value, dates as dates, anything else by its text; null equals only null. */
    public static Integer order(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right ? 0 : -2;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (isNumber(left.toString()) && isNumber(right.toString())) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean isNumber(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    private static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    /** The values a path reaches, one per entry row passed through. */
    public static List<Object> values(Object node, String path) {
        if (node instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) node) {
                all.addAll(values(row, path));
            }
            return all;
        }
        if (!(node instanceof DynamicObject)) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(((DynamicObject) node).get(path));
        }
        return values(((DynamicObject) node).get(path.substring(0, dot)), path.substring(dot + 1));
    }

    @Override
    public String toString() {
        String right = rightProperty != null ? rightProperty
                : asList(value).size() == 1 && !"in".equals(cp) && !"not in".equals(cp) ? String.valueOf(plain(value))
                : asList(value).stream().map(v -> String.valueOf(plain(v))).collect(Collectors.joining(", ", "(", ")"));
        StringBuilder text = new StringBuilder(property + " " + cp + " " + right);
        for (QFilter and : ands) {
            text.append(" and ").append(and);
        }
        return text.toString();
    }
}
