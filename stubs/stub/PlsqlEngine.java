/*
 * Stand-in for the application server, not the real one: the PL/SQL side of the gateway
 * stand-in (see GatewayStandIn). It runs AccessPlsql.Invoke commands on an embedded H2
 * database in Oracle mode: SELECT statements, BEGIN ... END; blocks of logical-unit base
 * method calls (<LU>_API.NEW__/MODIFY__/REMOVE__ on table <LU>_TAB), bind assignments
 * (:X := expression) and any other statement, which goes to H2 as the caller wrote it.
 */
package stub;

import ifs.fnd.ap.APException;
import ifs.fnd.ap.DataType;
import ifs.fnd.ap.Record;
import ifs.fnd.ap.RecordAttribute;
import ifs.fnd.ap.RecordCollection;
import ifs.fnd.buffer.*;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the COMMANDS of each invocation against an in-memory H2 database opened in Oracle mode and
 * seeded from demo.sql, all in one transaction that is committed only if no command failed and no
 * decision is pending. Every statement sent to H2 is counted and traced in the Call, and the last
 * one is kept for error replies. Unlike an Oracle server, a BEGIN ... END; block is never run as
 * PL/SQL: its body is split at semicolons outside quotes and each piece is handled alone. Nested
 * blocks, IF or LOOP statements and declarations therefore do not work as they would in Oracle.
 */
final class PlsqlEngine {
    static final String APP = "APP_ERROR", VALIDATION = "VALIDATION_ERROR", DATABASE = "DATABASE_ERROR",
                        SYS = "SYS_ERROR", DECISION = "DECISION";
    private static final String FS = "\u001f", RS = "\u001e", VERSION = "ROWVERSION", ROWID = "_ROWID_";
    private static final Pattern BLOCK = Pattern.compile("(?is)BEGIN\\b(.*)\\bEND\\s*;?");
    private static final Pattern BASE_METHOD = Pattern.compile("(?is)(?:\\w+\\.)?(\\w+)_API\\.(NEW__|MODIFY__|REMOVE__)\\s*\\((.*)\\)");
    private static final Pattern ASSIGN = Pattern.compile("(?s):(\\w+)\\s*:=\\s*(.+)");

    /** An error reply: its CATEGORY, NAME, MESSAGE and, where there is one, EXTRAINFO. */
    static final class Fault extends Exception {
        final String category, name, extraInfo;

        Fault(String category, String name, String message, String extraInfo) {
            super(message);
            this.category = category;
            this.name = name;
            this.extraInfo = extraInfo;
        }
    }

    /** What one request asked for and what it did: counters, trace lines, messages, decisions. */
    static final class Call {
        final boolean interactive;
        final Buffer answers;
        long statements, fetches;
        String lastSql;
        final List<String> trace = new ArrayList<>(), info = new ArrayList<>();
        final List<Item> decisions = new ArrayList<>();
        /** One decision id for all decisions of a request, so that a YES_TO_ALL/NO_TO_ALL answer covers them. */
        final String decisionId = UUID.randomUUID().toString();

        Call(Buffer fndContext) {
            Item mode = fndContext.findItem("INTERACTIVE_MODE"), dec = fndContext.findItem("DECISION");
            interactive = mode != null && "TRUE".equalsIgnoreCase(mode.getString());
            answers = dec == null ? null : dec.getBuffer();
        }

        /** The ANSWER the request gives to the decision with this key, or to all with the key "*" that a YES_TO_ALL/NO_TO_ALL answer sends (item name "id^key"), or null. */
        String answer(String key) {
            for (BufferIterator it = answers == null ? null : answers.iterator(); it != null && it.hasNext();) {
                Item d = it.next();
                if (d.getName() != null && d.getBuffer() != null && Set.of(key, "*").contains(d.getName().substring(d.getName().lastIndexOf('^') + 1)))
                    return d.getBuffer().findItem("ANSWER") == null ? null : d.getBuffer().findItem("ANSWER").getString();
            }
            return null;
        }
    }

