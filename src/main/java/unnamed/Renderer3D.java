/*
 * Wraps M3G immediate-mode drawing with one ambient light and a background that clears depth but
 * not colour, so 3D meshes draw over whatever 2D content the Graphics already holds. A frame runs
 * bindTarget, clearFrame, any number of render calls, and then release. setCamera must be called
 * before any rendering, because both render paths read the camera from the stored source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Renderer3D
{
    private Graphics3D graphics3D = Graphics3D.getInstance();
    private RenderSource camera;
    private Background background;

    public Renderer3D()
    {
        Light light;
        (light = new Light()).setMode(Light.AMBIENT);
        // Graphics3D.getInstance returns one shared instance, so every new Renderer3D adds another
        // ambient light to it, with a null transform.
        light.setIntensity(2.0F);
        graphics3D.addLight(light, null);
        background = new Background();
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
    }

    public final void bindTarget(Object target)
    {
        ((Graphics) target).setClip(Viewport.x, Viewport.y, Viewport.width, Viewport.height);
        graphics3D.bindTarget(target, Viewport.depthBufferEnabled, 0);
    }

    public final void release()
    {
        graphics3D.releaseTarget();
    }

    public final void clearFrame()
    {
        graphics3D.clear(background);
    }

    
    public final void renderMesh(Mesh2 mesh, Matrix4 transformMatrix)
    {
        CameraState state = ((CameraState) camera.getData());
        // The camera and its transform are set again on every call, read from the source that was
        // given to setCamera.
        graphics3D.setCamera(state.camera, (Transform) state.transform.getTransform());
        
        Appearance appearance = (Appearance) mesh.getAppearance().getValue();
        MeshBuffers buffers = ((MeshBuffers) mesh.getBuffers());
        
        graphics3D.render(buffers.vertices, buffers.indices, appearance, (Transform) transformMatrix.getTransform());
    }
    // Renders the node with its selector temporarily switched to the given option
    public final void renderMeshWithOption(SceneObject node, int option, Matrix4 transformMatrix)
    {
        // The selector index is restored after drawing, so the chosen option applies to this call
        // only.
        int previousIndex = node.getAppearance().getIndex();
        
        node.getAppearance().setIndex(option);
        
        CameraState state = (CameraState) camera.getData();
        graphics3D.setCamera(state.camera, (Transform) state.transform.getTransform());
        
        // Renders the node as a scene-graph Node, unlike renderMesh, which draws separate vertex
        // and index buffers.
        graphics3D.render((Node) node.getData(), (Transform) transformMatrix.getTransform());
        
        node.getAppearance().setIndex(previousIndex);
    }

    public final void renderMeshWithOption(Mesh2 mesh, int option, Matrix4 transformMatrix)
    {
        // Same restore pattern as the node overload, but drawing goes through renderMesh.
        int previousIndex = mesh.getAppearance().getIndex();
        
        mesh.getAppearance().setIndex(option);
        
        renderMesh(mesh, transformMatrix);
        
        mesh.getAppearance().setIndex(previousIndex);
    }

    public final void setCamera(RenderSource camera)
    {
        this.camera = camera;
    }
}
