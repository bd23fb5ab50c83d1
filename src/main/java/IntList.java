/**
 * Keeps a growable list of ints in items; the first count entries are live, and the array's length
 * is capacity. Storage grows in steps of 20 and never shrinks, and clear only resets count.
 * Insertions and removals shift the tail with System.arraycopy, and an out-of-range position or
 * count makes the call do nothing.
 */
public final class IntList {

    public int[] items = null;
    public int capacity;
    public int count;

    /**
     * A need of 45 grows capacity from 0 in steps of 20, to 40 and then 60, and the old live
     * entries are copied into the new array.
     */
    public final void ensureCapacity(int minCapacity) {
        if (capacity < minCapacity) {
            while (capacity < minCapacity) {
                capacity += 20;
            }
            System.gc();

            int[] newArray = new int[capacity];
            if (items != null) {
                System.arraycopy(items, 0, newArray, 0, count);
            }

            items = newArray;
        }
    }

    public final void insertGap(int addCount, int insertAt) {
        int oldCount = count;
        if (insertAt < 0 || insertAt > oldCount) {
            return;
        }
        ensureCapacity(oldCount + addCount);
        System.arraycopy(items, insertAt, items, insertAt + addCount, oldCount - insertAt);
        count += addCount;
    }

    public final void add(int value) {
        insert(value, count);
    }

    public final void insert(int value, int insertAt) {
        if (insertAt < 0 || insertAt > count) {
            return;
        }
        insertGap(1, insertAt);
        items[insertAt] = value;
    }

    public final void removeRange(int removeCount, int removeAt) {
        int oldCount = count;
        if (removeCount <= 0 || removeAt < 0 || removeAt > oldCount - removeCount) {
            return;
        }
        System.arraycopy(items, removeAt + removeCount, items, removeAt, (oldCount - removeAt - removeCount));
        count = oldCount - removeCount;
    }

    public final void clear() {
        count = 0;
    }

}
