/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. Its DirectGraphics
 * fills a polygon row by row and blends the colour's alpha onto what is drawn: each filled run is
 * an RGB image with alpha (Image.createRGBImage) drawn with Graphics.drawImage, which the host
 * blends and keeps to the clip and the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
   /**
    * Only getDirectGraphics here; the real DirectUtils also creates images.
    */
   public static DirectGraphics getDirectGraphics(final Graphics graphics)
   {
      return new DirectGraphics()
      {
         public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
         {
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++)
            {
               minY = Math.min(minY, yPoints[yOffset + i]);
               maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            int[] crossings = new int[nPoints];
            for (int y = minY; y < maxY; y++)
            {
               // Even-odd rule, sampled through the middle of the pixel row
               int count = 0;
               for (int i = 0; i < nPoints; i++)
               {
                  int j = (i + 1) % nPoints;
                  int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                  int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                  if ((y1 <= y) != (y2 <= y))
                     crossings[count++] = x1 + ((2 * y + 1 - 2 * y1) * (x2 - x1)) / (2 * (y2 - y1));
               }
               java.util.Arrays.sort(crossings, 0, count);
               for (int k = 0; k + 1 < count; k += 2)
               {
                  int width = crossings[k + 1] - crossings[k];
                  if (width <= 0)
                     continue;
                  int[] row = new int[width];
                  java.util.Arrays.fill(row, argbColor);
                  graphics.drawImage(Image.createRGBImage(row, width, 1, true), crossings[k], y, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      };
   }
}
