package timestamps.shared;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * String helpers: the natural order comparator.
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * Orders strings naturally: runs of digits compare by their number and the text between them
	 * as text, so "t2" comes before "t10". Equal numbers with other leading zeros, such as "#1" and
	 * "#001", fall back to plain string order, so only equal strings give 0.
	 *
	 * @return the natural order comparator
	 */
	public static Comparator<String> getNaturalComparator() {
		return Strings::compareNaturally;
	}

	private static int compareNaturally(final String a, final String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (isDigit(a.charAt(i)) && isDigit(b.charAt(j))) {
				final int endA = endOfDigits(a, i);
				final int endB = endOfDigits(b, j);
				final int result = new BigInteger(a.substring(i, endA))
						.compareTo(new BigInteger(b.substring(j, endB)));
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else if (a.charAt(i) != b.charAt(j)) {
				return Character.compare(a.charAt(i), b.charAt(j));
			} else {
				i++;
				j++;
			}
		}
		final int rest = Integer.compare(a.length() - i, b.length() - j);
		return rest != 0 ? rest : a.compareTo(b);
	}

	private static boolean isDigit(final char c) {
		return c >= '0' && c <= '9';
	}

	private static int endOfDigits(final String s, int index) {
		while (index < s.length() && isDigit(s.charAt(index))) {
			index++;
		}
		return index;
	}
}
