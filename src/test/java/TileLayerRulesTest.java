import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileLayerRulesTest extends GameHarness {

    private static final int CELL = 16 * 4096;
    private static TileLayer map;

    @BeforeClass
    public static void loadStage() {
        map = new TileLayer();
        map.load(42);
    }

    private static boolean at(int column, int row) {
        return map.collides(column * CELL + CELL / 2, row * CELL + CELL / 2, 0);
    }

    @Test
    public void stageMapGivesItsGridLayersAndBackground() {
        assertEquals(30, map.columns);
        assertEquals(30, map.rows);
        assertEquals(CELL, map.cellWidth);
        assertEquals(CELL, map.cellHeight);
        assertEquals(CELL, GameScreen.instance.cellHeight);
        assertArrayEquals(new int[] { 0, 3, 6, 6 }, map.layerStarts);
        // the fifth tile is frame 1 of the islands group, on the second island's projected place
        assertArrayEquals(new short[] { (22 + 6) * 16 + 38, (6 - 22) * 8 - 12 }, new short[] { map.tileCoords[8], map.tileCoords[9] });
        assertArrayEquals(new byte[] { 4, 1 }, new byte[] { map.tileIds[8], map.tileIds[9] });
        assertTrue(map.hasTiling);
        assertEquals(16, map.tileWidth);
    }

    @Test
    public void collidesOnIslandCellsOnly() {
        int[][] islands = { { 4, 10 }, { 22, 6 }, { 9, 21 } };
        for (int[] island : islands) {
            for (int i = 0; i < 9; i++) {
                assertTrue(at(island[0] + i % 3, island[1] + i / 3));
            }
            assertFalse(at(island[0] - 1, island[1]));
            assertFalse(at(island[0] + 3, island[1] + 2));
            assertFalse(at(island[0] + 1, island[1] - 1));
            assertFalse(at(island[0], island[1] + 3));
            // cells are stored row by row: the transposed cell is open sea
            assertFalse(at(island[1] + 1, island[0] + 1));
        }
        // cells are half-open: the square touches cell 4 at x = 4 * CELL, cell 6 only below 7 * CELL
        int y = 11 * CELL + CELL / 2;
        assertFalse(map.collides(7 * CELL + CELL / 2, y, CELL / 2));
        assertTrue(map.collides(7 * CELL + CELL / 2, y, CELL / 2 + 1));
        assertTrue(map.collides(3 * CELL + CELL / 2, y, CELL / 2));
        assertFalse(map.collides(3 * CELL + CELL / 2, y, CELL / 2 - 1));
        // off the map: unclamped, these would hit the island cells (5, 12) and (5, 11)
        assertFalse(at(35, 11));
        assertFalse(at(-25, 12));
        assertFalse(at(5, -10));
        assertFalse(at(5, 40));
    }

    @Test
    public void aTypeOneMaskAfterAnotherTypeStillCollides() {
        TileLayer layer = new TileLayer();
        layer.columns = 2;
        layer.rows = 1;
        layer.cellWidth = layer.cellHeight = CELL;
        // as load keeps them: a type-0 mask with no bits, then a type-1 mask with cell 1 set
        layer.collisionData = new byte[] { 0, 0, 1, 0 };
        layer.collisionMasks = new Vector();
        layer.collisionMasks.addElement(new byte[] { 0x40 });
        assertTrue(layer.collides(CELL + CELL / 2, CELL / 2, 0));
        assertFalse(layer.collides(CELL / 2, CELL / 2, 0));
    }
}
