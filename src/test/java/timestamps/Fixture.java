package timestamps;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.io.FileInfo;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * Test helpers: ImageJ started on the built folder (target/imagej), images as the Bio-Formats
 * importer leaves them, and the plugin's window as Plugins > Timestamps opens it.
 */
final class Fixture {

    private Fixture() {
    }

    static void startImageJ() {
        if (IJ.getInstance() == null) {
            new ImageJ(ImageJ.NO_SHOW);
        }
    }

    /** An image with the given dimensions, "Info" lines and original file (either may be null). */
    static ImagePlus image(String title, int c, int z, int t, String info, Path file) {
        ImagePlus imp = IJ.createImage(title, "8-bit ramp", 100, 50, c, z, t);
        imp.setProperty("Info", info);
        if (file != null) {
            FileInfo fi = new FileInfo();
            fi.fileName = file.getFileName().toString();
            fi.directory = file.getParent() + File.separator;
            imp.setFileInfo(fi);
        }
        return imp;
    }

    /** Deltavision keys for every plane, frame t of channel c taken at t * interval + c seconds. */
    static String deltavision(int c, int z, int t, double interval) {
        StringBuilder sb = new StringBuilder();
        for (int w = 0; w < c; w++) {
            for (int s = 0; s < z; s++) {
                for (int f = 0; f < t; f++) {
                    sb.append(String.format("Extended header Z%d W%d T%d:timeStampSeconds = %s%n",
                            s, w, f, f * interval + w));
                }
            }
        }
        return sb.toString();
    }

    /** Opens the plugin's window as Plugins > Timestamps does, with the logging mode stored. */
    static Dialog openWindow(String logging) {
        Prefs.set("timestamps.logging", logging);
        IJ.run("Timestamps");
        return (Dialog) WindowManager.getFrame(Main.TITLE);
    }

    /** Clicks the window's "Read" and returns what went to System.out and System.err. */
    static String read(Dialog dialog) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            for (JButton button : find(dialog, JButton.class)) {
                if ("Read".equals(button.getText())) {
                    button.doClick();
                }
            }
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** The components of a type in a window, in the order they were added. */
    static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}
