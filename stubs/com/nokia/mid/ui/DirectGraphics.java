/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * polygon fill with an ARGB colour. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
   void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
