/*
 * Converts per-plane acquisition timestamps of an ImageJ image into times relative to a common
 * zero, and derives from them the image's frame interval and time unit. Callers get an instance
 * from create, fill it through setDuration (and optionally setChannelName and setSeriesName), and
 * then call compute once every channel, slice and frame has a timestamp. compute picks a report
 * mode and a reference channel or slice, then subtracts the earliest first-frame timestamp,
 * averages the frame intervals (optionally without outlier breaks) and writes the result to the
 * image calibration. Depending on the options, it then builds a results table that it shows or
 * saves, and it stamps formatted times onto the image overlay.
 */
package timestamps;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.measure.ResultsTable;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import timestamps.shared.IJLogger;
import timestamps.shared.MacroOptions;
import timestamps.shared.Metadata;

public interface Timestamps {

  /**
   * Assigns a name to a channel.
   *
   * @param channel the 0-based channel index
   * @param name    the name of the channel
   */
  void setChannelName(int channel, String name);

  /**
   * Assigns a name to the series.
   *
   * @param name the name
   */
  void setSeriesName(String name);

  /**
   * Add a single timestamp for a given 0-based position to the current instance.
   *
   * @param channel position in the channel dimension (0-based)
   * @param slice   position in the z dimension (0-based)
   * @param frame   position in the t dimension (0-based)
   * @param time    the timestamp
   */
  void setDuration(int channel, int slice, int frame, Duration time);

  /**
   * Factory method creating a new Timestamps instance.
   *
   * @param metadata the ImageJ 1 image metadata
   * @param logger   the messenger from ImageJ 1 to the user interface
   */
  static TimestampImpl create(Metadata metadata, IJLogger logger) {
    // Returns the implementation type rather than the interface, so code in the same package can
    // also call the package-private compute.
    return new TimestampImpl(metadata, logger);
  }

  class TimestampImpl implements Timestamps {

    private static final String PREFIX = "Timestamps-";
    private static final String Z = "Z-Slice";
    private static final String PROPERTY_KEY = "type";
    private static final String PROPERTY_VALUE = "timestamp";
    private final Metadata metadata;
    private final IJLogger logger;
    /**
     * Holds one name per channel and is sized from the image's channel count, so setChannelName
     * accepts only indexes 0 to nChannels-1.
     */
    private final String[] channelNames;
    private final int nChannels;
    private final int nSlices;
    private final int nFrames;
    /**
     * Indexed as [channel][slice][frame], all 0-based. compute reads every cell, so each one must
     * be set to a non-null Duration before it runs.
     */
    private final Duration[][][] durations;
    private String seriesName;

    /**
     * The dimensions are read from the image once, here. Later changes to the image's channel,
     * slice or frame counts are not reflected in the arrays.
     */
    private TimestampImpl(Metadata metadata, IJLogger logger) {
      this.metadata = metadata;
      this.logger = logger;
      this.channelNames = new String[metadata.getImagePlus().getNChannels()];
      this.nChannels = metadata.getImagePlus().getNChannels();
      this.nSlices = metadata.getImagePlus().getNSlices();
      this.nFrames = metadata.getImagePlus().getNFrames();
      this.durations = new Duration[nChannels][nSlices][nFrames];
    }

    @Override
    public void setChannelName(int index, String name) {
      this.channelNames[index] = name;
    }

    @Override
    public void setSeriesName(String series) {
      this.seriesName = series;
    }

    @Override
    public void setDuration(int channel, int slice, int frame, Duration time) {
      this.durations[channel][slice][frame] = time;
    }

