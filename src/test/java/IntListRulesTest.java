/*
 * Checks IntList's growth and in-place edits by reading items and count directly; used copies only
 * the first count slots, since items can be longer.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class IntListRulesTest {

    private static int[] used(IntList list) {
        return Arrays.copyOf(list.items, list.count);
    }

    @Test
    public void capacityGrowsInStepsOfTwentyKeepingItems() {
        IntList list = new IntList();
        // Capacity rounds up to a multiple of twenty: 45 gives 60 and 61 gives 80, while 60 keeps
        // the same array.
        list.ensureCapacity(45);
        assertEquals(60, list.capacity);
        assertEquals(60, list.items.length);
        list.add(7);
        list.add(8);
        int[] items = list.items;
        list.ensureCapacity(60);
        assertSame(items, list.items);
        list.ensureCapacity(61);
        assertEquals(80, list.items.length);
        assertArrayEquals(new int[] { 7, 8 }, used(list));
    }

    @Test
    public void insertsAndRemovalsKeepOrderAndOutOfRangeIsIgnored() {
        IntList list = new IntList();
        for (int i = 1; i <= 4; i++) {
            list.add(i);
        }
        // insert takes value then index; index 6 equals count, so 5 is appended.
        list.insert(9, 1);
        list.insert(0, 0);
        list.insert(5, 6);
        assertArrayEquals(new int[] { 0, 1, 9, 2, 3, 4, 5 }, used(list));
        // insertGap takes count then index: two slots open at index 3, filled by hand below.
        list.insertGap(2, 3);
        list.items[3] = 20;
        list.items[4] = 21;
        assertArrayEquals(new int[] { 0, 1, 9, 20, 21, 2, 3, 4, 5 }, used(list));
        // removeRange takes count then index: three items from index 2, then two from index 4.
        list.removeRange(3, 2);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, used(list));
        list.removeRange(2, 4);
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, used(list));
        // Negative indexes, an index past count, and ranges running past the end are each ignored,
        // leaving the list unchanged.
        list.insert(8, -1);
        list.insert(8, 5);
        list.insertGap(1, 5);
        list.removeRange(-1, 1);
        list.removeRange(1, -1);
        list.removeRange(2, 3);
        list.removeRange(5, 0);
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, used(list));
    }
}
