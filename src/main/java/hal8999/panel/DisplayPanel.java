/*
 * Draws the row of LED digit cells for one of four display layouts and prepares the images that
 * the inherited TileGridPanel code draws them with. The static block builds per-layout tables of
 * digit positions, window rectangles and colours. The constructor picks a layout index from the
 * machine flags and copies that layout's entries into the inherited fields. It paints a solid
 * background and loads a digit strip, from a user file or a bundled resource. It then fills two
 * pattern frames from that strip and picks one of them by the flip setting.
 */
package hal8999.panel;

import app.frame.TileGridPanel;
import hal8999.editor.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

public final class DisplayPanel extends TileGridPanel
{
    /**
     * Bundled digit strips, indexed by the same layout index (0 to 3) as every other table here;
     * layout 3 reuses the first strip.
     */
    private static final String[] imagePaths = {
        "/res/display/sn713a.png", "/res/display/sn713b.png", "/res/display/tk80a.png", "/res/display/sn713a.png"
    };
    private static final int[] panelWidths = {320, 320, 320, 200};
    private static final int[] panelHeights = {60, 84, 60, 164};
    private static final int[][] digitX, digitY;
    private static final int[][][] windowRects;
    private static final Color[] backgroundColors;
    private static final Color[][] windowColors;

    static
    {
        // Centres a 256-pixel digit group plus gaps and margins: (320 - 292) / 2 = 14, so the
        // digits start at x = 18.
        int digitLeft = 4 + ((panelWidths[0] - 4 - 256 - 12 - 16 - 4) / 2);
        // Same centring with a 2-pixel inner gap instead of 12: (320 - 282) / 2 = 19, giving x =
        // 23.
        int digitLeftAlt = 4 + ((panelWidths[2] - 4 - 256 - 2 - 16 - 4) / 2);
        // Top of the second digit row in the tall layout: 164 - 4 - 2 - 48 = 110.
        int lowerRowY = (panelHeights[3] - 4 - 2 - 48);
        // Every layout has eight cells in two groups of four. For layout 0 they land at 18, 52,
        // 86, 120, then 168, 202, 236, 270.
        digitX = new int[][] {
            {digitLeft, digitLeft + 34, digitLeft + 68, digitLeft + 102, digitLeft + 102 + 32 + 16, digitLeft + 102 + 32 + 16 + 32 + 2, digitLeft + 102 + 32 + 16 + 68, digitLeft + 102 + 32 + 16 + 102},
            {digitLeft, digitLeft + 34, digitLeft + 68, digitLeft + 102, digitLeft + 102 + 32 + 16, digitLeft + 102 + 32 + 16 + 32 + 2, digitLeft + 102 + 32 + 16 + 68, digitLeft + 102 + 32 + 16 + 102},
            {digitLeftAlt, digitLeftAlt + 32, digitLeftAlt + 64 + 1, digitLeftAlt + 96 + 1, digitLeftAlt + 128 + 1 + 16, digitLeftAlt + 128 + 1 + 16 + 32, digitLeftAlt + 128 + 1 + 16 + 64 + 1, digitLeftAlt + 128 + 1 + 16 + 96 + 1},
            {0x1f, 0x41, 0x67, 0x89, 0x1f, 0x41, 0x67, 0x89}
        };
        // Layout 3 stacks its two groups of four, the first at y = 6 and the second at y = 110.
        digitY = new int[][] {
            {0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06},
            {0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06},
            {0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06},
            {0x06, 0x06, 0x06, 0x06, lowerRowY, lowerRowY, lowerRowY, lowerRowY}
        };
        // Each entry is {x, y, w, h}. Layout 3 has two windows, the lower one starting 2 pixels
        // above its digit row (y = 108).
        windowRects = new int[][][] {
            {{4, 4, panelWidths[0] - 4 - 4, 52}},
            {{4, 4, panelWidths[1] - 4 - 4, 52}},
            {{4, 4, panelWidths[2] - 4 - 4, 52}},
            {{28, 4, panelWidths[3] - 28 - 28, 52}, {28, lowerRowY - 2, panelWidths[3] - 28 - 28, 52}}
        };
        backgroundColors = new Color[] {Machine.lightKey, Machine.lightKey, Machine.lightKey, Machine.altKey};
        // Colour pairs that line up with the fill rectangles above.
        windowColors = new Color[][] {
            {Machine.lightKey, Machine.darkKey},
            {Machine.lightKey, Machine.darkKey},
            {Machine.lightKey, Machine.lightKey},
            {Machine.plainKey, Machine.plainKey}
        };
    }