    private interface Work {
        void run() throws Fault, SQLException;
    }

    private record Table(String name, Map<String, Integer> types, Map<String, String> defaults, List<String> keys) {}

    private final Connection db;

    PlsqlEngine(String dbName) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:" + dbName + ";MODE=Oracle");
        try (InputStream in = Objects.requireNonNull(PlsqlEngine.class.getResourceAsStream("demo.sql"), "stub/demo.sql")) {
            org.h2.tools.RunScript.execute(db, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        db.setAutoCommit(false);
    }

    synchronized void close() {
        try {
            db.close();
        } catch (SQLException e) {
            // the in-memory database goes away with its last connection either way
        }
    }

    /** Runs the COMMANDS of a PLSQL_INVOCATION record in one transaction, updating them in place. */
    synchronized void invoke(Call call, Record invocation) throws Fault {
        boolean ok = false;
        try {
            RecordAttribute cmds = invocation.find("COMMANDS");
            if (cmds == null || cmds.getDataType() != DataType.ARRAY || cmds.getArray() == null)
                throw new Fault(SYS, "BAD_REQUEST", "The PLSQL_INVOCATION record has no COMMANDS array", null);
            for (Iterator<?> it = cmds.getArray().iterator(); it.hasNext();)
                command(call, (Record)it.next());
            if (!call.decisions.isEmpty())
                throw new Fault(DECISION, "MANUAL_DECISION", "Manual decision needed", null);
            db.commit();
            ok = true;
        } catch (SQLException e) {
            // Database errors carry H2's SQLState and message here. An Oracle server would report
            // ORA- codes and texts instead, so callers that match on ORA- numbers see different
            // values from this engine.
            throw new Fault(DATABASE, "SQL" + e.getSQLState(), e.getMessage(), call.lastSql);
        } catch (APException e) {
            throw new Fault(SYS, "BAD_RECORD", e.getMessage(), null);
        } finally {
            try {
                if (!ok)
                    db.rollback();
            } catch (SQLException e) {
                // nothing more to undo
            }
        }
    }

    private void command(Call call, Record cmd) throws Fault, SQLException, APException {
        String sql = text(cmd, "STATEMENT");
        if (sql == null)
            throw new Fault(SYS, "BAD_REQUEST", "A COMMAND has no STATEMENT", null);
        Buffer binds = new StandardBuffer();
        RecordAttribute bv = cmd.find("BIND_VARIABLES");
        try {
            if (bv != null && bv.hasValue())
                new StandardBufferFormatter().parse(new String(bv.getBinary().getData(), StandardCharsets.UTF_8), binds);
        } catch (Exception e) {
            throw new Fault(SYS, "BAD_REQUEST", "Unreadable BIND_VARIABLES: " + e.getMessage(), null);
        }
        Map<String, Item> vars = new LinkedHashMap<>();
        for (BufferIterator it = binds.iterator(); it.hasNext();) {
            Item item = it.next();
            vars.put(item.getName(), item);
        }
        sql = sql.trim().replaceAll("(?i)&AO\\.", "");
        Matcher block = BLOCK.matcher(sql);
        if (sql.regionMatches(true, 0, "SELECT", 0, 6)) {
            String result = new StandardBufferFormatter().format(query(call, sql, vars, cmd).formatToBuffer());
            cmd.getAttributes().add(new RecordAttribute("RESULT", result.getBytes(StandardCharsets.UTF_8)));
        } else if (block.matches()) {
            for (String s : split(block.group(1), ';'))
                statement(call, s.trim(), vars);
        } else
            plain(call, sql, vars);
        Buffer out = new StandardBuffer();
        for (Item item : vars.values())
            if ("OUT".equals(item.getStatus()) || "IN_OUT".equals(item.getStatus()))
                out.addItem(item);
        if (out.countItems() > 0)
            cmd.getAttributes().add(new RecordAttribute("BIND_VARIABLES", new StandardBufferFormatter().format(out).getBytes(StandardCharsets.UTF_8)));
    }

    /** A SELECT: skips SKIP_ROWS, returns at most MAX_ROWS, only SELECT_COLUMNS when given, typed records. */
    private RecordCollection query(Call call, String sql, Map<String, Item> vars, Record cmd) throws Fault, SQLException {
        long max = number(cmd, "MAX_ROWS"), skip = number(cmd, "SKIP_ROWS");
        String type = text(cmd, "RESULT_RECORD_TYPE"), columns = text(cmd, "SELECT_COLUMNS");
        boolean all = columns == null || columns.isBlank();
        RecordCollection rows = new RecordCollection();
        try (PreparedStatement ps = prepare(call, sql, vars)) {
            if (max > 0)
                ps.setMaxRows((int)Math.min(Integer.MAX_VALUE, skip + max));
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Integer> pick = new ArrayList<>();
                for (int i = 1; all && i <= md.getColumnCount(); i++)
                    pick.add(i);
                for (String c : all ? new String[0] : columns.split(",")) {
                    int i = md.getColumnCount();
                    while (i > 0 && !md.getColumnLabel(i).equalsIgnoreCase(c.trim()))
                        i--;
                    if (i == 0)
                        throw new Fault(VALIDATION, "UNKNOWN_COLUMN", "SELECT_COLUMNS names " + c.trim() + ", which the query does not return", c.trim());
                    pick.add(i);
                }
                for (long n = 0; rs.next(); n++) {
                    call.fetches++;
                    if (n < skip)
                        continue;
                    Record row = type == null ? rows.add() : rows.add(type);
                    for (int i : pick)
                        addTyped(row, md.getColumnLabel(i), md.getColumnType(i), read(rs, i));
                    row.setQueried();
                }
            }
        }
        return rows;
    }

