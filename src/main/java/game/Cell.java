package game;

public final class Cell {

	int column;
	int row;

	int index;

	int[] slots;
	private int counterCount = 3;
	int last;
	int current;

	public Cell(int col, int row) {
		this.column = col;
		this.row = row;
		slots = new int[counterCount];

		this.last = -1;
		this.current = -1;
	}

	/**
	 * A new cell reports no change, since last and current both start at -1.
	 */
	public final boolean hasChanged() {
		if (last != current) return true; else
		    return false;
	}
}
