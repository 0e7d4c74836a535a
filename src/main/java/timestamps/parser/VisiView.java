/*
 * Works out per-plane durations from creation date and time strings written by a MetaMorph-format
 * reader. For a plain timelapse (more than one frame, with no wave, z-series or stage flag), one
 * date and one time per frame come directly from the image metadata. Otherwise a base name and a
 * channel list are derived from the file name, the title or the WaveName entries. For each
 * channel, the matching per-frame .tif or .stk files in the directory are found and opened one by
 * one to read their times. parse stores its arguments and the dimensions in fields that
 * parsePosition, readSingleFile and reportDurations rely on, so those helpers work only after
 * parse has set them. Each duration is measured from the time of channel 0, slice 0, frame 0.
 */
package timestamps.parser;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loci.formats.in.MetamorphReader;

import timestamps.Timestamps;
import timestamps.shared.Metadata;
import timestamps.shared.Strings;

public class VisiView implements Parser {
    private static final String DEFAULT_CHANNEL_NAME = "CH1";

    private static final Comparator<String> STRING_COMPARATOR = Strings.getNaturalComparator();
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss:SSS");
    /**
     * One reader is reused for every file; readSingleFile closes it after each file, before the
     * next setId.
     */
    private final MetamorphReader reader = new MetamorphReader();
    private Metadata metadata;
    private Timestamps timestamps;
    /**
     * Set in parse and used as literal text in the file patterns and the series name built by
     * parsePosition.
     */
    private String baseName;
    private int nChannels;
    private int nSlices;
    private int nFrames;
    /**
     * Indexed [channel][slice][frame]; it is filled by parse or readSingleFile and read in full by
     * reportDurations, so every cell must be filled first.
     */
    private LocalDateTime[][][] dateTimes;
    private boolean doWave;
    private boolean doTimelapse;

    public VisiView() {
        // Populated original metadata is what puts the DateTime and creationDate/creationTime
        // entries into getSeriesMetadata.
        reader.setOriginalMetadataPopulated(true);
        // With grouping off, setId opens only the named file, and readSingleFile reads each frame
        // file on its own.
        reader.setGroupFiles(false);
    }

