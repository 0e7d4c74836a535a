/*
 * Records which Parser class failed and puts its simple name in front of every message, e.g.
 * "[OMEXML] Format error in Bio-Formats reader".
 */
package timestamps.parser;

/**
 * This class represents any kind of error occurring during parsing.<br>
 * <br>
 */
public class ParserException extends Exception {
    private final Class<? extends Parser> parserClass;

    ParserException(final Class<? extends Parser> parserClass, final String message) {
        // The constructors are package-private, so only code in this package creates these
        // exceptions.
        this(parserClass, message, null);
    }

    ParserException(final Class<? extends Parser> parserClass, final String message, final Throwable cause) {
        super(message, cause);
        this.parserClass = parserClass;
    }

    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder("[");
        sb.append(parserClass.getSimpleName());
        sb.append("] ");
        sb.append(super.getMessage());
        return sb.toString();
    }
}
