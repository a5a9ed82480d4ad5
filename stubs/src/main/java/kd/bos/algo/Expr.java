// Stand-in for the host platform: the one small expression evaluator of data sets (fields, literals, NULL, + - * /, comparisons, and/or, case when).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public abstract class Expr {
    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<>|!=|<=|>=|[-+*/=<>(),])");
    private static final Pattern ALIAS = Pattern.compile("^(.*?)\\s+(?:as\\s+)?([A-Za-z_]\\w*)$", Pattern.CASE_INSENSITIVE);

    public abstract Object eval(Function<String, Object> fields);

    /** Splits "expression [as] alias, ..." at the top-level commas into {expression, alias}. */
    public static List<String[]> splitSelect(String select) {
        List<String[]> columns = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= select.length(); i++) {
            char c = i < select.length() ? select.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String part = select.substring(start, i).trim();
                Matcher m = ALIAS.matcher(part);
                boolean aliased = m.matches() && !"end".equalsIgnoreCase(m.group(2)) && !"null".equalsIgnoreCase(m.group(2));
                columns.add(aliased ? new String[] { m.group(1).trim(), m.group(2) } : new String[] { part, part });
                start = i + 1;
            }
        }
        return columns;
    }

    public static Expr parse(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (end < text.length() && m.find(end) && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot parse: " + text);
        }
        Parser parser = new Parser(tokens);
        Expr expr = parser.or();
        if (parser.pos != tokens.size()) {
            throw new IllegalArgumentException("cannot parse: " + text);
        }
        return expr;
    }

    private static Expr of(Function<Function<String, Object>, Object> body) {
        return new Expr() {
            @Override
            public Object eval(Function<String, Object> fields) {
                return body.apply(fields);
            }
        };
    }

    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("expected " + token + " in " + tokens);
            }
        }

        Expr or() {
            Expr left = and();
            while (accept("or")) {
                Expr l = left;
                Expr r = and();
                left = of(f -> Boolean.TRUE.equals(l.eval(f)) || Boolean.TRUE.equals(r.eval(f)));
            }
            return left;
        }

        Expr and() {
            Expr left = compare();
            while (accept("and")) {
                Expr l = left;
                Expr r = compare();
                left = of(f -> Boolean.TRUE.equals(l.eval(f)) && Boolean.TRUE.equals(r.eval(f)));
            }
            return left;
        }

        Expr compare() {
            Expr left = add();
            for (String op : new String[] { "=", "<>", "!=", "<=", ">=", "<", ">" }) {
                if (accept(op)) {
                    Expr l = left;
                    Expr r = add();
                    return of(f -> {
                        Object a = l.eval(f);
                        Object b = r.eval(f);
                        if (a == null || b == null) {
                            return false;
                        }
                        int order = QFilter.order(a, b);
                        switch (op) {
                            case "=":
                                return order == 0;
                            case "<>":
                            case "!=":
                                return order != 0;
                            case "<=":
                                return order <= 0;
                            case ">=":
                                return order >= 0;
                            case "<":
                                return order < 0;
                            default:
                                return order > 0;
                        }
                    });
                }
            }
            return left;
        }

        Expr add() {
            Expr left = multiply();
            while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
                String op = tokens.get(pos++);
                left = arithmetic(left, op, multiply());
            }
            return left;
        }

        Expr multiply() {
            Expr left = unary();
            while (pos < tokens.size() && ("*".equals(tokens.get(pos)) || "/".equals(tokens.get(pos)))) {
                String op = tokens.get(pos++);
                left = arithmetic(left, op, unary());
            }
            return left;
        }

        private Expr arithmetic(Expr l, String op, Expr r) {
            return of(f -> {
                BigDecimal a = Row.toDecimal(l.eval(f));
                BigDecimal b = Row.toDecimal(r.eval(f));
                if (a == null || b == null) {
                    return null;
                }
                switch (op) {
                    case "+":
                        return a.add(b);
                    case "-":
                        return a.subtract(b);
                    case "*":
                        return a.multiply(b);
                    default:
                        return a.divide(b, 10, RoundingMode.HALF_UP);
                }
            });
        }

        Expr unary() {
            if (accept("-")) {
                Expr inner = unary();
                return of(f -> {
                    BigDecimal value = Row.toDecimal(inner.eval(f));
                    return value == null ? null : value.negate();
                });
            }
            return primary();
        }

        Expr primary() {
            String token = tokens.get(pos++);
            if ("(".equals(token)) {
                Expr inner = or();
                expect(")");
                return inner;
            }
            if ("null".equalsIgnoreCase(token)) {
                return of(f -> null);
            }
            if ("case".equalsIgnoreCase(token)) {
                List<Expr[]> branches = new ArrayList<>();
                while (accept("when")) {
                    Expr when = or();
                    expect("then");
                    branches.add(new Expr[] { when, or() });
                }
                Expr otherwise = accept("else") ? or() : of(f -> null);
                expect("end");
                return of(f -> {
                    for (Expr[] branch : branches) {
                        if (Boolean.TRUE.equals(branch[0].eval(f))) {
                            return branch[1].eval(f);
                        }
                    }
                    return otherwise.eval(f);
                });
            }
            if (token.startsWith("'")) {
                String text = token.substring(1, token.length() - 1);
                return of(f -> text);
            }
            if (Character.isDigit(token.charAt(0))) {
                Object number = token.contains(".") ? new BigDecimal(token) : (Object) Integer.valueOf(token);
                return of(f -> number);
            }
            return of(f -> f.apply(token));
        }
    }
}
