// Replaces the Nokia UI API here (no registry serves it): DirectGraphics that draws on a MIDP 2.0
// Graphics, through Image.createRGBImage and drawImage.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics( final Graphics g )
    {
        return new DirectGraphics()
        {
            // Every format value is read as 4444 ARGB shorts here, and FLIP_HORIZONTAL is the only
            // manipulation bit applied, whereas Nokia's DirectGraphics also honours other pixel
            // formats, vertical flips and rotations.
            public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format )
            {
                int[] argb = new int[width * height];
                for( int row = 0; row < height; row++ )
                {
                    for( int col = 0; col < width; col++ )
                    {
                        // ARGB4444 to ARGB8888: each nibble n becomes the byte nn
                        int c = pixels[offset + row * scanlength + col];
                        int color = ((c >> 12) & 0xF) * 0x11000000 + ((c >> 8) & 0xF) * 0x110000 + ((c >> 4) & 0xF) * 0x1100 + (c & 0xF) * 0x11;
                        if( !transparency ) color |= 0xFF000000;
                        int column = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        argb[row * width + column] = color;
                    }
                }
                draw( argb, x, y, width, height );
            }

            public void fillPolygon( int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor )
            {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for( int i = 0; i < nPoints; i++ )
                {
                    left = Math.min( left, xPoints[i] + xOffset );
                    right = Math.max( right, xPoints[i] + xOffset );
                    top = Math.min( top, yPoints[i] + yOffset );
                    bottom = Math.max( bottom, yPoints[i] + yOffset );
                }
                int width = right - left, height = bottom - top;
                if( width <= 0 || height <= 0 ) return;
                int[] argb = new int[width * height];
                for( int row = 0; row < height; row++ )
                {
                    for( int col = 0; col < width; col++ )
                    {
                        // even-odd rule at the pixel's centre
                        double px = left + col + 0.5, py = top + row + 0.5;
                        boolean inside = false;
                        for( int i = 0, j = nPoints - 1; i < nPoints; j = i++ )
                        {
                            double xi = xPoints[i] + xOffset, yi = yPoints[i] + yOffset;
                            double xj = xPoints[j] + xOffset, yj = yPoints[j] + yOffset;
                            if( (yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi) ) inside = !inside;
                        }
                        if( inside ) argb[row * width + col] = argbColor;
                    }
                }
                draw( argb, left, top, width, height );
            }

            // drawRGB of this host neither clips nor blends: an RGB image drawn on g does both
            private void draw( int[] argb, int x, int y, int width, int height )
            {
                g.drawImage( Image.createRGBImage( argb, width, height, true ), x, y, Graphics.TOP | Graphics.LEFT );
            }
        };
    }
}
