/*
 * Checks the plugin end to end. The Plugins menu entry opens its window, and a macro run performs
 * every job and is recorded. A Deltavision image with a log file beside it gets channel names and
 * minutes, and each failing input reports its message through the window's logger.
 */
package timestamps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Menus;
import ij.Prefs;
import ij.measure.ResultsTable;
import ij.plugin.frame.Recorder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        Fixture.startImageJ();
    }

    @Test
    void pluginsMenuOpensTheWindow() {
        // The menu command Timestamps must map to timestamps.Main.
        assertEquals("timestamps.Main", Menus.getCommands().get("Timestamps"));
        Dialog dialog = Fixture.openWindow("system");
        assertNotNull(dialog);
        assertEquals(Main.TITLE, dialog.getTitle());
        assertTrue(dialog.isVisible());
        dialog.quit();
    }

    @Test
    void macroRunDoesEveryJobAndIsRecorded() throws Exception {
        ImagePlus imp = Fixture.image("run.dv", 1, 1, 4, Fixture.deltavision(1, 1, 4, 2), dir.resolve("run.dv"));
        // Starts ImageJ's macro recorder without showing it, and closes it in finally so later
        // tests do not record.
        new Recorder(false);
        try {
            IJ.run(imp, "Timestamps", "breaks=1 report=frame channel=1 slice=1 display autosave overlay");
            assertTrue(Recorder.getInstance().getText().contains(
                    "run(\"Timestamps\", \"breaks=1 report=frame channel=1 slice=1 display autosave overlay\");"));
        } finally {
            Recorder.getInstance().close();
        }
        // Frames are 2 s apart, so the interval is 2, the unit is s, row 3 is at 6 s, and there is
        // one overlay label per frame.
        assertEquals(2, imp.getCalibration().frameInterval, 1e-6);
        assertEquals("s", imp.getCalibration().getTimeUnit());
        ResultsTable table = ResultsTable.getResultsTable("Timestamps-run");
        assertEquals(6, table.getValue("T_s", 3), 1e-6);
        assertTrue(Files.exists(dir.resolve("run_timestamps.txt")));
        assertEquals(4, imp.getOverlay().size());
    }

    @Test
    void deltavisionChannelReportWithNamesFromTheLog() throws Exception {
        // Channel names come from the Channels block of a log file named after the image file plus
        // _log.txt.
        Files.write(dir.resolve("cells.dv_log.txt"), String.join("\n", "Stage: 1", "Channels:",
                " DAPI EX: 390/18 EM: 435/48", " GFP EX: 475/28 EM: 523/36", "", "End").getBytes());
        ImagePlus imp = Fixture.image("cells.dv", 2, 1, 5, Fixture.deltavision(2, 1, 5, 90), dir.resolve("cells.dv"));

        IJ.run(imp, "Timestamps", "report=channel display autosave");

        // Frames 90 s apart give 1.5 in minutes, and the unit switches to min.
        assertEquals(1.5, imp.getCalibration().frameInterval, 1e-6);
        assertEquals("min", imp.getCalibration().getTimeUnit());
        ResultsTable table = ResultsTable.getResultsTable("Timestamps-cells");
        assertEquals("Frame,Z-Slice,DAPI_min,GFP_min", String.join(",", table.getHeadings()));
        // Row 4 is frame 5: 4 * 90 s = 6 min for DAPI, and GFP, one second later, adds 1/60 min.
        assertEquals(6, table.getValue("DAPI_min", 4), 1e-6);
        assertEquals(6 + 1 / 60.0, table.getValue("GFP_min", 4), 1e-5);
        assertTrue(Files.readString(dir.resolve("cells_timestamps.txt")).contains("GFP_min"));
    }

    /** Each of Main's error paths reports through the logger of the window (System mode). */
    @Test
    void errorPathsReportThroughTheLogger() throws Exception {
        // The stored report type makes Read run in frame mode.
        Prefs.set("timestamps.report.type", "frame");
        Dialog dialog = Fixture.openWindow("system");
        String dv = Fixture.deltavision(1, 1, 3, 1);
        Path czi = Files.write(dir.resolve("zen.czi"), "ZISRAWFILE".getBytes());
        // Each case pairs an image with the message Read must log. The cases are one frame, no
        // original file info, no Info, unknown software, four frames but only three time keys, and
        // a .czi file that holds only a short text.
        Object[][] cases = {
            {Fixture.image("single", 1, 1, 1, dv, dir.resolve("a.dv")), "single is not a time series"},
            {Fixture.image("nofile", 1, 1, 3, dv, null), "nofile has no original metadata"},
            {Fixture.image("noinfo", 1, 1, 3, null, dir.resolve("a.dv")), "noinfo has not enough metadata"},
            {Fixture.image("other", 1, 1, 3, "Software = Other", dir.resolve("a.tif")), "No suitable parser found for other"},
            {Fixture.image("missing", 1, 1, 4, dv, dir.resolve("a.dv")), "[Deltavision] Dimension mismatch. Expected 4, found 3"},
            {Fixture.image("zen.czi", 1, 1, 3, "Information|Application|Name #1 = ZEN 3.1 (blue edition)", czi),
                "[OMEXML] Format error in Bio-Formats reader"},
        };
        try {
            for (Object[] c : cases) {
                ImagePlus imp = (ImagePlus) c[0];
                // Read works on the shown image, and its messages are captured by Fixture.read
                // from System.out and System.err.
                imp.show();
                String messages = Fixture.read(dialog);
                imp.changes = false;
                imp.close();
                assertTrue(messages.contains((String) c[1]), messages);
            }
        } finally {
            dialog.quit();
        }
    }
}
