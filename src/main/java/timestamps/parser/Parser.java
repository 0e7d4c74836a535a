package timestamps.parser;

import timestamps.Timestamps;
import timestamps.shared.Metadata;

/**
 * A metadata parser is responsible for reading and extracting the metadata
 * from image files.<br>
 * <br>
 */
public interface Parser {
    /**
     * Fills timestamps from the image described by metadata. Throws ParserException when the
     * values cannot be mapped to planes.
     */
    void parse(Metadata metadata, Timestamps timestamps) throws ParserException;
}
