/*
 * Draws lowercase text onto GameCanvas.graphics from three bitmap character sheets, for a 240x320
 * screen. measureWidth and drawText both add up per-character advances from glyphWidth. drawText
 * also maps each character to a sheet cell through glyphIndex and clips drawing to that cell. The
 * static initializer loads the sheets once for all calls, and drawText resets the clip to the full
 * screen when it finishes.
 */
import javax.microedition.lcdui.Image;

// Bitmap font renderer drawing glyphs from pre-rendered character sheets.
public final class FontRenderer {
    /**
     * Each sheet holds fixed-size cells, ten per row; the sizes below both clip and locate a
     * glyph, so they must match the images.
     */
    public static Image smallFont, mediumFont, largeFont;
    public static int smallCharWidth = 12, smallCharHeight = 11;
    public static int mediumCharWidth = 14, mediumCharHeight = 15;
    public static int largeCharWidth = 17, largeCharHeight = 18;

    static {
        // Any load failure is swallowed, leaving that sheet and the ones after it null.
        try {
            smallFont = Image.createImage("/smallchars.i");
            mediumFont = Image.createImage("/mediumchars.i");
            largeFont = Image.createImage("/largechars.i");
        } catch (Exception e) {
        }
    }

    public static int measureWidth(String text, int size) {
        // Lowercasing makes widths match what drawText draws; size 1 is small, 2 medium, and any
        // other value large.
        String s = text.toLowerCase();
        int w = 0;
        int len = s.length();
        for (int j = 0; j < len; j++) {
            w += glyphWidth(s.charAt(j), size);
        }
        return w;
    }

    public static void drawText(String text, int x, int y, int size, int align) {
        String s = text.toLowerCase();
        if (align == 2) {
            // Right alignment with align 2 moves the anchor one pixel left before measuring.
            x--;
        }
        int sx = x;
        int glyphIndex = 0;
        int glyphRow = 0;
        int len = s.length();
        // This pass only measures: afterwards x - sx is the string's total advance.
        for (int j = 0; j < len; j++) {
            x += glyphWidth(s.charAt(j), size);
        }
        // align: 0 = left-aligned, 1 = centered, otherwise right-aligned at the given x
        if (align == 1) {
            // Integer halving: 'hi' in the small font is 9 + 4 = 13 wide, so centering at 100
            // starts it at 100 - 6 = 94.
            sx = sx - ((x - sx) / 2);
        } else if (align != 0) {
            sx = sx - (x - sx);
        }
        x = sx;
        for (int i = 0; i < len; i++) {
            glyphIndex = glyphIndex(s.charAt(i));
            int gw = glyphWidth(s.charAt(i), size);
            // Index 12 is row 1, column 2. The sheet is drawn shifted left by column*width and up
            // by row*height, so that cell lands at (x, y) and the clip hides the rest. Anchor 20
            // is TOP | LEFT.
            glyphRow = glyphIndex / (160 / 16);
            // Glyphs starting past the right or bottom edge are skipped, but x still advances.
            if (x < 240 && y < 320) {
                if (size == 1) {
                    GameCanvas.graphics.setClip(x, y, smallCharWidth, smallCharHeight);
                    GameCanvas.graphics.drawImage(smallFont, (x - (((glyphIndex - ((160 / 16) * glyphRow)) * smallCharWidth))), (y - (smallCharHeight * glyphRow)), 20);
                } else if (size == 2) {
                    GameCanvas.graphics.setClip(x, y, mediumCharWidth, mediumCharHeight);
                    GameCanvas.graphics.drawImage(mediumFont, (x - (((glyphIndex - ((160 / 16) * glyphRow)) * mediumCharWidth))), (y - (mediumCharHeight * glyphRow)), 20);
                } else {
                    GameCanvas.graphics.setClip(x, y, largeCharWidth, largeCharHeight);
                    GameCanvas.graphics.drawImage(largeFont, (x - (((glyphIndex - ((160 / 16) * glyphRow)) * largeCharWidth))), (y - (largeCharHeight * glyphRow)), 20);
                }
            }
            x += gw;
        }
        // Needed because each glyph narrowed the clip to one cell.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Lists are checked in order and the first match wins; unlisted characters fall back to 8, 10
     * or 12.
     */
    private static int glyphWidth(char c, int size) {
        if (size == 1) {
            if ("i:!.".indexOf(c) != -1) {
                return 4;
            }
            if ("1,'".indexOf(c) != -1) {
                return 5;
            }
            if ("l-(".indexOf(c) != -1) {
                return 6;
            }
            if ("befnsu3)/".indexOf(c) != -1) {
                return 7;
            }
            if ("dhprv2569".indexOf(c) != -1) {
                return 9;
            }
            if ("moq@".indexOf(c) != -1) {
                return 10;
            }
            if ("g0&".indexOf(c) != -1) {
                return 11;
            }
            if ("w".indexOf(c) != -1) {
                return 12;
            }
            return 8;
        }

        if (size == 2) {
            if (":!".indexOf(c) != -1) {
                return 5;
            }
            if ("i1,'.".indexOf(c) != -1) {
                return 6;
            }
            if ("-".indexOf(c) != -1) {
                return 7;
            }
            if ("(*".indexOf(c) != -1) {
                return 8;
            }
            if ("fjlnsxy45)/".indexOf(c) != -1) {
                return 9;
            }
            if ("ahpr269".indexOf(c) != -1) {
                return 11;
            }
            if ("gm".indexOf(c) != -1) {
                return 13;
            }
            if ("dv".indexOf(c) != -1) {
                return 12;
            }
            if ("oqw0%@".indexOf(c) != -1) {
                return 14;
            }
            return 10;
        }

        if ("i1'".indexOf(c) != -1) {
            return 6;
        }
        if (":,!".indexOf(c) != -1) {
            return 7;
        }
        if (".".indexOf(c) != -1) {
            return 8;
        }
        if ("l-()".indexOf(c) != -1) {
            return 10;
        }
        if ("bfny5/*".indexOf(c) != -1) {
            return 11;
        }
        if ("achptv26".indexOf(c) != -1) {
            return 13;
        }
        if ("29?".indexOf(c) != -1) {
            return 14;
        }
        if ("d".indexOf(c) != -1) {
            return 15;
        }
        if ("gm&#".indexOf(c) != -1) {
            return 16;
        }
        if ("oqw0@".indexOf(c) != -1) {
            return 17;
        }
        return 12;
    }

    private static int glyphIndex(char c) {
        // Letters map to 0-25, so 'k' gives 10.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        } else {
            if (c >= '1' && c <= '9') {
                return c - '1' + 26;
            }
            // '1'-'9' gave 26-34; here '0' gives 35, the final space 50, and an unlisted character
            // -1 + 35 = 34.
            return "0:-(),/'%@!.?#* ".indexOf(c) + 35;
        }
    }
}
