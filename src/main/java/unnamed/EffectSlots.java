/*
 * Manages a fixed pool of effect quads packed into one shared mesh. init builds the mesh and the
 * slots, configureSlot places a preset four-vertex shape and a color in a slot and appends it, and
 * render draws the whole mesh in one call. On each pass, reset must run before update is called
 * once per object in slot order, because processedCount picks the slot by call count. update shows
 * a slot's real positions and colors when its object is visible, and otherwise collapses the quad
 * to zero positions.
 */
package unnamed;

import java.util.Random;

import game.GameCanvas;
import game.GameObject;

public final class EffectSlots
{
    private EffectSlots()
    {
    }

    /**
     * Builds the pool: it stores the slot count, creates the shared appearance and mesh, and fills
     * slots with empty entries for configureSlot to fill. Calling it again replaces the mesh and
     * every slot.
     */
    public static void init(int count)
    {
        if(count <= 0)
        {
            return;
        } else
        {
            // A non-positive count returns before any state is built, so slots and mesh stay
            // null and every other method here would fail.
            totalSlots = count;
            appearance = ObjectFactory.createAppearance(1, null, 0, 0, 0);
            // The mesh holds four vertices per slot (totalSlots << 2), since each
            // SLOT_CONFIGURATIONS entry is four x, y, z triples; 5 slots give 20 vertices.
            mesh = ObjectFactory.createMesh(1, appearance, totalSlots << 2);
            slots = new EffectSlots[totalSlots];
            for(int j = 0; j < slots.length; j++)
            {
                slots[j] = new EffectSlots();
            }
        }

    }

    /**
     * The slot keeps its own copy of positions and colors so that update can restore them after a
     * collapse. Each call appends again, so configuring a slot twice takes more mesh room and
     * points the slot at the newer vertices.
     */
    public static void configureSlot(int slotId, byte effectType, int baseX, int baseY, int colorIndex)
    {
        slots[slotId].vertexData = new short[SLOT_CONFIGURATIONS[effectType].length];
        // Only x and y are shifted and z is copied unchanged, so entry 11 with baseX 10 starts at
        // (10, baseY - 82, 1).
        for(int i = 0; i < SLOT_CONFIGURATIONS[effectType].length; i += 3)
        {
            slots[slotId].vertexData[i] = (short)(baseX + SLOT_CONFIGURATIONS[effectType][i]);
            slots[slotId].vertexData[i + 1] = (short)(baseY + SLOT_CONFIGURATIONS[effectType][i + 1]);
            slots[slotId].vertexData[i + 2] = SLOT_CONFIGURATIONS[effectType][i + 2];
        }

        // colorMapping entries pack alpha, red, green and blue from the high byte down; the bytes
        // are repeated in red, green, blue, alpha order once per vertex, giving 16 bytes.
        byte alpha = (byte)(colorMapping[colorIndex] >> 24);
        byte red = (byte)((colorMapping[colorIndex] >> 16) & 0xff);
        byte green = (byte)((colorMapping[colorIndex] >> 8) & 0xff);
        byte blue = (byte)(colorMapping[colorIndex] & 0xff);
        byte colorArray[] = {
            red, green, blue, alpha, red, green, blue, alpha, red, green, 
            blue, alpha, red, green, blue, alpha
        };
        slots[slotId].colorData = new byte[colorArray.length];
        for(int j = 0; j < colorArray.length; j++)
        {
            slots[slotId].colorData[j] = colorArray[j];
        }

        // The returned value is later passed back as the offset for updatePositions and
        // updateColors.
        slots[slotId].meshHandle = mesh.append(slots[slotId].vertexData, null, colorArray, null);
    }

    public static void reset()
    {
        processedCount = 0;
    }

    /**
     * Advances processedCount on every call, including objects outside categories 13 to 30, so the
     * n-th call after reset works on slot n. Calls since reset must not exceed the slot count.
     */
    public static void update(GameObject object)
    {
        if(object.category >= 13 && object.category <= 30)
        {
            // The slot shows when state is 3, when it is 6 or 7 while ticking, 4 during
            // flashPhase, or 5 during blinkPhase; otherwise its positions become all zero and its
            // colors are left as they were.
            if(!(object.state == 3 || (object.state == 7 || object.state == 6) && object.ticking || object.state == 4 && GameCanvas.flashPhase || object.state == 5 && GameCanvas.blinkPhase))
            {
                mesh.updatePositions(slots[processedCount].meshHandle, collapsedVertices);
            } else
            {
                mesh.updatePositions(slots[processedCount].meshHandle, slots[processedCount].vertexData);
                mesh.updateColors(slots[processedCount].meshHandle, slots[processedCount].colorData);
            }
        }
        processedCount++;
        if(updateCounter++ > 6)
        {
            updateCounter = 0;
        }
    }

    /**
     * Draws every configured slot, collapsed ones included, with the given transform.
     */
    public static void render(Renderer3D renderer, Matrix4 matrix)
    {
        renderer.renderMesh(mesh, matrix);
    }

