/*
 * Checks the VisiView, cellSens and ZEN parsers by running Timestamps on images whose Info mimics
 * each program's keys, backed by TIFF files written beside them with ImageIO. writeTiff puts times
 * either into per-page DateTime tags or as OME-XML into the description. Each test then reads
 * table columns or the calibration.
 */
package timestamps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parsers through Main, on files written as the acquisition software would. */
class ParsersTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        Fixture.startImageJ();
    }

    /** Writes one page a DateTime (when given), the description (when given) on each page. */
    private static void writeTiff(Path file, String description, String... dateTimes) throws Exception {
        // Takes the first TIFF writer ImageIO offers; the javax.imageio.plugins.tiff classes used
        // below belong to the JDK's writer.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (String dateTime : dateTimes) {
                BufferedImage page = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
                // Starts each page from the writer's default metadata, as a TIFF directory, so
                // fields can be added to it.
                TIFFDirectory ifd = TIFFDirectory.createFromMetadata(
                        writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), writer.getDefaultWriteParam()));
                // An empty string leaves the page without a DateTime tag.
                if (!dateTime.isEmpty()) {
                    ifd.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_DATE_TIME),
                            TIFFTag.TIFF_ASCII, 1, new String[] {dateTime}));
                }
                if (description != null) {
                    ifd.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION),
                            TIFFTag.TIFF_ASCII, 1, new String[] {description}));
                }
                // The page is written with the extended directory turned back into metadata.
                writer.writeToSequence(new IIOImage(page, null, ifd.getAsMetadata()), null);
            }
            writer.endWriteSequence();
        }
    }

    private static double[] column(ResultsTable table, String heading) {
        // Looks the column up by heading, so the checks do not depend on column order.
        return table.getColumnAsDoubles(table.getColumnIndex(heading));
    }

    @Test
    void visiViewChannelsFromPerFrameFiles() throws Exception {
        String[] waves = {"GFP", "RFP"};
        for (int w = 0; w < 2; w++) {
            for (int t = 1; t <= 12; t++) {
                // Names carry the stem, w with the wave number and name, and t with the frame.
                // Frame t is stamped at minute t / 2 and second (t % 2) * 30, so frames are 30 s
                // apart, with RFP 500 ms after GFP.
                writeTiff(dir.resolve("exp1_w" + (w + 1) + waves[w] + "_t" + t + ".tif"), null,
                        String.format("17/12/2026 10:%02d:%02d:%03d", t / 2, t % 2 * 30, w * 500));
            }
        }
        // The Info keys switch on the wave and time-lapse parts, and the wave names match the file
        // names.
        String info = "Software = VisiView\nDoWave = TRUE\nDoTimelapse = TRUE\nWaveName #1 = GFP\nWaveName #2 = RFP\n";
        ImagePlus imp = Fixture.image("exp1.nd", 2, 1, 12, info, dir.resolve("exp1.nd"));

        IJ.run(imp, "Timestamps", "report=channel display");

        ResultsTable table = ResultsTable.getResultsTable("Timestamps-exp1");
        double[] gfp = column(table, "GFP_s");
        double[] rfp = column(table, "RFP_s");
        for (int t = 0; t < 12; t++) {
            // Times count from the first GFP frame, in 30 s steps, with RFP 0.5 s later.
            assertEquals(30 * t, gfp[t], 1e-3);
            assertEquals(30 * t + 0.5, rfp[t], 1e-3);
        }
        assertEquals(30, imp.getCalibration().frameInterval, 1e-6);
    }

    @Test
    void visiViewZSeriesGivesPerSliceTimes() throws Exception {
        for (int t = 1; t <= 2; t++) {
            // There is one .stk file per frame and one page per slice, so slices are 250 ms apart
            // and frames 10 s apart.
            writeTiff(dir.resolve("zs_GFP_t" + t + ".stk"), null, "17/12/2026 10:00:" + t + "0:000",
                    "17/12/2026 10:00:" + t + "0:250", "17/12/2026 10:00:" + t + "0:500");
        }
        String info = "Software = VisiView\nDoZSeries = TRUE\nDoTimelapse = TRUE\nImageName = GFP\n";
        ImagePlus imp = Fixture.image("zs.nd", 1, 3, 2, info, dir.resolve("zs.nd"));

        IJ.run(imp, "Timestamps", "report=slice display");

        // The table's name joins the title stem and ImageName.
        ResultsTable table = ResultsTable.getResultsTable("Timestamps-zs_GFP");
        // Z1 holds each frame's first page, and Z3 its third, 0.5 s later.
        assertArrayEquals(new double[] {0, 10}, column(table, "Z1_s"), 1e-3);
        assertArrayEquals(new double[] {0.5, 10.5}, column(table, "Z3_s"), 1e-3);
    }

    /** A plain time-lapse takes its times from the creation keys alone, with no per-frame files. */
    @Test
    void visiViewPlainTimeLapseFromCreationKeys() {
        StringBuilder info = new StringBuilder("Software = VisiView\nDoTimelapse = TRUE\n");
        for (int t = 1; t <= 3; t++) {
            info.append("creationDate #").append(t).append(" = 17/12/2026\ncreationTime #").append(t)
                    .append(" = 10:00:0").append(2 * t).append(":000\n");
        }
        ImagePlus imp = Fixture.image("plain.stk", 1, 1, 3, info.toString(), dir.resolve("plain.stk"));
        // This case goes through the window's Read with the image shown, and the captured messages
        // serve as the failure text.
        imp.show();
        Dialog dialog = Fixture.openWindow("system");
        String messages = Fixture.read(dialog);
        dialog.quit();
        imp.changes = false;
        imp.close();
        // creationTime #t sets frame t at 2 * t seconds, so the frames are 2 s apart.
        assertEquals(2, imp.getCalibration().frameInterval, 1e-6, messages);
        assertNotNull(ResultsTable.getResultsTable("Timestamps-plain"), messages);
    }

    @Test
    void cellSensTimesAndSeriesName() throws Exception {
        // The pages carry no DateTime, so the expected times match the Value and Units keys in
        // Info.
        writeTiff(dir.resolve("cells.vsi"), null, "", "", "");
        // Units 10^-3s^1 mark millisecond values. Value #3 is in 10^-6m^1, a length, and is absent
        // from the expected times, while Value #10 sorts after #3 in natural order.
        String info = "Product Name #1 = OLYMPUS cellSens Dimension\nDimensionOrder = XYCZT\n"
                + "Channel name #1 = DAPI\n"
                + "Value #1 = 0\nUnits #1 = 10^-3s^1\nValue #2 = 1000\nUnits #2 = 10^-3s^1\n"
                + "Value #3 = 12.5\nUnits #3 = 10^-6m^1\nValue #10 = 2000.4\nUnits #10 = 10^-3s^1\n";
        ImagePlus imp = Fixture.image("cells.vsi - 10x, 2", 1, 1, 3, info, dir.resolve("cells.vsi"));

        IJ.run(imp, "Timestamps", "report=frame display");

        // The expected table name drops the extension and turns the title's separators into
        // underscores.
        ResultsTable table = ResultsTable.getResultsTable("Timestamps-cells_10x_2");
        assertArrayEquals(new double[] {0, 1, 2}, column(table, "T_s"), 1e-6);

        // Without DimensionOrder the keys carry the title's prefix, also the duplicate "Units #1".
        String prefixed = "Product Name #1 = OLYMPUS cellSens Dimension\n10x, z Value #1 = 0\n"
                + "10x, z Value #2 = 1000\n10x, z Units #001 = 10^-3s^1\n10x, z Units #1 = 10^-3s^1\n"
                + "10x, z Units #2 = 10^-3s^1\n";
        // The duplicate count with leading zeros, #001 next to #1, sorts first in natural order.
        imp = Fixture.image("cells.vsi - 10x, z", 1, 1, 2, prefixed, dir.resolve("cells.vsi"));
        IJ.run(imp, "Timestamps", "report=frame display");
        table = ResultsTable.getResultsTable("Timestamps-cells_10x_z");
        assertArrayEquals(new double[] {0, 1}, column(table, "T_s"), 1e-6);
    }

    @Test
    void zenBlueDeltaTFromOmeXml() throws Exception {
        StringBuilder xml = new StringBuilder("<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\">"
                + "<Image ID=\"Image:0\" Name=\"zen\"><Pixels ID=\"Pixels:0\" DimensionOrder=\"XYCZT\" Type=\"uint8\""
                + " SizeX=\"4\" SizeY=\"4\" SizeC=\"1\" SizeZ=\"1\" SizeT=\"3\">");
        // Each plane's DeltaT is 250 ms times its frame, so the expected column is 0, 250, 500.
        for (int t = 0; t < 3; t++) {
            xml.append("<Plane TheC=\"0\" TheZ=\"0\" TheT=\"").append(t).append("\" DeltaT=\"")
                    .append(t * 250).append("\" DeltaTUnit=\"ms\"/>");
        }
        xml.append("</Pixels></Image></OME>");
        // The OME-XML goes into the description of each page of a three-page file.
        writeTiff(dir.resolve("zen.ome.tif"), xml.toString(), "", "", "");
        String info = "Information|Application|Name #1 = ZEN 3.1 (blue edition)\n";
        ImagePlus imp = Fixture.image("zen.ome.tif", 1, 1, 3, info, dir.resolve("zen.ome.tif"));

        IJ.run(imp, "Timestamps", "report=frame display");

        ResultsTable table = ResultsTable.getResultsTable("Timestamps-zen");
        assertArrayEquals(new double[] {0, 250, 500}, column(table, "T_ms"), 1e-6);
        // Times given in ms keep ms as the table and calibration unit.
        assertEquals("ms", imp.getCalibration().getTimeUnit());
    }
}
