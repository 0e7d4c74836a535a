/*
 * Stand-in for Bio-Formats' MetamorphReader, which no registry serves here. It reads a single
 * VisiView .tif or .stk (it never groups files): the number of planes, and each plane's DateTime
 * tag as series metadata, "DateTime" for one plane, "creationDate #n" and "creationTime #n" (the
 * DateTime split at its space) for several.
 */
package loci.formats.in;

import java.io.Closeable;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import loci.formats.FormatException;
import loci.formats.TiffDirectories;

public class MetamorphReader implements Closeable {

    private final Hashtable<String, Object> seriesMetadata = new Hashtable<>();
    private boolean originalMetadataPopulated;
    private int sizeZ;

    public void setOriginalMetadataPopulated(boolean populate) {
        originalMetadataPopulated = populate;
    }

    /**
     * This stand-in reads one file a call, whatever is set here.
     */
    public void setGroupFiles(boolean group) {
    }

    public void setId(String id) throws FormatException, IOException {
        List<Map<Integer, String>> planes = TiffDirectories.read(id);
        sizeZ = planes.size();
        seriesMetadata.clear();
        for (int i = 0; i < sizeZ && originalMetadataPopulated; i++) {
            String dateTime = planes.get(i).get(TiffDirectories.DATE_TIME);
            if (dateTime == null) {
                continue;
            }
            int space = dateTime.indexOf(' ');
            if (sizeZ == 1) {
                seriesMetadata.put("DateTime", dateTime);
            } else if (space > 0) {
                seriesMetadata.put("creationDate #" + (i + 1), dateTime.substring(0, space));
                seriesMetadata.put("creationTime #" + (i + 1), dateTime.substring(space + 1));
            }
        }
    }

    public Hashtable<String, Object> getSeriesMetadata() {
        return seriesMetadata;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    @Override
    public void close() throws IOException {
        seriesMetadata.clear();
        sizeZ = 0;
    }
}
