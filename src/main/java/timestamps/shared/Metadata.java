package timestamps.shared;

import ij.ImagePlus;
import ij.io.FileInfo;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The original metadata of an image as the Bio-Formats importer leaves it: the ImagePlus property
 * "Info", one "key = value" a line, as a map of keys to values. An image without "Info" gives an
 * empty map.
 */
public class Metadata extends HashMap<String, String> {

	private static final String SEPARATOR = " = ";

	private final ImagePlus imp;

	public Metadata(final ImagePlus imp) {
		this.imp = imp;
		final String info = imp.getInfoProperty();
		if (info != null) {
			for (final String line : info.split("\\R")) {
				// The key is what stands before the first separator.
				final int index = line.indexOf(SEPARATOR);
				if (index > 0) {
					put(line.substring(0, index), line.substring(index + SEPARATOR.length()));
				}
			}
		}
	}

	public ImagePlus getImagePlus() {
		return imp;
	}

	public String getTitle() {
		return imp.getTitle();
	}

	/**
	 * @return the image's original file info, or null when it has none
	 */
	public FileInfo getOriginalFileInfo() {
		return imp.getOriginalFileInfo();
	}

	/**
	 * @return the value, or an empty string when the key is absent
	 */
	public String getString(final String key) {
		return getOrDefault(key, "");
	}

	/**
	 * @return the value as a boolean ("true" in any case), false when the key is absent
	 */
	public boolean getBoolean(final String key) {
		return Boolean.parseBoolean(get(key));
	}

	/**
	 * @return the keys that start with prefix, in natural order ("#2" before "#10")
	 */
	public List<String> getKeys(final String prefix) {
		return keySet().stream().filter(key -> key.startsWith(prefix))
				.sorted(Strings.getNaturalComparator()).collect(Collectors.toList());
	}

	/**
	 * @return the values of the keys that start with prefix, in the order of {@link #getKeys}
	 */
	public List<String> getValuesForKeys(final String prefix) {
		return getKeys(prefix).stream().map(this::get).collect(Collectors.toList());
	}

	/**
	 * @return the keys that end with suffix
	 */
	public List<String> getKeysBySuffix(final String suffix) {
		return keySet().stream().filter(key -> key.endsWith(suffix)).collect(Collectors.toList());
	}
}
