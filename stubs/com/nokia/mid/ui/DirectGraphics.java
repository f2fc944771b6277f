/*
 * Stand-in for the Nokia UI API's DirectGraphics: only drawPixels, for ARGB 4444 shorts and ARGB
 * 8888 ints, with manipulation 0 or 8192 (mirror left-right), drawn through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * format is never read: shorts always decode as ARGB 4444, whereas the Nokia API honours the
     * format passed.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                argb[row * width + col] = (p >> 12 & 15) * 17 << 24 | (p >> 8 & 15) * 17 << 16
                        | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        drawPixels(argb, transparency, 0, width, x, y, width, height, manipulation, format);
    }

    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                if (!transparency) {
                    p |= 0xFF000000;
                }
                // Other manipulation flags, such as the Nokia API's vertical flip and rotations,
                // are ignored here.
                int target = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                argb[row * width + target] = p;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, true);
    }
}
