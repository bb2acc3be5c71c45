/*
 * Pools a fixed set of textured quads in one static mesh shared by every slot. init sizes the mesh
 * and the slots, and configure fills a slot and appends its four corners. Each frame, reset comes
 * first, then one update call per game object in slot order, which shows or hides each slot's
 * quad. render then draws the whole mesh.
 */
package unnamed;

import java.util.Random;

import game.GameCanvas;
import game.GameObject;

public final class ShapePool
{
  private static Mesh2 mesh;
  private static int count;
  private static int index;
  private static ShapePool[] instances;
  private static short[] hiddenCoords = new short[12];

  /**
   * Each row holds four x, y, z corners; configure picks a row by its type, so type must be 0, 1
   * or 2.
   */
  private static short[][] shapeCoords = { { -175, -550, 160, 425, -550, 160, -175, 50, 160, 425, 50, 160 }, { -439, -1868, 160, -103, -1739, 160, -698, -1196, 160, -362, -1067, 160 }, { 79, -1739, 160, 415, -1868, 160, 338, -1067, 160, 674, -1196, 160 } };

  private static short[][] shapeUvs = { { 93, 85, 126, 85, 93, 68, 126, 68 }, { 77, 66, 90, 66, 77, 37, 90, 37 }, { 90, 66, 77, 66, 90, 37, 77, 37 } };
  private int handle;
  private short[] coords;
  private short[] texCoords;

  static
  {
    new Random();
  }

  private ShapePool()
  {
  }

  public static void init(int size)
  {
    if (size <= 0) return;

    count = size;

    // Four vertices per slot, so init(5) makes room for 20.
    mesh = ObjectFactory.createMesh(1, Scene.bgTexture, count << 2);
    instances = new ShapePool[count];

    for (int i = 0; i < instances.length; i++)
      instances[i] = new ShapePool();
  }

  public static void configure(int index, byte type, int posX, int posY)
  {
    instances[index].coords = new short[shapeCoords[type].length];

    // types 1 and 2 use fixed coordinates, the others are offset by the given position
    if ((type != 1) && (type != 2)) {
      for (int i = 0; i < shapeCoords[type].length; i += 3) {
        // The sum is cast to short and wraps outside that range; for type 0 at (100, 200) the
        // first corner becomes (-75, -350, 160).
        instances[index].coords[i] = ((short)(posX + shapeCoords[type][i]));
        instances[index].coords[(i + 1)] = ((short)(posY + shapeCoords[type][(i + 1)]));
        instances[index].coords[(i + 2)] = shapeCoords[type][i + 2];
      }
    } else {
      for (int i = 0; i < shapeCoords[type].length; i += 3) {
        instances[index].coords[i] = shapeCoords[type][i];
        instances[index].coords[(i + 1)] = shapeCoords[type][(i + 1)];
        instances[index].coords[(i + 2)] = shapeCoords[type][i + 2];
      }
    }
    instances[index].texCoords = new short[shapeUvs[0].length];
    for (int i = 0; i < shapeUvs[type].length; i += 2) {
      instances[index].texCoords[i] = shapeUvs[type][i];
      instances[index].texCoords[(i + 1)] = shapeUvs[type][(i + 1)];
    }
    instances[index].handle = mesh.append(instances[index].coords, null, null, instances[index].texCoords);
  }

  public static void reset()
  {
    index = 0;
  }

  public static void update(GameObject target)
  {
    if ((target.category >= 37) && (target.category <= 39))
    {
      // The quad is shown when state is 3, when it is 6 or 7 and ticking, when it is 4 during the
      // flash phase, or when it is 5 during the blink phase.
      if (((target.state == 3) || (((target.state == 7) || (target.state == 6)) && (target.ticking)) || ((target.state == 4) && (GameCanvas.flashPhase)) || ((target.state == 5) && (GameCanvas.blinkPhase)))) {
        mesh.updatePositions(instances[index].handle, instances[index].coords);
        mesh.updateTexCoords(instances[index].handle, instances[index].texCoords);
      }
      // collapse the quad to hide it
      else mesh.updatePositions(instances[index].handle, hiddenCoords);
    }

    // The cursor moves on for every object, including those outside categories 37 to 39, so each
    // slot stays paired with its place in the call order.
    index += 1;
  }

  public static void render(Renderer3D renderer, Matrix4 modelMatrix) {
    renderer.renderMeshWithOption(mesh, 2, modelMatrix);
  }
}
