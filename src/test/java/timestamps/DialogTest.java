/*
 * Drives the plugin's window as a user would: it opens the window with an image shown, sets the
 * check boxes, report combo box and spinners, clicks Read and closes the window. It then checks
 * the results table and the calibration, and that a reopened window shows the stored settings.
 */
package timestamps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        Fixture.startImageJ();
    }

    @Test
    void readRunsTheControlsAndTheirSettingsComeBack() {
        ImagePlus imp = Fixture.image("win.dv", 2, 2, 3, Fixture.deltavision(2, 2, 3, 10), dir.resolve("win.dv"));
        imp.show();
        Dialog dialog = Fixture.openWindow("system");
        List<JCheckBox> boxes = Fixture.find(dialog, JCheckBox.class); // breaks, report, display, autosave, overlay
        List<JSpinner> spinners = Fixture.find(dialog, JSpinner.class); // breaks, channel, slice
        JComboBox<?> combo = Fixture.find(dialog, JComboBox.class).get(0);
        // Breaks is off, report and display are on, and autosave and overlay are off.
        boxes.get(0).setSelected(false);
        boxes.get(1).setSelected(true);
        boxes.get(2).setSelected(true);
        boxes.get(3).setSelected(false);
        boxes.get(4).setSelected(false);
        // Choosing CHANNEL disables the channel spinner and enables the slice spinner, and SLICE
        // does the reverse.
        combo.setSelectedItem(Report.CHANNEL);
        assertFalse(spinners.get(1).isEnabled());
        assertTrue(spinners.get(2).isEnabled());
        combo.setSelectedItem(Report.SLICE);
        assertTrue(spinners.get(1).isEnabled());
        assertFalse(spinners.get(2).isEnabled());
        spinners.get(1).setValue(2d);

        Fixture.read(dialog);
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        // Clearing changes lets close skip ImageJ's save prompt.
        imp.changes = false;
        imp.close();

        ResultsTable table = ResultsTable.getResultsTable("Timestamps-win");
        assertEquals("Frame,C,Z1_s,Z2_s", String.join(",", table.getHeadings()));
        assertEquals("C2", table.getStringValue("C", 0));
        // Fixture.deltavision spaces the frames 10 s apart.
        assertEquals(10, imp.getCalibration().frameInterval, 1e-6);
        assertFalse(dialog.isDisplayable());

        // The reopened window shows the report type, the channel and the unticked breaks box
        // chosen before.
        Dialog reopened = Fixture.openWindow("system");
        assertEquals(Report.SLICE, Fixture.find(reopened, JComboBox.class).get(0).getSelectedItem());
        assertEquals(2d, Fixture.find(reopened, JSpinner.class).get(1).getValue());
        assertFalse(Fixture.find(reopened, JCheckBox.class).get(0).isSelected());
        reopened.quit();
    }
}