    void compute(MacroOptions<Option> options) {

      // Unnamed channels get 1-based defaults, so channel 0 becomes "C1". These names head the
      // table columns.
      for (int i = 1; i <= channelNames.length; i++) {
        if (channelNames[i - 1] == null) {
          channelNames[i - 1] = "C" + i;
        }
      }

      int useChannel = 0;
      int useSlice = 0;

      // Used as the zero when no report is requested. In that case useChannel and useSlice also
      // stay 0, so intervals come from the first channel and slice.
      Duration zero = durations[0][0][0];
      Report report = (Report) options.getParameter(Option.REPORT);

      if (report != null) {
        // && binds tighter than ||, so each pair is tested on its own. For example, CHANNEL with a
        // single channel falls back to FRAME, and ALL with one channel but several slices becomes
        // SLICE.
        if (report == Report.CHANNEL && nChannels == 1 || report == Report.SLICE && nSlices == 1) {
          report = Report.FRAME;
        } else if (report == Report.ALL) {
          if (nChannels == 1 && nSlices == 1) {
            report = Report.FRAME;
          } else if (nChannels == 1) {
            report = Report.SLICE;
          } else if (nSlices == 1) {
            report = Report.CHANNEL;
          }
        }
      }

      if (report != null) {
        if (report == Report.SLICE || report == Report.FRAME) {
          // The option is 1-based and is clamped into range. With 3 channels, a value of 5 becomes
          // index 4 and then 2, and a value of 0 becomes -1 and then 0.
          if (options.contains(Option.CHANNEL)) {
            useChannel = options.getInteger(Option.CHANNEL);
            useChannel -= 1;
          }
          if (nChannels <= useChannel) {
            useChannel = nChannels - 1;
          }
          useChannel = Math.max(useChannel, 0);
        }

        if (report == Report.CHANNEL || report == Report.FRAME) {
          if (options.contains(Option.SLICE)) {
            useSlice = options.getInteger(Option.SLICE);
            useSlice -= 1;
          }
          if (nSlices <= useSlice) {
            useSlice = nSlices - 1;
          }
          useSlice = Math.max(useSlice, 0);
        }

        // This is the starting zero for the chosen channel and slice. The loops below lower it to
        // the smallest first-frame timestamp among the planes that will be reported, so no
        // reported time is negative at frame 0.
        zero = durations[useChannel][useSlice][0];

      }


      // Zero all time points to the lowest found timestamp
      if (report == Report.ALL) {
        for (int i = 0; i < nChannels; i++) {
          for (int j = 0; j < nSlices; j++) {
            if (durations[i][j][0].compareTo(zero) < 0) {
              zero = durations[i][j][0];
            }
          }
        }
      } else if (report == Report.CHANNEL) {
        for (int i = 0; i < nChannels; i++) {
          if (durations[i][useSlice][0].compareTo(zero) < 0) {
            zero = durations[i][useSlice][0];
          }
        }
      } else if (report == Report.SLICE) {
        for (int i = 0; i < nSlices; i++) {
          if (durations[useChannel][i][0].compareTo(zero) < 0) {
            zero = durations[useChannel][i][0];
          }
        }
      }

      // Works on a shifted copy and leaves the raw durations untouched, so a second compute starts
      // again from absolute timestamps.
      Duration[][][] d = new Duration[nChannels][nSlices][nFrames];
      for (int i = 0; i < nChannels; i++) {
        for (int j = 0; j < nSlices; j++) {
          for (int k = 0; k < nFrames; k++) {
            d[i][j][k] = durations[i][j][k].minus(zero);
          }
        }
      }

      List<Duration> intervals = new ArrayList<>();
      // Intervals are taken only along the reference channel and slice. With a single frame the
      // list stays empty, and the division at the average throws ArithmeticException.
      for (int i = 0; i < nFrames - 1; i++) {
        intervals.add(d[useChannel][useSlice][i + 1].minus(d[useChannel][useSlice][i]));
      }

      if (options.contains(Option.BREAKS)) {

        int breaks = options.getInteger(Option.BREAKS);

        if (intervals.size() <= 3) {
          logger.info("Skipping outlier test for breaks (less than 4 intervals available)");
        } else if ((float) breaks / intervals.size() > 0.25F) {
          logger.info("Skipping outlier test (break number higher than 25% of all time points");
        } else {

          // Identify outliers with IQR test - greedy method with only upper outliers
          Collections.sort(intervals);

          List<Duration> intervals1;
          List<Duration> intervals2;

          // For odd sizes the middle element is left out of both halves. Example: 7 sorted
          // intervals [1,1,1,1,1,1,5] give halves [1,1,1] and [1,1,5].
          if (intervals.size() % 2 == 0) {
            intervals1 = intervals.subList(0, intervals.size() / 2);
            intervals2 = intervals.subList(intervals.size() / 2, intervals.size());
          } else {
            intervals1 = intervals.subList(0, intervals.size() / 2);
            intervals2 = intervals.subList(intervals.size() / 2 + 1, intervals.size());
          }

          // Both halves are subList views of the sorted list. They are read only here, before
          // it.remove changes the list structurally; after that they would throw
          // ConcurrentModificationException.
          Duration q1 = getMedian(intervals1);
          Duration q3 = getMedian(intervals2);
          // With a two-element upper half, q3 takes its lower element instead of their mean, so a
          // single large break cannot pull the fence up. Example: for [1,1,1,9], q3 is 1 rather
          // than 5.
          if (intervals2.size() == 2) {
            q3 = intervals2.get(0);
          }

          Duration iqr = q3.minus(q1);
          // The fence is q3 + 1×IQR. In the 7-interval example q1 = q3 = 1 and the IQR is 0, so
          // the fence is 1 and the 5 is dropped when breaks ≥ 1.
          Duration upperFence = q3.plus(iqr.multipliedBy(1));

          int count = 0;
          // Walks from the largest interval downward in the sorted list. The loop runs while count
          // is below breaks, so up to breaks intervals above the fence can be removed.
          ListIterator<Duration> it = intervals.listIterator(intervals.size());
          while (it.hasPrevious() && count < breaks) {
            Duration duration = it.previous();
            if (duration.compareTo(upperFence) > 0) {
              it.remove();
              count++;
            }
          }

        }

      }

      Duration sum = Duration.ZERO;
      for (Duration duration : intervals) {
        sum = sum.plus(duration);
      }
      // The mean of the remaining intervals becomes the calibrated frame interval.
      Duration interval = sum.dividedBy(intervals.size());

      // Example: a mean of 90 s has 0 whole hours and 1 whole minute, so the unit is MINUTES, the
      // symbol is "min" and frameInterval is 90000/60000 = 1.5.
      Time unit = Time.getDimension(interval);
      metadata.getImagePlus().getCalibration().setTimeUnit(unit.SYMBOL);
      metadata.getImagePlus().getCalibration().frameInterval = Time.toSmallestFloat(interval);

      if (report == null) {
        return;
      }

      if (options.contains(Option.DISPLAY) || options.contains(Option.AUTOSAVE)) {

        // Cleanup existing results table
        String title = PREFIX + seriesName;
        // Closes an earlier table with the same title, so the new one does not open next to a
        // stale copy.
        for (String s : WindowManager.getNonImageTitles()) {
          if (s.equals(title)) {
            Frame f = WindowManager.getFrame(title);
            f.dispose();
            WindowManager.removeWindow(f);
          }
        }

        ResultsTable table = new ResultsTable();
        // Column order follows creation order: Frame is column 0 and Z is column 1. Each data
        // header is created with a dummy row-0 value and then filled by column index, starting at
        // 2.
        table.setValue("Frame", 0, 1);

        switch (report) {

          case FRAME:
            if (nSlices > 1) {
              table.setValue(Z, 0, useSlice + 1);
            } else {
              table.setValue(Z, 0, 1f);
            }
            String header = "T_" + unit.SYMBOL;
            if (nChannels > 1) {
              header = channelNames[useChannel] + "_" + unit.SYMBOL;
            }
            table.setValue(header, 0, 0);

            for (int i = 0; i < nFrames; i++) {
              table.setValue(0, i, i + 1);
              if (nSlices > 1) {
                table.setValue(1, i, useSlice + 1);
                table.setValue(2, i, unit.toFloat(d[useChannel][useSlice][i]));
              } else {
                table.setValue(1, i, 1f);
                table.setValue(2, i, unit.toFloat(d[useChannel][0][i]));
              }
            }
            break;

          case CHANNEL:
            if (nSlices > 1) {
              table.setValue(Z, 0, useSlice + 1);
            } else {
              table.setValue(Z, 0, 1f);
            }
            for (int i = 0; i < nFrames; i++) {
              table.setValue(0, i, i + 1);
              if (nSlices > 1) {
                table.setValue(1, i, useSlice + 1);
              } else {
                table.setValue(1, i, 1f);
              }
            }
            for (int i = 0; i < nChannels; i++) {
              table.setValue(channelNames[i] + "_" + unit.SYMBOL, 0, 0);
              for (int j = 0; j < nFrames; j++) {
                if (nSlices > 1) {
                  table.setValue(i + 2, j, unit.toFloat(d[i][useSlice][j]));
                } else {
                  table.setValue(i + 2, j, unit.toFloat(d[i][0][j]));
                }
              }
            }
            break;

          case SLICE:
            for (int i = 0; i < nFrames; i++) {
              table.setValue(0, i, i + 1);
            }
            if (nChannels > 1) {
              // The extra C column holds the channel name as text and shifts the slice columns to
              // start at 2. Without it they start at 1.
              table.setValue("C", 0, channelNames[useChannel]);
              for (int i = 0; i < nFrames; i++) {
                table.setValue(1, i, channelNames[useChannel]);
              }
            }
            for (int i = 0; i < nSlices; i++) {
              int slice = i + 1;
              table.setValue("Z" + slice + "_" + unit.SYMBOL, 0, 0);
              for (int j = 0; j < nFrames; j++) {
                if (nChannels > 1) {
                  table.setValue(i + 2, j, unit.toFloat(d[useChannel][i][j]));
                } else {
                  table.setValue(i + 1, j, unit.toFloat(d[0][i][j]));
                }
              }
            }
            break;

          case ALL:
            table.setValue(Z, 0, 1f);
            for (int i = 0; i < nChannels; i++) {
              table.setValue(channelNames[i] + "_" + unit.SYMBOL, 0, 0);
            }
            for (int i = 0; i < nFrames; i++) {
              for (int j = 0; j < nSlices; j++) {
                // Rows are frame-major with slices inside. Example: with 3 slices, frame index 1
                // and slice index 2 give row 5, labelled frame 2 and slice 3.
                int n = i * nSlices + j;
                int frame = i + 1;
                int slice = j + 1;
                table.setValue(0, n, frame);
                table.setValue(1, n, slice);
                for (int k = 0; k < nChannels; k++) {
                  table.setValue(k + 2, n, unit.toFloat(d[k][j][i]));
                }
              }
            }
            break;

        }

        if (options.contains(Option.DISPLAY)) {
          table.show(PREFIX + seriesName);
        }

        if (options.contains(Option.AUTOSAVE)) {
          // Falls back to the source file name when no series name was set.
          if (seriesName == null || seriesName.isEmpty()) {
            seriesName = metadata.getOriginalFileInfo().fileName;
          }
          String suffix = "_timestamps";

          // Example: if foo_timestamps.txt exists, the names foo_timestamps_1.txt to _5.txt are
          // tried in turn until a free one is found.
          Path dir = Paths.get(metadata.getOriginalFileInfo().directory);
          Path path = dir.resolve(seriesName + suffix + ".txt");

          try {
            if (Files.exists(path)) {
              int count = 0;
              while (Files.exists(path)) {
                if (count < 5) {
                  count += 1;
                  path = dir.resolve(seriesName + suffix + "_" + count + ".txt");
                } else {
                  logger.warning("Gave up writing to " + path.toString() + " (5 attempts)");
                  break;
                }
              }
            }
            // After giving up, the taken _5 file is left as it is.
            if (!Files.exists(path)) {
              table.saveAs(path.toString());
              logger.info("Timestamps saved as " + path.getFileName().toString());
            }
          } catch (IOException e) {
            logger.error(e);
          }
        }

      }

      boolean doOverlay = options.getBoolean(Option.OVERLAY);
      if (doOverlay) {

        ImagePlus imp = metadata.getImagePlus();
        boolean isHyperstack = imp.isHyperStack();
        boolean isVisible = imp.isVisible();

        // Reads the plane with the last channel, slice and frame as the longest time. Its unit
        // sets the leading field of every label.
        Duration longest = d[nChannels - 1][nSlices - 1][nFrames - 1];
        Time longestUnit = Time.getDimension(longest);
        // Labels show one unit finer than the mean interval, and rounding happens at that finer
        // unit. MILLISECONDS has no finer unit, so it is used as is.
        Time shortestUnit = unit.getNextSmaller();
        shortestUnit = shortestUnit == null ? unit : shortestUnit;
        // Pads the leading field to the number of integer digits of the longest time, measured in
        // the interval unit. Example: 125.4 min gives "125", so the padding is 3.
        int digits = String.valueOf((int) unit.toFloat(longest)).length();

        TextRoi.setGlobalJustification(TextRoi.LEFT);
        // The font height is 1/25 of the image height with a floor of 8 px. A 512 px image gives
        // 20 px text drawn 10 px from the top-left corner.
        int h = imp.getHeight() / 25;
        h = Math.max(h, 8);
        int offset = h / 2;
        Font font = new Font(Font.MONOSPACED, Font.PLAIN, h);
        Color defaultColor = TextRoi.getColor();

        Color[] colors = new Color[nChannels];
        int currentC = imp.getC();

        if (isVisible) {
          imp.hide();
        }
        for (int i = 0; i < nChannels; i++) {
          imp.setC(i + 1);
          ImageStatistics stats = imp.getStatistics(ImageStatistics.MEDIAN);
          // Normalizes the median to the 0–1 range between min and max. Dim channels get yellow
          // text and bright ones get blue.
          double brightness = (stats.median - stats.min) / (stats.max - stats.min);

          // Select high contrast colors based on the median pixel brightness
          if (stats.max == 0 && Double.isNaN(brightness) || brightness < 0.5) {
            colors[i] = Color.YELLOW;
          } else {
            colors[i] = Color.BLUE;
          }
        }
        imp.setC(currentC);

        Overlay overlay = null;
        if (doOverlay) {
          overlay = imp.getOverlay();
          if (overlay == null) {
            overlay = new Overlay();
          } else { // Remove existing time stamps to prevent layering
            // Walks backwards so that removing an entry does not shift the indexes still to visit.
            // Only ROIs tagged with the timestamp property are removed, so other overlay content
            // survives.
            for (int i = overlay.size() - 1; i >= 0; i--) {
              Roi roi = overlay.get(i);
              String value = roi.getProperty(PROPERTY_KEY);
              if (value != null && value.equals(PROPERTY_VALUE)) {
                overlay.remove(i);
              }
            }
          }
        }

        switch (report) {

          case FRAME:
            for (int i = 0; i < nFrames; i++) {
              String text = Time.format(d[useChannel][useSlice][i], digits, ' ', longestUnit, shortestUnit);
              addRoi(offset, text, longestUnit, font, colors[useChannel], report, useChannel + 1, useSlice + 1, i + 1, isHyperstack, overlay);
            }
            break;

          case CHANNEL:
            for (int i = 0; i < nChannels; i++) {
              for (int j = 0; j < nFrames; j++) {
                String text = Time.format(d[i][useSlice][j], digits, ' ', longestUnit, shortestUnit);
                addRoi(offset, text, longestUnit, font, colors[i], report, i + 1, useSlice + 1, j + 1, isHyperstack, overlay);
              }
            }
            break;

          case SLICE:
            for (int i = 0; i < nSlices; i++) {
              for (int j = 0; j < nFrames; j++) {
                String text = Time.format(d[useChannel][i][j], digits, ' ', longestUnit, shortestUnit);
                addRoi(offset, text, longestUnit, font, colors[useChannel], report, useChannel + 1, i + 1, j + 1, isHyperstack, overlay);
              }
            }
            break;

          case ALL:
            for (int i = 0; i < nChannels; i++) {
              for (int j = 0; j < nSlices; j++) {
                for (int k = 0; k < nFrames; k++) {
                  String text = Time.format(d[i][j][k], digits, ' ', longestUnit, shortestUnit);
                  addRoi(offset, text, longestUnit, font, colors[i], report, i + 1, j + 1, k + 1, isHyperstack, overlay);
                }
              }
            }
            break;

        }

        if (doOverlay) {
          imp.setOverlay(overlay);
        }
        TextRoi.setColor(defaultColor);
        if (isVisible) {
          imp.show();
        }

      }

    }

