/*
 * Stand-in for Bio-Formats, which no registry serves here: its OME-XML metadata type over
 * ome-xml's.
 */
package loci.formats.ome;

public interface OMEXMLMetadata extends ome.xml.meta.OMEXMLMetadata {
}
