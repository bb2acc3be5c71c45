package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest {

    @Before
    public void clearKeys() {
        // KeyState is static, so each test starts from no keys.
        KeyState.reset();
    }

    /** Arrow codes of either sign and the digit keys give the same direction and fire bits. */
    @Test
    public void keysMapToBitsAndAQuickTapStillCounts() {
        // -3 is an arrow code; its positive form 3 releases it below.
        KeyState.pressKey(-3);
        KeyState.poll();
        assertTrue(KeyState.isKeyPressed(4));
        KeyState.pressKey(54);
        KeyState.poll();
        assertTrue(KeyState.isKeyHeld(4) && KeyState.isKeyHeld(8));
        // Still held on the second frame but no longer newly pressed.
        assertFalse(KeyState.isKeyPressed(4));
        KeyState.unpressKey(3);
        KeyState.unpressKey(54);
        KeyState.poll();
        // Two polls, because each frame takes one queued mask.
        KeyState.poll();
        assertFalse(KeyState.isKeyHeld(4 | 8));

        // pressed and released between two frames: each frame takes one queued mask
        KeyState.pressKey(53);
        KeyState.unpressKey(53);
        KeyState.poll();
        // The tap shows as pressed on the next frame even though it was released before it.
        assertTrue(KeyState.isKeyPressed(0x100000));
        KeyState.poll();
        assertFalse(KeyState.isKeyHeld(0x100000));
    }

    /** The last four keys form the cheat history; a match fires once, and a long pause breaks it. */
    @Test
    public void keySequenceMatchesOnceAndIdleFramesBreakIt() {
        int[] cheat = {0x20, 0x80, 0x800, 0x2000};
        // The codes of '1', '3', '7' and '9', mapped to the bits in cheat.
        int[] keys = {49, 51, 55, 57};
        for (int i = 0; i < 4; i++)
            KeyState.pressKey(keys[i]);
        assertTrue(KeyState.matchSequence(cheat));
        // A match is used up, so the same history does not match twice.
        assertFalse(KeyState.matchSequence(cheat));

        for (int i = 0; i < 3; i++)
            KeyState.pressKey(keys[i]);
        // Eleven idle frames between keys break the sequence.
        for (int i = 0; i < 11; i++)
            KeyState.poll();
        KeyState.pressKey(keys[3]);
        assertFalse(KeyState.matchSequence(cheat));

        // a shorter sequence found in the older slots, with newer keys after it
        for (int i = 0; i < 4; i++)
            KeyState.pressKey(keys[i]);
        assertTrue(KeyState.matchSequence(new int[] {0x20, 0x80}));
    }

    /** The char queue of the online screens: digits as chars, soft and arrow keys as symbols. */
    @Test
    public void queueKeepsPressesAndReleasesInOrder() {
        KeyQueue queue = new KeyQueue();
        queue.press(50);
        queue.release(50);
        queue.press(-6);
        queue.press(100);
        assertEquals('2', queue.readNext());
        // Type 0 is a press and type 1 a release.
        assertEquals(0, queue.getLastType());
        assertEquals('2', queue.readNext());
        assertEquals(1, queue.getLastType());
        // -6 reads as 'Z'; 100 is not queued, so nothing is pending after.
        assertEquals('Z', queue.readNext());
        assertFalse(queue.hasPending());

        queue.press(-6);
        queue.reset();
        assertFalse(queue.hasPending());
    }
}