    private void statement(Call call, String s, Map<String, Item> vars) throws Fault, SQLException {
        Matcher m;
        if (s.isEmpty() || s.equalsIgnoreCase("NULL"))
            return;
        if ((m = BASE_METHOD.matcher(s)).matches())
            baseMethod(call, m.group(1).toUpperCase(), m.group(2).toUpperCase(), split(m.group(3), ','), vars);
        else if ((m = ASSIGN.matcher(s)).matches()) {
            Item target = bind(vars, m.group(1));
            // Unlike PL/SQL assignment, the right-hand side runs as an H2 query against DUAL. Only
            // expressions that H2 can evaluate in Oracle mode work here, so calls to database
            // package functions fail unless the seeded schema defines them.
            try (PreparedStatement ps = prepare(call, "SELECT " + m.group(2) + " FROM DUAL", vars); ResultSet rs = ps.executeQuery()) {
                rs.next();
                call.fetches++;
                target.setValue(text(read(rs, 1), target.getType()));
            }
        } else
            plain(call, s, vars);
    }

    private void plain(Call call, String sql, Map<String, Item> vars) throws Fault, SQLException {
        try (PreparedStatement ps = prepare(call, sql, vars)) {
            ps.execute();
        }
    }

    // ---------------------------------------------------------------- logical-unit base methods

