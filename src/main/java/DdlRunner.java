/*
 * Command-line tool that talks to a database through the OceanBase JDBC driver, either running a
 * SQL script one statement at a time or doing one of several lookup and query jobs picked by the
 * first argument. main checks the argument count for the chosen mode and hands off to one static
 * helper. Each helper loads the driver, opens its own connection, prints tab-separated or tagged
 * lines to stdout and ends the process. Usage, driver and input errors exit with 2 and database
 * errors with 1. The script mode splits text with splitStatements, a character-by-character state
 * machine that uses qCloseFor, and runs each piece on one shared Statement. forceUtf8Stdio runs
 * before anything is printed, so every later line goes out as UTF-8.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * DdlRunner — 把 DDL SQL 文件逐条执行并按行输出结果；另提供 --test、--exists、
 * --errors、--compile、--getddl、--query 等以首参数选择的辅助模式。
 *
 * 用法: java DdlRunner <ddl.sql> <jdbcUrl> <user> <password>
 *
 * 自实现 SQL 语句切分器（处理单/双引号、-- 与块注释、q-quoting）。
 * 逐条 stmt.execute + 捕获 SQLException 记为 [FAIL]，不中断整个脚本。
 *
 * 输出契约（每条语句一行）:
 *   [OK]   <序号>            — 语句执行成功
 *   [FAIL] <序号>: <错误消息> — 语句执行失败
 * 末行汇总: SUMMARY total=<n> success=<n> failed=<n>
 */
public class DdlRunner {

