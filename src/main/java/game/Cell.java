/*
 * Holds indexes, three counters and a last/current pair, both starting at -1; hasChanged reports
 * when they differ.
 */
package game;

public final class Cell {

	int id;
	int blockIndex;

	int stringIndex;

	int[] counters;
	private int counterCount = 3;
	int last;
	int current;

	public Cell(int id, int blockIndex) {
		this.id = id;
		this.blockIndex = blockIndex;
		counters = new int[counterCount];

		this.last = -1;
		this.current = -1;
	}

	public final boolean hasChanged() {
		if (last != current) return true; else
		    return false;
	}
}
