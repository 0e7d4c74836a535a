/*
 * Stand-in for Bio-Formats, which no registry serves here: the implementation that ome-common's
 * services.properties names for OMEXMLService. Its metadata is ome-xml's own store.
 */
package loci.formats.services;

import loci.common.services.AbstractService;
import loci.formats.ome.OMEXMLMetadata;

public class OMEXMLServiceImpl extends AbstractService implements OMEXMLService {

    @Override
    public OMEXMLMetadata createOMEXMLMetadata() {
        return new Metadata();
    }

    private static class Metadata extends ome.xml.meta.OMEXMLMetadataImpl implements OMEXMLMetadata {
    }
}