    @Override
    public void parse(final Metadata metadata, final Timestamps timestamps) throws ParserException {
        this.metadata = metadata;
        this.timestamps = timestamps;

        doWave = metadata.getBoolean("DoWave");
        final boolean doZSeries = metadata.getBoolean("DoZSeries");
        doTimelapse = metadata.getBoolean("DoTimelapse");
        final boolean doStage = metadata.getBoolean("DoStage");

        nChannels = metadata.getImagePlus().getNChannels();
        nSlices = metadata.getImagePlus().getNSlices();
        nFrames = metadata.getImagePlus().getNFrames();
        dateTimes = new LocalDateTime[nChannels][nSlices][nFrames];

        // The plain timelapse route reads everything from this image's metadata and needs no
        // per-file reads.
        if (nFrames > 1 && !doWave && !doZSeries && !doStage) {
            final String illuminationSetting = metadata.getString("Channel #0 _IllumSetting_");
            if (illuminationSetting != null && !illuminationSetting.isEmpty()) {
                timestamps.setChannelName(0, illuminationSetting);
            } else {
                timestamps.setChannelName(0, DEFAULT_CHANNEL_NAME);
            }

            final List<String> dates = metadata.getValuesForKeys("creationDate");
            final List<String> times = metadata.getValuesForKeys("creationTime");
            // Ten frames need ten dates and ten times, paired by position.
            if (dates.size() != nFrames || times.size() != nFrames) {
                throw new ParserException(getClass(), "Frame number does not match metadata");
            } else {
                for (int i = 0; i < nFrames; i++) {
                    final StringBuilder sb = new StringBuilder(dates.get(i));
                    sb.append(" ");
                    sb.append(times.get(i));

                    // Dates and times are joined with a space; the pattern expects milliseconds
                    // after a colon, not a dot.
                    final LocalDateTime dateTime = LocalDateTime.parse(sb.toString(), DATE_TIME_FORMATTER);
                    // Only the cells for channel 0 and slice 0 are filled on this route.
                    dateTimes[0][0][i] = dateTime;
                }
            }

            // The series is named after the file, without its extension: "tl.nd" gives "tl".
            final String fileName = metadata.getOriginalFileInfo().fileName;
            timestamps.setSeriesName(fileName.substring(0, fileName.lastIndexOf(".")));
            reportDurations();
            return;
        }

        final String originalFileName = metadata.getOriginalFileInfo().fileName;
        if (originalFileName.endsWith(".nd")) {
            // "exp1.nd" gives "exp1".
            baseName = originalFileName.substring(0, originalFileName.length() - 3);
        } else {
            // The group keeps everything up to a digit that is followed by "_". For
            // "exp1_w1GFP_s2_t3.tif" with wave, stage and several frames, the full pattern yields
            // "exp1".
            final StringBuilder sb = new StringBuilder("^(?:(.+\\d+)_)");
            if (doWave) {
                sb.append("w\\d.+");
            } else {
                sb.append(".+");
            }

            if (doStage) {
                sb.append("_s\\d+");
            }

            if (metadata.getImagePlus().getNFrames() > 1) {
                sb.append("_t\\d+");
            }

            sb.append("(?:\\.tif|\\.stk)$");
            final Matcher matcher = Pattern.compile(sb.toString()).matcher(originalFileName);
            if (matcher.find()) {
                baseName = matcher.group(1);
            }

            // parsePosition builds every file pattern from baseName, so parsing cannot go on
            // without it.
            if (baseName == null) {
                throw new ParserException(getClass(), "Cannot retrieve the base name from " + originalFileName);
            }
        }

        String[] allChannels = null;
        if (doWave) {
            // WaveName values become the channel names in order; without the wave flag,
            // allChannels stays null and parsePosition falls back to a single name.
            final List<String> list = metadata.getValuesForKeys("WaveName");
            allChannels = list.toArray(new String[list.size()]);
        }

        if (doStage) {
            // A title such as `exp1.nd - Stage1 "pos A"; GFP/RFP` gives stage "1", label "pos A"
            // and channels "GFP/RFP". Only a single-digit stage index matches.
            final Pattern stageSeriesPattern = Pattern.compile(".+\\.(?:nd|stk|tif)\\s-\\sStage(\\d)\\s\"(.+)\"(?:;\\s(.+))?");
            Matcher matcher = stageSeriesPattern.matcher(metadata.getTitle());
            if (matcher.matches()) {
                final String positionString = matcher.group(1);
                if (positionString != null) {
                    final int positionIndex = Integer.parseInt(positionString);
                    final String positionLabel = matcher.group(2);

                    final String channel = matcher.group(3);
                    // With no channel suffix, the image holds all channels, so the WaveName list
                    // is used.
                    if (channel == null) {
                        parsePosition(positionIndex, positionLabel, true, allChannels);
                    } else {
                        if (channel.contains("/")) {
                            // "GFP/RFP" splits into two channels, named in that order.
                            parsePosition(positionIndex, positionLabel, false, channel.split("/"));
                        } else {
                            parsePosition(positionIndex, positionLabel, false, channel);
                        }
                    }
                } else {
                    throw new ParserException(getClass(), "Cannot parse the image title of" + metadata.getTitle() + " (stage position not found)");
                }
            } else {
                throw new ParserException(getClass(), "Cannot retrieve stage positions from " + metadata.getTitle());
            }
        } else if (doZSeries && doWave) {
            final List<String> waveDoZList = metadata.getValuesForKeys("WaveDoZ");
            // In some occasions, there is an entry for each channel, but the
            // values may not be consistent
            if (waveDoZList.stream().allMatch(waveDoZList.get(0)::equals)) {
                parsePosition(null, null, true, allChannels);
            } else {
                final Pattern channelPattern = Pattern.compile(".+\\.(?:nd|stk|tif)\\s-\\s(.+)");
                final Matcher matcher = channelPattern.matcher(metadata.getTitle());
                if (matcher.matches()) {
                    final String channel = matcher.group(1);
                    if (channel.contains("/")) {
                        parsePosition(null, null, false, channel.split("/"));
                    } else {
                        parsePosition(null, null, false, channel);
                    }
                } else {
                    throw new ParserException(getClass(), "Cannot retrieve channels from title" + metadata.getTitle());
                }
            }
        } else {
            parsePosition(null, null, true, allChannels);
        }

        reportDurations();
    }

