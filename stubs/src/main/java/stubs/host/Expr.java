// Stand-in for the host platform: small evaluator of the SQL-like expressions used in select lists and filters.
package stubs.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class Expr {

    public abstract Object eval(Function<String, Object> vars);

    /** Identifiers (field paths) the expression reads. */
    public void names(List<String> out) {
    }

    // ---- parsing ----

    public static Expr parse(String text) {
        return parse(text, new Object[0]);
    }

    /** Parses an expression; each '?' takes the next value of params. */
    public static Expr parse(String text, Object[] params) {
        Parser p = new Parser(tokenize(text), params);
        Expr e = p.expr();
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("cannot parse expression: " + text);
        }
        return e;
    }

    /** Splits a select list "a, b.c as x, d + e y" into items {expression text, alias}. */
    public static List<String[]> selectItems(String list) {
        List<String[]> out = new ArrayList<>();
        for (String item : splitTop(list)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            out.add(selectItem(item));
        }
        return out;
    }

    public static String[] selectItem(String item) {
        item = item.trim();
        List<String> toks = tokenize(item);
        String alias = null;
        int n = toks.size();
        if (n >= 2 && isIdent(toks.get(n - 1)) && !toks.get(n - 1).contains(".")) {
            String prev = toks.get(n - 2);
            String last = toks.get(n - 1);
            if (!isKeyword(last) && (prev.equalsIgnoreCase("as") || isIdent(prev) && !isKeyword(prev)
                    || prev.equals(")") || prev.startsWith("'") || isNumber(prev) || prev.equalsIgnoreCase("end")
                    || prev.equalsIgnoreCase("null") || prev.equalsIgnoreCase("true") || prev.equalsIgnoreCase("false"))) {
                alias = last;
                int cut = item.length() - last.length();
                String rest = item.substring(0, cut).trim();
                if (prev.equalsIgnoreCase("as")) {
                    rest = rest.substring(0, rest.length() - 2).trim();
                }
                item = rest;
            }
        }
        if (alias == null) {
            alias = item;
        }
        return new String[]{item, alias};
    }

    public static List<String> splitTop(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                out.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        out.add(sb.toString());
        return out;
    }

    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "is", "null", "in", "like",
            "case", "when", "then", "else", "end", "as", "true", "false", "between");

    static boolean isKeyword(String t) {
        return KEYWORDS.contains(t.toLowerCase(Locale.ROOT));
    }

    static boolean isIdent(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
    }

    static boolean isNumber(String t) {
        return !t.isEmpty() && Character.isDigit(t.charAt(0));
    }

    static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < s.length()) {
                    char d = s.charAt(i);
                    if (d == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                out.add(sb.toString());
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && Arrays.asList("<=", ">=", "<>", "!=", "||", "==")
                    .contains(s.substring(i, i + 2))) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else {
                out.add(String.valueOf(c));
                i++;
            }
        }
        return out;
    }

    static class Parser {
        final List<String> toks;
        final Object[] params;
        int pos;
        int param;

        Parser(List<String> toks, Object[] params) {
            this.toks = toks;
            this.params = params == null ? new Object[0] : params;
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean is(String kw) {
            return peek().equalsIgnoreCase(kw) && !peek().startsWith("'");
        }

        boolean accept(String kw) {
            if (is(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String kw) {
            if (!accept(kw)) {
                throw new IllegalArgumentException("expected " + kw + " at " + peek() + " in " + toks);
            }
        }

        Expr expr() {
            Expr l = and();
            while (accept("or")) {
                l = new Bin("or", l, and());
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (accept("and")) {
                l = new Bin("and", l, not());
            }
            return l;
        }

        Expr not() {
            if (accept("not")) {
                return new Un("not", not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            String t = peek();
            if (Arrays.asList("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(t)) {
                pos++;
                return new Bin(t, l, add());
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Un(neg ? "notnull" : "isnull", l);
            }
            boolean neg = false;
            if (is("not")) {
                String next = pos + 1 < toks.size() ? toks.get(pos + 1) : "";
                if (next.equalsIgnoreCase("like") || next.equalsIgnoreCase("in")) {
                    pos++;
                    neg = true;
                }
            }
            if (accept("like")) {
                Expr e = new Bin("like", l, add());
                return neg ? new Un("not", e) : e;
            }
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                if (!is(")")) {
                    items.add(expr());
                    while (accept(",")) {
                        items.add(expr());
                    }
                }
                expect(")");
                Expr e = new In(l, items);
                return neg ? new Un("not", e) : e;
            }
            if (accept("between")) {
                Expr lo = add();
                expect("and");
                Expr hi = add();
                return new Bin("and", new Bin(">=", l, lo), new Bin("<=", l, hi));
            }
            return l;
        }

        Expr add() {
            Expr l = mul();
            while (is("+") || is("-") || is("||")) {
                String op = toks.get(pos++);
                l = new Bin(op, l, mul());
            }
            return l;
        }

        Expr mul() {
            Expr l = unary();
            while (is("*") || is("/") || is("%")) {
                String op = toks.get(pos++);
                l = new Bin(op, l, unary());
            }
            return l;
        }

        Expr unary() {
            if (accept("-")) {
                return new Bin("-", new Lit(BigDecimal.ZERO), unary());
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("unexpected end of expression " + toks);
            }
            pos++;
            if (t.startsWith("'")) {
                return new Lit(t.substring(1));
            }
            if (isNumber(t)) {
                return new Lit(new BigDecimal(t));
            }
            if (t.equals("?")) {
                return new Lit(param < params.length ? params[param++] : null);
            }
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.equalsIgnoreCase("null")) {
                return new Lit(null);
            }
            if (t.equalsIgnoreCase("true")) {
                return new Lit(Boolean.TRUE);
            }
            if (t.equalsIgnoreCase("false")) {
                return new Lit(Boolean.FALSE);
            }
            if (t.equalsIgnoreCase("case")) {
                Expr subject = is("when") ? null : expr();
                List<Expr[]> whens = new ArrayList<>();
                Expr other = new Lit(null);
                while (accept("when")) {
                    Expr c = expr();
                    expect("then");
                    whens.add(new Expr[]{subject == null ? c : new Bin("=", subject, c), expr()});
                }
                if (accept("else")) {
                    other = expr();
                }
                expect("end");
                return new Case(whens, other);
            }
            if (isIdent(t)) {
                if (is("(")) {
                    pos++;
                    List<Expr> args = new ArrayList<>();
                    if (!is(")")) {
                        args.add(expr());
                        while (accept(",")) {
                            args.add(expr());
                        }
                    }
                    expect(")");
                    return new Fn(t.toLowerCase(Locale.ROOT), args);
                }
                return new Name(t);
            }
            throw new IllegalArgumentException("unexpected token " + t + " in " + toks);
        }
    }

    // ---- nodes ----

    static class Lit extends Expr {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }

        public Object eval(Function<String, Object> vars) {
            return v;
        }
    }

    static class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        public Object eval(Function<String, Object> vars) {
            return vars.apply(name);
        }

        public void names(List<String> out) {
            out.add(name);
        }
    }

    static class Un extends Expr {
        final String op;
        final Expr e;

        Un(String op, Expr e) {
            this.op = op;
            this.e = e;
        }

        public Object eval(Function<String, Object> vars) {
            Object v = e.eval(vars);
            switch (op) {
                case "not":
                    return !truth(v);
                case "isnull":
                    return v == null;
                default:
                    return v != null;
            }
        }

        public void names(List<String> out) {
            e.names(out);
        }
    }

    static class Bin extends Expr {
        final String op;
        final Expr l;
        final Expr r;

        Bin(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        public Object eval(Function<String, Object> vars) {
            if (op.equals("and")) {
                return truth(l.eval(vars)) && truth(r.eval(vars));
            }
            if (op.equals("or")) {
                return truth(l.eval(vars)) || truth(r.eval(vars));
            }
            Object a = l.eval(vars);
            Object b = r.eval(vars);
            // A comparison with a null side gives false rather than SQL's unknown, so "not" over
            // it gives true where SQL would drop the row.
            switch (op) {
                case "=":
                case "==":
                    return a != null && b != null && compare(a, b) == 0;
                case "!=":
                case "<>":
                    return a != null && b != null && compare(a, b) != 0;
                case ">":
                    return a != null && b != null && compare(a, b) > 0;
                case ">=":
                    return a != null && b != null && compare(a, b) >= 0;
                case "<":
                    return a != null && b != null && compare(a, b) < 0;
                case "<=":
                    return a != null && b != null && compare(a, b) <= 0;
                case "like":
                    return a != null && b != null && like(str(a), str(b));
                // "||" reads null as an empty string, so 'a' || null gives "a", whereas standard
                // SQL gives null.
                case "||":
                    return str(a) + str(b);
                default:
                    break;
            }
            if (op.equals("+") && (a instanceof String || b instanceof String) && !(isNum(a) && isNum(b))) {
                return str(a) + str(b);
            }
            if (a == null || b == null) {
                return null;
            }
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            switch (op) {
                case "+":
                    return x.add(y);
                case "-":
                    return x.subtract(y);
                case "*":
                    return x.multiply(y);
                case "/":
                    // Division by zero gives null here, whereas standard SQL raises an error.
                    if (y.signum() == 0) {
                        return null;
                    }
                    return tidy(x.divide(y, 10, RoundingMode.HALF_UP));
                default:
                    return x.remainder(y);
            }
        }

        public void names(List<String> out) {
            l.names(out);
            r.names(out);
        }
    }

    static class In extends Expr {
        final Expr e;
        final List<Expr> items;

        In(Expr e, List<Expr> items) {
            this.e = e;
            this.items = items;
        }

        public Object eval(Function<String, Object> vars) {
            Object v = e.eval(vars);
            // A null value is never found and null items are skipped, so "x not in (1, null)" is
            // true here where SQL gives unknown.
            if (v == null) {
                return false;
            }
            for (Expr i : items) {
                Object w = i.eval(vars);
                for (Object x : flatten(w)) {
                    if (x != null && compare(v, x) == 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void names(List<String> out) {
            e.names(out);
            for (Expr i : items) {
                i.names(out);
            }
        }
    }

    static class Case extends Expr {
        final List<Expr[]> whens;
        final Expr other;

        Case(List<Expr[]> whens, Expr other) {
            this.whens = whens;
            this.other = other;
        }

        public Object eval(Function<String, Object> vars) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(vars))) {
                    return w[1].eval(vars);
                }
            }
            return other.eval(vars);
        }

        public void names(List<String> out) {
            for (Expr[] w : whens) {
                w[0].names(out);
                w[1].names(out);
            }
            other.names(out);
        }
    }

    static class Fn extends Expr {
        final String name;
        final List<Expr> args;

        Fn(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        public Object eval(Function<String, Object> vars) {
            if ("dateadd".equals(name)) {
                // DATEADD(unit, n, date): the unit is a word, not a field
                Object n = args.get(1).eval(vars);
                Object d = args.get(2).eval(vars);
                if (n == null || !(d instanceof Date)) {
                    return null;
                }
                String unit = ((Name) args.get(0)).name.toLowerCase(Locale.ROOT);
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime((Date) d);
                c.add("year".equals(unit) ? java.util.Calendar.YEAR : "month".equals(unit) ? java.util.Calendar.MONTH
                        : "hour".equals(unit) ? java.util.Calendar.HOUR_OF_DAY : "minute".equals(unit) ? java.util.Calendar.MINUTE
                        : java.util.Calendar.DAY_OF_MONTH, num(n).intValue());
                return c.getTime();
            }
            List<Object> a = new ArrayList<>();
            for (Expr e : args) {
                a.add(e.eval(vars));
            }
            switch (name) {
                case "now":
                    return new Date();
                case "to_char":
                    if (a.get(0) instanceof Date) {
                        String f = a.size() > 1 ? str(a.get(1)) : "yyyy-MM-dd";
                        f = f.replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH").replace("MI", "mm")
                                .replace("SS", "ss");
                        return new SimpleDateFormat(f).format((Date) a.get(0));
                    }
                    return a.get(0) == null ? null : str(a.get(0));
                case "year":
                case "month":
                case "day":
                    if (!(a.get(0) instanceof Date)) {
                        return null;
                    }
                    String f = name.equals("year") ? "yyyy" : name.equals("month") ? "MM" : "dd";
                    return Integer.valueOf(new SimpleDateFormat(f).format((Date) a.get(0)));
                case "isnull":
                case "ifnull":
                case "coalesce":
                case "nvl":
                    for (Object o : a) {
                        if (o != null) {
                            return o;
                        }
                    }
                    return null;
                case "concat":
                    StringBuilder sb = new StringBuilder();
                    for (Object o : a) {
                        sb.append(str(o));
                    }
                    return sb.toString();
                case "abs":
                    return a.get(0) == null ? null : num(a.get(0)).abs();
                case "round":
                    return a.get(0) == null ? null
                            : num(a.get(0)).setScale(a.size() > 1 ? num(a.get(1)).intValue() : 0, RoundingMode.HALF_UP);
                case "upper":
                    return a.get(0) == null ? null : str(a.get(0)).toUpperCase();
                case "lower":
                    return a.get(0) == null ? null : str(a.get(0)).toLowerCase();
                case "substr":
                case "substring":
                    if (a.get(0) == null) {
                        return null;
                    }
                    String s = str(a.get(0));
                    int from = Math.max(0, num(a.get(1)).intValue() - 1);
                    int to = a.size() > 2 ? Math.min(s.length(), from + num(a.get(2)).intValue()) : s.length();
                    return from >= s.length() ? "" : s.substring(from, to);
                default:
                    throw new IllegalArgumentException("function not supported: " + name);
            }
        }

        public void names(List<String> out) {
            for (int i = "dateadd".equals(name) ? 1 : 0; i < args.size(); i++) {
                args.get(i).names(out);
            }
        }
    }

    // ---- value helpers (shared with QFilter and DataSet) ----

    /** Drops trailing zeros of a computed decimal without going to exponent form. */
    public static BigDecimal tidy(BigDecimal d) {
        BigDecimal s = d.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }

    public static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static boolean isNum(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.matches("-?\\d+(\\.\\d+)?");
        }
        return false;
    }

    public static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return num(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static String str(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return str(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** Plain value for comparisons: basedata -> its id, locale strings -> text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v != null && !(v instanceof Number) && !(v instanceof String) && !(v instanceof Boolean)
                && !(v instanceof Date) && !(v instanceof Character)) {
            return v.toString();
        }
        return v;
    }

    private static Date parseDate(String s) {
        String[] fs = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String f : fs) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f);
                df.setLenient(false);
                return df.parse(s.trim());
            } catch (Exception ignore) {
                // try the next
            }
        }
        return null;
    }

    /** Loose comparison in the way a database coerces values; null counts as 0 / "" / false. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : a == null ? null : parseDate(str(a));
            Date y = b instanceof Date ? (Date) b : b == null ? null : parseDate(str(b));
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x.compareTo(y);
        }
        if ((a == null || isNum(a)) && (b == null || isNum(b)) && (a instanceof Number || b instanceof Number
                || a == null || b == null)) {
            return num(a).compareTo(num(b));
        }
        if (a instanceof Number && isNum(b) || b instanceof Number && isNum(a)) {
            return num(a).compareTo(num(b));
        }
        return str(a).compareTo(str(b));
    }

    public static boolean like(String s, String pattern) {
        // There is no ESCAPE clause: every '%' and '_' in the pattern is a wildcard.
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(s).matches();
    }

    /** Values of an "in" operand: collections and arrays are spread out. */
    public static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }
}
