package com.raldaro.toadext.qp5j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.qp5.Language;
import com.raldaro.toadext.qp5.Message;
import com.raldaro.toadext.qp5.Shell;
import com.raldaro.toadext.qp5.internal.QP5Initializer;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Linux64QP5NativeLoaderTest {

    private static Shell shell;

    @BeforeAll
    static void load() {
        boolean loaded = new Linux64QP5NativeLoader().load();
        QP5Initializer.initQP5(loaded);
        assertTrue(QP5Initializer.isQP5Ready());
        shell = new Shell(Language.ORACLE);
    }

    @Test
    void goodScriptHasNoErrors() {
        String script = "PROMPT it's the good one\n"
                + "SELECT q'[it's]', CASE WHEN 1 = 1 THEN 'a''b' END FROM dual;\n"
                + "CREATE OR REPLACE PROCEDURE p(n NUMBER) IS\n  v NUMBER;\nBEGIN\n"
                + "  FOR i IN 1..n LOOP\n    IF i > 1 THEN v := i; END IF;\n  END LOOP;\nEND p;\n/\n";
        assertTrue(shell.getErrorMessages(script).isEmpty());
    }

    @Test
    void badScriptReportsWhatIsUnclosedOrUnmatched() {
        String script = "SELECT (1 FROM dual;\n"
                + "BEGIN\n  IF x THEN\n    NULL;\n  END;\nEND;\n/\n"
                + "SELECT 'x FROM dual;\n";
        List<Message> errors = shell.getErrorMessages(script);
        assertEquals(3, errors.size());
        assertError(errors.get(0), "(", 1, 8, ")");
        assertError(errors.get(1), "END", 5, 3, "END IF");
        assertError(errors.get(2), "'", 8, 8, "'");
        assertEquals(Message.SEVERITY_ERROR, errors.get(2).getSeverity());
        assertTrue(errors.get(2).getText().startsWith("Syntax error, found: ''' at line 8, column 8\nExpecting:\n\t'\n"));
    }

    @Test
    void equalComparesNamesButNotLiterals() {
        assertTrue(shell.equal("create procedure p is begin null; end;", "CREATE PROCEDURE \"P\"\nIS\nBEGIN NULL; END;\n/\n"));
        assertFalse(shell.equal("select 'a' from dual", "select 'A' from dual"));
    }

    private static void assertError(Message message, String token, long line, long column, String expected) {
        assertEquals(token, message.getToken());
        assertEquals(line, message.getLine());
        assertEquals(column, message.getColumn());
        assertEquals(expected, message.getExpectedTokens()[0]);
    }
}