    /**
     * Only args[0] is compared with the mode flags, so a script file literally named like a flag
     * is taken as that mode. Any other first argument falls through to the default script mode at
     * the end.
     */
    public static void main(String[] args) {
        // 最先接管 stdio 为 UTF-8，保证中文输出不受平台默认编码影响。
        forceUtf8Stdio();

        // Exactly four arguments are needed: the flag plus URL, user and password.
        if (args.length >= 1 && "--test".equals(args[0])) {
            if (args.length != 4) {
                System.err.println("Usage: DdlRunner --test <jdbcUrl> <user> <password>");
                System.exit(2);
                // System.exit does not return, so this return is never reached; it only ends the
                // branch for the compiler.
                return;
            }
            testConnection(args[1], args[2], args[3]);
            return;
        }

        if (args.length >= 1 && "--exists".equals(args[0])) {
            // rest counts the arguments after the flag and the three connection arguments, and
            // they must form whole TYPE NAME SCHEMA triples; for example, 10 arguments give rest =
            // 6, which is two triples.
            int rest = args.length - 4;
            // A length of 5 or 6 gives rest 1 or 2, which fails the modulo test, so in practice at
            // least 7 arguments are needed.
            if (args.length < 5 || rest % 3 != 0) {
                System.err.println("Usage: DdlRunner --exists <jdbcUrl> <user> <password> <TYPE NAME SCHEMA> [<TYPE NAME SCHEMA> ...]");
                System.exit(2);
                return;
            }
            // The whole array is passed, and checkExists starts reading triples at index 4.
            checkExists(args[1], args[2], args[3], args);
            return;
        }

        // 从 ALL_ERRORS / USER_ERRORS 读错误行
        if (args.length >= 1 && "--errors".equals(args[0])) {
            // Owner and name are both required here; readErrors itself treats an owner of "-" as
            // none.
            if (args.length != 6) {
                System.err.println("Usage: DdlRunner --errors <jdbcUrl> <user> <password> <owner> <name>");
                System.exit(2);
                return;
            }
            readErrors(args[1], args[2], args[3], args[4], args[5]);
            return;
        }

        // JDBC 执行完整脚本编译 PL/SQL
        if (args.length >= 1 && "--compile".equals(args[0])) {
            // Unlike the other modes, the SQL file comes before the URL, the same order as the
            // default mode.
            if (args.length != 5) {
                System.err.println("Usage: DdlRunner --compile <sqlFile> <jdbcUrl> <user> <password>");
                System.exit(2);
                return;
            }
            compileWhole(args[1], args[2], args[3], args[4]);
            return;
        }

        // 读取现有对象的 DDL 源码
        if (args.length >= 1 && "--getddl".equals(args[0])) {
            // Type, owner and name are all required; getDdl treats an owner of "-" as none.
            if (args.length != 7) {
                System.err.println("Usage: DdlRunner --getddl <jdbcUrl> <user> <password> <type> <owner> <name>");
                System.exit(2);
                return;
            }
            getDdl(args[1], args[2], args[3], args[4], args[5], args[6]);
            return;
        }

        // list-tables — dumps ALL_TABLES (+ table comments), optionally for one owner.
        if (args.length >= 1 && "--list-tables".equals(args[0])) {
            // The owner is optional; when it is absent, null is passed and listTables lists tables
            // for every owner.
            if (args.length < 4 || args.length > 5) {
                System.err.println("Usage: DdlRunner --list-tables <jdbcUrl> <user> <password> [owner]");
                System.exit(2); return;
            }
            listTables(args[1], args[2], args[3], (args.length == 5) ? args[4] : null);
            return;
        }

        // tsequence — dumps the TSEQUENCE table (name, id) in one SELECT.
        if (args.length >= 1 && "--tsequence".equals(args[0])) {
            // Only the connection arguments are taken; the table name is fixed inside
            // listTsequence.
            if (args.length != 4) {
                System.err.println("Usage: DdlRunner --tsequence <jdbcUrl> <user> <password>");
                System.exit(2); return;
            }
            listTsequence(args[1], args[2], args[3]);
            return;
        }

        // columns — dumps ALL_TAB_COLUMNS (+ ALL_COL_COMMENTS) for a
        // single table as `name\ttype\tcomment` per line.
        if (args.length >= 1 && "--columns".equals(args[0])) {
            // Owner and table are uppercased inside listColumns before matching.
            if (args.length != 6) {
                System.err.println("Usage: DdlRunner --columns <jdbcUrl> <user> <password> <owner> <table>");
                System.exit(2); return;
            }
            listColumns(args[1], args[2], args[3], args[4], args[5]);
            return;
        }

        // partitions — dumps partitioning metadata for one table as JSON on
        // one line.
        if (args.length >= 1 && "--partitions".equals(args[0])) {
            // A table with no partition row still succeeds and prints {}.
            if (args.length != 6) {
                System.err.println("Usage: DdlRunner --partitions <jdbcUrl> <user> <password> <owner> <table>");
                System.exit(2); return;
            }
            listPartitions(args[1], args[2], args[3], args[4], args[5]);
            return;
        }

        // partitioned-tables — dumps the set of tables that have partition
        // metadata for one owner (one name per line).
        if (args.length >= 1 && "--partitioned-tables".equals(args[0])) {
            // The owner is required, and listPartitionedTables uppercases it before matching.
            if (args.length != 5) {
                System.err.println("Usage: DdlRunner --partitioned-tables <jdbcUrl> <user> <password> <owner>");
                System.exit(2); return;
            }
            listPartitionedTables(args[1], args[2], args[3], args[4]);
            return;
        }

        // query — 执行参数化 SQL。SQL 与参数从 stdin 读入：
        //   第1行: 参数个数 N（非负整数）
        //   接下来 N 行: 各参数值，字面 \N 代表 SQL NULL
        //   其余所有行: 原样作为 SQL 文本（允许多行）
        // 有结果集时 stdout 输出 [COLS] 表头行与 [ROW] 数据行，否则输出
        // [OK] affected=<n>。单元格内 TAB/CR/LF 替换为空格，NULL → 字面 \N。
        if (args.length >= 1 && "--query".equals(args[0])) {
            // SQL and bind values come from stdin, not from the command line, so they never show
            // up in the process argument list.
            if (args.length != 4) {
                System.err.println("Usage: DdlRunner --query <jdbcUrl> <user> <password>   (SQL 与参数从 stdin 读)");
                System.exit(2);
                return;
            }
            querySql(args[1], args[2], args[3]);
            return;
        }

        // Default script mode: file, URL, user and password, with no flag.
        if (args.length != 4) {
            System.err.println("Usage: DdlRunner <ddl.sql> <jdbcUrl> <user> <password>");
            System.exit(2);
            return;
        }

        String sqlFile = args[0];
        String jdbcUrl = args[1];
        String user = args[2];
        String password = args[3];

        // 加载 OceanBase JDBC 驱动
        try {
            // Loading the driver class by name registers it with DriverManager before
            // getConnection is called.
            Class.forName("com.oceanbase.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage());
            System.exit(2);
            return;
        }

        // 按 UTF-8 读取并切分 SQL 文件
        String sqlText;
        try {
            // The whole file is read into memory and decoded as UTF-8 regardless of the platform
            // charset.
            sqlText = new String(Files.readAllBytes(Paths.get(sqlFile)),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("读取 SQL 文件失败: " + e.getMessage());
            System.exit(2);
            // This return also lets the compiler treat sqlText as definitely assigned below.
            return;
        }
        // Splitting happens before connecting, so a file with only comments still opens a
        // connection and prints SUMMARY total=0.
        List<String> statements = splitStatements(sqlText);

        int success = 0;
        int failed = 0;
        // All statements share one connection and one Statement, so session changes made by an
        // earlier statement apply to later ones.
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             Statement stmt = conn.createStatement()) {
            for (int i = 0; i < statements.size(); i++) {
                // The output numbers statements from 1, matching their order in the file after
                // splitting.
                int index = i + 1;
                try {
                    // 逐条独立 execute + 独立捕获，单条失败不中断整个脚本
                    stmt.execute(statements.get(i));
                    success++;
                    System.out.println("[OK] " + index);
                } catch (SQLException e) {
                    failed++;
                    String msg = e.getMessage();
                    if (msg == null) {
                        // Some exceptions have no message, so toString at least gives the class
                        // name.
                        msg = e.toString();
                    }
                    // 把错误消息中的换行压平，保证一条结果占一行
                    msg = msg.replaceAll("\\r?\\n", " ").trim();
                    System.out.println("[FAIL] " + index + ": " + msg);
                }
            }
        } catch (SQLException e) {
            System.err.println("连接失败: " + e.getMessage());
            System.exit(1);
            return;
        }

        // The summary counts are always consistent: total equals success plus failed, because each
        // statement increments exactly one of them.
        System.out.println("SUMMARY total=" + statements.size()
                + " success=" + success + " failed=" + failed);
        // A single failed statement makes the whole run exit with 1, even when the others
        // succeeded.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** 强制 System.out/err 使用 UTF-8，避免中文输出被平台默认编码打坏。 */
    static void forceUtf8Stdio() {
        // The streams wrap the raw file descriptors and set autoflush to true, so each println is
        // written out before the System.exit calls that follow most output.
        try {
            System.setOut(new java.io.PrintStream(
                new java.io.FileOutputStream(java.io.FileDescriptor.out),
                true, "UTF-8"));
            System.setErr(new java.io.PrintStream(
                new java.io.FileOutputStream(java.io.FileDescriptor.err),
                true, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // 不可能发生：UTF-8 为必备字符集
        }
    }

    /**
     * Reads the count line, then the parameter lines, then the SQL text from stdin, and binds
     * every parameter as a string or as a VARCHAR NULL by position 1..n. It runs the SQL once and
     * prints the first result set or the update count. For example, stdin "2", "abc", a line of
     * backslash-N, then "SELECT * FROM t WHERE a = ? AND b = ?" binds "abc" and NULL.
     */
    static void querySql(String jdbcUrl, String user, String password) {
        try {
            Class.forName("com.oceanbase.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            System.err.println("[FAIL] 驱动加载失败: " + e.getMessage());
            System.exit(2);
            return;
        }

        String sql;
        String[] params;
        try {
            // stdin 按 UTF-8 读入
            java.io.BufferedReader stdin = new java.io.BufferedReader(
                    new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
            // The first line must be present, because it is the parameter count.
            String countLine = stdin.readLine();
            if (countLine == null) {
                System.err.println("[FAIL] stdin 为空，缺少参数个数行");
                System.exit(2);
                return;
            }
            // trim allows spaces around the number; a non-integer is handled by the
            // NumberFormatException catch below.
            int n = Integer.parseInt(countLine.trim());
            if (n < 0) {
                System.err.println("[FAIL] 参数个数不能为负: " + n);
                System.exit(2);
                return;
            }
            // With n = 0, every line after the first is SQL.
            params = new String[n];
            for (int i = 0; i < n; i++) {
                String v = stdin.readLine();
                if (v == null) {
                    System.err.println("[FAIL] 参数个数声明为 " + n
                            + "，实际只有 " + i + " 个");
                    System.exit(2);
                    return;
                }
                // 字面 \N = SQL NULL
                params[i] = "\\N".equals(v) ? null : v;
            }
            StringBuilder sqlBuf = new StringBuilder();
            String line;
            while ((line = stdin.readLine()) != null) {
                // Lines are joined with LF, so CRLF input reaches the database with LF line ends.
                sqlBuf.append(line).append('\n');
            }
            // trim drops blank lines and spaces at both ends of the SQL.
            sql = sqlBuf.toString().trim();
        } catch (IOException e) {
            System.err.println("[FAIL] 读取 stdin 失败: " + e.getMessage());
            System.exit(2);
            return;
        } catch (NumberFormatException e) {
            System.err.println("[FAIL] 参数个数行不是合法整数");
            System.exit(2);
            return;
        }

        // This check runs before connecting, so an empty SQL text never opens a connection.
        if (sql.isEmpty()) {
            System.err.println("[FAIL] SQL 为空");
            System.exit(2);
            return;
        }

        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    // Every NULL is typed as VARCHAR, the same type the non-null values are bound
                    // with through setString.
                    ps.setNull(i + 1, java.sql.Types.VARCHAR);
                } else {
                    ps.setString(i + 1, params[i]);
                }
            }
            // execute returns true when the first result is a result set; only that first result
            // is read.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int cols = meta.getColumnCount();
                    StringBuilder header = new StringBuilder("[COLS]");
                    for (int c = 1; c <= cols; c++) {
                        // getColumnLabel returns the alias when the query gives one, so the header
                        // follows the AS names.
                        header.append('\t').append(meta.getColumnLabel(c));
                    }
                    System.out.println(header);
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder("[ROW]");
                        for (int c = 1; c <= cols; c++) {
                            // Every column is read as a string, so numbers and dates appear in the
                            // driver's string form.
                            String v = rs.getString(c);
                            // For example, a cell "a\tb" prints as "a b", and NULL prints as
                            // backslash-N, so each row has exactly cols tab-separated cells after
                            // [ROW].
                            row.append('\t').append(
                                    v == null ? "\\N"
                                              : v.replace("\t", " ")
                                                 .replace("\r", " ")
                                                 .replace("\n", " "));
                        }
                        System.out.println(row);
                    }
                }
            } else {
                // getUpdateCount gives the number of rows the DML changed.
                System.out.println("[OK] affected=" + ps.getUpdateCount());
            }
        } catch (SQLException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            msg = msg.replaceAll("\\r?\\n", " ").trim();
            // In this mode, failures go to stderr, while testConnection prints its [FAIL] to
            // stdout.
            System.err.println("[FAIL] " + msg);
            System.exit(1);
        }
    }

