/*
 * Names the report types shown in the dialog's combo box and written after report= in option
 * strings. toString returns the label, so the combo shows labels and Dialog can compare selections
 * by their text.
 */
package timestamps;

import timestamps.shared.MacroOption;

/**
 * Defines the available report options.
 */
enum Report implements MacroOption<Report> {

    /**
     * No report type takes a parameter, so parameterClass is null for all four constants.
     */
    FRAME("frame", "Each frame", null, "One timestamp per frame"),
    CHANNEL("channel", "Each channel", null, "Timestamps for each channel"),
    SLICE("slice", "Each slice", null, "Timestamps for each z slice"),
    ALL("all", "All images", null, "Timestamps of all channels/slices");

    private final String command;
    private final String label;
    private final String description;
    private final Class<?> parameterClass;

    private Report(String command, String label, Class<?> parameterClass, String description) {
        this.command = command;
        this.label = label;
        this.parameterClass = parameterClass;
        this.description = description;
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

    @Override
    public String toString() {
        return label;
    }
}
