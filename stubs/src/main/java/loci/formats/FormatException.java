/*
 * Stand-in for Bio-Formats, which no registry serves here: the checked exception of its readers.
 */
package loci.formats;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
