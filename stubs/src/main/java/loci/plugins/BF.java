/*
 * Stand-in for Bio-Formats' ImageJ plugin, which no registry serves here: the plugin checks only
 * that this class loads.
 */
package loci.plugins;

public final class BF {
}
