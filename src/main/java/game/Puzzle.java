/*
 * Runs a matching round on a grid of 4 rows by 7 columns. select picks a row, highlights its menu
 * button and puts that row's cell on a random column that is not yet taken. place scores a match
 * when the current row's cell sits on one of that row's two target columns in pairsCopy, marks the
 * column taken and moves the cell on to the next free column. Row 4 stands for no row and is
 * skipped by select's column pick, place and isMatch. Pass and fail event indices go into capped
 * lists, and tickScore feeds score to the canvas on a rising scale.
 */
package game;

import java.util.Random;
import java.util.Vector;

public final class Puzzle
{
    private GameCanvas context;
    int lockTimer;
    boolean locked;
    public boolean busy;
    int score;
    int hits;
    boolean cheatMode;
    boolean active;
    boolean paused;
    FrameTimer[] timers;
    int ballNumber;
    int maxBalls;
    public boolean ballGrabbed;
    boolean flag;
    int streak;
    boolean spun;
    int combo;
    int[] passedEvents;
    int[] failedEvents;
    int[] passedPolledEvents;
    private int passedCount;
    private int failedCount;
    int passedPolledCount;
    int round;
    private byte[][] taken;
    private byte[][] pairTable;
    private byte[][] pairsCopy;
    Random rng;
    int currentRow;
    byte[] cells;
    public int matchCount;
    int turns;
    int changes;
    int selected;
    int tickCount;
    boolean done;
    int sweep;
    int extra;
    public boolean levelSelectPending;
    boolean flippersSwapped;
    public byte selectedLevel;
    int blockBonus;
    int timeBonus;
    int mark;
    byte luckyLock;
    boolean sound;
    boolean repaint;
    int bonus;
    int levelNameFrames;
    int cycles;
    boolean shocked;
    int bonusCount;

