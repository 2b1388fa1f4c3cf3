package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    
    /**
     * Clamps the source rectangle to the image before drawRegion. For example, x_src=-4 with
     * width=10 becomes x_src=0 with width 6, and the width is then cut to fit the image.
     */
    public static void drawClippedRegion(Graphics g, Image image,  int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor){
        // keeps the source region inside the image bounds before drawing
        if (x_src < 0) {
          width += x_src;
          x_src = 0;
        }

        if (y_src  < 0) {
          height += y_src;
          y_src = 0;
        }

        if ((x_src + width) > image.getWidth() ) {
          width = (image.getWidth() - x_src );
        }

        if ((y_src + height) > image.getHeight() ) {
          height = image.getHeight() - y_src;
        }
        
        // A region that ends up with negative size is skipped with a warning instead of being
        // drawn.
        if(width < 0 || height < 0){
            System.out.println("WARNING MADGraphics: This phone does not support negative clipping");        
        } else {
            g.drawRegion(image, x_src, y_src,  width, height, transform, x_dest,  y_dest, anchor);
        }
    }
    
}
