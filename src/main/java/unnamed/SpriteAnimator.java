/*
 * Plays frame sequences from a sprite sheet. A constructor loads the SpriteData file and the
 * image, computes horizontal bounds for each sequence and selects sequence 0. drawFrame is called
 * once per tick: it draws each part of the current element with mirroring and clipping, then
 * counts the tick toward the element's duration and moves on, wrapping or stopping at the sequence
 * end as the loop count says. Part records hold four shorts per part (part index, flags, x offset,
 * y offset), and the part table holds four (source x, source y, width, height).
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{

    /**
     * A load failure prints the path and the stack trace instead of throwing, which can leave the
     * object without bounds or a sequence.
     */
    public SpriteAnimator(String spritePath, Image image)
    {
        loopCount = -1;
        state = new boolean[4];
        try
        {
            data = new SpriteData();
            DataInputStream inputStream = new DataInputStream(SpriteAnimator.class.getResourceAsStream(spritePath));
            data.load(inputStream);
            inputStream.close();
            data.image = image;
            data.image.getWidth();
            data.image.getHeight();
            computeBounds();
            currentAction = -1;
            setSequence(0);
        }
        catch(Exception e)
        {
            System.out.println(spritePath);
            e.printStackTrace();
        }
    }

    public SpriteAnimator(String spritePath, String imagePath)
    {
        loopCount = -1;
        state = new boolean[4];
        try
        {
            data = new SpriteData();
            DataInputStream inputStream = new DataInputStream(SpriteAnimator.class.getResourceAsStream(spritePath));
            data.load(inputStream);
            inputStream.close();
            data.image = Image.createImage(imagePath);
            data.image.getWidth();
            data.image.getHeight();
            computeBounds();
            currentAction = -1;
            setSequence(0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stores three shorts per sequence: the smallest absolute part x offset over all its elements,
     * the span from there to the furthest right edge, and half that span. Parts at x -10 width 20
     * and at x 5 width 30 give 5, 30, 15.
     */
    private void computeBounds()
    {
        int idx = 0;
        bounds = new short[data.elementCounts.length * 3];
        int boundsMin = 0;
        int boundsMax = 0;
        for(int seq = 0; seq < data.elementCounts.length; seq++)
        {
            for(int elem = 0; elem < data.elementCounts[seq]; elem++)
            {
                int elementIndex = data.getElement(seq, elem);
                int elementBounds[] = new int[2];
                short partsBuffer[] = data.partRecords[elementIndex];
                int minExtent = 0;
                int maxExtent = 0;
                for(int i = 0; i < partsBuffer.length; i += 4)
                {
                    int partOffset = (partsBuffer[i] & 0xffff) << 2;
                    short width = data.partTable[partOffset + 2];
                    int offset = Math.abs(partsBuffer[i + 2]);
                    if(i == 0)
                    {
                        minExtent = offset;
                        maxExtent = offset + width;
                    } else
                    {
                        if(minExtent > offset)
                        {
                            minExtent = offset;
                        }
                        if(maxExtent < offset + width)
                        {
                            maxExtent = offset + width;
                        }
                    }
                }

                elementBounds[0] = minExtent;
                elementBounds[1] = maxExtent;
                if(elem == 0)
                {
                    boundsMin = elementBounds[0];
                    boundsMax = elementBounds[1];
                } else
                {
                    if(boundsMin > elementBounds[0])
                    {
                        boundsMin = elementBounds[0];
                    }
                    if(boundsMax < elementBounds[1])
                    {
                        boundsMax = elementBounds[1];
                    }
                }
            }

            // A sequence with no elements writes the values left from the previous sequence, or
            // zeros for the first one.
            bounds[idx] = (short)boundsMin;
            bounds[idx + 1] = (short)(boundsMax - boundsMin);
            bounds[idx + 2] = (short)(bounds[idx + 1] >> 1);
            idx += 3;
        }

    }

    /**
     * Does nothing for the current sequence, so it can be called every tick without restarting.
     * Otherwise it starts at element 0 and resets the loop count to -1, so setLoops must come
     * after it.
     */
    public final void setSequence(int seq)
    {
        if(seq == currentAction)
        {
            return;
        } else
        {
            loopCount = -1;
            isComplete = false;
            currentAction = seq;
            currentElement = 0;
            elementDelay = 0;
            elementId = data.getElement(currentAction, currentElement);
            return;
        }
    }

    /**
     * A positive count plays that many passes, 0 plays once and -1 repeats forever. setLoops(2)
     * drops to 1 on the first pass and to 0 on the second, then completes at its end.
     */
    public final void setLoops(int loops)
    {
        loopCount = loops;
    }

    /**
     * Returns true once the sequence has completed, or on the tick that finishes a pass, and false
     * otherwise. A null graphics skips drawing but still advances timing.
     */
    public final boolean drawFrame(Graphics graphics, int x, int y)
    {
        if(isComplete)
        {
            return true;
        }
        boolean sequenceEnded = false;
        // The count drops only on the first tick of a pass, so each pass is charged once.
        if(currentElement == 0 && elementDelay == 0 && loopCount > 0)
        {
            loopCount--;
        }
        boolean flipX = state[0];
        SpriteData sheet = data;
        short partsBuffer[] = sheet.partRecords[elementId];
        int srcX = 0;
        sheet.clipX = 0;
        sheet.clipY = 0;
        for(int i = 0; i < partsBuffer.length; i += 4)
        {
            int partOffset = (partsBuffer[i] & 0xffff) << 2;
            int flags = partsBuffer[i + 1];
            flags = flags & 0xffff;
            srcX = sheet.partTable[partOffset];
            int srcY = sheet.partTable[partOffset + 1];
            short width = sheet.partTable[partOffset + 2];
            short height = sheet.partTable[partOffset + 3];
            // A part's own flip bit toggles the sprite's mirroring for that part only
            boolean partFlipX = flipX ^ (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;
            int offsetX;
            // Mirroring negates the part's x offset around x, and a flipped part is shifted left
            // by its width so it covers the mirrored span.
            if(flipX)
            {
                offsetX = x - partsBuffer[i + 2];
            } else
            {
                offsetX = x + partsBuffer[i + 2];
            }
            int offsetY = y + partsBuffer[i + 3];
            int drawX = offsetX - (partFlipX ? width : 0);
            int drawY = offsetY - (flipY ? height : 0);
            // Transform 1 is a vertical flip only, 2 a horizontal flip only, and 3 both.
            int transform = 0;
            if(partFlipX || flipY)
            {
                if(partFlipX && !flipY)
                {
                    transform = 2;
                } else
                {
                    if(!partFlipX && flipY)
                    {
                        transform = 1;
                    } else
                    {
                        transform = 3;
                    }
                }
            }
            if(graphics == null)
            {
                continue;
            }
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            if(transform == 0)
            {
                // Unflipped parts draw the whole sheet shifted by the part's source corner, and
                // the clip shows only the part. With source x 32 and drawX 100 the sheet is placed
                // at 68, so column 32 lands at 100.
                clipX = Math.max(drawX, sheet.clipX);
                clipY = Math.max(drawY, sheet.clipY);
                clipWidth = Math.min(drawX + width, sheet.clipX + sheet.clipWidth) - clipX;
                clipHeight = Math.min(drawY + height, sheet.clipY + sheet.clipHeight) - clipY;
            } else
            {
                // Flipped parts are cut out by the region drawer, so only the sheet's clip window
                // applies.
                clipX = sheet.clipX;
                clipY = sheet.clipY;
                clipWidth = sheet.clipWidth;
                clipHeight = sheet.clipHeight;
            }
            if(SharedState.regionDrawer == null)
            {
                SharedState.regionDrawer = new RegionDrawer();
            }
            SharedState.regionDrawer.graphics = graphics;
            RegionDrawer regionDrawer = SharedState.regionDrawer;
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            switch(transform)
            {
            case 0:
                graphics.drawImage(sheet.image, drawX - srcX, drawY - srcY, 0);
                break;

            case 1:
                regionDrawer.setRegion(srcX, srcY, width, height);
                regionDrawer.drawTransformed(sheet.image, drawX, drawY, 16384);
                break;

            case 2:
                regionDrawer.setRegion(srcX, srcY, width, height);
                regionDrawer.drawTransformed(sheet.image, drawX, drawY, 8192);
                break;

            case 3:
                regionDrawer.setRegion(srcX, srcY, width, height);
                regionDrawer.drawTransformed(sheet.image, drawX, drawY, 180);
                break;

            default:
                break;
            }
            // The caller's clip is restored after each part.
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

        elementDelay++;
        // Each call counts one tick, and the element changes once the count reaches the duration
        // stored after its id in frameEntries. A duration of 3 returns false twice and advances on
        // the third call.
        if(elementDelay < data.frameEntries[currentAction][(currentElement << 1) + 1])
        {
            return false;
        }
        currentElement++;
        if(currentElement > data.elementCounts[currentAction] - 1)
        {
			sequenceEnded = true;
            // A loop count of 0 at the end holds the last element and sets isComplete, so later
            // calls draw nothing and return true; any other count wraps to element 0.
            if(loopCount == 0)
            {
                isComplete = true;
                currentElement--;
            } else
            {
				currentElement = 0;

            }
        }
		elementId = data.getElement(currentAction, currentElement);
        elementDelay = 0;
        return sequenceEnded;
    }

    public SpriteData data;
    public int currentAction;
    private int currentElement;
    private boolean isComplete;
    private int elementId;
    private byte elementDelay;
    private boolean state[];
    private int loopCount;
    private short bounds[];

}
