/*
 * Tracks key state in static fields shared across the program. pressKey, unpressKey and releaseKey
 * update the live bit mask keyMask and push a snapshot of it into a small ring queue. Each poll
 * takes one snapshot, or the live mask when the queue is empty, and works out the held, newly
 * pressed and double-pressed bits. pressKey also shifts the key's bit into a four-slot history
 * that matchSequence searches. reset does not clear history or gapDelay.
 */
package unnamed;

public final class KeyState
{
    private KeyState()
    {
    }
    private static boolean active = false;
    /**
     * Indexed by keyToBit. Some values repeat; for example, entries 0 and 9 are both 1, so
     * different key codes can set the same bit.
     */
    private static int[] keyBits = {
        1, 2, 4, 8, 1048576, 65536, 131072, 16, 32, 1, 128, 4, 1048576, 8, 2048, 2, 8192, 16384, 32768, 262144
    };

    private static int currentKeys;

    private static int pressedKeys;

    private static int repeatKeys;

    private static int lastPressed;

    /**
     * Polls since the last fresh press, used for the double-press window.
     */
    private static int framesSincePress;

    private static int keyMask;

    /**
     * Ring buffer with six slots, of which at most five can be filled at once.
     */
    private static int[] queue = new int[6];

    private static int queueTail;

    private static int queueHead;

    /**
     * Polls left before poll pushes a 0 into history; recordHistory sets it to 10.
     */
    private static int gapDelay;

    /**
     * The last four recorded key bits, oldest at index 0 and newest at index 3.
     */
    private static int[] history = new int[4];

    public static void reset()
    {
        currentKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressed = 0;
        framesSincePress = 0;
        keyMask = 0;

        for (int i = 0; i < 6; i++)
            queue[i] = 0;
        queueHead = 0;
        queueTail = 0;
    }

    // Ring buffer of key masks; drops the entry when full
    private static boolean enqueue(int keyMask)
    {
        // The queue is full when one step past tail is head: with head 0 and tail 5, (5 + 1) % 6
        // is 0, so a sixth entry is refused.
        if ((queueTail + 1) % 6 == queueHead)
            return false;
        queue[queueTail] = keyMask;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    public static void poll()
    {
        int keys;
        
        // With nothing queued the live mask is used, so a held key keeps reading as held. Each
        // queued snapshot gets one poll of its own, so a press and release between two polls still
        // registers.
        if (queueTail == queueHead)
        {
            keys = keyMask;
        }
        else
        {
            keys = queue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        // These are the bits that are down now but were not down at the last poll; for example,
        // currentKeys 0101 and keys 0110 give pressed 0010.
        pressedKeys = ~currentKeys & keys;
                
        currentKeys = keys;

        framesSincePress++;
        
        if (pressedKeys != 0)
        {
            // A second press of the same mask within three polls of the first sets repeatKeys,
            // which the next poll without a new press clears. Clearing lastPressed stops a third
            // press from counting again.
            if (lastPressed != 0 && framesSincePress < 4 && lastPressed == pressedKeys)
            {
                repeatKeys = pressedKeys;
                lastPressed = 0;
            }
            else
            {
                framesSincePress = 0;
                repeatKeys = 0;
                lastPressed = pressedKeys;
            }
        }
        else if (repeatKeys != 0)
        {
            repeatKeys = 0;
        }
        
        // After ten polls with nothing recorded, the eleventh pushes a 0 into history and
        // recordHistory restarts the count, so a long pause breaks any run that matchSequence
        // looks for.
        if (gapDelay > 0)
        {
            gapDelay--;
            return;
        }
        recordHistory(0);
    }

    /**
     * Looks for sequence as a run in the last four keys. Leading mismatches are skipped, and a match
     * clears history so it fires once. sequence must not be longer than history can reach.
     */
    public static boolean matchSequence(int[] sequence)
    {
        // Example: history {0, 5, 7, 9} and sequence {7, 9} match at positions 2 and 3, so history
        // is cleared and true is returned. An empty sequence also returns true and clears history.
        int matched = 0;
        
        for (int j = 0; j < history.length && matched < sequence.length; j++)
        {
            if (sequence[matched] != history[j])
            {
                // a broken partial match starts over one key after its first key
                if (matched > 0)
                {
                    j -= matched;
                    matched = 0;
                }
            }
            else
            {
                matched++;
            }
        }
        
        if (matched <= sequence.length - 1)
            return false;
        
        for (int j = 0; j < 4; j++)
            history[j] = 0;
            
        return true;
    }

    public static boolean isKeyHeld(int key)
    {
        if ((currentKeys & key) != 0)
            return true;
        return false;
    }

    public static boolean isKeyPressed(int key)
    {
        if ((pressedKeys & key) != 0)
            return true;
        return false;
    }

    public static void releaseKey(int key)
    {
        // Takes a bit mask directly, unlike unpressKey, which maps a key code to a bit first.
        keyMask &= ~key;

        enqueue(keyMask);
    }

    public static void pressKey(int keyCode)
    {
        int bit;

        // A negative code maps the same way as its absolute value.
        keyCode = Math.abs(keyCode);

        // An unmapped code gives bit 0: keyMask does not change, but a snapshot is still queued
        // and a 0 is recorded in history.
        keyMask |= bit = keyToBit(keyCode);
        
        enqueue(keyMask);
        
        recordHistory(bit);
    }

    public static void unpressKey(int keyCode)
    {
        keyCode = Math.abs(keyCode);
        keyMask &= ~keyToBit(keyCode);
        
        enqueue(keyMask);
    }

    private static void recordHistory(int keyBit)
    {
        // Shifts the oldest entry out, so history always holds the last four entries.
        for (int j = 0; j < 3; j++)
            history[j] = history[j + 1];
        history[3] = keyBit;
        
        gapDelay = 10;
    }

    // Maps a key code (digit or letter, either case) to its bit mask
    private static int keyToBit(int key)
    {
        // Each digit shares its bit with an upper-case and a lower-case letter; for example, 48
        // ('0'), 77 ('M') and 109 ('m') all give keyBits[7]. Codes 1 to 7 map to entries 0 to 6.
        switch (key)
        {
            default:
                return 0;
                
            case 1: 
                return keyBits[0];
            case 2: 
                return keyBits[1];
            case 3: 
                return keyBits[2];
            case 4: 
                return keyBits[3];
            case 5: 
                return keyBits[4];
            case 6: 
                return keyBits[5];
            case 7: 
                return keyBits[6];
                
            case 106: 
            case 74: 
            case 35: 
                return keyBits[18];
                
            case 117: 
            case 85: 
            case 42: 
                return keyBits[17];
            case 48: 
            case 77: 
            case 109: 
                return keyBits[7];
            case 49: 
            case 82: 
            case 114: 
                return keyBits[8];
            case 50: 
            case 84: 
            case 116: 
                return keyBits[9];
            case 51: 
            case 89: 
            case 121: 
                return keyBits[10];
            case 52: 
            case 70: 
            case 102: 
                return keyBits[11];
            case 53: 
            case 71: 
            case 103: 
                return keyBits[12];
            case 54: 
            case 72: 
            case 104: 
                return keyBits[13];
            case 55: 
            case 86: 
            case 118: 
                return keyBits[14];
            case 56: 
            case 66: 
            case 98: 
                return keyBits[15];
            case 57: 
            case 78: 
            case 110: 
                return keyBits[16];
        }
    }
}
