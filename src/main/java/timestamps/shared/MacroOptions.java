package timestamps.shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a collection of MacroOptions.
 */
public class MacroOptions<T extends Enum<T> & MacroOption<T>> {

	/**
	 * Used to detect parts of the command which belongs together
	 */
	private static final Pattern BRACKET_PATTERN = Pattern
			.compile("(\\[.+?\\])");

	/**
	 * Used to protect spaces in parts of the command string which belong
	 * together
	 */
	private static final String protection = "###";

	private final Class<T> c;

	private final Set<T> all;

	private EnumMap<T, Object> map;

	private IJLogger log;

	public MacroOptions(final Class<T> options) {
		this.c = options;
		this.all = Collections.unmodifiableSet(EnumSet.allOf(c));
	}

	/**
	 * Parses an option line and stores the data
	 */
	public MacroOptions(final Class<T> options, final String arguments,
			final IJLogger log) {
		this(options);
		this.map = new EnumMap<>(options);
		this.log = log;

		// if a string argument is enclosed in square brackets,
		// replace " " with a protection string so we can split the options
		// line into individual arguments and then replace this later when the
		// strings are converted.

		Matcher m = BRACKET_PATTERN.matcher(arguments);

		// Protect spaces in text encolsed wih [ ] brackets (if found)
		String protectedArguments = arguments;
		// Spaces inside each bracketed span become "###" so the split below keeps it as one
		// argument, e.g. "title=[a b] x" becomes "title=[a###b] x".
		while (m.find()) {
			String protectedGroup = m.group(1).replace(" ", protection);
			protectedArguments = protectedArguments.replace(m.group(1),
					protectedGroup);
		}

		// Split along the spaces
		for (String arg : protectedArguments.split(" ")) {

			// replace protection and [ ] characters where used
			arg = arg.replaceAll(protection, " ").replaceAll("\\[(.*)\\]", "$1");

			// Only one "=" is allowed; a second one gives more than two parts and the argument is
			// logged as malformed.
			String[] split = arg.split("=");

			T option = getForCommand(split[0].trim());
			if (option == null) {
				log.warning("Ignoring unknown marco argument '" + split[0]
						+ "'");
			} else {

				// A bare command with no "=" is accepted only for boolean options and sets them to
				// true.
				if (split.length == 1
						&& option.getParameterClass() == boolean.class) {
					map.put(option, Boolean.TRUE);
				} else if (split.length == 2) {
					Object parameter = parseParameter(option, split[1].trim());
					// A null result means the value could not be converted, so the option stays
					// unset.
					if (parameter != null)
						map.put(option, parameter);
				} else
					log.warning("Ignoring malformed command '" + arg + "'");
			}
		}
	}

	/**
	 * Checks if the given option has been set.
	 * 
	 * @param option
	 *            Option to check,
	 * @return True if the set contains the given option.
	 */
	public boolean contains(final T option) {
		// The map is null when built from the class alone, so no option counts as set and every
		// getter returns null.
		return map != null && map.containsKey(option);
	}

	/**
	 * @return The set of all available options
	 */
	public Set<T> getAll() {
		return all;
	}

	public T[] getAllAsArray() {
		return c.getEnumConstants();
	}

	/**
	 * @return The set of all command strings
	 */
	public Set<String> getCommands() {
		Set<String> set = new HashSet<String>(all.size());
		for (T option : all) {
			set.add(option.getCommand());
		}
		return set;
	}

	public T getForCommand(String command) {
		for (T option : all)
			if (option.getCommand().equals(command))
				return option;
		return null;
	}

	public T getForLabel(String label) {
		for (T option : all)
			if (option.getLabel().equals(label))
				return option;
		return null;
	}

	public Object getParameter(final T option) {
		return map == null ? null : map.get(option);
	}

	public String getString(final T option) {
		if (map == null)
			return null;
		Object value = map.get(option);
		return value == null ? null : value.toString();
	}

	public Boolean getBoolean(final T option) {
		if (map == null || option.getParameterClass() != boolean.class)
			return null;

		// not in the map means the flag has not been set...
		if (!map.containsKey(option))
			return false;

		Object value = map.get(option);
		if (!(value instanceof Boolean))
			return null;

		return (Boolean) value;
	}

	public Integer getInteger(T option) {
		if (map == null || option.getParameterClass() != int.class)
			return null;
		Object value = map.get(option);
		if (!(value instanceof Integer))
			return null;
		return (Integer) value;
	}

	public Double getDouble(T option) {
		if (map == null || option.getParameterClass() != double.class)
			return null;
		Object value = map.get(option);
		if (!(value instanceof Double))
			return null;
		return (Double) value;
	}

	
	public String toCommandLine() {
		StringBuilder sb = new StringBuilder();
		if (map == null || map.isEmpty())
			return sb.toString();

		// EnumMap iterates in declaration order, so the command line comes out in a stable order.
		for (T option : map.keySet()) {
			Class<?> c = option.getParameterClass();
			sb.append(option.getCommand());
			// A flag set to false is written out as "=false", since a bare flag reads as true.
			if (c != boolean.class || Boolean.FALSE.equals(map.get(option))) {
				sb.append("=");

				String param = "";
				if (c.isEnum()) {
					MacroOption m = (MacroOption) map.get(option);
					param = m.getCommand();
				} else {
					param = map.get(option).toString();
				}

				boolean hasSpaces = false;
				// Only String values with spaces are bracketed, matching the bracket handling in
				// the parsing constructor.
				if (c == String.class && param.contains(" ")) {
					hasSpaces = true;
					sb.append("[");
				}
				sb.append(param);
				if (hasSpaces)
					sb.append("]");
			}
			sb.append(" ");
		}
		// Drops the trailing space; the map is known to be non-empty here.
		sb.delete(sb.length() - 1, sb.length());
		return sb.toString();
	}

	public String toString() {

		StringBuilder sb = new StringBuilder("<");
		sb.append(c.getSimpleName());
		sb.append(">");
		if (map != null && !map.isEmpty()) {
			sb.append("{");
			for (T option : map.keySet()) {
				sb.append(option.name());
				sb.append("=");
				sb.append(map.get(option));
				sb.append(", ");
			}
			// Drops the trailing ", " left after the last entry.
			sb.delete(sb.length() - 2, sb.length());
			sb.append("}");
		}

		return sb.toString();
	}

	private Object parseParameter(final T option, final String text) {

		Class<?> c = option.getParameterClass();
		if (c == String.class)
			return text;
		if (c == boolean.class)
			return Boolean.parseBoolean(text);

		// Additionally, look for enums
		if (c.isEnum() && Arrays.asList(c.getInterfaces()).contains(MacroOption.class)) {
			Enum[] enums = (Enum[])c.getEnumConstants();
			for (Enum e : enums)
			{
				MacroOption m = (MacroOption)e;
				if (m.getCommand().equals(text))
					return m;
			}
			// A value that names no constant leaves the option unset.
			log.warning("Cannot convert '" + text + "' into a " + c.getSimpleName());
			return null;
		}
		
		try {
			if (c == int.class)
				return Integer.parseInt(text);
			if (c == double.class)
				return Double.parseDouble(text);
		} catch (NumberFormatException nfe) {
			log.warning("Cannot convert '" + text + "' into a number");
			return null;
		}

		log.warning("Unsupported parameter class '" + c.getSimpleName()
				+ "' in option " + option.toString()
				+ ". Will store value as object");
		return text;
	}
}
