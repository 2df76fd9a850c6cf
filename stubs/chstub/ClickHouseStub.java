/*
 * Answers ClickHouse's HTTP protocol from one in-process map of tables, running each statement
 * under a single lock and parsing only the statement shapes listed above, whereas ClickHouse runs
 * queries concurrently and parses full SQL.
 */
package chstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * ClickHouseStub: a small in-memory stand-in for ClickHouse's HTTP interface, so golog's ClickHouse backend
 * (clickhouse-jdbc 0.3.1) can run where no ClickHouse 21+ is at hand. It is NOT ClickHouse: it does only what
 * that backend sends, for real (no canned answers): {@code select timezone(), version()}, {@code SET},
 * {@code CREATE DATABASE}, {@code CREATE TABLE} (types String, Int64, UInt64, DateTime, Array(String),
 * Map(String, String), Nullable(...)), {@code INSERT ... FORMAT TabSeparated}, and
 * {@code SELECT *|cols|count(..) FROM t [WHERE ..] [ORDER BY ..] [LIMIT [offset,] n]} with and, =, <, >, <=, >=,
 * in (..), hasAny, hasAll, isNull and col['key'], answering TabSeparatedWithNamesAndTypes.
 * Responses are never compressed: clients set compress=false. Tables live only as long as the process.
 * <p>
 * Start: {@code java stubs/chstub/ClickHouseStub.java 8123 src/main/resources/clickhouse-schema.sql}
 * (port, then scripts of ;-separated statements to apply); in-process: {@link #start(int, String...)}.
 */
public final class ClickHouseStub {

    /** golog writes DateTime text in GMT+8 (BasePO), so that is the zone this server reports */
    static final String TIMEZONE = "Asia/Shanghai";

    static final String VERSION = "21.8.0-stub";

    record Tok(char kind, String text, int pos, int end) {
    }

    record Column(String name, String type) {
    }

    record Table(List<Column> columns, List<Object[]> rows) {
        int index(String name) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).name().equals(name)) {
                    return i;
                }
            }
            throw new IllegalArgumentException("Missing column " + name);
        }
    }

    interface Expr {
        Object eval(Object[] row);
    }

    private final Map<String, Table> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java stubs/chstub/ClickHouseStub.java <port> [schema.sql ...]");
            return;
        }
        String[] scripts = new String[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            scripts[i - 1] = Files.readString(Path.of(args[i]));
        }
        HttpServer server = start(Integer.parseInt(args[0]), scripts);
        System.out.println("ClickHouseStub (a stand-in, not ClickHouse) on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** 在127.0.0.1的port(0为任一空闲端口)上启动, 先执行给定的脚本(如建表语句) */
    public static HttpServer start(int port, String... scripts) throws IOException {
        ClickHouseStub stub = new ClickHouseStub();
        for (String script : scripts) {
            for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    stub.execute(sql, "default");
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        // Only the compress and database URL parameters are read: user and password are never
        // checked and a statement sent in the query parameter is ignored, whereas ClickHouse
        // authenticates each request and runs the query parameter followed by the body.
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            params.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String out;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            // Any compress value other than 0 is refused here, while ClickHouse answers compress=1
            // with its own compressed block format.
            if (!"0".equals(params.getOrDefault("compress", "0"))) {
                throw new IllegalArgumentException("compressed responses are not supported: set compress=false");
            }
            out = execute(body, params.getOrDefault("database", "default"));
        } catch (RuntimeException e) {
            status = 500;
            // Every failure, including a missing table or an unknown column, carries the same code
            // 62 here, whereas ClickHouse gives each kind of error its own code.
            out = "Code: 62, e.displayText() = DB::Exception: "
                    + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString()) + " (ClickHouseStub, not ClickHouse)\n";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    synchronized String execute(String sql, String database) {
        String head = sql.strip().split("\\s+", 2)[0].toLowerCase();
        if (head.equals("insert")) {
            return insert(sql, lex(sql.strip().lines().findFirst().orElse("")), database);
        }
        List<Tok> t = lex(sql);
        // SET and CREATE DATABASE change nothing: settings are dropped and a database is only a
        // prefix of table names, so tables can be made in a database that was never created, which
        // ClickHouse refuses.
        if (head.equals("set") || head.equals("create") && t.get(1).text().equalsIgnoreCase("database")) {
            return "";
        } else if (head.equals("create") && t.get(1).text().equalsIgnoreCase("table")) {
            return create(sql, t, database);
        } else if (head.equals("select")) {
            return select(sql, t, database);
        }
        throw new IllegalArgumentException("Syntax error: statement not supported: " + sql);
    }

    private String create(String sql, List<Tok> t, String database) {
        boolean ifNotExists = t.get(2).text().equalsIgnoreCase("if");
        String name = qualify(t.get(ifNotExists ? 5 : 2).text(), database);
        if (tables.containsKey(name)) {
            if (ifNotExists) {
                return "";
            }
            throw new IllegalArgumentException("Table " + name + " already exists");
        }
        List<Column> columns = new ArrayList<>();
        int open = sql.indexOf('('), depth = 0, from = open + 1;
        for (int i = open; i < sql.length() && from > 0; i++) {
            char c = sql.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth == 1 && c == ',' || depth == 0) {
                // Everything after a column's name is taken as its type, so DEFAULT, CODEC or
                // COMMENT clauses fail as unknown types, and ENGINE, ORDER BY and SETTINGS after
                // the column list are never read, whereas ClickHouse accepts and applies them.
                String def = sql.substring(from, i).trim();
                int sp = def.indexOf(' ');
                String type = def.substring(sp + 1).trim().replaceAll("\\s*,\\s*", ", ");
                defaultOf(type);
                columns.add(new Column(def.substring(0, sp).replace("`", ""), type));
                from = depth == 0 ? -1 : i + 1;
            }
        }
        tables.put(name, new Table(columns, new ArrayList<>()));
        return "";
    }

    private String insert(String sql, List<Tok> t, String database) {
        Table table = table(t.get(2).text(), database);
        List<Integer> cols = new ArrayList<>();
        int i = 3;
        if (t.get(i).text().equals("(")) {
            for (i++; !t.get(i).text().equals(")"); i++) {
                if (!t.get(i).text().equals(",")) {
                    cols.add(table.index(t.get(i).text()));
                }
            }
            i++;
        } else {
            for (int c = 0; c < table.columns().size(); c++) {
                cols.add(c);
            }
        }
        if (!t.get(i).text().equalsIgnoreCase("format") || !t.get(i + 1).text().equals("TabSeparated")) {
            throw new IllegalArgumentException("only INSERT ... FORMAT TabSeparated is supported");
        }
        List<Object[]> rows = new ArrayList<>();
        for (String line : sql.substring(sql.indexOf('\n') + 1).split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            String[] fields = line.split("\t", -1);
            if (fields.length != cols.size()) {
                throw new IllegalArgumentException("Cannot parse input: expected " + cols.size() + " fields: " + line);
            }
            Object[] row = new Object[table.columns().size()];
            for (int c = 0; c < row.length; c++) {
                row[c] = defaultOf(table.columns().get(c).type());
            }
            for (int f = 0; f < fields.length; f++) {
                row[cols.get(f)] = parse(table.columns().get(cols.get(f)).type(), fields[f]);
            }
            rows.add(row);
        }
        table.rows().addAll(rows);
        return "";
    }

    private String select(String sql, List<Tok> t, String database) {
        Parser p = new Parser(sql, t);
        p.i = 1;
        while (p.i < t.size() && !p.isWord("from") && !p.isWord("format")) {
            p.i++;
        }
        int itemsEnd = p.i;
        p.table = p.accept("from") ? table(t.get(p.i++).text(), database) : null;
        Expr where = p.accept("where") ? p.and() : r -> 1L;
        Comparator<Object[]> order = (a, b) -> 0;
        if (p.accept("order")) {
            p.expect("by");
            do {
                Expr key = p.and();
                // A comparison involving NULL counts as equal, so NULLs keep no fixed place in the
                // order, whereas ClickHouse puts them last by default.
                Comparator<Object[]> c = (a, b) -> Objects.requireNonNullElse(compare(key.eval(a), key.eval(b)), 0);
                order = order.thenComparing(p.accept("desc") ? c.reversed() : c);
                p.accept("asc");
            } while (p.accept(","));
        }
        long offset = 0, limit = Long.MAX_VALUE;
        // Only LIMIT n and LIMIT offset, n are read; LIMIT n OFFSET m reaches the syntax error
        // below, though ClickHouse accepts it.
        if (p.accept("limit")) {
            limit = Long.parseLong(t.get(p.i++).text());
            if (p.accept(",")) {
                offset = limit;
                limit = Long.parseLong(t.get(p.i++).text());
            }
        }
        if (p.accept("format") && !t.get(p.i++).text().equals("TabSeparatedWithNamesAndTypes")) {
            throw new IllegalArgumentException("only FORMAT TabSeparatedWithNamesAndTypes is supported");
        }
        if (p.i < t.size()) {
            throw new IllegalArgumentException("Syntax error at: " + sql.substring(t.get(p.i).pos()));
        }
        // 选出的列: 名称、类型、取值; count(..)是聚合, 只能单独出现
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        List<Expr> items = new ArrayList<>();
        int counts = 0;
        for (p.i = 1; p.i < itemsEnd; ) {
            if (p.accept("*")) {
                for (int c = 0; c < p.table.columns().size(); c++) {
                    int col = c;
                    names.add(p.table.columns().get(c).name());
                    types.add(p.table.columns().get(c).type());
                    items.add(r -> r[col]);
                }
            } else {
                int start = p.i;
                Tok first = t.get(start);
                boolean count = p.isWord("count");
                Expr e = p.and();
                String text = sql.substring(first.pos(), t.get(p.i - 1).end());
                names.add(p.accept("as") ? t.get(p.i++).text() : text);
                boolean column = p.i == start + 1 && "wi".indexOf(first.kind()) >= 0 && p.table != null;
                // Any expression other than a bare column or count(..) is declared String, so
                // isNull(x) yields 1 or 0 under a String header, while ClickHouse reports the real
                // type, UInt8 for isNull.
                types.add(count ? "UInt64" : column ? p.table.columns().get(p.table.index(first.text())).type() : "String");
                items.add(count ? r -> r[0] : e);
                counts += count ? 1 : 0;
            }
            if (p.i < itemsEnd) {
                p.expect(",");
            }
        }
        if (counts > 0 && counts < items.size()) {
            throw new IllegalArgumentException("Column is not under aggregate function: " + sql);
        }
        // 行: 过滤、排序(排序相同者新插入的在前, ClickHouse未定其序)、聚合、分页
        List<Object[]> rows = new ArrayList<>(p.table == null ? Collections.singletonList(new Object[0]) : p.table.rows());
        Collections.reverse(rows);
        rows.removeIf(r -> !truth(where.eval(r)));
        rows.sort(order);
        if (counts > 0) {
            rows = Collections.singletonList(new Object[]{(long) rows.size()});
        }
        rows = rows.subList((int) Math.min(offset, rows.size()), (int) Math.min(offset + limit, rows.size()));
        // The names and types lines are written even when the statement has no FORMAT clause,
        // whereas ClickHouse's HTTP default is plain TabSeparated without them.
        StringBuilder sb = new StringBuilder(String.join("\t", names)).append('\n').append(String.join("\t", types)).append('\n');
        for (Object[] r : rows) {
            sb.append(items.stream().map(e -> format(e.eval(r))).collect(Collectors.joining("\t"))).append('\n');
        }
        return sb.toString();
    }

    private Table table(String name, String database) {
        Table table = tables.get(qualify(name, database));
        if (table == null) {
            throw new IllegalArgumentException("Table " + qualify(name, database) + " doesn't exist");
        }
        return table;
    }

    private static String qualify(String name, String database) {
        return name.contains(".") ? name : database + "." + name;
    }

    private static Object defaultOf(String type) {
        if (type.startsWith("Nullable(")) {
            defaultOf(type.substring(9, type.length() - 1));
            return null;
        }
        switch (type) {
            case "String":
                return "";
            case "Int64":
            case "UInt64":
                return 0L;
            case "DateTime":
                return "1970-01-01 08:00:00";
            case "Array(String)":
                return List.of();
            case "Map(String, String)":
                return Map.of();
            default:
                throw new IllegalArgumentException("Unknown data type " + type);
        }
    }

    /** 一个TabSeparated字段按列类型解析 */
    private static Object parse(String type, String field) {
        if (field.equals("\\N")) {
            return defaultOf(type);
        } else if (type.startsWith("Nullable(")) {
            return parse(type.substring(9, type.length() - 1), field);
        } else if (type.startsWith("Array(") || type.startsWith("Map(")) {
            Object v = new Parser(field, lex(field)).primary().eval(null);
            if (!(v instanceof List || v instanceof Map) || type.startsWith("Array") != v instanceof List) {
                throw new IllegalArgumentException("Cannot parse input: " + type + " from " + field);
            }
            return v;
        }
        StringBuilder sb = new StringBuilder();
        unquote(field, -1, '\0', sb);
        String v = sb.toString();
        // DateTime accepts only the YYYY-MM-DD hh:mm:ss text form, while ClickHouse also reads a
        // Unix timestamp in that field.
        if (type.endsWith("Int64") && !v.matches("-?\\d+") || type.equals("DateTime") && !v.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) {
            throw new IllegalArgumentException("Cannot parse input: " + type + " from " + field);
        }
        // Int64 and UInt64 are both held in a long, so a UInt64 above 9223372036854775807 fails to
        // parse here, though ClickHouse stores values up to 2^64 - 1.
        return type.endsWith("Int64") ? (Object) Long.parseLong(v) : v;
    }

    /** 值写为TabSeparated字段 */
    private static String format(Object v) {
        if (v == null) {
            return "\\N";
        } else if (v instanceof List) {
            return ((List<?>) v).stream().map(ClickHouseStub::quote).collect(Collectors.joining(",", "[", "]"));
        } else if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return v instanceof String ? escape((String) v) : String.valueOf(v);
    }

    private static String quote(Object v) {
        return v == null ? "NULL" : v instanceof String ? "'" + escape((String) v) + "'" : String.valueOf(v);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\t", "\\t").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\0", "\\0").replace("\b", "\\b").replace("\f", "\\f");
    }

    /** 读到引号quote为止(带反斜杠转义), 返回引号之后的位置 */
    private static int unquote(String s, int from, char quote, StringBuilder sb) {
        for (int i = from + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                int k = "ntrbf0".indexOf(n);
                sb.append(k >= 0 ? "\n\t\r\b\f\0".charAt(k) : n);
            } else if (c == quote && i + 1 < s.length() && s.charAt(i + 1) == quote) {
                sb.append(quote);
                i++;
            } else if (c == quote) {
                return i + 1;
            } else {
                sb.append(c);
            }
        }
        if (quote == '\0') {
            return s.length();
        }
        throw new IllegalArgumentException("Unterminated quote in: " + s);
    }

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'' || c == '`') {
                StringBuilder sb = new StringBuilder();
                j = unquote(s, i, c, sb);
                out.add(new Tok(c == '`' ? 'i' : 's', sb.toString(), i, j));
            } else if (Character.isLetter(c) || c == '_') {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(new Tok('w', s.substring(i, j), i, j));
            } else if (Character.isDigit(c) || c == '-' && j < s.length() && Character.isDigit(s.charAt(j))) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.add(new Tok('n', s.substring(i, j), i, j));
            } else {
                j = i + 2 <= s.length() && List.of(">=", "<=").contains(s.substring(i, i + 2)) ? i + 2 : i + 1;
                out.add(new Tok('p', s.substring(i, j), i, j));
            }
            i = j;
        }
        return out;
    }

    private static boolean truth(Object v) {
        return v instanceof Number && ((Number) v).doubleValue() != 0;
    }

    /** ClickHouse式比较: 数与串比较时串按数读; 有NULL时无结果(null) */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        } else if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static boolean equal(Object a, Object b) {
        return Objects.equals(compare(a, b), 0);
    }

    private static final class Parser {
        final String sql;
        final List<Tok> t;
        Table table;
        int i;

        Parser(String sql, List<Tok> t) {
            this.sql = sql;
            this.t = t;
        }

        boolean isWord(String w) {
            return i < t.size() && t.get(i).kind() != 's' && t.get(i).kind() != 'i' && t.get(i).text().equalsIgnoreCase(w);
        }

        boolean accept(String w) {
            if (isWord(w)) {
                i++;
                return true;
            }
            return false;
        }

        void expect(String w) {
            if (!accept(w)) {
                throw new IllegalArgumentException("Syntax error: expected " + w + " at: " + (i < t.size() ? sql.substring(t.get(i).pos()) : "end"));
            }
        }

        Expr and() {
            Expr l = compare();
            while (accept("and")) {
                Expr a = l, b = compare();
                l = r -> truth(a.eval(r)) && truth(b.eval(r)) ? 1L : 0L;
            }
            return l;
        }

        Expr compare() {
            Expr l = primary();
            if (accept("in")) {
                expect("(");
                List<Expr> items = list(")");
                return r -> {
                    Object v = l.eval(r);
                    return v == null ? null : items.stream().anyMatch(e -> equal(v, e.eval(r))) ? 1L : 0L;
                };
            }
            String op = i < t.size() && t.get(i).kind() == 'p' ? t.get(i).text() : "";
            if (!List.of("=", "<", ">", "<=", ">=").contains(op)) {
                return l;
            }
            i++;
            Expr rhs = primary();
            return r -> {
                Integer c = ClickHouseStub.compare(l.eval(r), rhs.eval(r));
                return c == null ? null : (op.contains("=") && c == 0 || op.startsWith("<") && c < 0 || op.startsWith(">") && c > 0) ? 1L : 0L;
            };
        }

        List<Expr> list(String close) {
            List<Expr> items = new ArrayList<>();
            while (!accept(close)) {
                items.add(and());
                accept(",");
            }
            return items;
        }

        Expr primary() {
            Tok k = t.get(i++);
            Expr e;
            if (k.kind() == 's') {
                e = r -> k.text();
            } else if (k.kind() == 'n') {
                BigDecimal n = new BigDecimal(k.text());
                e = r -> n;
            } else if (k.text().equals("(")) {
                e = and();
                expect(")");
            } else if (k.text().equals("[")) {
                List<Expr> items = list("]");
                e = r -> items.stream().map(x -> x.eval(r)).collect(Collectors.toList());
            } else if (k.text().equals("{")) {
                List<Expr> pairs = new ArrayList<>();
                while (!accept("}")) {
                    pairs.add(primary());
                    expect(":");
                    pairs.add(primary());
                    accept(",");
                }
                e = r -> {
                    Map<Object, Object> m = new LinkedHashMap<>();
                    for (int p = 0; p < pairs.size(); p += 2) {
                        m.put(pairs.get(p).eval(r), pairs.get(p + 1).eval(r));
                    }
                    return m;
                };
            } else if (k.kind() == 'w' && accept("(")) {
                e = function(k.text().toLowerCase(), list(")"));
            } else if (k.kind() == 'w' && k.text().equalsIgnoreCase("null")) {
                e = r -> null;
            } else if ((k.kind() == 'w' || k.kind() == 'i') && table != null) {
                int col = table.index(k.text());
                e = r -> r[col];
            } else {
                throw new IllegalArgumentException("Syntax error at: " + sql.substring(k.pos()));
            }
            while (accept("[")) {
                Expr base = e, key = and();
                expect("]");
                e = r -> {
                    Object m = base.eval(r);
                    return m instanceof Map ? Objects.requireNonNullElse(((Map<?, ?>) m).get(key.eval(r)), "") : null;
                };
            }
            return e;
        }

        Expr function(String name, List<Expr> args) {
            switch (name) {
                case "timezone":
                    return r -> TIMEZONE;
                case "version":
                    return r -> VERSION;
                case "count":
                    return r -> 1L;
                case "isnull":
                    return r -> args.get(0).eval(r) == null ? 1L : 0L;
                case "hasany":
                case "hasall":
                    return r -> {
                        List<?> in = (List<?>) args.get(0).eval(r), of = (List<?>) args.get(1).eval(r);
                        return (name.equals("hasany") ? of.stream().anyMatch(x -> in.stream().anyMatch(y -> equal(x, y)))
                                : of.stream().allMatch(x -> in.stream().anyMatch(y -> equal(x, y)))) ? 1L : 0L;
                    };
                default:
                    throw new IllegalArgumentException("Unknown function " + name);
            }
        }
    }

}
