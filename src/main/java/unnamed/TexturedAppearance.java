/*
 * Builds an M3G Appearance from settings: an optional texture loaded from an image resource with a
 * chosen blend function, a compositing blend picked by index, and a polygon mode with culling and
 * shading. The object is handed out through getValue. A second constructor wraps an existing
 * Appearance unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TexturedAppearance extends Selector {
   private Appearance appearance;
   private int index = 0;

   public TexturedAppearance(int shading, String texturePath, int textureBlend, int blendIndex, int culling) {
      this.appearance = new Appearance();
      if (texturePath != null) {
         try {
            Image image = Image.createImage(texturePath);
            // 100 is Image2D.RGBA, so the image's alpha channel is kept.
            Texture2D texture2D = new Texture2D(new Image2D(100, image));
            this.appearance.setTexture(0, texture2D);
            Texture2D texture = this.appearance.getTexture(0);
            // 0 sets FUNC_REPLACE, 1 FUNC_BLEND, 2 FUNC_ADD and 3 FUNC_MODULATE; other values keep
            // the texture's default.
            switch(textureBlend) {
            case 0:
               texture.setBlending(228);
               break;
            case 1:
               texture.setBlending(225);
               break;
            case 2:
               texture.setBlending(224);
               break;
            case 3:
               texture.setBlending(227);
            }

            // Clamps in both directions; base-level, nearest-pixel filtering follows.
            texture.setWrapping(240, 240);
            texture.setFiltering(208, 210);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Failed to create texture. Error: ").append(e).toString());
            e.printStackTrace();
         }
      }

      this.setIndex(blendIndex);
      PolygonMode mode;
      (mode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
      // 0 culls back faces, 1 culls front faces and 2 culls none; other values keep the default.
      if (culling == 0) {
         mode.setCulling(160);
      } else if (culling == 1) {
         mode.setCulling(161);
      } else if (culling == 2) {
         mode.setCulling(162);
      }

      // 1 selects smooth shading; any other value selects flat.
      if (shading == 1) {
         mode.setShading(165);
      } else {
         mode.setShading(164);
      }

      this.appearance.setPolygonMode(mode);
   }

   /**
    * Index stays 0, and the appearance's compositing mode is not touched.
    */
   public TexturedAppearance(Appearance appearance) {
      this.appearance = appearance;
   }

   public final Object getValue() {
      return this.appearance;
   }

   public final int getIndex() {
      return this.index;
   }

   /**
    * Creates a compositing mode if the appearance has none, so the blend can always be set.
    */
   public final void setIndex(int index) {
      this.index = index;
      CompositingMode compositingMode;
      if ((compositingMode = this.appearance.getCompositingMode()) == null) {
         compositingMode = new CompositingMode();
         this.appearance.setCompositingMode(compositingMode);
      }

      // 0 selects REPLACE, 1 and 5 ALPHA, 2 ALPHA_ADD, 3 MODULATE and 4 MODULATE_X2; other values
      // keep the previous blend.
      switch(index) {
      case 0:
         compositingMode.setBlending(68);
         break;
      case 1:
      case 5:
         compositingMode.setBlending(64);
         break;
      case 2:
         compositingMode.setBlending(65);
         break;
      case 3:
         compositingMode.setBlending(66);
         break;
      case 4:
         compositingMode.setBlending(67);
      }
   }
}
