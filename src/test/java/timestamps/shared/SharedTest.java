/*
 * Tests the shared helpers on their own: the natural order comparator, macro option parsing with
 * its warnings, and the window base and file chooser with ImageJ's instance cleared. It also tests
 * file logging, including the cleanup of empty logs.
 */
package timestamps.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import timestamps.Option;

class SharedTest {

    @TempDir
    Path dir;

    @Test
    void naturalOrderComparesDigitsByNumberAndTextByText() {
        List<String> names = new ArrayList<>(Arrays.asList("t10", "t2", "Units #10", "Units #9",
                "Units #1", "Units #001", "t2a"));
        // Upper-case U sorts before t. #001 precedes #1 because equal numbers fall back to string
        // order, and t2a falls between t2 and t10.
        names.sort(Strings.getNaturalComparator());
        assertEquals(Arrays.asList("Units #001", "Units #1", "Units #9", "Units #10", "t2", "t2a", "t10"), names);
        assertEquals(0, Strings.getNaturalComparator().compare("Units #1", "Units #1"));
    }

    @Test
    void macroOptionsParseFlagsNumbersEnumsAndBrackets() {
        IJLogger logger = new IJLogger("Test");
        // System logging writes to System.out, which is redirected here so the warnings can be
        // checked, and restored in finally.
        logger.setSystemLogging();
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        MacroOptions<Option> options;
        MacroOptions<IJLogger.Mode> modes;
        MacroOptions<Option> unset;
        try {
            // x is no number, unknown is no Option, and slice=1=2 has two equals signs. Each is
            // dropped with a warning, so only report, channel and display survive into the command
            // line.
            options = new MacroOptions<>(Option.class,
                    "breaks=x report=slice channel=3 display unknown slice=1=2", logger);
            // Brackets let a value hold spaces, and they are stripped from the stored string.
            modes = new MacroOptions<>(IJLogger.Mode.class, "file=[my logs/run 1.txt] unknown=[a b]", logger);
            // report=foo names no Report value and is dropped, while display=false is kept and
            // reads back as false.
            unset = new MacroOptions<>(Option.class, "report=foo display=false", logger);
        } finally {
            System.setOut(out);
        }
        assertEquals("slice", ((MacroOption<?>) options.getParameter(Option.REPORT)).getCommand());
        assertEquals(3, options.getInteger(Option.CHANNEL));
        assertTrue(options.getBoolean(Option.DISPLAY));
        // An absent flag reads as false.
        assertFalse(options.getBoolean(Option.OVERLAY));
        assertFalse(options.contains(Option.BREAKS));
        assertFalse(options.contains(Option.SLICE));
        assertEquals("report=slice channel=3 display", options.toCommandLine());
        assertEquals("my logs/run 1.txt", modes.getString(IJLogger.Mode.FILE));
        assertFalse(unset.contains(Option.REPORT));
        assertEquals("display=false", unset.toCommandLine());
        assertFalse(new MacroOptions<>(Option.class, unset.toCommandLine(), logger).getBoolean(Option.DISPLAY));
        String warnings = bytes.toString();
        assertTrue(warnings.contains("Cannot convert 'x' into a number"), warnings);
        assertTrue(warnings.contains("Ignoring unknown marco argument 'unknown'"), warnings);
        assertTrue(warnings.contains("Ignoring malformed command 'slice=1=2'"), warnings);
        assertTrue(warnings.contains("Cannot convert 'foo'"), warnings);
    }

    /** The window base and the file chooser also work while ImageJ is not running. */
    @Test
    void frameAndChooserWorkWithoutImageJ() throws Exception {
        // Clears IJ's static instance field by reflection so the code runs as without ImageJ;
        // finally puts it back for the other tests.
        Field instance = IJ.class.getDeclaredField("ij");
        instance.setAccessible(true);
        Object running = instance.get(null);
        instance.set(null, null);
        try {
            // An anonymous subclass supplies displayAbout.
            IJFrame frame = new IJFrame("Test") {
                @Override
                protected void displayAbout() {
                }
            };
            // getMenu finds a menu by its text and gives null for an unknown one.
            assertEquals("?", frame.getMenu("?").getText());
            assertNull(frame.getMenu("Missing"));
            frame.quit();
            new IJFileChooser().createDialog(null).dispose();
        } finally {
            instance.set(null, running);
        }
    }

    @Test
    void fileLoggingWritesMessagesAndCleanupDeletesOnlyEmptyLogs() throws Exception {
        Path log = dir.resolve("run.log");
        IJLogger logger = new IJLogger("Test");
        assertTrue(logger.setFileLogging(log));
        logger.info("one");
        logger.warning("two");
        logger.error("three");
        logger.error(new IOException("four"));
        // Cleanup after messages keeps the file, with the source name and level before each
        // message and the exception's class before its text.
        logger.cleanup();
        String text = Files.readString(log);
        assertTrue(text.contains("Test [info] one") && text.contains("Test [warning] two")
                && text.contains("Test [error] three") && text.contains("java.io.IOException: four"), text);

        IJLogger quiet = new IJLogger("Test");
        assertTrue(quiet.setFileLogging(dir.resolve("empty.log")));
        // A log that received nothing is deleted on cleanup.
        quiet.cleanup();
        assertFalse(Files.exists(dir.resolve("empty.log")));
        // setFileLogging reports false when the folder does not exist.
        assertFalse(new IJLogger("Test").setFileLogging(dir.resolve("missing/run.log")));
    }
}
