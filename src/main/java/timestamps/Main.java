package timestamps;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.plugin.PlugIn;
import ij.plugin.frame.Recorder;

import loci.common.DebugTools;

import timestamps.parser.Deltavision;
import timestamps.parser.OMEXML;
import timestamps.parser.Parser;
import timestamps.parser.ParserException;
import timestamps.parser.VisiView;
import timestamps.parser.cellSens;
import timestamps.shared.IJLogger;
import timestamps.shared.MacroOptions;
import timestamps.shared.Metadata;

/**
 * Main entry point. Evaluates the macro arguments and opens the dialog
 * (if no arguments given), or creates the {@link Timestamps.TimestampImpl reader} for
 * the given data.
 */
public class Main implements PlugIn {

    static final String TITLE = "Timestamp Reader";
    static final String VERSION = "1.0.2";

    private IJLogger logger;

    @Override
    public void run(String arg) {
        logger = new IJLogger(TITLE);

        // Reduce Bio-Formats logging to errors
        try {
            Class.forName("loci.plugins.BF");
            DebugTools.setRootLevel("ERROR");
        } catch (ClassNotFoundException e) {
            logger.error("Required Bio-Formats plugin not found");
        }

        String args = Macro.getOptions();
        // Without macro options the dialog opens. Otherwise the options are processed directly,
        // without any window.
        if (args == null || args.isEmpty()) { // GUI mode
            new Dialog(this, logger).setVisible(true);
        } else { // Headless mode
            process(args);
        }
    }

    /**
     * Parses the macro options and reads the timestamps of the current image.
     *
     * @param args the macro options
     */
    void process(String args) {
        // Also reached from the dialog when neither breaks nor report is ticked.
        if (args == null || args.isEmpty()) {
            logger.warning("No macro arguments provided");
            return;
        }

        MacroOptions<Option> options = new MacroOptions<>(Option.class, args, logger);
        ImagePlus imp = IJ.getImage(); // might be null
        if (imp == null) { // Already displayed before
            return;
        }
        // A single frame gives no intervals to read.
        if (imp.getNFrames() < 2) { // Single image
            logger.error(imp.getTitle() + " is not a time series");
            return;
        }

        Metadata metadata = new Metadata(imp);
        if (metadata.getOriginalFileInfo() == null) {
            logger.error(imp.getTitle() + " has no original metadata");
            return;
        }
        if (metadata.isEmpty()) {
            logger.error(imp.getTitle() + " has not enough metadata");
            return;
        }

        // The first match wins, so the order of these checks decides the parser. Only the
        // Deltavision check uses the file name instead of a metadata value.
        Parser parser = null;
        // Pick the parser matching the acquisition software or file type
        if (metadata.getString("Software").contains("VisiView")) {
            parser = new VisiView();
        } else if (metadata.getString("Product Name #1").contains("OLYMPUS cellSens")) {
            parser = new cellSens();
        } else if (metadata.getOriginalFileInfo().fileName.endsWith(".dv")) {
            parser = new Deltavision();
        } else { // Else check the application name
            String app = metadata.getString("Information|Application|Name #1");
            // Both substrings must be present.
            if (app.contains("ZEN") && app.contains("blue edition")) {
                parser = new OMEXML();
            }
        }

        Timestamps.TimestampImpl timestamps = null;
        if (parser != null) {
            try {
                timestamps = Timestamps.create(metadata, logger);
                parser.parse(metadata, timestamps);
            } catch (ParserException e) {
                logger.error(e);
                return;
            }

            timestamps.compute(options);

            // While the macro recorder runs, a run call with the options rendered by toCommandLine
            // is recorded, followed by a line break.
            if (Recorder.record) {
                StringBuilder sb = new StringBuilder();
                sb.append("run(\"Timestamps\", \"");
                sb.append(options.toCommandLine());
                sb.append("\");");
                sb.append(System.lineSeparator());

                Recorder.recordString(sb.toString());
            }
        } else {
            logger.error("No suitable parser found for " + imp.getTitle());
        }
    }
}