    /**
     * The first match at index i reads offsetValues[2i] and [2i+1] and adds 14 and -16, so index 0
     * gives (-148, 426). With no match the new pair stays (0, 0).
     */
    public static int[] lookupOffset(int actorKind)
    {
        int offset[] = new int[2];
        for(int i = 0; i < offsetActorKinds.length; i++)
        {
            if(actorKind == offsetActorKinds[i])
            {
                offset[0] = offsetValues[i << 1] + extraOffsetX;
                offset[1] = offsetValues[(i << 1) + 1] + extraOffsetY;
                break;
            }
        }

        return offset;
    }

    static
    {
        new Random();
    }

    private static final short SLOT_CONFIGURATIONS[][] = {
        {
            59, -122, 1, 147, -114, 1, 0, 0, 1, 136, 
            -27, 1
        }, {
            0, -89, 1, 95, -66, 1, 36, 0, 1, 100, 
            -22, 1
        }, {
            0, -53, 1, 128, -90, 1, 86, 0, 1, 186, 
            -43, 1
        }, {
            0, -141, 1, 87, -111, 1, 8, -20, 1, 90, 
            0, 1
        }, {
            29, -165, 1, 200, -27, 1, 0, -79, 1, 56, 
            0, 1
        }, {
            95, -190, 1, 192, -57, 1, 0, -70, 1, 35, 
            0, 1
        }, {
            173, -198, 1, 198, -75, 1, 0, -126, 1, 6, 
            0, 1
        }, {
            145, -202, 1, 129, -30, 1, 0, -46, 1, 36, 
            0, 1
        }, {
            64, -125, 1, 124, -65, 1, 0, -63, 1, 61, 
            0, 1
        }, {
            88, -135, 1, 134, -49, 1, 0, -85, 1, 51, 
            0, 1
        }, {
            83, -200, 1, 124, -115, 1, 0, -151, 1, 26, 
            0, 1
        }, {
            0, -82, 1, 82, -82, 1, 0, 0, 1, 82, 
            0, 1
        }, {
            53, -155, 1, 156, -102, 1, 0, -51, 1, 102, 
            0, 1
        }, {
            0, -89, 1, 78, -113, 1, 114, 0, 1, 158, 
            -135, 1
        }, {
            43, -203, 1, 125, -155, 1, 0, -115, 1, 103, 
            0, 1
        }, {
            0, -137, 1, 82, -112, 1, 48, 0, 1, 165, 
            -89, 1
        }, {
            0, -100, 214, 144, -99, 214, 38, 0, 318, 100, 
            0, 318
        }, {
            0, -86, 1, 345, -86, 1, 0, 0, 1, 345, 
            0, 1
        }
    };
    // All-zero positions that collapse the quad of a hidden slot
    private static short collapsedVertices[] = new short[12];
    private static int updateCounter = 0;
    private static int colorMapping[] = {
        1728053247, 1727998505, 1727692809, 1728052736, 1711339520, 1728052736
    };
    /**
     * Two values per entry of offsetActorKinds, in the same order.
     */
    private static final int offsetValues[] = {
        -162, 442, -154, -198, -36, -358, 6, -560, -55, -756, 
        138, -999, -87, -1088, -390, -1316, -1055, -1191, -861, -1329, 
        -789, -953, 665, -955, 731, -1331, 902, -1201, -293, 819, 
        176, 819, 248, 500, 335, 411, 422, 320, -625, -637, 
        -566, -852, -505, -1067, -333, -1702, -689, -371, -354, 658, 
        -29, 665, -395, 263, -395, 132, -395, 3, 48, 442, 
        152, 268, 244, 101, 341, -71, 540, -563, 462, -754, 
        390, -942, 322, -1131, 676, -266, -286, 423, -232, 268, 
        -182, 131, -136, 5, -1276, 1599, -717, 1505, 731, 1841, 
        1059, 472, -180, -2068
    };
    /**
     * 47 keys compared by plain equality; their order fixes which offsetValues pair each one uses.
     */
    private static final int offsetActorKinds[] = {
        -317472135, 368455117, -101911295, -1614917326, 1742225546, -889925721, 1695229090, 61598907, -688946196, -109494576, 
        50590204, 1112766080, 2086102086, 514760283, -1731811860, -304033317, 1257707645, 450905588, -745722321, 253168475, 
        815343926, 1274797391, 1890870863, 633430414, -1949391416, -1203556626, -2141463394, 251060080, -1639730685, 665701194, 
        -7839875, -1034380103, -1739546368, -2101971854, -1228483711, 1254163693, -1929716083, 1744933491, 1953110996, 1056170036, 
        -265488262, -2036735807, -100717211, -1122074770, 1631594430, 466468292, -549195409
    };
    private static final int extraOffsetX = 14;
    private static final int extraOffsetY = -16;
    private static EffectSlots slots[];
    private short vertexData[];
    private byte colorData[];
    private int meshHandle;
    private static Selector appearance;
    private static Mesh2 mesh;
    private static int totalSlots = 0;
    private static int processedCount = 0;

}
