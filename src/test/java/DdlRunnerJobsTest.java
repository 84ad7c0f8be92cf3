/*
 * Runs each command-line mode of DdlRunner in a child JVM against the database named by the STUB_*
 * environment settings, and checks its stdout, stderr and exit code. run starts the process, feeds
 * stdin and drains both output streams into a Run. file, ddl and the assert helpers build on run,
 * so each test first sets up tables through the DDL-file job and then calls one mode. Tests share
 * the one schema, so each begins by dropping or deleting what it creates.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run as its users run it, a separate java process, against the database stand-in that
 * stubs/db.sh starts (its settings STUB_PORT, STUB_SCHEMA, STUB_USER, STUB_PASSWORD).
 */
class DdlRunnerJobsTest {

    static final String SCHEMA = env("STUB_SCHEMA", "ddltest");
    static final String URL = "jdbc:oceanbase://127.0.0.1:" + env("STUB_PORT", "3307") + "/" + SCHEMA;
    static final String USER = env("STUB_USER", "ddl");
    static final String PASSWORD = env("STUB_PASSWORD", "ddl");

    @TempDir
    Path dir;

    /**
     * An empty variable counts as unset, so a blank STUB_PORT still gives the fallback port rather
     * than a URL with no port.
     */
    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /**
     * Filled by run only after the child has exited and both streams are fully read.
     */
    static final class Run {
        int exit;
        String out;
        String err;
    }

