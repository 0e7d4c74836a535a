/*
 * Opens the original file with Bio-Formats, with an OME-XML metadata store attached, and stores
 * each plane's DeltaT as a nanosecond duration under that plane's own channel, slice and frame
 * indices. A file holding one series is named after the file without its extension, where
 * ".ome.tif" counts as a single extension. With several series, the series whose image name
 * appears in the image title is chosen and its cleaned name is used. Each checked Bio-Formats
 * exception is wrapped in a ParserException, and the reader is closed on every path. A missing or
 * unreadable file throws before any reading.
 */
package timestamps.parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import loci.common.services.DependencyException;
import loci.common.services.ServiceException;
import loci.common.services.ServiceFactory;
import loci.formats.FormatException;
import loci.formats.ImageReader;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.services.OMEXMLService;

import ome.units.UNITS;
import ome.units.quantity.Time;

import timestamps.Timestamps;
import timestamps.shared.Metadata;

public class OMEXML implements Parser {

    @Override
    public void parse(final Metadata metadata, final Timestamps timestamps) throws ParserException {
        final String dir = metadata.getOriginalFileInfo().directory;
        final String fileName = metadata.getOriginalFileInfo().fileName;
        // A file name without a dot is its own short name, with an empty extension.
        final int dot = fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length();
        // "stack.ome.tif" first splits at the last dot into "stack.ome" and ".tif"; the branch
        // below then strips ".ome", giving "stack" and ".ome.tif".
        String shortName = fileName.substring(0, dot);
        String extension = fileName.substring(dot);
        if (fileName.endsWith(".ome.tif")) {
            shortName = shortName.substring(0, shortName.lastIndexOf("."));
            extension = ".ome.tif";
        }

        final Path path = Paths.get(dir, fileName);
        if (Files.exists(path) && Files.isReadable(path)) {
            final ImageReader reader = new ImageReader();
            try {
                final ServiceFactory factory = new ServiceFactory();
                final OMEXMLService service = factory.getInstance(OMEXMLService.class);
                final OMEXMLMetadata omexmlMetadata = service.createOMEXMLMetadata();
                // The store must be attached before setId, since setId is what fills it.
                reader.setMetadataStore(omexmlMetadata);
                reader.setId(path.toString());

                // Series 0 is used for a single-series file and whenever no image name is found in
                // the title.
                int series = 0;
                final int nSeries = reader.getSeriesCount();
                if (nSeries == 1) {
                    timestamps.setSeriesName(shortName);
                } else {
                    // The loop does not stop at the first match, so when several image names occur
                    // in the title, the last one wins.
                    for (int i = 0; i < nSeries; i++) {
                        final String name = omexmlMetadata.getImageName(i);
                        if (metadata.getTitle().contains(name)) {
                            series = i;
                            // File "exp.lif" and image "exp.lif #2" give "exp #2", then "exp 2",
                            // then "exp_2".
                            String seriesName = name.replace(extension, "");
                            seriesName = seriesName.replaceAll("#", "");
                            seriesName = seriesName.replaceAll(" ", "_");
                            timestamps.setSeriesName(seriesName);
                        }
                    }
                }

                int c, z, t;
                final int planeCount = omexmlMetadata.getPlaneCount(series);
                for (int i = 0; i < planeCount; i++) {
                    final Time deltaT = omexmlMetadata.getPlaneDeltaT(series, i);
                    // Planes without a DeltaT are skipped and leave their entries unset.
                    if (deltaT != null) {
                        // Indices come from the plane's TheC, TheZ and TheT, not from its position
                        // i, so plane order in the XML does not matter.
                        c = omexmlMetadata.getPlaneTheC(series, i).getValue();
                        z = omexmlMetadata.getPlaneTheZ(series, i).getValue();
                        t = omexmlMetadata.getPlaneTheT(series, i).getValue();
                        // 1.5 s becomes 1 500 000 000 ns; longValue drops any fraction of a
                        // nanosecond.
                        final Duration d = Duration.ofNanos(deltaT.value(UNITS.NANOSECOND).longValue());
                        timestamps.setDuration(c, z, t, d);
                    }
                }
            } catch (IOException ioe) {
                throw new ParserException(getClass(), "IO error in Bio-Formats reader", ioe);
            } catch (DependencyException de) {
                throw new ParserException(getClass(), "Dependency error in Bio-Formats reader", de);
            } catch (FormatException fe) {
                throw new ParserException(getClass(), "Format error in Bio-Formats reader", fe);
            } catch (ServiceException se) {
                throw new ParserException(getClass(), "Metadata service error in Bio-Formats reader", se);
            } finally {
                // A failing close is ignored, so it cannot hide a ParserException already thrown
                // from the try block.
                try {
                    reader.close();
                } catch (final IOException ignored) {
                    // NB: Do nothing.
                }
            }
        } else {
            throw new ParserException(getClass(), "Cannot find or read " + path);
        }
    }
}
