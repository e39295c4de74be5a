/*
 * Stores screen geometry and tile state in public fields; initLayout fills in fixed defaults, and
 * loadTileOffsets copies an offset pair from TileData.
 */
package app.layout;

public class ScreenLayout {

    public int startX;
    public int startY;
    public int width;
    public int height;
    public int halfWidth;
    public int halfHeight;
    public int mode;
    public int baseY;
    public int topMargin;
    public int bottomMargin;

    public int[] levelCounts;
    public int depth;

    public int rowStride;
    public int originX;
    public int originY;
    public int tileX;
    public int tileY;
    public int frameCount;
    public int speed;

    public void initLayout() {
        mode   = 0;
        baseY  = 112;
        startX = 0;
        startY = 0;
        width  = 176;
        height = 200;
        // The right shift halves each size, so width 176 gives 88 and height 200 gives 100.
        halfWidth  = width >> 1;
        halfHeight = height >> 1;
        originX = 0;
        // originX was just set to 0, so originY becomes 48.
        originY = originX + 48;
    }

    public void setBaseY(int y) {
        baseY = y;
    }

    // Reads the tile offset pair stored one slot after the given y index.
    public void loadTileOffsets(int level, int x, int y) {
        // y + 1 must be a valid index at that position, or the array read throws.
        tileX = TileData.tiles[level][x][y + 1][0][0];
        tileY = TileData.tiles[level][x][y + 1][0][1];
    }

    public void clearSlot(int x, int y) {
    }
}