    /** Runs DdlRunner's main in its own JVM with the driver on the class path. */
    static Run run(String stdin, String... args) throws Exception {
        // The class path is built from where DdlRunner and the JDBC driver class were loaded, so
        // the child sees the same compiled code as the test and needs no build-tool setup.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                new File(DdlRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        + File.pathSeparator
                        + new File(Class.forName("com.oceanbase.jdbc.Driver").getProtectionDomain()
                                .getCodeSource().getLocation().toURI()),
                "DdlRunner"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).start();
        // Closing the stream after writing gives the child end-of-file, which matters for modes
        // that read stdin to its end; with "" the child sees an empty input at once.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // stderr is drained on its own thread while this thread reads stdout, so a child that
        // fills one pipe cannot block while the test waits on the other.
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
        errReader.start();
        Run r = new Run();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        r.exit = p.waitFor();
        // The join must come before err is read, or output still being copied could be lost.
        errReader.join();
        r.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
        r.err = new String(err.toByteArray(), StandardCharsets.UTF_8);
        return r;
    }

    static void copy(InputStream from, ByteArrayOutputStream to) {
        try {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = from.read(buf)) > 0; ) to.write(buf, 0, n);
        } catch (java.io.IOException e) {
            // Wrapped unchecked because copy also runs inside a lambda Runnable, which cannot
            // throw IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Files are written into the per-test temporary directory, replacing any earlier file of the
     * same name.
     */
    Path file(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a DDL file through the DDL-file job, which must succeed. */
    void ddl(String sql) throws Exception {
        Run r = run("", file("setup.sql", sql).toString(), URL, USER, PASSWORD);
        // The child's output is the failure message, so a broken setup shows the database error.
        assertEquals(0, r.exit, r.out + r.err);
    }

    static void assertLines(Run r, int exit, String... lines) {
        // Compares the whole stdout, with every line ending in "\n", the last one too; e.g. lines
        // "a","b" must match "a\nb\n" exactly.
        assertEquals(String.join("\n", lines) + "\n", r.out, r.err);
        assertEquals(exit, r.exit, r.err);
    }

    /** A database error: a [FAIL] line on stdout and exit 1. */
    static void assertFails(Run r) {
        // Only the prefix is checked, since the error text comes from the database.
        assertTrue(r.out.startsWith("[FAIL] "), r.out + r.err);
        assertEquals(1, r.exit);
    }

    @Test
    void ddlFileRunsEachStatementAndReportsFailures() throws Exception {
        // Statement 3 holds semicolons inside a block comment and a quoted string, and statement 4
        // recreates an existing table; the closing line comment must not count as a fifth
        // statement.
        Path sql = file("script.sql", "DROP TABLE IF EXISTS jt_script;\n"
                + "CREATE TABLE jt_script (id NUMBER PRIMARY KEY, note VARCHAR2(40)) COMMENT 'script table';\n"
                + "/* block; comment */ INSERT INTO jt_script VALUES (1, 'a;b');\n"
                + "CREATE TABLE jt_script (id NUMBER);\n-- a comment after the last statement is not one\n");
        Run r = run("", sql.toString(), URL, USER, PASSWORD);
        String[] lines = r.out.split("\n");
        assertEquals(Arrays.asList("[OK] 1", "[OK] 2", "[OK] 3"), Arrays.asList(lines).subList(0, 3));
        assertTrue(lines[3].startsWith("[FAIL] 4: ") && lines[3].contains("already exists"), r.out);
        // Numbering is 1-based and the summary counts all four; any failure makes the exit code 1.
        assertEquals("SUMMARY total=4 success=3 failed=1", lines[4]);
        assertEquals(1, r.exit);
    }

    @Test
    void testConnectsOrFails() throws Exception {
        Run ok = run("", "--test", URL, USER, PASSWORD);
        // The pattern matches the whole output, so exactly one line is allowed.
        assertTrue(ok.out.matches("\\[OK\\] connected in \\d+ms\n"), ok.out);
        assertEquals(0, ok.exit);
        assertFails(run("", "--test", URL, USER, PASSWORD + "-wrong"));
    }

    @Test
    void queryReadsParametersAndSqlFromStdin() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_query; CREATE TABLE jt_query (id NUMBER, note VARCHAR2(40));"
                + "INSERT INTO jt_query VALUES (1, 'a' || CHR(9) || 'b' || CHR(10) || 'c');"
                + "INSERT INTO jt_query VALUES (2, NULL);");
        // stdin gives the parameter count (2), then one value per line, with \N as SQL NULL, then
        // the SQL over the remaining lines: the first ? becomes NULL and the second 1, so rows
        // with id >= 1 come back. The tab and newline in note print as spaces, NULLs as \N, and
        // column labels keep their written case.
        assertLines(run("2\n\\N\n1\nSELECT id, note,\n ? AS nothing\n FROM jt_query WHERE id >= ? ORDER BY id\n",
                "--query", URL, USER, PASSWORD), 0,
                "[COLS]\tid\tnote\tnothing", "[ROW]\t1\ta b c\t\\N", "[ROW]\t2\t\\N\t\\N");
        // One parameter "x" is set on both rows, so the job reports affected=2.
        assertLines(run("1\nx\nUPDATE jt_query SET note = ?\n", "--query", URL, USER, PASSWORD), 0,
                "[OK] affected=2");
        // A count that is not a number is rejected with exit 2, the same code as a usage error.
        assertEquals(2, run("two\nSELECT 1 FROM DUAL\n", "--query", URL, USER, PASSWORD).exit);
    }

    @Test
    void compileSendsTheWholeFile() throws Exception {
        // The body holds several semicolons, so the job must pass the file as one statement to
        // compile it.
        Path proc = file("proc.sql", "CREATE OR REPLACE PROCEDURE jt_proc(p_id NUMBER) AS\n  v NUMBER;\n"
                + "BEGIN\n  v := p_id + 1;\n  v := v * 2;\nEND;\n");
        assertLines(run("", "--compile", proc.toString(), URL, USER, PASSWORD), 0, "[OK] compiled");
        // Arguments after the password come in threes: type, name, owner, with "-" for no owner;
        // type and name are printed upper-cased.
        assertLines(run("", "--exists", URL, USER, PASSWORD, "PROCEDURE", "jt_proc", "-"), 0,
                "PROCEDURE JT_PROC - EXISTS");
        assertFails(run("", "--compile", file("broken.sql", "CREATE OR REPLACE PROCEDURE jt_broken AS BEGIN v := ; END;")
                .toString(), URL, USER, PASSWORD));
    }

    @Test
    void tsequenceDumpsNamesAndIds() throws Exception {
        ddl("DROP TABLE IF EXISTS TSEQUENCE; CREATE TABLE TSEQUENCE (name VARCHAR2(30), id NUMBER);"
                + "INSERT INTO TSEQUENCE VALUES ('ORDERS', 42);");
        assertLines(run("", "--tsequence", URL, USER, PASSWORD), 0, "ORDERS\t42");
    }

    @Test
    void existsChecksEachTriple() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_exists; CREATE TABLE jt_exists (id NUMBER);");
        // Two triples in one call give one line each, in order; the lower-case "table" and the
        // schema are upper-cased in the output.
        assertLines(run("", "--exists", URL, USER, PASSWORD, "table", "jt_exists", SCHEMA, "TABLE", "jt_missing", "-"), 0,
                "TABLE JT_EXISTS " + SCHEMA.toUpperCase() + " EXISTS", "TABLE JT_MISSING - MISSING");
    }

    @Test
    void errorsListsRecordedErrorsInSequenceOrder() throws Exception {
        // Rows are inserted out of order: the third value orders the output and the next two are
        // printed first on each line, so the row with 1 must come out first as "2\t7".
        ddl("DELETE FROM stub_errors WHERE name = 'JT_ERR';"
                + "INSERT INTO stub_errors VALUES (UPPER(DATABASE()), 'JT_ERR', 2, 5, 3, 'second');"
                + "INSERT INTO stub_errors VALUES (UPPER(DATABASE()), 'JT_ERR', 1, 2, 7, 'first' || CHR(10) || 'part');");
        // Naming the schema and giving "-" must find the same errors.
        for (String owner : new String[] {SCHEMA, "-"}) {
            assertLines(run("", "--errors", URL, USER, PASSWORD, owner, "jt_err"), 0, "2\t7\tfirst part", "5\t3\tsecond");
        }
        // An object with no recorded errors gives a single marker line.
        assertLines(run("", "--errors", URL, USER, PASSWORD, "-", "jt_no_err"), 0, "[NO_ERRORS]");
    }

    @Test
    void getddlRebuildsTheSource() throws Exception {
        // The rebuilt source is expected without the trailing semicolon that the compiled file
        // has.
        String body = "jt_ddl(p_id NUMBER) AS\n  v NUMBER;\nBEGIN\n  v := p_id;\nEND";
        assertLines(run("", "--compile", file("ddl.sql", "CREATE OR REPLACE PROCEDURE " + body + ";").toString(),
                URL, USER, PASSWORD), 0, "[OK] compiled");
        for (String owner : new String[] {SCHEMA, "-"}) {
            // The type is given in lower case here and upper case below, so case must not matter;
            // the source sits between marker lines.
            assertLines(run("", "--getddl", URL, USER, PASSWORD, "procedure", owner, "JT_DDL"), 0,
                    "[DDL_START]", "CREATE OR REPLACE PROCEDURE " + body, "[DDL_END]");
        }
        assertFails(run("", "--getddl", URL, USER, PASSWORD, "PROCEDURE", "-", "jt_no_such"));
    }

    @Test
    void listTablesShowsOwnerTableAndComment() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_list_a; DROP TABLE IF EXISTS jt_list_b;"
                + "CREATE TABLE jt_list_a (id NUMBER) COMMENT '表 A'; CREATE TABLE jt_list_b (id NUMBER);");
        String owner = SCHEMA.toUpperCase();
        // Output must match whether the schema is passed or left out.
        for (Run r : new Run[] {run("", "--list-tables", URL, USER, PASSWORD, SCHEMA),
                run("", "--list-tables", URL, USER, PASSWORD)}) {
            assertEquals(0, r.exit, r.err);
            // contains rather than equals, since the schema may hold other tables; a table without
            // a comment ends in an empty third field, and the non-ASCII comment checks UTF-8
            // output.
            assertTrue(r.out.contains(owner + "\tJT_LIST_A\t表 A\n" + owner + "\tJT_LIST_B\t\n"), r.out);
        }
    }

    @Test
    void columnsListsNameTypeAndCommentInOrder() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_cols;"
                + "CREATE TABLE jt_cols (id NUMBER(10) COMMENT 'key', name VARCHAR2(20), born DATE COMMENT '生日');");
        // Columns come in declared order, with types as the database reports them, e.g. NUMBER(10)
        // as DECIMAL and DATE as DATETIME.
        assertLines(run("", "--columns", URL, USER, PASSWORD, SCHEMA, "jt_cols"), 0,
                "ID\tDECIMAL\tkey", "NAME\tVARCHAR\t", "BORN\tDATETIME\t生日");
    }

    @Test
    void partitionsDumpsPartitioningAsJson() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_part; DROP TABLE IF EXISTS jt_plain;"
                + "CREATE TABLE jt_part (id INT, d DATE) PARTITION BY RANGE COLUMNS(id, d) ("
                + "PARTITION p_low VALUES LESS THAN (10, '2020-01-01'), "
                + "PARTITION p_max VALUES LESS THAN (MAXVALUE, MAXVALUE));"
                + "CREATE TABLE jt_plain (id NUMBER);");
        assertLines(run("", "--partitions", URL, USER, PASSWORD, SCHEMA, "jt_part"), 0,
                "{\"partitioning_type\":\"RANGE\",\"subpartitioning_type\":\"NONE\",\"keys\":[\"ID\",\"D\"],"
                + "\"partitions\":[{\"name\":\"P_LOW\",\"high_value\":\"10,'2020-01-01'\",\"position\":1},"
                + "{\"name\":\"P_MAX\",\"high_value\":\"MAXVALUE,MAXVALUE\",\"position\":2}]}");
        // A table with no partitioning yields an empty JSON object, not an error.
        assertLines(run("", "--partitions", URL, USER, PASSWORD, SCHEMA, "jt_plain"), 0, "{}");
    }

    @Test
    void partitionedTablesListsOnlyPartitionedOnes() throws Exception {
        ddl("DROP TABLE IF EXISTS jt_hashed; DROP TABLE IF EXISTS jt_unhashed;"
                + "CREATE TABLE jt_hashed (id INT) PARTITION BY HASH (id) PARTITIONS 2;"
                + "CREATE TABLE jt_unhashed (id INT);");
        Run tables = run("", "--partitioned-tables", URL, USER, PASSWORD, SCHEMA);
        assertEquals(0, tables.exit, tables.err);
        // Checked with contains because tables from other tests may also appear.
        assertTrue(tables.out.contains("JT_HASHED\n") && !tables.out.contains("JT_UNHASHED"), tables.out);
    }

    @Test
    void wrongArgumentsExitTwoWithTheUsage() throws Exception {
        // Every call has too few arguments for its mode, and the empty array has no mode at all.
        String[][] calls = {{"--test", URL}, {"--exists", URL, USER, PASSWORD, "TABLE", "T"}, {"--errors", URL},
            {"--compile", "x.sql"}, {"--getddl", URL}, {"--list-tables", URL}, {"--tsequence"}, {"--columns", URL},
            {"--partitions", URL}, {"--partitioned-tables", URL}, {"--query", URL}, {}};
        for (String[] args : calls) {
            Run r = run("", args);
            assertEquals(2, r.exit, String.join(" ", args));
            // With no mode the usage starts with the DDL-file form; otherwise it starts with the
            // mode that was asked for.
            String mode = args.length == 0 ? "<ddl.sql>" : args[0] + " ";
            assertTrue(r.err.startsWith("Usage: DdlRunner " + mode), r.err);
        }
        // A missing script is an argument error: exit 2 and nothing on stdout.
        Run missing = run("", dir.resolve("missing.sql").toString(), URL, USER, PASSWORD);
        assertEquals(2, missing.exit);
        assertEquals("", missing.out);
    }
}
