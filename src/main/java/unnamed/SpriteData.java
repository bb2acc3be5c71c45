/*
 * Parses a binary sprite definition through DataInputStream and serves element lookups from it.
 * load fills the part table and the part records, plus pairs of element id and duration for each
 * sequence; getElement reads an id from those pairs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteData
{
	public Image image;
    private int sequenceCount;
    private short sequenceNodes[];
    short frameEntries[][];
    public short partRecords[][];
	short partTable[];
    short elementCounts[];
	private short pivotX = 0;
	private short pivotY = 0;
    /**
     * Reads, in order: a skipped short, sequenceCount, a skipped int and string, the part count
     * with four shorts per part, and the record count with each record's part count and four
     * shorts per part. Then come two skipped blocks of four bytes per record, the sequence count
     * with each element count and two shorts per element, one skipped byte per sequence, and four
     * shorts per sequence into sequenceNodes.
     */
    public final void load(DataInputStream inputStream)
        throws IOException
    {
        inputStream.readShort();
        sequenceCount = inputStream.readShort();
        inputStream.readInt();
        inputStream.readUTF();
        int numParts = inputStream.readShort();
        partTable = new short[numParts << 2];
        readShorts(inputStream, partTable, 0, partTable.length);
        int numRecords = inputStream.readShort();
        partRecords = new short[numRecords][];
        for(int i = 0; i < numRecords; i++)
        {
            int size = inputStream.readUnsignedShort();
            partRecords[i] = new short[size << 2];
            readShorts(inputStream, partRecords[i], 0, partRecords[i].length);
        }
		readBytes(inputStream, numRecords << 2);
        readBytes(inputStream, numRecords << 2);
        int numSequences = inputStream.readUnsignedShort();
        elementCounts = new short[numSequences];
        frameEntries = new short[numSequences][];
        sequenceNodes = new short[numSequences << 2];
		int elementCount = 0;
        for(int i = 0; i < numSequences; i++)
        {
            elementCount = inputStream.readUnsignedShort();
            elementCounts[i] = (short)elementCount;
            frameEntries[i] = new short[elementCount << 1];
            readShorts(inputStream, frameEntries[i], 0, frameEntries[i].length);
        }

        readBytes(inputStream, numSequences);
        readShorts(inputStream, sequenceNodes, 0, sequenceNodes.length);
    }

    /**
     * Returns -1 for an action or element index out of range; ids are read unsigned, so they run
     * from 0 to 65535.
     */
    public final int getElement(int actionId, int elementId)
    {
        if(actionId < 0 || actionId >= elementCounts.length)
        {
            return -1;
        }
        if(elementId < 0 || elementId >= elementCounts[actionId])
        {
            return -1;
        } else
        {
            return frameEntries[actionId][elementId << 1] & 0xffff;
        }
    }

	private static final void readShorts(DataInputStream inputStream, short data[], int offset, int length)
        throws IOException
    {
        for(int i = 0; i < length; i++)
        {
            data[i] = inputStream.readShort();
        }
    }
	
	private static final byte[] readBytes(DataInputStream inputStream, int length)
        throws IOException
    {
		byte data[] = new byte[length];
      	// A single read call may return fewer bytes than asked for, so all are read in full.
      	inputStream.readFully(data, 0, length);
        return data;
    }

    /**
     * Default drawing clip window, 4000 by 4000 from the origin.
     */
    short clipWidth = 4000;
    short clipHeight = 4000;
    short clipX = 0;
    short clipY = 0;

}