    /** 连通性探活：加载驱动 + OB JDBC 建连 + SELECT 1。
     *  stdout: [OK] connected in <ms>ms  |  [FAIL] <errmsg>
     *  exit: 0=成功 1=连接失败 2=驱动加载失败 */
    static void testConnection(String jdbcUrl, String user, String password) {
        // Unlike the other modes, a driver failure here is printed to stdout with the [FAIL] tag.
        try {
            Class.forName("com.oceanbase.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            System.out.println("[FAIL] 驱动加载失败: " + e.getMessage());
            System.exit(2);
            return;
        }
        // The timer starts after the driver is loaded, so the reported milliseconds cover
        // connecting and the SELECT only.
        long t0 = System.currentTimeMillis();
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             Statement stmt = conn.createStatement()) {
            // A trivial query shows that the session can really run SQL, not just that a socket
            // opened.
            stmt.execute("SELECT 1 FROM DUAL");
            long ms = System.currentTimeMillis() - t0;
            System.out.println("[OK] connected in " + ms + "ms");
            System.exit(0);
        } catch (SQLException e) {
            String msg = e.getMessage();
            if (msg == null) msg = e.toString();
            msg = msg.replaceAll("\\r?\\n", " ").trim();
            System.out.println("[FAIL] " + msg);
            System.exit(1);
        }
    }

