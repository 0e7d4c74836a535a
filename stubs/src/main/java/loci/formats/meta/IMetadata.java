/*
 * Stand-in for Bio-Formats, which no registry serves here: its metadata type over ome-xml's.
 */
package loci.formats.meta;

public interface IMetadata extends ome.xml.meta.IMetadata {
}
