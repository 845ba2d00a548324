// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): hands out a
// DirectGraphics that fills polygons through a MIDP Graphics, blending the colour by its alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gives a DirectGraphics whose fillPolygon paints the polygon's bounding box into an alpha-blended
 * ARGB image and draws it at the box's top-left corner. Nokia's DirectUtils also creates images
 * and returns a fuller DirectGraphics, which this stub lacks.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int width = maxX - minX;
                int height = maxY - minY;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Even-odd rule at each pixel centre; pixels outside stay fully transparent.
                int[] argb = new int[width * height];
                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {
                        double cx = minX + px + 0.5;
                        double cy = minY + py + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i];
                            int yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j];
                            int yj = yPoints[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            argb[py * width + px] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
