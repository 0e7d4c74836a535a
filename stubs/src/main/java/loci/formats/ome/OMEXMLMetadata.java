/*
 * Stand-in for Bio-Formats, which no registry serves here: its OME-XML metadata type over
 * ome-xml's.
 */
package loci.formats.ome;

import loci.formats.meta.IMetadata;

public interface OMEXMLMetadata extends ome.xml.meta.OMEXMLMetadata, IMetadata {
}
