/*
 * Buffers key presses and releases as characters in a 50-entry ring that a reader drains one at a
 * time. press and release turn key codes into characters and queue them with type 0 or 1. readNext
 * returns the oldest character and records its type for getLastType. keyHead and keyTail index the
 * ring, and pending tells a full ring from an empty one when the two are equal.
 */
package unnamed;

public final class KeyQueue
{
    public KeyQueue()
    {
        eventTypes = new byte[50];
        eventChars = new char[50];
        keyHead = 0;
        keyTail = 0;
        lastType = 0;
        pending = false;
    }

    public final boolean hasPending()
    {
        return pending;
    }

    public final int getLastType()
    {
        return lastType;
    }

    public final synchronized char readNext()
    {
        if(!pending)
        {
            return '\uFFFF';
        }
        lastType = eventTypes[keyHead];
        lastChar = eventChars[keyHead];
        keyHead++;
        if(keyHead == 50)
        {
            keyHead = 0;
        }
        // After a read, head equal to tail means the ring is now empty.
        pending = keyHead != keyTail;
        return lastChar;
    }

    /**
     * Drops every queued event by moving head to tail; lastType keeps the last value read.
     */
    public final synchronized void reset()
    {
        keyHead = keyTail;
        pending = false;
    }

    private void enqueue(byte type, char c)
    {
        eventChars[keyTail] = c;
        eventTypes[keyTail] = type;
        // a full queue drops its oldest event
        if(pending && keyHead == keyTail)
        {
            keyHead = (keyHead + 1) % 50;
        }
        keyTail++;
        if(keyTail == 50)
        {
            keyTail = 0;
        }
        // Set after the write, so that head equal to tail now means a full ring, not an empty one.
        pending = true;
    }

    /**
     * Codes 48 to 57, 42 and 35 map through their index in the key string, so 42 gives index 10
     * and '*'. Other codes go through keyToSymbol and are dropped when it has no symbol.
     */
    public final synchronized void press(int keyCode)
    {
        int keyIndex = keyToDigit(keyCode);
        if(keyIndex != -1)
        {
            char keyChar = "0123456789*#".charAt(keyIndex);
            enqueue((byte)0, keyChar);
        } else
        {
            char symbol = keyToSymbol(keyCode);
            if(symbol != '\uFFFF')
            {
                enqueue((byte)0, symbol);
            }
        }
    }

    public final synchronized void release(int keyCode)
    {
        int keyIndex = keyToDigit(keyCode);
        if(keyIndex != -1)
        {
            char keyChar = "0123456789*#".charAt(keyIndex);
            enqueue((byte)1, keyChar);
        } else
        {
            char symbol = keyToSymbol(keyCode);
            if(symbol != '\uFFFF')
            {
                enqueue((byte)1, symbol);
            }
        }
    }

    private static int keyToDigit(int keyCode)
    {
        switch(keyCode)
        {
        case 48: // '0'
            return 0;

        case 49: // '1'
            return 1;

        case 50: // '2'
            return 2;

        case 51: // '3'
            return 3;

        case 52: // '4'
            return 4;

        case 53: // '5'
            return 5;

        case 54: // '6'
            return 6;

        case 55: // '7'
            return 7;

        case 56: // '8'
            return 8;

        case 57: // '9'
            return 9;

        case 42: // '*'
            return 10;

        case 35: // '#'
            return 11;
        }
        return -1;
    }

    private static char keyToSymbol(int keyCode)
    {
        switch(keyCode)
        {
        case -1:
        case 1:
            return '_';

        case -2:
        case 2:
            return '`';

        case -3:
        case 3:
            return ']';

        case -4:
        case 4:
            return '^';

        case -5:
        case 5:
            return '\\';

        case -6:
        case 6:
            return 'Z';

        case -7:
        case 7:
            return '[';
        }
        return '\uFFFF';
    }

    private byte eventTypes[];
    private char eventChars[];
    private int keyHead;
    private int keyTail;
    private int lastType;
    private char lastChar;
    private boolean pending;
}
