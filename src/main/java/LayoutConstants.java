/**
 * Values built once at class load from TileMap.fixedRatioAdd.
 */
public final class LayoutConstants {
    public static final int packedConfigA;
    public static final int packedConfigB;

    static {
        packedConfigA = TileMap.fixedRatioAdd(2, 2, 10);
        packedConfigB = TileMap.fixedRatioAdd(5, 0, 10);
    }
}
