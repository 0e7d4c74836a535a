import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.io.FileInfo;

import java.io.File;

/**
 * Does Bio-Formats' part for a Deltavision time series: builds the image as the importer would
 * (pixels, the "Info" property, the original file info), shows it in ImageJ started on the built
 * folder, and runs the plugin on it. ImageJ stays open, so Plugins > Timestamps can be tried on
 * the same image.
 *
 * Run from the project folder after the build: java -cp target/imagej/ij.jar examples/DeltavisionExample.java
 */
public class DeltavisionExample {

    public static void main(String[] args) {
        System.setProperty("plugins.dir", new File("target/imagej").getAbsolutePath());
        new ImageJ();

        // 1 channel, 1 slice, 6 frames taken every 2.5 s
        ImagePlus imp = IJ.createImage("demo.dv", "8-bit ramp", 256, 256, 1, 1, 6);
        StringBuilder info = new StringBuilder();
        for (int t = 0; t < imp.getNFrames(); t++) {
            info.append("Extended header Z0 W0 T").append(t).append(":timeStampSeconds = ")
                    .append(t * 2.5).append('\n');
        }
        imp.setProperty("Info", info.toString());
        FileInfo fi = new FileInfo();
        fi.fileName = "demo.dv";
        fi.directory = System.getProperty("java.io.tmpdir") + File.separator;
        imp.setFileInfo(fi);
        imp.show();

        IJ.run(imp, "Timestamps", "report=frame display");
        IJ.log("Frame interval: " + imp.getCalibration().frameInterval + " "
                + imp.getCalibration().getTimeUnit());
    }
}
