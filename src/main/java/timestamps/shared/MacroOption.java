/*
 * Describes an enum option by command, label, parameter type and description.
 */
package timestamps.shared;

public interface MacroOption<T extends Enum<?>> {

	String getCommand();

	String getLabel();

	Class<?> getParameterClass();

	String getDescription();
}