    /**
     * Fills dateTimes for one stage position, or for the whole image when positionIndex is null,
     * then sets the series name. allChannelsInImage only affects how that name is built. Channel i
     * here is stored as channel i in both the names and dateTimes.
     */
    private void parsePosition(final Integer positionIndex, final String positionLabel,
                               final boolean allChannelsInImage, String... channels) throws ParserException {
        final StringBuilder seriesNameBuilder = new StringBuilder(baseName);

        // With no channel list, the "ImageName" entry or "CH1" serves as the only channel.
        if (channels == null) {
            String channelName = metadata.getString("ImageName");
            if (channelName == null) {
                channelName = DEFAULT_CHANNEL_NAME;
            }
            channels = new String[]{channelName};
        }

        final File dir = new File(metadata.getOriginalFileInfo().directory);
        final String[] filesInDirectory = dir.list();
        // An empty or unreadable directory stops parsing, because no frame files could be found.
        if (filesInDirectory != null && filesInDirectory.length != 0) {
            for (int i = 0; i < channels.length; i++) {
                timestamps.setChannelName(i, channels[i]);

                final List<String> usedFiles = new ArrayList<>();
                // Builds a per-file name such as "exp1_w1GFP_s2_t3.tif". Base and channel names go
                // into the pattern as literal text.
                final StringBuilder fileNameBuilder = new StringBuilder("^");
                fileNameBuilder.append(Pattern.quote(baseName));
                fileNameBuilder.append("_");
                if (doWave) {
                    // A single wave digit comes right before the channel name, as in "w1GFP".
                    fileNameBuilder.append("w\\d");
                }
                fileNameBuilder.append(Pattern.quote(channels[i]));
                if (positionIndex != null) {
                    fileNameBuilder.append("_s");
                    // The index is literal, so "_s2" does not match "_s12": the next part of the
                    // pattern must follow directly.
                    fileNameBuilder.append(positionIndex);
                }
                if (doTimelapse) {
                    fileNameBuilder.append("_t\\d+");
                }
                fileNameBuilder.append("\\.(?:tif|stk)$");

                final Pattern p = Pattern.compile(fileNameBuilder.toString());
                for (final String fileName : filesInDirectory) {
                    final Matcher m = p.matcher(fileName);
                    if (m.matches()) {
                        usedFiles.add(fileName);
                    }
                }

                // Natural order puts "_t2" before "_t10", so file j becomes frame j.
                usedFiles.sort(STRING_COMPARATOR);

                // Files beyond nFrames are ignored. Fewer files than frames are a mismatch.
                if (usedFiles.size() < nFrames) {
                    throw new ParserException(getClass(), "Frame number does not match files for " + channels[i]);
                }
                // Each frame file fills its frame across all slices of channel i.
                for (int j = 0; j < nFrames; j++) {
                    readSingleFile(j, i, usedFiles.get(j));
                }
            }

            // For base "exp1" with GFP and RFP and the wave flag, this gives "exp1_w1GFP_w2RFP";
            // without the wave flag it gives "exp1_" plus the first channel. With the wave flag
            // and all channels in the image, no channel part is added.
            if (!allChannelsInImage && doWave) {
                for (int i = 0; i < channels.length; i++) {
                    seriesNameBuilder.append("_w");
                    final int channelNumber = i + 1;
                    seriesNameBuilder.append(channelNumber);
                    seriesNameBuilder.append(channels[i]);
                }
            } else if (!doWave) {
                seriesNameBuilder.append("_");
                seriesNameBuilder.append(channels[0]);
            }

            if (positionIndex != null) {
                seriesNameBuilder.append("_s");
                seriesNameBuilder.append(positionIndex);
                seriesNameBuilder.append("_");
                // Position 2 labelled "pos A" appends "_s2_pos A".
                seriesNameBuilder.append(positionLabel);
            }
            timestamps.setSeriesName(seriesNameBuilder.toString());
        } else {
            throw new ParserException(getClass(), "Cannot read " + dir);
        }
    }

