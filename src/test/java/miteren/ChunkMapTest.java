/*
 * Checks, inside the game started by InGame, the long-keyed chunk map that both chunk providers
 * use and the ids that entities and attribute modifiers get. One scenario loads, unloads and looks
 * up 144 chunks, and it is rerun under each of the switches miteren.cache.flhm, miteren.sync.flhm
 * and miteren.debug.flhm, which InGame sets as empty system properties for that launch only. The
 * other tests drive CachedLongHashMap directly: a removal inside a wrapped probe run, growth to
 * 1000 entries, and the cached lookup under put, remove and a queued write lock.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import miteren.util.LongHashTable;

import net.minecraft.client.multiplayer.ChunkProviderClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Each test method runs through InGame.launch, in a fresh class loader with the coremod and after
 * the mod's initialisation, not in this class's own loader.
 */
@RunWith(InGame.class)
public class ChunkMapTest {
    @Test
    public void bothChunkProvidersKeepTheirChunksInACachedLongHashMap() {
        final World world = new World(new WorldProvider());
        final ChunkProviderServer server = (ChunkProviderServer) world.func_72863_F();
        final ChunkProviderClient client = new ChunkProviderClient(world);
        assertTrue(server.field_73244_f instanceof CachedLongHashMap);
        assertTrue(client.field_73236_b instanceof CachedLongHashMap);
        // 144 chunks around (0, 0), whose key is 0, and (-1, -1), whose key is -1: the table grows.
        for (int cx = -6; cx < 6; cx++) {
            for (int cz = -6; cz < 6; cz++) {
                server.func_73158_c(cx, cz);
                client.func_73158_c(cx, cz);
            }
        }
        // The server drops its two chunks through func_73241_b followed by func_73156_b, the
        // client through func_73234_b alone; afterwards both must report the two chunks as absent.
        server.func_73241_b(0, 0);
        server.func_73241_b(-1, -1);
        server.func_73156_b();
        client.func_73234_b(0, 0);
        client.func_73234_b(-1, -1);
        for (int cx = -6; cx < 6; cx++) {
            for (int cz = -6; cz < 6; cz++) {
                // Only (0, 0) and (-1, -1), whose keys 0 and -1 are stored as Long.MIN_VALUE and
                // Long.MAX_VALUE, count as unloaded; every other chunk must still be found and
                // carry its own coordinates.
                final boolean unloaded = cx == cz && (cx == 0 || cx == -1);
                assertEquals(!unloaded, server.func_73149_a(cx, cz));
                assertEquals(!unloaded, client.func_73149_a(cx, cz));
                if (!unloaded) {
                    final Chunk chunk = client.func_73154_d(cx, cz);
                    assertTrue(chunk.field_76635_g == cx && chunk.field_76647_h == cz);
                    assertTrue(server.func_73154_d(cx, cz).field_76635_g == cx && server.func_73154_d(cx, cz).field_76647_h == cz);
                }
            }
        }
        // The 144 loaded chunks minus the two unloaded ones leave 142 in the server's map.
        assertEquals(142, server.field_73244_f.func_76162_a());
        assertNull(client.func_73154_d(-1, -1));
    }

    @Test
    @InGame.With("miteren.cache.flhm")
    public void theCacheSwitchKeepsTheChunkMapsRight() {
        // Reruns the whole scenario; the only difference is the switch that the annotation sets.
        bothChunkProvidersKeepTheirChunksInACachedLongHashMap();
    }

    @Test
    @InGame.With("miteren.sync.flhm")
    public void theLockSwitchKeepsTheChunkMapsRight() {
        bothChunkProvidersKeepTheirChunksInACachedLongHashMap();
    }

    @Test
    @InGame.With("miteren.debug.flhm")
    public void theCheckSwitchFindsTheGameMapInStep() {
        bothChunkProvidersKeepTheirChunksInACachedLongHashMap();
    }

    @Test
    public void entitiesAndModifiersGetDistinctVersion4Ids() {
        final World world = new World(new WorldProvider());
        final Set<UUID> ids = new HashSet<UUID>();
        for (int i = 0; i < 50; i++) {
            ids.add(new Entity(world).func_110124_au());
            ids.add(new AttributeModifier("speed", 0.1, 0).func_111167_a());
        }
        assertEquals(100, ids.size());
        for (UUID id : ids) {
            assertEquals(4, id.version());
            assertEquals(2, id.variant());
        }
    }

