/*
 * Keeps a batch of quads in one mesh, together with its own copy of their positions and texture
 * coordinates. addVertices appends a quad's data and returns the vertex index, and the caller
 * later passes that index to update. update rebuilds the four corners from the render source's up
 * and right axes. render draws the whole mesh with a Matrix4 this class never changes; a new M3G
 * Transform is the identity, so the corners are used as they are.
 */
package unnamed;

public final class QuadBatch
{
  /**
   * Fixed at construction; a value other than 0 or 1 makes update write all four corners at the
   * origin.
   */
  private byte kind = 0;
  private Mesh2 vertexBuffer;
  private Matrix4 transform = new Matrix4();
  private short[] positions;
  private short[] texCoords;
  private float[] upAxis = new float[3];
  private float[] rightAxis = new float[3];
  /**
   * Scratch for the twelve coordinates written on each update: four corners of x, y and z.
   */
  private short[] quadCoords = new short[12];
  private short[] cornerData = new short[12];

  public QuadBatch(byte kind, String imagePath, int blendIndex, int capacity)
  {
    this.kind = kind;
    Selector appearance = ObjectFactory.createAppearance(0, imagePath, 0, blendIndex, 0);
    // The capacity is counted in vertices; initBuffers sizes the mesh and both shadow arrays with
    // it.
    initBuffers(appearance, capacity);
  }

  private void initBuffers(Selector appearance, int capacity)
  {
    vertexBuffer = ObjectFactory.createMesh(1, appearance, capacity);

    // Example: capacity 8 gives 24 position shorts and 16 texture shorts.
    positions = new short[capacity * 3];
    texCoords = new short[capacity << 1];

    int i = 0;

    for (int len = cornerData.length; i < len; i++) {
      cornerData[i] = 0;
    }
  }

  public final int addVertices(short[] positionData, short[] uvData)
  {
    int offset;
    // A negative result means the mesh had no room; it is returned unchanged and nothing is
    // copied.
    if ((offset = vertexBuffer.append(positionData, null, null, uvData)) < 0) {
      System.out.println("vertex buffer full");
      return offset;
    }

    // Copies into the shadow arrays from the returned vertex index, three and two shorts a
    // vertex.
    int i = offset * 3; for (int len = i + positionData.length; i < len; i++) {
      positions[i] = positionData[(i - offset * 3)];
    }
    i = offset * 2; for (int len = i + uvData.length; i < len; i++) {
      texCoords[i] = uvData[(i - offset * 2)];
    }
    return offset;
  }

  public final void update(int offset, RenderSource source, float width, float height, float[] position, short[] uvData, byte[] rotation)
  {
    source.getUpAxis(upAxis);
    source.getRightAxis(rightAxis);

    float centerX = position[0];
    float centerY = position[1];
    float centerZ = position[2];

    float x0 = 0.0F;
    float y0 = 0.0F;
    float z0 = 0.0F;
    float x1 = 0.0F;
    float y1 = 0.0F;
    float z1 = 0.0F;
    float x2 = 0.0F;
    float y2 = 0.0F;
    float z2 = 0.0F;
    float x3 = 0.0F;
    float y3 = 0.0F;
    float z3 = 0.0F;

    // kind 0: quad centered on the position; kind 1: quad standing on the position
    if (kind == 0)
    {
      // width and height act as half extents: with centre (0,0,0), right (1,0,0), up (0,1,0),
      // width 10 and height 5, the corners are (-10,-5,0), (10,-5,0), (-10,5,0) and (10,5,0). Both
      // kinds use this order of bottom-left, bottom-right, top-left and top-right.
      x0 = centerX - (rightAxis[0] * width + upAxis[0] * height);
      y0 = centerY - (rightAxis[1] * width + upAxis[1] * height);
      z0 = centerZ - (rightAxis[2] * width + upAxis[2] * height);

      x1 = centerX + (rightAxis[0] * width - upAxis[0] * height);
      y1 = centerY + (rightAxis[1] * width - upAxis[1] * height);
      z1 = centerZ + (rightAxis[2] * width - upAxis[2] * height);

      x2 = centerX - (rightAxis[0] * width - upAxis[0] * height);
      y2 = centerY - (rightAxis[1] * width - upAxis[1] * height);
      z2 = centerZ - (rightAxis[2] * width - upAxis[2] * height);

      x3 = centerX + (rightAxis[0] * width + upAxis[0] * height);
      y3 = centerY + (rightAxis[1] * width + upAxis[1] * height);
      z3 = centerZ + (rightAxis[2] * width + upAxis[2] * height);
    }
    else if (kind == 1)
    {
      // The bottom edge passes through the position and the top edge sits two heights along upAxis.
      x0 = centerX - rightAxis[0] * width;
      y0 = centerY - rightAxis[1] * width;
      z0 = centerZ - rightAxis[2] * width;

      x1 = centerX + rightAxis[0] * width;
      y1 = centerY + rightAxis[1] * width;
      z1 = centerZ + rightAxis[2] * width;

      // With the same example values, kind 1 gives corners (-10,0,0), (10,0,0), (-10,10,0) and
      // (10,10,0).
      x2 = centerX - rightAxis[0] * width + upAxis[0] * height * 2.0F;
      y2 = centerY - rightAxis[1] * width + upAxis[1] * height * 2.0F;
      z2 = centerZ - rightAxis[2] * width + upAxis[2] * height * 2.0F;

      x3 = centerX + rightAxis[0] * width + upAxis[0] * height * 2.0F;
      y3 = centerY + rightAxis[1] * width + upAxis[1] * height * 2.0F;
      z3 = centerZ + rightAxis[2] * width + upAxis[2] * height * 2.0F;
    }

    quadCoords[0] = ObjectFactory.toShortChecked(x0);
    quadCoords[1] = ObjectFactory.toShortChecked(y0);
    quadCoords[2] = ObjectFactory.toShortChecked(z0);

    quadCoords[3] = ObjectFactory.toShortChecked(x1);
    quadCoords[4] = ObjectFactory.toShortChecked(y1);
    quadCoords[5] = ObjectFactory.toShortChecked(z1);

    quadCoords[6] = ObjectFactory.toShortChecked(x2);
    quadCoords[7] = ObjectFactory.toShortChecked(y2);
    quadCoords[8] = ObjectFactory.toShortChecked(z2);

    quadCoords[9] = ObjectFactory.toShortChecked(x3);
    quadCoords[10] = ObjectFactory.toShortChecked(y3);
    quadCoords[11] = ObjectFactory.toShortChecked(z3);

    // Overwrites the four vertices starting at the index from addVertices; the positions and
    // texCoords copies in this class are left as they were.
    vertexBuffer.updatePositions(offset, quadCoords);
  }

  public final void render(Renderer3D renderer)
  {
    renderer.renderMesh(vertexBuffer, transform);
  }
}
