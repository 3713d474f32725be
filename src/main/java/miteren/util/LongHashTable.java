package miteren.util;

/**
 * Open-addressing table from long keys to values, read and edited by CachedLongHashMap. The arrays
 * hold 2 x capacity slots; a key's home slot is (hash(stored key) & capacity - 1) << 1, and probing
 * steps one slot on, wrapping. Keys are stored as key ^ Long.MIN_VALUE, since a stored 0 marks an
 * empty slot and chunk (0, 0)'s key is 0.
 */
public final class LongHashTable {
    public int count;

    /**
     * A power of two; the table doubles once count passes it.
     */
    public int capacity;

    public long[] keys;

    public Object[] values;

    /**
     * Set for occupied slots.
     */
    public boolean[] flags;

    public LongHashTable() {
        allocate(16);
    }

    /**
     * Mixes all 64 bits of a stored key.
     */
    public static int hash(long storedKey) {
        storedKey = (storedKey ^ storedKey >>> 33) * 0xff51afd7ed558ccdL;
        storedKey = (storedKey ^ storedKey >>> 33) * 0xc4ceb9fe1a85ec53L;
        return (int) (storedKey ^ storedKey >>> 33);
    }

    /**
     * The slot holding the key, or the empty slot where it would go.
     */
    public int findSlot(long key) {
        final long storedKey = key ^ Long.MIN_VALUE;
        final int mask = (capacity << 1) - 1;
        int slot = (hash(storedKey) & capacity - 1) << 1;
        while (keys[slot] != 0L && keys[slot] != storedKey) {
            slot = slot + 1 & mask;
        }
        return slot;
    }

    /**
     * Returns the previous value, or null.
     */
    public Object put(long key, Object value) {
        final int slot = findSlot(key);
        final Object previous = values[slot];
        values[slot] = value;
        if (!flags[slot]) {
            keys[slot] = key ^ Long.MIN_VALUE;
            flags[slot] = true;
            if (++count > capacity) {
                grow();
            }
        }
        return previous;
    }

    private void grow() {
        final long[] oldKeys = keys;
        final Object[] oldValues = values;
        allocate(capacity << 1);
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] != 0L) {
                put(oldKeys[i] ^ Long.MIN_VALUE, oldValues[i]);
            }
        }
    }

    private void allocate(int newCapacity) {
        capacity = newCapacity;
        count = 0;
        keys = new long[newCapacity << 1];
        values = new Object[newCapacity << 1];
        flags = new boolean[newCapacity << 1];
    }
}
