/*
 * Calls DdlRunner's static helpers directly, without a database: splitStatements, which cuts a
 * script into statements at semicolons outside quotes, q-quote literals and comments, and jsonEsc,
 * used for the --partitions output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The statement splitter that the DDL-file job rests on, and the JSON escaping of --partitions. */
class DdlRunnerTest {

    @Test
    void semicolonsInsideQuotesDoNotSplit() {
        // Doubled quotes inside either kind of quote stay part of the literal and do not close it.
        assertEquals(Arrays.asList("INSERT INTO t VALUES ('a;it''s;b')", "SELECT \"x;\"\"y\" FROM t"),
                DdlRunner.splitStatements("INSERT INTO t VALUES ('a;it''s;b'); SELECT \"x;\"\"y\" FROM t;"));
    }

    @Test
    void semicolonsInsideCommentsDoNotSplitAndCommentsStay() {
        assertEquals(Arrays.asList("-- one; two\nSELECT 1 FROM DUAL", "/* a; b */ SELECT 2 FROM DUAL"),
                DdlRunner.splitStatements("-- one; two\nSELECT 1 FROM DUAL; /* a; b */ SELECT 2 FROM DUAL;"));
    }

    @Test
    void qQuoteLiteralsEndOnlyAtTheirCloser() {
        // Each opening bracket closes with its matching one, any other character closes with
        // itself; e.g. q'!a;'b!' keeps the lone quote and semicolon inside.
        for (String literal : new String[] {"q'[a;]b]'", "q'(a;)b)'", "Q'{a;}b}'", "q'<a;>b>'", "q'!a;'b!'"}) {
            assertEquals(Arrays.asList("SELECT " + literal + " FROM DUAL", "SELECT 2 FROM DUAL"),
                    DdlRunner.splitStatements("SELECT " + literal + " FROM DUAL;SELECT 2 FROM DUAL;"));
        }
    }

    @Test
    void emptyPiecesAreDroppedAndAnUnterminatedLastStatementIsKept() {
        // Pieces are trimmed and empty ones dropped, and text with no final semicolon still counts
        // as a statement.
        assertEquals(Arrays.asList("CREATE TABLE a (id NUMBER)", "DROP TABLE a"),
                DdlRunner.splitStatements(" ;;\nCREATE TABLE a (id NUMBER);\n ; \nDROP TABLE a\n"));
    }

    @Test
    void jsonEscapesQuotesBackslashesAndNewlines() {
        assertEquals("a\\\"b\\\\c\\nd\\re", DdlRunner.jsonEsc("a\"b\\c\nd\re"));
        // null escapes to an empty string.
        assertEquals("", DdlRunner.jsonEsc(null));
    }
}
