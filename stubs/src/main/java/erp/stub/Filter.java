// Part of the ERP stand-in: parses and evaluates the SQL-like FilterString and OrderString of a
// bill query (= <> != > < >= <=, like, not like, in, not in, is null, is not null, and, or, not,
// parentheses, 'quoted' text with '', numbers and {ts'yyyy-MM-dd HH:mm:ss'}).
package erp.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

final class Filter {
    /** One row of a query: a column's value; a reference gives its id, or else its number. */
    interface Row {
        Object get(String key, boolean byId);
    }

    /** A condition over a row. */
    interface Node {
        boolean test(Row row);
    }

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\{ts\\s*'[^']*'\\}|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?(?![\\w.])|[\\w.$#]+|<>|!=|>=|<=|[=<>(),])",
            Pattern.CASE_INSENSITIVE);

    private final List<String> tokens = new ArrayList<>();
    private final Set<String> keys;
    private int at;

    private Filter(String text, Set<String> keys) {
        this.keys = keys;
        java.util.regex.Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("FilterString: cannot read '" + text.substring(end) + "'");
        }
    }

    /** The condition of the text, or null for a blank one; the column keys it uses go into keys. */
    static Node parse(String text, Set<String> keys) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Filter f = new Filter(text, keys);
        Node node = f.or();
        if (f.at < f.tokens.size()) {
            throw new IllegalArgumentException("FilterString: unexpected '" + f.tokens.get(f.at) + "'");
        }
        return node;
    }

    private String peek() {
        return at < tokens.size() ? tokens.get(at) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            at++;
            return true;
        }
        return false;
    }

    private String next() {
        if (at >= tokens.size()) {
            throw new IllegalArgumentException("FilterString: incomplete condition");
        }
        return tokens.get(at++);
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("FilterString: '" + word + "' expected before '" + peek() + "'");
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left, b = and();
            left = row -> a.test(row) || b.test(row);
        }
        return left;
    }

    private Node and() {
        Node left = factor();
        while (accept("and")) {
            Node a = left, b = factor();
            left = row -> a.test(row) && b.test(row);
        }
        return left;
    }

    private Node factor() {
        if (accept("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (accept("not")) {
            Node inner = factor();
            return row -> !inner.test(row);
        }
        String key = next();
        keys.add(key);
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return row -> {
                Object v = row.get(key, false);
                return (v == null || v.toString().isEmpty()) != not;
            };
        }
        boolean not = accept("not");
        if (accept("like")) {
            Object pattern = literal(next());
            Pattern regex = Pattern.compile(Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return row -> {
                Object v = row.get(key, false);
                return v != null && regex.matcher(v.toString()).matches() != not;
            };
        }
        if (accept("in")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            expect(")");
            return row -> {
                for (Object value : values) {
                    if (compare(row, key, value) == 0) {
                        return !not;
                    }
                }
                return not && row.get(key, false) != null;
            };
        }
        String op = next();
        Object value = literal(next());
        return row -> {
            Integer c = compare(row, key, value);
            if (c == null) {
                return false;
            }
            switch (op) {
                case "=":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case ">=":
                    return c >= 0;
                case "<=":
                    return c <= 0;
                default:
                    throw new IllegalArgumentException("FilterString: unknown operator '" + op + "'");
            }
        };
    }

    private static Object literal(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.toLowerCase().startsWith("{ts")) {
            return token.substring(token.indexOf('\'') + 1, token.lastIndexOf('\''));
        }
        return number(token) != null ? number(token) : token;
    }

    private static Integer compare(Row row, String key, Object value) {
        boolean text = value instanceof String && number(value) == null;
        Object cell = row.get(key, !text);
        return cell == null ? null : compareValues(cell, value);
    }

    /** Numbers (and booleans as 1/0) by value, dates padded to a time, other text without case. */
    static int compareValues(Object a, Object b) {
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        String s = a.toString().replace('T', ' '), t = b.toString().replace('T', ' ');
        if (s.matches("\\d{4}-\\d{2}-\\d{2}") && t.length() == 19) {
            s += " 00:00:00";
        }
        return s.compareToIgnoreCase(t);
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** OrderString: "key [asc|desc], ..."; nulls first. */
    static Comparator<Row> order(String text, Set<String> keys) {
        Comparator<Row> result = (a, b) -> 0;
        if (text == null) {
            return result;
        }
        for (String part : text.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            keys.add(words[0]);
            Comparator<Row> one = (a, b) -> {
                Object x = a.get(words[0], true), y = b.get(words[0], true);
                return x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1) : compareValues(x, y);
            };
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }
}
