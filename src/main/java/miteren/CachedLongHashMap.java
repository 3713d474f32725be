/*
 * Stores long-keyed values in its own LongHashTable in place of the inherited LongHashMap storage.
 * It overrides count, get, contains, put and remove, and its remove shows the table uses linear
 * probing. Three system properties switch on extras: a read/write lock around each operation, a
 * one-entry cache of the last key looked up, and a debug mode. The debug mode repeats each call on
 * the inherited map and throws through reportMismatch when the results differ. Remove closes the
 * gap it leaves by shifting later entries of the probe run back.
 */
package miteren;

import miteren.util.LongHashTable;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.util.LongHashMap;

public final class CachedLongHashMap extends LongHashMap {
    /**
     * Each switch is on when its property is set at all, whatever its value. It is read once when
     * the class is initialised, so it cannot change while the game runs.
     */
    private static final boolean syncEnabled = System.getProperty("miteren.sync.flhm") != null;
    private static final boolean cacheEnabled = System.getProperty("miteren.cache.flhm") != null;
    private static final boolean debugEnabled = System.getProperty("miteren.debug.flhm") != null;

    private final LongHashTable entries = new LongHashTable();

    /**
     * Exists only when syncEnabled is set; every lock call below is guarded by that flag, since
     * the field is otherwise null.
     */
    private final ReentrantReadWriteLock lock = syncEnabled ? new ReentrantReadWriteLock() : null;

    /**
     * Used only when cacheEnabled is set. Put and remove update lastValue whenever their key
     * equals lastKey, so a cache hit returns what the table holds for that key.
     */
    private long lastKey = Long.MAX_VALUE;
    private Object lastValue = null;

    @Override
    public final int func_76162_a() {
        if (syncEnabled)
            lock.readLock().lock();

        final int count = entries.count;

        if (debugEnabled) {
            int vc = super.func_76162_a();
            if (vc != count)
                reportMismatch(1, 0L, vc, count, false);
        }

        if (syncEnabled)
            lock.readLock().unlock();

        return count;
    }

    @Override
    public final Object func_76164_a(final long key) {
        if (syncEnabled)
            lock.readLock().lock();

        Object value;

        if (cacheEnabled && key == lastKey) {
            value = lastValue;
            if (syncEnabled)
                lock.readLock().unlock();
            return value;
        }

        final LongHashTable entries = this.entries;
        final int index = entries.findSlot(key);
        value = entries.values[index];

        // A held read lock cannot be upgraded in ReentrantReadWriteLock, so it is released before
        // the write lock is taken, and the value is read again in case a put came in between. The
        // final unlock picks whichever lock is then held.
        if (cacheEnabled) {
            if (syncEnabled) {
                lock.readLock().unlock();
                lock.writeLock().lock();
                value = entries.values[entries.findSlot(key)];
            }
            lastKey = key;
            lastValue = value;
        }

        if (debugEnabled) {
            Object vc = super.func_76164_a(key);
            if (vc != value)
                reportMismatch(2, key, vc, value, cacheEnabled);
        }

        if (!syncEnabled)
            return value;

        if (!cacheEnabled)
            lock.readLock().unlock();
        else
            lock.writeLock().unlock();
        return value;
    }

    @Override
    public final boolean func_76161_b(final long key) {
        if (syncEnabled)
            lock.readLock().lock();

        // The key counts as present when the slot findSlot returns holds a nonzero key; a 0L key
        // marks an empty slot, as remove shows when it clears one.
        boolean contains = entries.keys[entries.findSlot(key)] != 0L;

        if (debugEnabled && super.func_76161_b(key) != contains)
            reportMismatch(3, key, super.func_76161_b(key), contains, false);

        if (syncEnabled)
            lock.readLock().unlock();

        return contains;
    }

    @Override
    public final void func_76163_a(final long key, final Object value) {
        if (syncEnabled)
            lock.writeLock().lock();

        if (cacheEnabled && key == lastKey) {
            lastValue = value;
        }

        Object previous = entries.put(key, value);

        // The inherited map is read first and then given the same put, so it mirrors this table
        // and the later debug comparisons of get, contains, remove and count stay meaningful.
        if (debugEnabled) {
            final Object vc = super.func_76164_a(key);
            super.func_76163_a(key, value);
            if (vc != previous)
                reportMismatch(4, key, vc, previous, true);
        }

        if (syncEnabled)
            lock.writeLock().unlock();
    }

    @Override
    public final Object func_76159_d(final long key) {
        if (syncEnabled)
            lock.writeLock().lock();

        // Cleared before the removal, so a cached get matches the table whether or not the key was
        // present.
        if (cacheEnabled && key == lastKey)
            lastValue = null;

        final LongHashTable entries = this.entries;

        Object v;
        
        int index = entries.findSlot(key);

        if (entries.keys[index] == 0L)
            v = null;
        else {
            v = entries.values[index];
            entries.keys[index] = 0L;
            entries.flags[index] = false;
            entries.values[index] = null;
            entries.count--;

            // shift following entries of the probe run back into the freed slot
            for (int probe = index + 1 & (entries.capacity << 1) - 1; entries.keys[probe] != 0L; probe = probe + 1 & (entries.capacity << 1) - 1) {
                // The home slot is the bucket index doubled, and probes wrap with the mask
                // (capacity << 1) - 1. With capacity 8 and hash & 7 = 3, slot is 6 and probes wrap
                // after 15.
                int slot = (LongHashTable.hash(entries.keys[probe]) & entries.capacity - 1) << 1;
                // The entry may fill the hole at index only if index lies cyclically in [slot,
                // probe), so it stays reachable from its home slot. Index 3, probe 4, slot 2 moves
                // it; slot 4 keeps it where it is; with wrap, slot 14, probe 1, index 15 moves it.
                if (probe > slot && index >= slot && index < probe || probe < slot && (index >= slot || index < probe)) {
                    entries.keys[index] = entries.keys[probe];
                    entries.values[index] = entries.values[probe];
                    entries.flags[index] = entries.flags[probe];
                    entries.keys[probe] = 0L;
                    entries.flags[probe] = false;
                    entries.values[probe] = null;
                    // The moved entry's old slot becomes the new hole, and the scan goes on until
                    // an empty slot ends the run.
                    index = probe;
                }
            }
        }

        if (debugEnabled) {
            Object vc = super.func_76159_d(key);

            if (vc != v)
                reportMismatch(5, key, vc, v, true);
        }

        if (syncEnabled)
            lock.writeLock().unlock();

        return v;
    }

    /**
     * operation is 1 to 5 for count, get, contains, put and remove. The lock the caller holds, the
     * write lock when writeLocked is set, is released before throwing.
     */
    private void reportMismatch(int operation, long key, Object vc, Object vr, boolean writeLocked) {
        final String mesg = "flhm " + operation + " " + key + " " + vc + " " + vr + " " + syncEnabled;
        if (syncEnabled) {
            if (writeLocked)
                lock.writeLock().unlock();
            else
                lock.readLock().unlock();
        }
        throw new RuntimeException(mesg);
    }
}