    public Puzzle(GameCanvas gameCanvas) {
        this.busy = false;
        // Overwritten with 0 further down in this constructor.
        this.matchCount = 8;
        this.selected = -1;
        this.timers = new FrameTimer[3];
        this.ballNumber = 1;
        this.maxBalls = 3;
        this.locked = false;
        this.ballGrabbed = false;
        this.flag = false;
        this.streak = 0;
        this.spun = false;
        this.combo = 0;
        this.score = 0;
        this.hits = 0;
        // Target columns for each row: row r matches when its cell lands on pairTable[r][0] or
        // pairTable[r][1].
        this.pairTable = new byte[][] { { 0, 3 }, { 2, 4 }, { 0, 6 }, { 1, 5 } };
        this.cheatMode = false;
        this.active = true;
        this.paused = false;
        this.context = gameCanvas;
        this.context.walker = null;
        this.context.bgTile = 0;
        this.context.fgTile = 0;
        this.context.bgMode = 0;
        
        this.passedEvents = new int[20];
        this.failedEvents = new int[20];
        this.passedPolledEvents = new int[20];
        this.resetEventLists();
        this.resetPolledEvents();
        this.round = 1;
        this.matchCount = 0;
        // taken[row][column] becomes 1 once place has marked that column for the row.
        this.taken = new byte[4][7];
        this.rng = new Random();
        this.currentRow = 0;
        this.cells = new byte[4];
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i] = -1;
        }
        // Only row 0 starts with a column; the other rows stay -1 until select assigns them.
        this.cells[this.currentRow] = (byte)(Math.abs(this.rng.nextInt()) % 7);
        this.tickCount = 0;
        this.done = false;
        this.sweep = 0;
        int j;
        // pairsCopy is the working copy. place sets matched entries to -1, so pairTable keeps the
        // original targets.
        this.pairsCopy = new byte[this.pairTable.length][this.pairTable[0].length];

        for (j = 0; j < this.pairsCopy.length; ++j) {
            for (int k = 0; k < this.pairsCopy[j].length; ++k) {
                this.pairsCopy[j][k] = this.pairTable[j][k];
            }
        }
    }

    /**
     * -1 marks an empty slot in both lists.
     */
    protected final void resetEventLists() {
        for (int i = 0; i < 20; ++i) {
            this.passedEvents[i] = -1;
        }
        for (int i = 0; i < 20; ++i) {
            this.failedEvents[i] = -1;
        }
        this.passedCount = 0;
        this.failedCount = 0;
    }

    /**
     * The count keeps rising past 20 while writes stop, so it can exceed the stored entries.
     * Readers must cap it at 20. The same holds for addFailed.
     */
    protected final void addPassed(final int eventIndex) {
        if (this.passedCount < 20) {
            this.passedEvents[this.passedCount] = eventIndex;
        }
        ++this.passedCount;
    }

    protected final void addFailed(final int eventIndex) {
        if (this.failedCount < 20) {
            this.failedEvents[this.failedCount] = eventIndex;
        }
        ++this.failedCount;
    }

    protected final void resetPolledEvents() {
        for (int i = 0; i < 20; ++i) {
            this.passedPolledEvents[i] = -1;
        }
        this.passedPolledCount = 0;
    }

    /**
     * Rows above 4 report free without reading the grid. The column is not range-checked here, so
     * callers pass 0 to 6.
     */
    protected final boolean isTaken(final int row, final byte column) {
        if (row > 4) {
            return false;
        }
        if (this.taken[row][column] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Two button states are used: 2 for the row being left and 4 for the new one. Passing 4
     * unhighlights the old row and sets currentRow to 4 without assigning a column.
     */
    public final void select(final byte row) {
        if (this.currentRow != 4 && this.context.menuButtons != null && this.context.menuButtons[this.currentRow] != null) {
            this.context.menuButtons[this.currentRow].setState((byte)2);
        }
        this.currentRow = row;
        if (this.currentRow != 4) {
            if (this.context.menuButtons != null && this.context.menuButtons[this.currentRow] != null) {
                this.context.menuButtons[this.currentRow].setState((byte)4);
            }
            // Every bonus object is put back to state 2 whenever a real row is chosen.
            for (int i = 0; i < this.context.bonusObjects.length; ++i) {
                if (this.context.bonusObjects[i] != null) {
                    this.context.bonusObjects[i].setState((byte)2);
                }
            }
            // Collects the free columns as strings and parses the chosen one back. For example,
            // with columns 0 and 2 taken, the list holds 1, 3, 4, 5 and 6, and a random index from
            // 0 to 4 picks among them. If all seven are taken, the cell keeps its column.
            final Vector<String> freeColumns = new Vector<String>();
            for (int j = 0; j < 7; ++j) {
                if (!this.isTaken(row, (byte)j)) {
                    freeColumns.addElement(new StringBuffer().append("").append(j).toString());
                }
            }
            if (freeColumns.size() > 0) {
                final byte column = (byte)Integer.parseInt(new StringBuffer().append("").append(freeColumns.elementAt(Math.abs(this.rng.nextInt()) % freeColumns.size())).toString());
                this.cells[row] = column;
            }
        }
        // Counts every call, including a call that selects row 4.
        ++this.selected;
    }

    /**
     * The match is checked on currentRow before row is marked, so matchCount reflects the column
     * in use before it moves. The cell then moves to the next free column, wrapping around. For
     * example, at column 5 with 6 taken and 0 free it moves to 0. If every column is taken, it
     * stays put.
     */
    protected final void place(final int row) {
        if (row == 4) {
            return;
        }
        if (this.isMatch()) {
            ++this.matchCount;
            ++this.turns;
            // Clearing the matched entry to -1 stops that same target from scoring again for this
            // row.
            if (this.cells[this.currentRow] == this.pairsCopy[this.currentRow][0]) {
                this.pairsCopy[this.currentRow][0] = -1;
            }
            else if (this.cells[this.currentRow] == this.pairsCopy[this.currentRow][1]) {
                this.pairsCopy[this.currentRow][1] = -1;
            }
        }
        // The marked column is the one the cell occupied before it moves on, so the free-column
        // search below starts from it.
        this.taken[row][this.cells[row]] = 1;
        int offset = 1;
        // move to the next free column, wrapping around after the last one
        while (offset < 7) {
            if (this.cells[row] + offset < 7) {
                if (!this.isTaken(row, (byte)(this.cells[row] + offset))) {
                    this.cells[row] = (byte)(this.cells[row] + offset);
                    ++this.changes;
                    break;
                }
            }
            else if (!this.isTaken(row, (byte)(this.cells[row] + offset - 7))) {
                this.cells[row] = (byte)(this.cells[row] + offset - 7);
                ++this.changes;
                break;
            }
            ++offset;
        }
    }

    /**
     * Every 30 calls round goes up by one, stopping at 10. Each call also adds score: 100000 once
     * round is above 3, otherwise 100000*round/3 with integer division. So round 1 gives 33333,
     * round 2 gives 66666 and round 3 gives 100000.
     */
    protected final void tickScore() {
        ++this.tickCount;
        if (this.tickCount >= 30) {
            if (this.round < 10) {
                ++this.round;
            }
            this.tickCount = 0;
        }
        if (this.round > 3) {
            this.context.addScore(100000);
        }
        else {
            this.context.addScore(100000 * this.round / 3);
        }
    }

    protected final boolean isMatch() {
        if (this.currentRow == 4) {
            return false;
        }
        // Compares the current row's cell with both working targets of that row.
        if (this.cells[this.currentRow] == this.pairsCopy[this.currentRow][0] || this.cells[this.currentRow] == this.pairsCopy[this.currentRow][1]) {
            return true;
        }
        return false;
    }
}