    /**
     * Opens a single frame file and stores its creation times for every slice of the given channel
     * and frame.
     */
    private void readSingleFile(final int frame, final int channel, final String fileName) throws ParserException {
        try {
            reader.setId(metadata.getOriginalFileInfo().directory + fileName);
        } catch (final Exception e) {
            throw new ParserException(getClass(), "Error while reading " + fileName);
        }

        try {
            final Hashtable<String, Object> seriesMetadata = reader.getSeriesMetadata();
            final int slices = reader.getSizeZ();
            // A single-plane file carries one "DateTime" entry; a file with several planes carries
            // numbered creationDate and creationTime entries.
            if (slices == 1) {
                final String creationTime = seriesMetadata.get("DateTime").toString();
                final LocalDateTime dateTime = LocalDateTime.parse(creationTime, DATE_TIME_FORMATTER);
                dateTimes[channel][0][frame] = dateTime;
            } else {
                final List<String> dates = new ArrayList<>(slices);
                final List<String> times = new ArrayList<>(slices);
                // Hashtable order is unspecified, so the keys are sorted in natural order ("#2"
                // before "#10") and each date is paired with the time of the same number.
                final List<String> keys = new ArrayList<>(seriesMetadata.keySet());
                keys.sort(STRING_COMPARATOR);
                for (final String key : keys) {
                    if (key.startsWith("creationDate")) {
                        dates.add(seriesMetadata.get(key).toString());
                    } else if (key.startsWith("creationTime")) {
                        times.add(seriesMetadata.get(key).toString());
                    }
                }

                // Five slices need exactly five dates and five times; otherwise parsing stops.
                if (dates.size() != slices || times.size() != slices) {
                    throw new ParserException(getClass(), "Slice number does not match metadata");
                }

                for (int i = 0; i < slices; i++) {
                    final StringBuilder sb = new StringBuilder(dates.get(i));
                    sb.append(" ");
                    sb.append(times.get(i));

                    final LocalDateTime dateTime = LocalDateTime.parse(sb.toString(), DATE_TIME_FORMATTER);
                    dateTimes[channel][i][frame] = dateTime;
                }
            }
        } finally {
            try {
                // Closing in finally frees the shared reader for the next file. A close failure
                // throws from finally and replaces any exception raised above.
                reader.close();
            } catch (final Exception e) {
                throw new ParserException(getClass(), e.getMessage(), e);
            }
        }
    }

    /**
     * Every duration is measured from the first plane, so that plane gets zero and earlier planes
     * would get negative values. A plane taken 1.25 s after the first gets PT1.25S.
     */
    private void reportDurations() {
        final LocalDateTime first = dateTimes[0][0][0];

        for (int i = 0; i < nChannels; i++) {
            for (int j = 0; j < nSlices; j++) {
                for (int k = 0; k < nFrames; k++) {
                    timestamps.setDuration(i, j, k, Duration.between(first, dateTimes[i][j][k]));
                }
            }
        }
    }
}