    public DisplayPanel(Machine2 config)
    {
        int machineIndex;
        // Flags are tested in this order, so isMtk80 wins over isTk80a, which wins over is8085; no
        // flag set gives layout 0.
        machineIndex = config.isMtk80 ? 3 : config.isTk80a ? 2 : config.is8085 ? 1 : 0;
        width = panelWidths[machineIndex];
        height = panelHeights[machineIndex];
        tileWidth = 32;
        tileHeight = 48;
        destX1 = digitX[machineIndex];
        destY1 = digitY[machineIndex];
        cellCount = destX1.length;
        // The value is set as given and its use sits in the inherited drawing code.
        shiftOffset = 512;
        destX2 = new int[cellCount];
        destY2 = new int[cellCount];
        // Right and bottom edges of each cell, one tile past its top-left corner.
        for (int v = 0; v < cellCount; v++)
        {
            destX2[v] = destX1[v] + tileWidth;
            destY2[v] = destY1[v] + tileHeight;
        }
        fillRects = windowRects[machineIndex];
        colors = windowColors[machineIndex];
        background = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g;
        (g = background.getGraphics()).setColor(backgroundColors[machineIndex]);
        g.fillRect(0, 0, width, height);
        g.dispose();
        // Minimum, maximum and preferred sizes are all the same, so layout managers cannot stretch
        // or shrink the panel.
        Dimension d = new Dimension(width, height);
        setMaximumSize(d);
        setMinimumSize(d);
        setPreferredSize(d);
        setOpaque(true);
        setDoubleBuffered(false);
        enableInputMethods(false);
        shownValues = new int[cellCount];
        // Every cell starts at -1 rather than at 0.
        Arrays.fill(shownValues, -1);
        String imgPath = imagePaths[machineIndex];
        String imgFile = config.ledImage;
        Image bundled;
        Toolkit kit = Toolkit.getDefaultToolkit();
        File file = null;
        // The user image path is kept only when it names an existing regular file; otherwise file
        // becomes null and the bundled strip is used.
        if (imgFile != null && (!(file = new File(imgFile)).exists() || !file.isFile())) file = null;
        if (file == null) bundled = SwingUtil.waitForImage(kit.getImage(getClass().getResource(imgPath)), this);
        else bundled = SwingUtil.loadImage(imgFile, this);
        frames = new BufferedImage[2];
        // Each frame is 32 tiles wide and 16 tall: 1024 x 768 pixels.
        frames[0] = new BufferedImage(tileWidth << 5, tileHeight << 4, BufferedImage.TYPE_INT_ARGB);
        frames[1] = new BufferedImage(tileWidth << 5, tileHeight << 4, BufferedImage.TYPE_INT_ARGB);
        fillPattern(frames[0], bundled, 0);
        // The second frame is filled from the strip one tile height (48) further down than the
        // first.
        fillPattern(frames[1], bundled, tileHeight);
        // The 8085 layout also gets a 24-pixel-high band from the strip, taken from source y = 96,
        // painted into the background at y = 56 to 80. Its width is 288 pixels, clipped to the
        // room right of the first digit.
        if (config.is8085)
        {
            int srcY = 0 + (tileHeight << 1);
            int srcW = tileWidth * 9;
            int freeW = width - destX1[0];
            if (srcW > freeW) srcW = freeW;
            Graphics g2;
            (g2 = background.getGraphics()).drawImage(bundled, destX1[0], 0x38, destX1[0] + srcW, 0x50, 0, srcY, srcW, srcY + 0x18, null);
            g2.dispose();
        }
        boolean flip = config.ledFlip;
        flipped = flip;
        // ledFlip chooses which of the two frames is drawn.
        frame = frames[flip ? 1 : 0];
        getRegister(config.ledBoard.value);
    }
}