    /** (:INFO_, :OBJID, :OBJVERSION[, :ATTR], 'CHECK'|'DO'|'PREPARE') as PlsqlBaseMethodType writes it. */
    private void baseMethod(Call call, String lu, String method, List<String> args, Map<String, Item> vars) throws Fault, SQLException {
        String op = lu + "_API." + method;
        boolean remove = method.equals("REMOVE__");
        if (args.size() != (remove ? 4 : 5))
            throw new Fault(DATABASE, "PLS-00306", "PLS-00306: wrong number or types of arguments in call to '" + op + "'", op);
        Item info = arg(args.get(0), vars), objid = arg(args.get(1), vars), objversion = arg(args.get(2), vars);
        Item attr = remove ? null : arg(args.get(3), vars);
        String action = String.valueOf(arg(args.get(args.size() - 1), vars).getString()).toUpperCase();
        boolean checkIt = action.equals("CHECK"), doIt = action.equals("DO");
        call.trace.add(op + " " + action);
        Table t = table(lu, op);
        info.setValue(null);
        if (method.equals("NEW__")) {
            if (action.equals("PREPARE"))
                attr.setValue(attrText(t, defaults(call, t)));
            else if (checkIt || doIt) {
                Map<String, Object> values = attributes(t, op, attr.getString());
                if (checkIt)
                    check(() -> insert(call, t, values));
                else
                    done(call, op, t, insert(call, t, values), objid, objversion, attr, "inserted");
            }
        } else if (checkIt || doIt) {
            long rowid = lock(call, t, objid.getString(), objversion.getString());
            Map<String, Object> values = remove ? null : attributes(t, op, attr.getString());
            if (checkIt)
                check(() -> { if (remove) delete(call, t, rowid); else update(call, t, rowid, values); });
            else if (!remove) {
                update(call, t, rowid, values);
                done(call, op, t, row(call, t, ROWID + " = ?", rowid), objid, objversion, attr, "updated");
            } else if (decided(call, op, t, rowid)) {
                delete(call, t, rowid);
                call.info.add(op + ": removed the " + t.name() + " row with OBJID " + rowid);
            }
        }
    }

