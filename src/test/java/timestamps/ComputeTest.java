/*
 * Runs the Timestamps command through IJ.run with macro options on images built by Fixture, then
 * checks what it leaves behind: the calibration's frame interval, results tables, autosaved files,
 * overlay labels and log messages. The series helper writes one Deltavision time-stamp line per
 * frame, so each test sets its own intervals. The last test calls Time's helpers directly.
 */
package timestamps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.measure.ResultsTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of TimestampImpl.compute, run as macro commands on Deltavision-like images. */
class ComputeTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        Fixture.startImageJ();
    }

    /** A Deltavision series of one plane a frame, taken at the given seconds. */
    private ImagePlus series(String name, double... seconds) {
        StringBuilder info = new StringBuilder();
        for (int t = 0; t < seconds.length; t++) {
            info.append("Extended header Z0 W0 T").append(t).append(":timeStampSeconds = ").append(seconds[t]).append('\n');
        }
        return Fixture.image(name, 1, 1, seconds.length, info.toString(), dir.resolve(name));
    }

    private static double interval(ImagePlus imp, String options) {
        IJ.run(imp, "Timestamps", options);
        return imp.getCalibration().frameInterval;
    }

    @Test
    void breaksLeaveOutliersOfTheMean() {
        ImagePlus one = series("one.dv", 0, 2, 4, 6, 26, 28, 30, 32, 34);
        // The eight intervals are 2, 2, 2, 20, 2, 2, 2, 2. Their mean is 34 / 8 = 4.25, and
        // leaving out the one outlier gives 14 / 7 = 2.
        assertEquals(4.25, interval(one, "report=frame"), 1e-6);
        assertEquals(2, interval(one, "breaks=1"), 1e-6);

        ImagePlus two = series("two.dv", 0, 2, 4, 6, 26, 28, 30, 32, 52, 54, 56);
        // Ten intervals sum to 56 and hold two jumps of 20. One break gives 36 / 9 = 4, and two
        // breaks give 16 / 8 = 2.
        assertEquals(4, interval(two, "breaks=1"), 1e-6);
        assertEquals(2, interval(two, "breaks=2"), 1e-6);

        IJ.log("\\Clear");
        // Three breaks exceed a quarter of eight intervals, so the plain mean and a warning are
        // expected.
        assertEquals(4.25, interval(one, "breaks=3"), 1e-6);
        assertTrue(IJ.getLog().contains("break number higher than 25%"));
        // Three intervals (2, 2, 20) are too few for breaks, so the mean 24 / 3 = 8 comes back.
        assertEquals(8, interval(series("short.dv", 0, 2, 4, 24), "breaks=1"), 1e-6);
        assertTrue(IJ.getLog().contains("less than 4 intervals available"));
    }

    @Test
    void reportModesCollapseAndClamp() throws Exception {
        ImagePlus imp = Fixture.image("modes.dv", 2, 2, 3, Fixture.deltavision(2, 2, 3, 10), dir.resolve("modes.dv"));

        // Frame t of channel c lies at (t - 1) * 10 + (c - 1) seconds, so the last of the 3 * 2
        // frame-slice rows holds 21 in C2_s.
        IJ.run(imp, "Timestamps", "report=all display");
        ResultsTable table = ResultsTable.getResultsTable("Timestamps-modes");
        assertEquals("Frame,Z-Slice,C1_s,C2_s", String.join(",", table.getHeadings()));
        assertEquals(6, table.size());
        assertEquals(3, table.getValue("Frame", 5), 1e-6);
        assertEquals(2, table.getValue("Z-Slice", 5), 1e-6);
        assertEquals(21, table.getValue("C2_s", 5), 1e-6);

        // Channel 5 lies past the two channels, so the table shows C2 and one column per slice.
        IJ.run(imp, "Timestamps", "report=slice channel=5 display");
        table = ResultsTable.getResultsTable("Timestamps-modes");
        assertEquals("Frame,C,Z1_s,Z2_s", String.join(",", table.getHeadings()));
        assertEquals("C2", table.getStringValue("C", 0));
        assertEquals(20, table.getValue("Z2_s", 2), 1e-6);

        // Out-of-range slice 9 and channel 0 show as slice 2 and column C1_s. Each autosave gets a
        // new name with _1 or _2 instead of replacing the earlier file.
        IJ.run(imp, "Timestamps", "report=channel slice=9 autosave");
        IJ.run(imp, "Timestamps", "report=frame channel=0 autosave");
        IJ.run(imp, "Timestamps", "report=frame autosave");
        table = ResultsTable.open(dir.resolve("modes_timestamps.txt").toString());
        assertEquals("Frame,Z-Slice,C1_s,C2_s", String.join(",", table.getHeadings()));
        assertEquals(2, table.getValue("Z-Slice", 0), 1e-6);
        table = ResultsTable.open(dir.resolve("modes_timestamps_1.txt").toString());
        assertEquals("Frame,Z-Slice,C1_s", String.join(",", table.getHeadings()));
        assertTrue(Files.exists(dir.resolve("modes_timestamps_2.txt")));

        IJ.run(series("plain.dv", 0, 1, 2), "Timestamps", "report=all display");
        table = ResultsTable.getResultsTable("Timestamps-plain");
        assertEquals("Frame,Z-Slice,T_s", String.join(",", table.getHeadings()));
    }

    @Test
    void overlayReplacesTimestampsAndKeepsOtherRois() {
        ImagePlus imp = Fixture.image("ov.dv", 2, 1, 3, Fixture.deltavision(2, 1, 3, 10), dir.resolve("ov.dv"));
        Roi other = new Roi(1, 1, 5, 5);
        imp.setOverlay(new Overlay(other));

        IJ.run(imp, "Timestamps", "report=all overlay");
        // A second run must replace its own labels: six timestamps (two channels by three frames)
        // plus the other ROI make 7.
        IJ.run(imp, "Timestamps", "report=all overlay");

        Overlay overlay = imp.getOverlay();
        assertEquals(7, overlay.size());
        assertTrue(overlay.contains(other));
        TextRoi last = (TextRoi) overlay.get(overlay.getIndex("C2-T3"));
        // C2 at frame 3 is 2 * 10 + 1 = 21 seconds, shown with three decimals.
        assertEquals("21.000 s", last.getText().trim());
        assertEquals(2, last.getCPosition());
        assertEquals(3, last.getTPosition());
    }

    @Test
    void timeFormatsFromTheLongestUnitAndRoundsTheShortest() {
        Duration d = Duration.ofMillis(3_725_600);
        // 3,725,600 ms is 1 h 2 min 5.6 s. Cut at seconds it rounds to 06, and the hours fill a
        // width of 2 with the space pad.
        assertEquals(" 1:02:06", Time.format(d, 2, ' ', Time.HOURS, Time.SECONDS));
        assertEquals("1:02:05.600", Time.format(d, 1, ' ', Time.HOURS, Time.MILLISECONDS));
        // 151 s is about 2.52 min and gives 3, while exactly 2.5 min gives 02, so an exact half
        // does not round up here.
        assertEquals("3", Time.format(Duration.ofSeconds(151), 1, ' ', Time.MINUTES, Time.MINUTES));
        assertEquals("02", Time.format(Duration.ofSeconds(150), 2, '0', Time.MINUTES, Time.MINUTES));
        assertEquals(Time.MILLISECONDS, Time.getDimension(Duration.ofMillis(400)));
        // 5400 s is 1.5 h.
        assertEquals(1.5f, Time.toSmallestFloat(Duration.ofSeconds(5400)));
    }
}
