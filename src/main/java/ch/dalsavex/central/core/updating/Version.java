/*
 * Holds an immutable, non-negative version triple that orders part by part and parses from dotted
 * text, with omitted parts defaulting to zero.
 */
package ch.dalsavex.central.core.updating;

/**
 * a semantic version triplet (MAYOR.MINOR.PATCH)
 * Does NOT support prereleases
 */
class Version implements Comparable<Version> {
	
	private final int mayor, minor, patch;
	
	/**
	 * The lowest possible version
	 */
	final static Version MIN = new Version(0);

	Version(int mayor, int minor, int patch) {
		// Rejecting negatives here is what keeps compareTo's subtraction in range.
		if (mayor < 0 || minor < 0 || patch < 0)
			throw new IllegalArgumentException("Version values cannot be negative");
		this.mayor = mayor;
		this.minor = minor;
		this.patch = patch;
	}
	
	Version(int mayor, int minor) {
		this(mayor, minor, 0);
	}
	
	Version(int mayor) {
		this(mayor, 0, 0);
	}
	
	int getMayor() { return mayor; }
	int getMinor() { return minor; }
	int getPatch() { return patch; }

	/**
	 * Compares numerically, not as text: 1.10.0 against 1.9.5 gives minor 10 - 9 = 1, so 1.10.0 is
	 * greater.
	 */
	@Override
	public int compareTo(Version o) {
		// Subtraction cannot overflow because no part is negative.
		if (this.getMayor() != o.getMayor())
			return this.getMayor() - o.getMayor();	
		if (this.getMinor() != o.getMinor())
			return this.getMinor() - o.getMinor();
		return this.getPatch() - o.getPatch();
	}
	
	@Override
	public String toString() {
		// Always prints three parts, so Version(2) prints "2.0.0".
		return String.format("%d.%d.%d", mayor, minor, patch);
	}
	
	static Version parse(String text) throws NumberFormatException {
		if (text == null)
			throw new NullPointerException("text");
		// split drops trailing empty strings, so "1.2." parses as 1.2.0.
		String[] parts = text.split("\\.");
		if (parts.length < 1 || parts.length > 3)
			throw new NumberFormatException("Invalid number of version parts");
		
		// A part such as "-1" parses, but the constructor then throws IllegalArgumentException.
		int mayor = Integer.parseInt(parts[0]);
		int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		
		return new Version(mayor, minor, patch);
	}
	
}
