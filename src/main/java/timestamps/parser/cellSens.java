/*
 * Names the series from the image title or file name, names channels from "Channel name #"
 * entries, and builds durations from "Units #" entries paired by index with "Value #" keys,
 * keeping only those with the millisecond unit. When the metadata has no "DimensionOrder" key,
 * every looked-up key is prefixed with the part of the title after ".vsi - ". The file is opened
 * with Bio-Formats only to count its series, which decides how the series is named. Durations are
 * handed out in channel-major order.
 */
package timestamps.parser;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import loci.formats.FormatException;
import loci.formats.ImageReader;

import timestamps.Timestamps;
import timestamps.shared.Metadata;

public class cellSens implements Parser {

    @Override
    public void parse(final Metadata metadata, final Timestamps timestamps) throws ParserException {
        final String title = metadata.getTitle();
        String keyPrefix = "";
        if (!metadata.containsKey("DimensionOrder")) {
            // The offset skips the seven characters of ".vsi - "; the title "exp.vsi - Series 1"
            // gives the prefix "Series 1 ".
            keyPrefix = title.substring(title.indexOf(".vsi -") + 7) + " ";
            System.out.println("KEY PREFIX: " + keyPrefix);
        }
        final String directory = metadata.getOriginalFileInfo().directory;
        final String fileName = metadata.getOriginalFileInfo().fileName;
        int seriesCount;
        try {
            // try-with-resources closes the reader; only the series count is kept.
            try (final ImageReader reader = new ImageReader()) {
                reader.setId(directory + fileName);
                seriesCount = reader.getSeriesCount();
            }
        } catch (IOException | FormatException e) {
            throw new ParserException(getClass(), "Error while reading " + fileName + " (" + e.getMessage() + ")");
        }

        if (seriesCount > 2 && title.contains(".vsi - ")) {
            // With more than two series, "exp.vsi - 20x, C1" becomes "exp_20x_C1".
            String seriesName = title.replace(".vsi - ", "_");
            timestamps.setSeriesName(seriesName.replace(", ", "_"));
        } else if (title.endsWith(".vsi")) {
            timestamps.setSeriesName(title.substring(0, title.lastIndexOf(".vsi")));
        } else {
            timestamps.setSeriesName(fileName.substring(0, fileName.lastIndexOf(".vsi")));
        }

        final List<String> channels = metadata.getValuesForKeys(keyPrefix + "Channel name #");
        for (int i = 0; i < channels.size(); i++) {
            timestamps.setChannelName(i, channels.get(i));
        }

        final int nChannels = metadata.getImagePlus().getNChannels();
        final int nSlices = metadata.getImagePlus().getNSlices();
        final int nFrames = metadata.getImagePlus().getNFrames();

        List<String> units = metadata.getValuesForKeys(keyPrefix + "Units #");

        // These are keys, not values; each one is looked up below for its number.
        final List<String> values = metadata.getKeys(keyPrefix + "Value #");
        if (units.size() == values.size() + 1) {
            // With one more unit than values and both "#1" and "#001" present, the "#1" entry is
            // removed from the shared metadata and the units are re-read so that they line up with
            // the values by index.
            if (metadata.containsKey(keyPrefix + "Units #1") && metadata.containsKey(keyPrefix + "Units #001")) {
                metadata.remove(keyPrefix + "Units #1");
                units = metadata.getValuesForKeys(keyPrefix + "Units #");
            }
        }

        final List<Duration> times = new ArrayList<>();
        // Unit i pairs with value key i; entries in other units are dropped, so times holds only
        // millisecond readings.
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).equals("10^-3s^1")) {
                // A value of "12.6" becomes 13 ms.
                final int millisRounded = Math.round(Float.parseFloat(metadata.get(values.get(i)).toString()));
                times.add(Duration.ofMillis(millisRounded));
            }
        }

        final int total = nChannels * nSlices * nFrames;
        // Surplus readings are allowed and ignored; fewer than one per plane stops parsing.
        if (total <= times.size()) {
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nSlices; j++) {
                    for (int k = 0; k < nFrames; k++) {
                        // With 2 channels, 3 slices and 4 frames, channel 1, slice 2, frame 3
                        // gives 12 + 8 + 3 = 23, the last of 24 readings.
                        final int n = i * nSlices * nFrames + j * nFrames + k;
                        timestamps.setDuration(i, j, k, times.get(n));
                    }
                }
            }
        } else {
            throw new ParserException(getClass(), "Dimension mismatch. Expected " + total + ", found " + times.size());
        }
    }
}