    private Table table(String lu, String op) throws Fault, SQLException {
        Table t = new Table(lu + "_TAB", new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
        DatabaseMetaData md = db.getMetaData();
        try (ResultSet rs = md.getColumns(null, db.getSchema(), t.name().replace("_", md.getSearchStringEscape() + "_"), null)) {
            while (rs.next()) {
                t.types().put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
                if (rs.getString("COLUMN_DEF") != null && !VERSION.equals(rs.getString("COLUMN_NAME")))
                    t.defaults().put(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_DEF"));
            }
        }
        try (ResultSet rs = md.getPrimaryKeys(null, db.getSchema(), t.name())) {
            while (rs.next())
                t.keys().add(rs.getString("COLUMN_NAME"));
        }
        if (!t.types().containsKey(VERSION) || t.keys().isEmpty())
            throw new Fault(DATABASE, "PLS-00201", "PLS-00201: identifier '" + op + "' must be declared (there is no table "
                + t.name() + " with a primary key and a " + VERSION + " column)", op);
        return t;
    }

    /** The ATTR text (name 0x1f value 0x1e ...) as column values of the column types; "" is null. */
    private static Map<String, Object> attributes(Table t, String op, String attr) throws Fault {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String pair : attr == null ? new String[0] : attr.split(RS)) {
            int ix = pair.indexOf(FS);
            String name = (ix < 0 ? pair : pair.substring(0, ix)).trim().toUpperCase(), value = ix < 0 ? "" : pair.substring(ix + 1);
            if (pair.isEmpty())
                continue;
            if (!t.types().containsKey(name) || name.equals(VERSION))
                throw new Fault(VALIDATION, "ITEM_NOT_EXIST", "Attribute " + name + " does not exist in " + op, name);
            values.put(name, value.isEmpty() ? null : convert(name, kind(t.types().get(name)), value));
        }
        return values;
    }

    private static String attrText(Table t, Map<String, Object> row) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : row.entrySet())
            if (e.getValue() != null && t.types().containsKey(e.getKey()) && !e.getKey().equals(VERSION))
                sb.append(e.getKey()).append(FS).append(text(e.getValue(), kind(t.types().get(e.getKey())))).append(RS);
        return sb.toString();
    }

    private void done(Call call, String op, Table t, Map<String, Object> row, Item objid, Item objversion, Item attr, String verb) {
        objid.setValue(text(row.get(ROWID), "T"));
        objversion.setValue(text(row.get(VERSION), "T"));
        attr.setValue(attrText(t, row));
        call.info.add(op + ": " + verb + " the " + t.name() + " row with OBJID " + objid.getString() + ", now OBJVERSION " + objversion.getString());
    }

    private Map<String, Object> defaults(Call call, Table t) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        if (t.defaults().isEmpty())
            return values;
        try (PreparedStatement ps = own(call, "SELECT " + String.join(", ", t.defaults().values()) + " FROM DUAL", null);
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            call.fetches++;
            int i = 1;
            for (String column : t.defaults().keySet())
                values.put(column, read(rs, i++));
        }
        return values;
    }

    private Map<String, Object> insert(Call call, Table t, Map<String, Object> values) throws SQLException {
        String sql = values.isEmpty() ? "INSERT INTO " + q(t.name()) + " DEFAULT VALUES" : "INSERT INTO " + q(t.name()) + " ("
            + String.join(", ", values.keySet().stream().map(PlsqlEngine::q).toList()) + ") VALUES (" + "?, ".repeat(values.size() - 1) + "?)";
        Object[] key = new Object[t.keys().size()];
        try (PreparedStatement ps = own(call, sql, t.keys().toArray(new String[0]), values.values().toArray())) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                for (int i = 0; i < key.length; i++)
                    key[i] = rs.getObject(i + 1);
            }
        }
        return row(call, t, String.join(" AND ", t.keys().stream().map(k -> q(k) + " = ?").toList()), key);
    }

    private void update(Call call, Table t, long rowid, Map<String, Object> values) throws SQLException {
        StringBuilder set = new StringBuilder();
        values.keySet().forEach(column -> set.append(q(column)).append(" = ?, "));
        List<Object> params = new ArrayList<>(values.values());
        params.add(rowid);
        try (PreparedStatement ps = own(call, "UPDATE " + q(t.name()) + " SET " + set + VERSION + " = " + VERSION + " + 1 WHERE " + ROWID + " = ?",
                                        null, params.toArray())) {
            ps.executeUpdate();
        }
    }

    private void delete(Call call, Table t, long rowid) throws SQLException {
        try (PreparedStatement ps = own(call, "DELETE FROM " + q(t.name()) + " WHERE " + ROWID + " = ?", null, rowid)) {
            ps.executeUpdate();
        }
    }

    /** Finds the row of OBJID and checks that OBJVERSION is still its version; returns its row id. */
    private long lock(Call call, Table t, String objid, String objversion) throws Fault, SQLException {
        // OBJID here is the table's numeric H2 _ROWID_ of up to 18 digits, not an Oracle ROWID
        // string. Any other text maps to -1 and is reported as a removed record, so an
        // Oracle-style OBJID taken from a real database never matches a row.
        long rowid = String.valueOf(objid).trim().matches("\\d{1,18}") ? Long.parseLong(objid.trim()) : -1;
        Map<String, Object> row = rowid < 0 ? null : row(call, t, ROWID + " = ?", rowid);
        if (row == null)
            throw new Fault(APP, "RECORD_REMOVED", "The " + t.name() + " row with OBJID " + objid + " does not exist: it may have been removed by another user.", null);
        String current = text(row.get(VERSION), "T");
        if (!current.equals(objversion))
            throw new Fault(APP, "RECORD_MODIFIED", "The " + t.name() + " row with OBJID " + objid + " has been modified by another user (OBJVERSION is "
                + current + ", not " + objversion + "). Refresh it and try again.", null);
        return rowid;
    }

    private Map<String, Object> row(Call call, Table t, String where, Object... params) throws SQLException {
        try (PreparedStatement ps = own(call, "SELECT " + ROWID + ", * FROM " + q(t.name()) + " WHERE " + where, null, params);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next())
                return null;
            call.fetches++;
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.put(rs.getMetaData().getColumnLabel(i), read(rs, i));
            return row;
        }
    }

    /** REMOVE__ with DO asks a YES_NO decision in interactive mode; the default answer is YES. */
    private static boolean decided(Call call, String op, Table t, long rowid) throws Fault {
        String key = op + ":" + rowid, answer = call.interactive ? call.answer(key) : "YES";
        if (answer == null || answer.equals("NOANSWER")) {
            call.decisions.add(new Item(call.decisionId + "^" + key, GatewayStandIn.buffer("MESSAGE", "Do you really want to remove the "
                + t.name() + " row with OBJID " + rowid + "?", "QUESTION", "YES_NO", "ANSWER", "NOANSWER", "DEFAULT_ANSWER", "YES", "CANCEL_ANSWER", "CANCEL")));
            return false;
        }
        if (answer.equals("YES") || answer.equals("YESTOALL"))
            return true;
        throw new Fault(APP, "REMOVE_CANCELLED", op + ": the removal of the " + t.name() + " row with OBJID " + rowid + " was answered " + answer, null);
    }

    /** CHECK: carries the change out inside a savepoint and rolls it back, so only validation stays. */
    private void check(Work work) throws Fault, SQLException {
        Savepoint sp = db.setSavepoint();
        try {
            work.run();
        } finally {
            db.rollback(sp);
        }
    }

    // ---------------------------------------------------------------- statements and values

    /** Prepares caller SQL as given, except that each :NAME becomes a parameter with that bind variable's value. */
    private PreparedStatement prepare(Call call, String sql, Map<String, Item> vars) throws Fault, SQLException {
        List<Object> params = new ArrayList<>();
        StringBuilder jdbc = new StringBuilder();
        for (int i = 0, n = sql.length(); i < n; i++) {
            char c = sql.charAt(i), next = i + 1 < n ? sql.charAt(i + 1) : 0;
            int end = c == '\'' || c == '"' ? sql.indexOf(c, i + 1) : c == '-' && next == '-' ? sql.indexOf('\n', i)
                    : c == '/' && next == '*' ? sql.indexOf("*/", i + 2) + 1 : -2;
            if (end != -2) { // a literal, quoted name or comment goes as it is
                end = end < i ? n - 1 : end;
                jdbc.append(sql, i, end + 1);
                i = end;
            } else if (c == ':' && Character.isJavaIdentifierStart(next) && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$#".indexOf(sql.charAt(j)) >= 0))
                    j++;
                Item item = bind(vars, sql.substring(i + 1, j));
                Object value = convert(item.getName(), item.getType(), item.getString());
                params.add(value);
                jdbc.append(value instanceof BigDecimal ? "CAST(? AS DECFLOAT)" : "?"); // else H2 may take the other operand's type
                i = j - 1;
            } else
                jdbc.append(c);
        }
        return exec(call, sql, jdbc.toString(), null, params.toArray());
    }

    private PreparedStatement own(Call call, String sql, String[] keys, Object... params) throws SQLException {
        return exec(call, sql, sql, keys, params);
    }

    /** Prepares SQL with its parameter values, counting it and tracing it (as shown) as executed. */
    private PreparedStatement exec(Call call, String shown, String sql, String[] keys, Object[] params) throws SQLException {
        call.lastSql = shown;
        call.statements++;
        call.trace.add("SQL: " + shown);
        PreparedStatement ps = keys == null ? db.prepareStatement(sql) : db.prepareStatement(sql, keys);
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return ps;
    }

    private static Item bind(Map<String, Item> vars, String name) throws Fault {
        Item item = vars.containsKey(name) ? vars.get(name)
            : vars.values().stream().filter(v -> name.equalsIgnoreCase(v.getName())).findFirst().orElse(null);
        if (item == null)
            throw new Fault(VALIDATION, "BIND_VARIABLE_MISSING", "The statement names the bind variable :" + name + ", which the request does not supply", name);
        return item;
    }

    /** A base method argument: a bind variable, a quoted literal, NULL or other literal text. */
    private static Item arg(String text, Map<String, Item> vars) throws Fault {
        text = text.trim();
        if (text.startsWith(":"))
            return bind(vars, text.substring(1));
        Item literal = new Item(null);
        literal.setValue(text.equalsIgnoreCase("NULL") ? null : text.length() > 1 && text.startsWith("'") && text.endsWith("'")
            ? text.substring(1, text.length() - 1).replace("''", "'") : text);
        return literal;
    }

    /** Splits at the separator where it stands outside '...' literals. */
    private static List<String> split(String text, char separator) {
        return Arrays.stream(text.split(Pattern.quote(String.valueOf(separator)) + "(?=(?:[^']*'[^']*')*[^']*$)"))
                     .filter(part -> !part.isBlank()).toList();
    }

    private static String q(String identifier) {
        return '"' + identifier + '"';
    }

    /** The buffer type that carries values of a JDBC type: N, DTS, R.B64, B or T. */
    private static String kind(int sqlType) {
        return switch (sqlType) {
            case Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT, Types.DOUBLE, Types.FLOAT, Types.REAL -> "N";
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "DTS";
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> "R.B64";
            case Types.BOOLEAN, Types.BIT -> "B";
            default -> "T";
        };
    }

    private static String mask(String type) {
        return "D".equals(type) ? "yyyy-MM-dd" : "DT".equals(type) ? "HH.mm.ss" : "yyyy-MM-dd-HH.mm.ss";
    }

    /** A buffer or ATTR text as the Java value of its type (T, N, DEC, DTS, R.B64 ...). */
    private static Object convert(String name, String type, String text) throws Fault {
        String t = type == null ? "T" : type;
        try {
            if (text == null)
                return null;
            switch (t) {
                case "N", "DEC", "I", "IK", "IR": return new BigDecimal(text);
                case "DTS", "D", "DT":
                    SimpleDateFormat f = new SimpleDateFormat(mask(t));
                    f.setLenient(false);
                    return new Timestamp(f.parse(text).getTime());
                case "R.B64": return Base64.getMimeDecoder().decode(text);
                case "R.HEX", "R": return HexFormat.of().parseHex(text);
                case "B": return Boolean.valueOf(text);
                default: return text;
            }
        } catch (ParseException | IllegalArgumentException e) {
            throw new Fault(VALIDATION, "INVALID_VALUE", "The value '" + text + "' of " + name + " is not a valid " + t + " value", name);
        }
    }

    /** A Java value as the text of the given buffer type. */
    private static String text(Object v, String type) {
        if (v == null)
            return null;
        if (v instanceof java.util.Date d)
            return new SimpleDateFormat(mask(type)).format(d);
        if (v instanceof byte[] b)
            return "R.HEX".equals(type) || "R".equals(type) ? HexFormat.of().withUpperCase().formatHex(b) : Base64.getEncoder().encodeToString(b);
        if (v instanceof Number)
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        return v instanceof Boolean ? v.toString().toUpperCase() : v.toString();
    }

    private static Object read(ResultSet rs, int i) throws SQLException {
        return switch (kind(rs.getMetaData().getColumnType(i))) {
            case "DTS" -> rs.getTimestamp(i);
            case "R.B64" -> rs.getBytes(i);
            default -> rs.getObject(i) instanceof Clob ? rs.getString(i) : rs.getObject(i);
        };
    }

    /** Adds a result column typed so that RecordAttribute parses it: T, N (DEC past double precision), DTS, R.B64, B. */
    private static void addTyped(Record row, String name, int sqlType, Object v) {
        if (v == null)
            row.add(name, (String)null).setDataType(Map.of("N", DataType.FLOAT, "DTS", DataType.TIMESTAMP, "R.B64", DataType.BINARY,
                                                           "B", DataType.BOOLEAN).getOrDefault(kind(sqlType), DataType.TEXT));
        else if (v instanceof Number n && new BigDecimal(n.toString()).precision() <= 15)
            row.add(name, n.doubleValue());
        else if (v instanceof Number n)
            row.add(name, new BigDecimal(n.toString()));
        else if (v instanceof java.util.Date d)
            row.add(name, new java.util.Date(d.getTime()));
        else if (v instanceof byte[] b)
            row.add(name, b);
        else if (v instanceof Boolean b)
            row.add(name, b.booleanValue());
        else
            row.add(name, v.toString());
    }

    private static String text(Record rec, String name) {
        RecordAttribute ra = rec.find(name);
        return ra == null || !ra.hasValue() ? null : ra.getString();
    }

    private static long number(Record rec, String name) {
        String s = text(rec, name);
        return s == null ? 0 : new BigDecimal(s).longValue();
    }
}