    /**
     * The list must be sorted and non-empty. An even size averages the two middle values, so
     * [2,4,6,8] gives (4+6)/2 = 5.
     */
    private static Duration getMedian(List<Duration> d) {
      if (d.size() % 2 == 0) {
        return d.get(d.size() / 2).plus(d.get((d.size() / 2) - 1)).dividedBy(2);
      } else {
        return d.get((d.size() / 2));
      }
    }


    private void addRoi(int offset, String text, Time unit, Font font, Color color, Report report, int channel, int slice, int frame, boolean isHyperstack, Overlay overlay) {
      // Only second and millisecond labels get a unit symbol. Labels led by hours or minutes use
      // the colon-separated form.
      if (unit == Time.SECONDS || unit == Time.MILLISECONDS) {
        text = text + " " + unit.SYMBOL;
      }
      TextRoi roi = new TextRoi(offset, offset, text, font);
      roi.setStrokeColor(color);
      StringBuilder sb = new StringBuilder();
      // Builds names such as "C2-Z3-T4" in ALL mode, or just "T4" in FRAME mode.
      if (report == Report.CHANNEL || report == Report.ALL) {
        sb.append("C");
        sb.append(channel);
        sb.append("-");
      }
      if (report == Report.SLICE || report == Report.ALL) {
        sb.append("Z");
        sb.append(slice);
        sb.append("-");
      }
      sb.append("T");
      sb.append(frame);
      roi.setName(sb.toString());
      // Hyperstacks pin each label to its exact channel, slice and frame. Plain stacks use the
      // frame number as a single stack position.
      if (isHyperstack) {
        roi.setPosition(channel, slice, frame);
      } else {
        roi.setPosition(frame);
      }
      // This tag is what the cleanup loop matches, so a later compute replaces these labels
      // instead of stacking new ones on top.
      roi.setProperty(PROPERTY_KEY, PROPERTY_VALUE);
      if (overlay != null) {
        overlay.add(roi);
      }
    }

  }

}
