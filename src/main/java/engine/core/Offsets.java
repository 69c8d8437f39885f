package engine.core;

/**
 * The current map: a grid of 16-pixel collision tiles and the exit tiles that lead to another
 * stage. Points outside the map read as tile 1, which the callers treat as blocked.
 */
public class Offsets {
    public static final int TILE = 16;
    static byte[][] tiles = new byte[0][0];
    /** Exit tiles: column, row, next stage, variant, entrance. */
    static short[][] exits = new short[0][];
    static final short[] NONE = new short[]{-1, 0, 0};

    /** Replaces the map; rows of tile ids and the exit records. */
    public static void setMap(byte[][] rows, short[][] exitRecords) {
        tiles = rows;
        exits = exitRecords;
    }

    public static int getMapWidth() {
        return tiles.length == 0 ? 0 : tiles[0].length * TILE;
    }

    public static int getMapHeight() {
        return tiles.length * TILE;
    }

    public static int tileColumn(int px) {
        return px < 0 ? -1 : px / TILE;
    }

    public static int tileRow(long py) {
        return py < 0 ? -1 : (int) (py / TILE);
    }

    /** The collision tile id under a pixel. */
    public static int tileAt(int px, int py) {
        int col = tileColumn(px);
        int row = tileRow(py);
        if (row < 0 || col < 0 || row >= tiles.length || col >= tiles[row].length) return 1;
        return tiles[row][col];
    }

    /** The exit under a pixel as {next stage, variant, entrance}; next stage -1 where there is none. */
    public static short[] tileInfo(int px, int py) {
        int col = tileColumn(px);
        int row = tileRow(py);
        for (int k = 0; k < exits.length; k++) {
            if (exits[k][0] == col && exits[k][1] == row) return new short[]{exits[k][2], exits[k][3], exits[k][4]};
        }
        return NONE;
    }
}
