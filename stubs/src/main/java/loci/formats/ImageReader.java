/*
 * Stand-in for Bio-Formats' ImageReader, which no registry serves here. It reads TIFF-based files
 * (OME-TIFF, cellSens .vsi): the number of series, and the OME-XML of the first image's
 * description, which ome-xml parses into the metadata store when one is set.
 */
package loci.formats;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ome.xml.meta.MetadataStore;
import ome.xml.meta.OMEXMLMetadataRoot;
import ome.xml.model.OMEModelImpl;
import ome.xml.model.enums.EnumerationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImageReader implements Closeable {

    private MetadataStore store;
    private int seriesCount;

    public void setMetadataStore(MetadataStore store) {
        this.store = store;
    }

    public void setId(String id) throws FormatException, IOException {
        List<Map<Integer, String>> directories = TiffDirectories.read(id);
        seriesCount = directories.size();
        String description = directories.get(0).get(TiffDirectories.IMAGE_DESCRIPTION);
        // Only OME-XML in the first directory's description fills the store, whereas Bio-Formats
        // fills it for every format it reads.
        if (store != null && description != null && description.contains("<OME")) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element element = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(description))).getDocumentElement();
                OMEXMLMetadataRoot root = new OMEXMLMetadataRoot(element, new OMEModelImpl());
                store.setRoot(root);
                seriesCount = root.sizeOfImageList();
            } catch (ParserConfigurationException | SAXException | EnumerationException e) {
                throw new FormatException(id + ": cannot read its OME-XML", e);
            }
        }
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    @Override
    public void close() throws IOException {
        seriesCount = 0;
    }
}