    /** --exists 模式：批量检查 (TYPE NAME SCHEMA) 各自是否已存在。
     *  一次 OB 连接，循环对每项查 ALL_OBJECTS（schema 为 "-" 时查 USER_OBJECTS）；
     *  输出每行 "TYPE NAME SCHEMA EXISTS|MISSING"。 */
    static void checkExists(String jdbcUrl, String user, String password, String[] args) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
            // Triples start at index 4, after the flag and the three connection arguments, and the
            // step is 3; main has already made sure the count divides evenly.
            for (int i = 4; i + 2 < args.length; i += 3) {
                // Type and name are uppercased here, while the schema is uppercased inside
                // objectExists.
                String type = args[i].toUpperCase();
                String name = args[i + 1].toUpperCase();
                String schema = args[i + 2];
                if ("-".equals(schema)) schema = ""; // "-" 表示空 schema
                boolean exists = objectExists(conn, type, name, schema);
                // An empty schema is printed back as "-", so each output line mirrors its input
                // triple; for example "table emp -" gives "TABLE EMP - EXISTS".
                System.out.println(type + " " + name + " "
                        + (schema.isEmpty() ? "-" : schema.toUpperCase())
                        + " " + (exists ? "EXISTS" : "MISSING"));
            }
        } catch (SQLException e) {
            System.err.println("连接失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** list-tables：一次 JDBC 查询 dump 全部表（或指定 owner 下的表）+ 表注释。
     *  stdout: owner\ttable_name\tcomment  exit 0/1/2 */
    static void listTables(String jdbcUrl, String user, String password, String owner) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // An empty owner is treated the same as no owner.
        boolean hasOwner = (owner != null && !owner.isEmpty());
        // The WHERE clause is spliced in only when an owner is given, and it goes before ORDER BY.
        // The LEFT JOIN keeps tables that have no comment row.
        String sql = "SELECT t.owner, t.table_name, c.comments "
                + "FROM all_tables t "
                + "LEFT JOIN all_tab_comments c ON c.owner = t.owner AND c.table_name = t.table_name "
                + (hasOwner ? "WHERE t.owner = ? " : "")
                + "ORDER BY t.owner, t.table_name";
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The owner is uppercased, so lowercase input matches names stored in uppercase.
            if (hasOwner) ps.setString(1, owner.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null becomes an empty string, so every line has exactly two tabs.
                    String o = rs.getString(1) == null ? "" : rs.getString(1);
                    String t = rs.getString(2) == null ? "" : rs.getString(2);
                    String cm = rs.getString(3) == null ? "" : rs.getString(3);
                    System.out.println(o + "\t" + t + "\t" + cm);
                }
            }
        } catch (SQLException e) {
            System.err.println("连接失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** tsequence：一次 SELECT 拉 TSEQUENCE (name, id)。
     *  stdout: name\tid   exit 0/1/2 */
    static void listTsequence(String jdbcUrl, String user, String password) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // There is no filter and no ORDER BY, so rows come out in whatever order the database
        // returns them.
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT name, id FROM TSEQUENCE")) {
            while (rs.next()) {
                String n = rs.getString(1) == null ? "" : rs.getString(1);
                // The id is read as a string and printed as the driver formats it.
                String i = rs.getString(2) == null ? "" : rs.getString(2);
                System.out.println(n + "\t" + i);
            }
        } catch (SQLException e) {
            System.err.println("读取 TSEQUENCE 失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** columns：dump 单表列定义 + 列注释（按 column_id 排序）。
     *  stdout: name\ttype\tcomment  exit 0/1/2 */
    static void listColumns(String jdbcUrl, String user, String password,
                            String owner, String table) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // Comments are joined on owner, table and column together. Ordering by column_id gives the
        // order in which the columns are defined in the table.
        String sql = "SELECT c.column_name, c.data_type, m.comments "
                + "FROM all_tab_columns c "
                + "LEFT JOIN all_col_comments m "
                + "ON m.owner = c.owner AND m.table_name = c.table_name "
                + "AND m.column_name = c.column_name "
                + "WHERE c.owner = ? AND c.table_name = ? "
                + "ORDER BY c.column_id";
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Both inputs are uppercased before matching.
            ps.setString(1, owner.toUpperCase());
            ps.setString(2, table.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A null becomes an empty string, so every line keeps three fields.
                    String n  = rs.getString(1) == null ? "" : rs.getString(1);
                    String dt = rs.getString(2) == null ? "" : rs.getString(2);
                    String cm = rs.getString(3) == null ? "" : rs.getString(3);
                    System.out.println(n + "\t" + dt + "\t" + cm);
                }
            }
        } catch (SQLException e) {
            System.err.println("读取表列失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** partitions：dump 单表分区元数据（分区类型、分区键、顶层分区边界）为一行 JSON；
     *  无分区时输出 {}。exit 0/1/2 */
    static void listPartitions(String jdbcUrl, String user, String password,
                               String owner, String table) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // Three queries share this one connection; the first decides whether the other two run at
        // all.
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
            // These defaults stay in place when no all_part_tables row exists; an empty partType
            // means the table is not partitioned.
            String partType = "", subType = "NONE";
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT partitioning_type, subpartitioning_type "
                    + "FROM all_part_tables WHERE owner = ? AND table_name = ?")) {
                ps.setString(1, owner.toUpperCase());
                ps.setString(2, table.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row is read, since owner and table name pick out one table.
                    if (rs.next()) {
                        partType = rs.getString(1) == null ? "" : rs.getString(1);
                        subType  = rs.getString(2) == null ? "NONE" : rs.getString(2);
                    }
                }
            }
            // A table that is not partitioned prints {} and returns normally, so the exit code is
            // 0.
            if (partType.isEmpty()) {
                System.out.println("{}");
                return;
            }
            // 分区键列（顶层）
            StringBuilder keys = new StringBuilder();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT column_name FROM all_part_key_columns "
                    + "WHERE owner = ? AND name = ? AND object_type = 'TABLE' "
                    + "ORDER BY column_position")) {
                ps.setString(1, owner.toUpperCase());
                ps.setString(2, table.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    boolean first = true;
                    while (rs.next()) {
                        if (!first) keys.append(",");
                        keys.append("\"").append(jsonEsc(rs.getString(1))).append("\"");
                        first = false;
                    }
                }
            }
            // 顶层分区边界（顺序数组）
            StringBuilder parts = new StringBuilder();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT partition_name, high_value, partition_position "
                    + "FROM all_tab_partitions WHERE table_owner = ? "
                    + "AND table_name = ? ORDER BY partition_position")) {
                ps.setString(1, owner.toUpperCase());
                ps.setString(2, table.toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    boolean first = true;
                    while (rs.next()) {
                        if (!first) parts.append(",");
                        String n  = rs.getString(1) == null ? "" : rs.getString(1);
                        String hv = rs.getString(2) == null ? "" : rs.getString(2);
                        // getInt returns 0 for a NULL position.
                        int pos   = rs.getInt(3);
                        parts.append("{\"name\":\"").append(jsonEsc(n))
                             .append("\",\"high_value\":\"").append(jsonEsc(hv))
                             .append("\",\"position\":").append(pos).append("}");
                        first = false;
                    }
                }
            }
            // Output example:
            // {"partitioning_type":"RANGE","subpartitioning_type":"NONE","keys":["ID"],"partitions":[{"name":"P1","high_value":"100","position":1}]}.
            System.out.println("{\"partitioning_type\":\"" + jsonEsc(partType)
                    + "\",\"subpartitioning_type\":\"" + jsonEsc(subType)
                    + "\",\"keys\":[" + keys + "],\"partitions\":[" + parts + "]}");
        } catch (SQLException e) {
            System.err.println("读取分区失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** partitioned-tables：dump owner 下所有带分区定义的表名（一行一个）。exit 0/1/2 */
    static void listPartitionedTables(String jdbcUrl, String user, String password,
                                      String owner) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT table_name FROM all_part_tables "
                     + "WHERE owner = ? ORDER BY table_name")) {
            // The owner is uppercased before matching.
            ps.setString(1, owner.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String t = rs.getString(1);
                    // Null names are skipped, so each printed line is a real table name.
                    if (t != null) System.out.println(t);
                }
            }
        } catch (SQLException e) {
            System.err.println("读取分区表列表失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** JSON 字符串转义（引号/反斜杠/换行）。 */
    static String jsonEsc(String s) {
        // A null input gives an empty string, so callers can pass column values without checking
        // them first.
        if (s == null) return "";
        // The backslash is replaced first, so the backslashes added for quotes are not doubled
        // again; for example a"b\c becomes a\"b\\c. Only these four characters are escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** 读 ALL_ERRORS（owner 为空或 "-" 时读 USER_ERRORS），名称转大写。
     *  stdout: line\tposition\ttext   无报错 → 单行 [NO_ERRORS]  exit 0/1/2 */
    static void readErrors(String jdbcUrl, String user, String password, String owner, String name) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // An owner of "-" or an empty owner switches to user_errors, which needs no owner bind.
        boolean hasOwner = (owner != null && !owner.isEmpty() && !"-".equals(owner));
        String sql = hasOwner
            ? "SELECT line, position, text FROM all_errors WHERE owner = ? AND name = ? ORDER BY sequence"
            : "SELECT line, position, text FROM user_errors WHERE name = ? ORDER BY sequence";
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            if (hasOwner) {
                // The bind order follows the chosen query: owner then name, or just the name.
                ps.setString(1, owner.toUpperCase()); ps.setString(2, name.toUpperCase());
            } else {
                ps.setString(1, name.toUpperCase());
            }
            try (ResultSet rs = ps.executeQuery()) {
                // any tells "no rows" apart from rows that were printed, so an object with no
                // errors still produces one line.
                boolean any = false;
                while (rs.next()) {
                    any = true;
                    // The line and position columns are read with getInt, so a NULL shows as 0;
                    // newlines in the text become spaces, keeping one error per output line.
                    String txt = rs.getString(3) == null ? "" : rs.getString(3).replaceAll("\\r?\\n", " ").trim();
                    System.out.println(rs.getInt(1) + "\t" + rs.getInt(2) + "\t" + txt);
                }
                if (!any) System.out.println("[NO_ERRORS]");
            }
        } catch (SQLException e) {
            System.err.println("连接失败: " + e.getMessage()); System.exit(1); return;
        }
    }

    /** 读 SQL 文件整段送编译器。stdout: [OK] compiled / [FAIL] msg  exit 0/1/2 */
    static void compileWhole(String sqlFile, String jdbcUrl, String user, String password) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        String sqlText;
        try {
            // The file is not split, unlike in the default mode.
            sqlText = new String(Files.readAllBytes(Paths.get(sqlFile)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("读取 SQL 文件失败: " + e.getMessage()); System.exit(2); return;
        }
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             Statement st = conn.createStatement()) {
            // The whole text goes to one execute call, so a PL/SQL unit whose body contains
            // semicolons reaches the server in one piece; splitStatements would cut it at each
            // semicolon.
            st.execute(sqlText);
            System.out.println("[OK] compiled");
            System.exit(0);
        } catch (SQLException e) {
            // The error text is flattened to one line and printed to stdout with exit 1.
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            msg = msg.replaceAll("\\r?\\n", " ").trim();
            System.out.println("[FAIL] " + msg);
            System.exit(1);
        }
    }

    /** DDL 读取走 ALL_SOURCE / USER_SOURCE。
     *  stdout 输出一段 DDL，格式：
     *  [DDL_START]\n<ddl>\n[DDL_END]  → exit 0
     *  [FAIL] <msg>                      → exit 1
     *  exit 2 = 驱动加载失败 */
    static void getDdl(String jdbcUrl, String user, String password,
                       String type, String owner, String name) {
        try { Class.forName("com.oceanbase.jdbc.Driver"); }
        catch (ClassNotFoundException e) {
            System.err.println("驱动加载失败: " + e.getMessage()); System.exit(2); return;
        }
        // 按 type 大写取源码；PACKAGE BODY type="PACKAGE BODY"。
        // 当 owner 为空/"-" 时用 user_source（仅当前 schema），否则用 all_source（任意 schema，
        // 前提 user 具备跨 schema 查询权限）。
        boolean hasOwner = (owner != null && !owner.isEmpty() && !"-".equals(owner));
        // Ordering by line rebuilds the source text in its stored order.
        String selectSql = hasOwner
                ? "SELECT text FROM all_source WHERE owner = ? AND name = ? AND type = ? ORDER BY line"
                : "SELECT text FROM user_source WHERE name = ? AND type = ? ORDER BY line";
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password);
             PreparedStatement ps = conn.prepareStatement(selectSql)) {
            // Owner, name and type are all uppercased, so the type must be given in a form such as
            // "package body" that uppercases to the stored value.
            if (hasOwner) {
                ps.setString(1, owner.toUpperCase());
                ps.setString(2, name.toUpperCase());
                ps.setString(3, type.toUpperCase());
            } else {
                ps.setString(1, name.toUpperCase());
                ps.setString(2, type.toUpperCase());
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    String line = rs.getString(1);
                    // Null text rows are skipped, not printed as "null".
                    if (line == null) continue;
                    sb.append(line);
                    // A newline is added only when the row text does not already end with one, so
                    // rows that carry their own line end are not doubled.
                    if (!line.endsWith("\n") && !line.endsWith("\r")) sb.append("\n");
                }
                String ddl = sb.toString().trim();
                // An empty result, whether the object is missing or has no source, prints [FAIL]
                // to stdout and exits 1.
                if (ddl.isEmpty()) {
                    System.out.println("[FAIL] 对象源码为空或不存在: " + type.toUpperCase() + " " + name.toUpperCase());
                    System.exit(1); return;
                }
                // 源码不以 CREATE 开头时补 "CREATE OR REPLACE " 前缀；
                // 已含 CREATE 关键字则跳过补前缀以免重复。
                // When the text does not start with CREATE, the prefix is added, so "PROCEDURE P
                // IS ..." becomes "CREATE OR REPLACE PROCEDURE P IS ...". Text that already starts
                // with CREATE, in any case, is left as is.
                String wrappedDdl = ddl.toUpperCase().startsWith("CREATE") ? ddl : ("CREATE OR REPLACE " + ddl);
                // The DDL sits between marker lines, so a caller can pull out the text even when
                // it spans many lines.
                System.out.println("[DDL_START]");
                System.out.println(wrappedDdl);
                System.out.println("[DDL_END]");
                System.exit(0);
            }
        } catch (SQLException e) {
            // Connection and query errors go to stderr with exit 1, unlike the stdout [FAIL] used
            // for missing source.
            System.err.println("连接失败: " + e.getMessage());
            System.exit(1);
        }
    }

    /** 查询 ALL_OBJECTS (或 USER_OBJECTS 当 schema 为空时) 判断对象是否已存在。
     *  查询出错时抛出 SQLException。 */
    static boolean objectExists(Connection conn, String type, String name, String schema) throws SQLException {
        // A null or empty schema switches to user_objects, the connecting user's own objects.
        boolean hasSchema = (schema != null && !schema.isEmpty());
        String sql = hasSchema
                ? "SELECT COUNT(*) FROM all_objects WHERE owner = ? AND object_name = ? AND object_type = ?"
                : "SELECT COUNT(*) FROM user_objects WHERE object_name = ? AND object_type = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (hasSchema) {
                // Only the schema is uppercased here; name and type are bound as given, and
                // checkExists uppercases them beforehand.
                ps.setString(1, schema.toUpperCase());
                ps.setString(2, name);
                ps.setString(3, type);
            } else {
                ps.setString(1, name);
                ps.setString(2, type);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so the result is true only when at least one
                // matching object exists.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * 按分隔符切分 SQL 文本为独立语句列表。
     * 在以下上下文中忽略分号（不作为语句结束）：
     *   - 单引号字符串 '...'   （'' 视为转义单引号）
     *   - 双引号字符串 "..."   （"" 视为转义双引号）
     *   - 行注释 -- ... 直至换行
     *   - 块注释 /* ... *​/
     *   - q-quoting q'&lt;delim&gt; ... &lt;closer&gt;'
     * 切分后每段 trim，空段及只含注释的段丢弃。不移除行注释的换行本身。
     */
    static List<String> splitStatements(String sql) {
        // Works in one pass over the text: the open comment or literal state decides how each
        // character is handled. Semicolons end a statement only when no such state is open, and
        // the semicolon itself is not copied into the statement.
        List<String> result = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        int n = sql.length();

        boolean inSingle = false;   // 单引号字符串
        boolean inDouble = false;   // 双引号字符串
        boolean inLine = false;     // 行注释 --
        boolean inBlock = false;    // 块注释 /* */
        // q-quote 字面量 q'<delim> ... <closer>'：仅 closer 后紧跟 ' 时结束
        boolean inQAlt = false;
        // qClose is only read while inQAlt is true; it is set each time a q-quote opens.
        char qClose = '\0';
        // 当前片段是否含注释以外的内容；只有注释的片段不是语句
        boolean hasCode = false;

        while (i < n) {
            char c = sql.charAt(i);
            // At the end of the text, next is '\0', so no two-character sequence can match across
            // the end.
            char next = (i + 1 < n) ? sql.charAt(i + 1) : '\0';

            // ---- 注释/字符串上下文（优先处理，防止其中的分号被误判） ----
            if (inLine) {
                cur.append(c);
                i++;
                // The LF that ends a line comment stays in the statement text; only then does
                // scanning leave comment mode.
                if (c == '\n') {
                    inLine = false;
                }
                continue;
            }
            if (inBlock) {
                cur.append(c);
                // Both the star and the slash are consumed, so the next loop pass starts after the
                // comment.
                if (c == '*' && next == '/') {
                    cur.append('/');
                    i += 2;
                    inBlock = false;
                    continue;
                }
                i++;
                continue;
            }
            if (inSingle) {
                cur.append(c);
                if (c == '\'') {
                    // '' 转义 → 保持在字符串内，消费下一个单引号
                    if (next == '\'') {
                        cur.append('\'');
                        i += 2;
                        continue;
                    }
                    inSingle = false;
                }
                i++;
                continue;
            }
            if (inDouble) {
                cur.append(c);
                if (c == '"') {
                    // "" 转义 → 保持在字符串内
                    if (next == '"') {
                        cur.append('"');
                        i += 2;
                        continue;
                    }
                    inDouble = false;
                }
                i++;
                continue;
            }
            if (inQAlt) {
                // 仅当恰好出现「closer + '」双字符序列时才结束本 q-quote；
                // 其余任何字符（包括单独出现的 closer、单引号、分号）都视为
                // 字面量一部分原样追加。
                cur.append(c);
                // For example, with q'[a;b]' the closer is ']', so the semicolon is kept and the
                // literal ends at "]'".
                if (c == qClose && next == '\'') {
                    // 消费 closer+' 两个字符并退出模式
                    cur.append('\'');
                    i += 2;
                    inQAlt = false;
                    continue;
                }
                i++;
                continue;
            }

            // ---- 非注释/非字符串上下文 ----
            // 检测注释起始
            if (c == '-' && next == '-') {
                cur.append(c).append(next);
                i += 2;
                inLine = true;
                continue;
            }
            if (c == '/' && next == '*') {
                cur.append(c).append(next);
                i += 2;
                inBlock = true;
                continue;
            }
            // Quote characters and the q of a q-quote count as code, so a statement holding only a
            // literal is kept.
            if (c != ';' && !Character.isWhitespace(c)) {
                hasCode = true;
            }
            // 检测字符串起始
            if (c == '\'') {
                cur.append(c);
                i++;
                inSingle = true;
                continue;
            }
            if (c == '"') {
                cur.append(c);
                i++;
                inDouble = true;
                continue;
            }
            // q'<delim> — starts a q-quoted literal; no `;` inside it ends a statement.
            if ((c == 'q' || c == 'Q') && next == '\'' && i + 2 < n) {
                char delim = sql.charAt(i + 2);
                cur.append(c).append('\'').append(delim);
                i += 3;
                inQAlt = true;
                // The closer is looked up once, when the literal opens, and reused until the
                // literal ends.
                qClose = qCloseFor(delim);
                continue;
            }

            // 语句分隔符
            if (c == ';') {
                // A segment holding only whitespace or comments is dropped together with its
                // comment text. Comments that come before code in the same segment stay in the
                // statement.
                if (hasCode) {
                    result.add(cur.toString().trim());
                }
                // The buffer and hasCode are both reset, so the next statement starts clean.
                cur.setLength(0);
                hasCode = false;
                i++;
                continue;
            }

            // 普通字符
            cur.append(c);
            i++;
        }

        // 末尾无分号的残余片段（只有注释时丢弃）
        if (hasCode) {
            result.add(cur.toString().trim());
        }
        return result;
    }

    /** makes closing delim for q-quote: ( { [ < -> matching closer; others close with themselves. */
    static char qCloseFor(char c) {
        // For example, '(' closes with ')', and any other character, such as '!', closes with
        // itself.
        switch (c) {
            case '(': return ')';
            case '{': return '}';
            case '[': return ']';
            case '<': return '>';
            default:  return c;
        }
    }
}
