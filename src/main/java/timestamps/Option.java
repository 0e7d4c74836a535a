/*
 * Lists the macro arguments the reader accepts. Each one has a command word used in option
 * strings, a label, a parameter type and a tooltip text. Dialog builds option strings from these
 * commands, and Main parses them through MacroOptions with this enum.
 */
package timestamps;

import timestamps.shared.MacroOption;

/**
 * Serves for distinguishing different arguments known to macros.
 */
public enum Option implements MacroOption<Option> {

    /**
     * Int and Report entries are written as command=value. Boolean entries appear as bare words,
     * which is how Dialog emits them.
     */
    BREAKS("breaks", "Breaks", int.class,
            "Outlier test of intervals (e.g., in FRAP experiments)"),
    REPORT("report", "Report", Report.class,
            "Generates a results table"),
    CHANNEL("channel", "Channel", int.class,
            "The channel to be reported"),
    SLICE("slice", "Slice", int.class,
            "The slice to be reported"),
    DISPLAY("display", "Display table", boolean.class,
            "Displays the report"),
    AUTOSAVE("autosave", "Autosave table", boolean.class,
            "Automatically saves the report"),
    OVERLAY("overlay", "Add to overlay", boolean.class,
            "Adds timestamps as non-destructive overlay to the image");

    private final String command;
    private final String label;
    private final String description;
    private final Class<?> parameterClass;

    /**
     * The parameter class comes before the description here, unlike the field order, so watch
     * argument positions when adding constants.
     */
    private Option(String command, String label, Class<?> parameterClass,
            String description) {
        this.command = command;
        this.label = label;
        this.description = description;
        this.parameterClass = parameterClass;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Class<?> getParameterClass() {
        return parameterClass;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
