/*
 * Reads one timestamp per plane from metadata keys ending in "timeStampSeconds", converts seconds
 * to rounded milliseconds and stores each under the channel (W), slice (Z) and frame (T) taken
 * from the key. It then names the series after the file name up to ".dv". If a companion
 * "<name>.dv_log.txt" file is readable, its "Channels:" section supplies channel names. A
 * "Reference Channel" line names channel 0 only when the file name contains "_REF.dv"; otherwise
 * the other lines name channels 0, 1, … in order. Any error while reading the log is swallowed, so
 * the timestamps already stored are kept.
 */
package timestamps.parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timestamps.Timestamps;
import timestamps.shared.Metadata;

public class Deltavision implements Parser {
    /**
     * A key such as "Extended header Z1 W0 T3:timeStampSeconds" gives Z "1", W "0" and T "3"; the
     * Z and W groups are optional in the pattern, so a key lacking them still matches but is
     * rejected below.
     */
    private static final Pattern PATTERN = Pattern.compile("Extended header (?:Z(\\d+))? (?:W(\\d+))? T(\\d+):timeStampSeconds");

    @Override
    public void parse(final Metadata metadata, final Timestamps timestamps) throws ParserException {
        final int nChannels = metadata.getImagePlus().getNChannels();
        final int nSlices = metadata.getImagePlus().getNSlices();
        final int nFrames = metadata.getImagePlus().getNFrames();

        // Extract time points from metadata

        final List<String> keys = metadata.getKeysBySuffix("timeStampSeconds");
        // Every plane needs exactly one key, e.g. 2 channels × 5 slices × 10 frames need 200; the
        // check runs before any duration is stored.
        final int total = nChannels * nSlices * nFrames;
        if (total != keys.size()) {
            throw new ParserException(getClass(), "Dimension mismatch. Expected " + total +
                    ", found " + keys.size());
        }

        for (final String key : keys) {
            final Matcher m = PATTERN.matcher(key);
            // find() rather than matches(), so extra text around the key is accepted.
            if (m.find()) {
                final String z = m.group(1);
                final String c = m.group(2);
                final String t = m.group(3);
                if (z != null && c != null && t != null) {
                    final float seconds = Float.parseFloat(metadata.get(key).toString());
                    // 0.25 s gives 250 ms; anything finer than the nearest millisecond is lost.
                    final long milliseconds = Math.round(seconds * 1000f);
                    // The indices from the key are used as they stand, with W passed as the
                    // channel and Z as the slice.
                    timestamps.setDuration(Integer.parseInt(c), Integer.parseInt(z), Integer.parseInt(t),
                            Duration.ofMillis(milliseconds));
                } else {
                    throw new ParserException(getClass(), "Cannot parse metadata entry " + key);
                }
            } else {
                throw new ParserException(getClass(), "Cannot parse metadata entry " + key);
            }
        }

        // Series name and channel names from the accompanying log file

        final String fileName = metadata.getOriginalFileInfo().fileName;
        // "cells_01.dv" gives "cells_01"; a name without ".dv" makes lastIndexOf return -1 and
        // substring throw.
        timestamps.setSeriesName(fileName.substring(0, fileName.lastIndexOf(".dv")));

        // replace() changes every ".dv" in the name, e.g. "a.dv" becomes "a.dv_log.txt".
        final String log = fileName.replace(".dv", ".dv_log.txt");
        final Path path = Paths.get(metadata.getOriginalFileInfo().directory, log);
        if (Files.exists(path) && Files.isReadable(path)) {
            try (final BufferedReader br = new BufferedReader(new FileReader(path.toFile()))) {
                final boolean isRefChannel = fileName.contains("_REF.dv");
                boolean channelSection = false;
                final List<String> channels = new ArrayList<>(nChannels);
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.equals("Channels:")) {
                        channelSection = true;
                    } else if (channelSection) {
                        if (line.isEmpty()) {
                            // End of the channel section
                            break;
                        }

                        // The name is the text before the character that precedes "EX:", trimmed:
                        // "DAPI EX:405" gives "DAPI". A line without "EX:" makes substring throw,
                        // and the catch below ends the log read.
                        final String channel = line.substring(0, line.indexOf("EX:") - 1).trim();
                        if (line.contains("Reference Channel")) {
                            if (isRefChannel) {
                                timestamps.setChannelName(0, channel);
                            }
                        } else {
                            channels.add(channel);
                        }
                    }
                }

                // Names from the log are applied only for a non-reference file and only when at
                // least one was found.
                if (!isRefChannel && !channels.isEmpty()) {
                    for (int i = 0; i < channels.size(); i++) {
                        timestamps.setChannelName(i, channels.get(i));
                    }
                }
            } catch (Exception e) {
                // Errors while reading the log are ignored
            }
        }
    }
}