    @Test
    public void removingInsideAProbeRunKeepsEveryOtherKeyFound() {
        // Three keys whose home is the last even slot of the 32 (the run wraps to slots 0 and 1),
        // and one whose home is slot 0, pushed on by them.
        final List<Long> keys = new ArrayList<Long>();
        // Counting up from 1, this takes the first three keys whose home is slot 30 and then the
        // first whose home is slot 0; put in this order, they fill slots 30, 31, 0 and 1, and the
        // last key is pushed past its home by the wrapped run.
        for (long key = 1; keys.size() < 3; key++) {
            if (homeSlot(key) == 30) {
                keys.add(key);
            }
        }
        for (long key = 1; keys.size() < 4; key++) {
            if (homeSlot(key) == 0) {
                keys.add(key);
            }
        }
        final CachedLongHashMap map = new CachedLongHashMap();
        for (long key : keys) {
            map.func_76163_a(key, "v" + key);
        }
        // Removing the first key frees slot 30 at the head of that run; the three keys behind it
        // must still be found, and the count must drop to 3.
        assertEquals("v" + keys.get(0), map.func_76159_d(keys.get(0)));
        assertFalse(map.func_76161_b(keys.get(0)));
        for (long key : keys.subList(1, 4)) {
            assertEquals("v" + key, map.func_76164_a(key));
        }
        assertEquals(3, map.func_76162_a());
    }

    /**
     * Repeats findSlot's home slot for a table of capacity 16, the size a new map starts with;
     * four puts stay below the growth point of 17.
     */
    private static int homeSlot(long key) {
        return (LongHashTable.hash(key ^ Long.MIN_VALUE) & 15) << 1;
    }

    @Test
    public void growthKeepsEveryEntry() {
        final CachedLongHashMap map = new CachedLongHashMap();
        // Multiplying by 0x100000001 spreads each key over both 32-bit halves, 3 becoming
        // 0x0000000300000003; with 1000 entries the count passes 512, so the capacity ends at
        // 1024.
        for (long key = -500; key < 500; key++) {
            map.func_76163_a(key * 0x100000001L, key);
        }
        assertEquals(1000, map.func_76162_a());
        for (long key = -500; key < 500; key++) {
            assertEquals(key, map.func_76164_a(key * 0x100000001L));
        }
    }

    @Test
    @InGame.With("miteren.cache.flhm")
    public void theCachedLookupFollowsPutAndRemoveOfItsKey() {
        final CachedLongHashMap map = new CachedLongHashMap();
        final Chunk first = new Chunk(null, 0, 0);
        final Chunk second = new Chunk(null, 0, 0);
        // Two distinct chunks under the same key 0 are compared by identity, so the lookup must
        // follow a replacing put, a remove and a new put rather than keep returning an earlier
        // object.
        map.func_76163_a(0L, first);
        assertSame(first, map.func_76164_a(0L));
        map.func_76163_a(0L, second);
        assertSame(second, map.func_76164_a(0L));
        map.func_76159_d(0L);
        assertNull(map.func_76164_a(0L));
        map.func_76163_a(0L, first);
        assertSame(first, map.func_76164_a(0L));
    }

    @Test
    @InGame.With({"miteren.sync.flhm", "miteren.cache.flhm"})
    public void aPutWhileALookupWaitsForTheWriteLockIsWhatTheCacheKeeps() throws Exception {
        final CachedLongHashMap map = new CachedLongHashMap();
        // The private lock field is read by reflection so that the test can hold its read lock and
        // watch its queue.
        final Field field = CachedLongHashMap.class.getDeclaredField("lock");
        field.setAccessible(true);
        final ReentrantReadWriteLock lock = (ReentrantReadWriteLock) field.get(map);
        // Ten rounds, each with its own key, since the race between the waiting lookup and the put
        // may go either way.
        for (long i = 1; i <= 10; i++) {
            final long key = i;
            map.func_76163_a(key, "old");
            // Another reader holds the lock, so the lookup reads "old", then waits for the write lock.
            lock.readLock().lock();
            final Thread lookup = new Thread(() -> map.func_76164_a(key));
            lookup.start();
            // Waits at most ten seconds for the lookup thread to be queued on the lock; if it
            // never is, the round carries on anyway.
            for (long end = System.nanoTime() + 10_000_000_000L; !lock.hasQueuedThread(lookup) && System.nanoTime() < end; ) {
                Thread.yield();
            }
            lock.readLock().unlock();
            // This put runs after the read lock is released while the lookup still waits; the
            // lookup that follows must return "new", not the "old" that the waiting lookup had
            // read.
            map.func_76163_a(key, "new");
            lookup.join();
            assertEquals("new", map.func_76164_a(key));
        }
    }
}
