/*
 * Exercises lighting inside the game started by InGame: a chunk tick that light-populates a chunk
 * and relights its neighbours' edges, population held back until all neighbours are loaded, the
 * tick's recheck of flagged columns, height changes as a block is placed and taken away,
 * block-light updates that need loaded chunks around them, LightCache's bounds and heights, and
 * ResourceCacheCleaner's skylight spans. Most tests build a world of 5 x 5 loaded chunks with
 * world(), write light values directly with set, and read them back through the world.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import miteren.util.LightCache;

import net.minecraft.block.Block;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class LightingTest {
    private static final EnumSkyBlock SKY = EnumSkyBlock.Sky, BLOCK = EnumSkyBlock.Block;

    /**
     * A world with the chunks -2..2 loaded in both axes, but for the one at (skipX, skipZ).
     */
    private static World world(boolean noSky, int skipX, int skipZ) {
        // field_76576_e is the flag LightCache.updateLight checks before it skips sky light, so
        // noSky set to true gives a world whose sky light is left alone.
        final WorldProvider provider = new WorldProvider();
        provider.field_76576_e = noSky;
        final World world = new World(provider);
        for (int cx = -2; cx <= 2; ++cx) {
            for (int cz = -2; cz <= 2; ++cz) {
                // The default skip of (9, 9) lies outside -2..2, so world() loads all 25 chunks.
                if (cx != skipX || cz != skipZ) {
                    world.func_72863_F().func_73158_c(cx, cz);
                }
            }
        }
        return world;
    }

    private static World world() {
        return world(false, 9, 9);
    }

    private static void set(World world, EnumSkyBlock type, int x, int y, int z, int value) {
        // Writes straight into the chunk that holds the block, without relighting: x = -1 lands in
        // chunk -1 at local x 15, and x = 16 in chunk 1 at local x 0.
        world.func_72964_e(x >> 4, z >> 4).func_76633_a(type, x & 15, y, z & 15, value);
    }

    private static int sky(World world, int x, int y, int z) {
        return world.func_72972_b(SKY, x, y, z);
    }

    @Test
    public void aTickPopulatesSkyLightAndRelightsTheNeighboursEdges() {
        final World w = world();
        final Chunk c = w.func_72964_e(0, 0);
        // After the blocks are placed, the cells the tick must relight are zeroed by hand: the sky
        // below (3, 70, 5), the block light at the lamp, and the sky at y 5 just across each of
        // the four sides, inside the neighbouring chunks.
        w.func_147465_d(3, 70, 5, new Block(255, 0), 0, 3);
        w.func_147465_d(8, 50, 8, new Block(255, 0), 0, 3);
        w.func_147465_d(8, 40, 8, new Block(0, 15), 0, 3);
        set(w, SKY, 3, 69, 5, 0);
        set(w, BLOCK, 8, 40, 8, 0);
        final int[][] edges = {{-1, 5}, {16, 5}, {5, -1}, {5, 16}};
        for (int[] e : edges) {
            set(w, SKY, e[0], 5, e[1], 0);
        }
        // Marks the chunk as populated but not yet light-populated, so the tick with false must do
        // the light population now.
        c.field_76646_k = true;
        c.field_150814_l = false;
        c.func_150804_b(false);
        assertTrue(c.field_150814_l);
        // The tick must bring the cell under the block back to 14, the lamp back to 15, and each
        // neighbour's edge cell back to 15.
        assertEquals(14, sky(w, 3, 69, 5));
        assertEquals(15, w.func_72972_b(BLOCK, 8, 40, 8));
        for (int[] e : edges) {
            assertEquals(e[0] + "," + e[1], 15, sky(w, e[0], 5, e[1]));
        }
    }

    @Test
    public void populationWaitsForTheNeighboursAndRunsWhenTheProviderLoadsTheChunk() {
        // Chunk (1, 0), a neighbour of (0, 0), is not loaded, so the first tick must leave the
        // chunk without light population.
        final World w = world(false, 1, 0);
        final ChunkProviderServer provider = (ChunkProviderServer) w.func_72863_F();
        final Chunk c = w.func_72964_e(0, 0);
        c.field_76646_k = true;
        c.field_150814_l = false;
        c.func_150804_b(false);
        assertFalse(c.field_150814_l);
        // After the neighbour is loaded and (0, 0) is unloaded, loading (0, 0) again must return
        // the same chunk object, and that chunk must now be light-populated.
        provider.func_73158_c(1, 0);
        provider.func_73241_b(0, 0);
        provider.func_73156_b();
        assertFalse(provider.func_73149_a(0, 0));
        assertSame(c, provider.func_73158_c(0, 0));
        assertTrue(c.field_150814_l);
    }

    @Test
    public void aTickRechecksTheGapsOneColumnAtATimeOrAll() throws Exception {
        final World w = world();
        final Chunk c = w.func_72964_e(0, 0);
        // field_76650_s is private, so it is read by reflection.
        final Field gap = Chunk.class.getDeclaredField("field_76650_s");
        gap.setAccessible(true);
        // field_76634_f and field_76639_c both use the index x + (z << 4), so column (3, 5) is 83
        // and (10, 5) is 90; both columns get height 71 and are flagged by func_76595_e, and each
        // has a dim cell of 3 on its outer side, at x 2 and x 11.
        c.field_76634_f[5 << 4 | 3] = 71;
        c.field_76634_f[5 << 4 | 10] = 71;
        c.func_76595_e(3, 5);
        c.func_76595_e(10, 5);
        set(w, SKY, 2, 40, 5, 3);
        set(w, SKY, 11, 40, 5, 3);
        // The tick with true must handle only column (3, 5): its flag clears and x 2 is relit,
        // while (10, 5) stays flagged and field_76650_s stays set; the tick with false then
        // finishes the rest and clears that field.
        c.func_150804_b(true);
        assertFalse(c.field_76639_c[3 + (5 << 4)]);
        assertTrue(c.field_76639_c[10 + (5 << 4)]);
        assertEquals(15, sky(w, 2, 40, 5));
        assertTrue(gap.getBoolean(c));
        assertEquals("[UNKNOWN]", w.field_72984_F.func_76322_c());
        c.func_150804_b(false);
        assertFalse(c.field_76639_c[10 + (5 << 4)]);
        assertEquals(15, sky(w, 11, 40, 5));
        assertFalse(gap.getBoolean(c));
        assertEquals("[UNKNOWN]", w.field_72984_F.func_76322_c());
    }

    @Test
    public void placingAndTakingABlockMovesTheHeightAndRelightsBelow() {
        final World w = world();
        final Chunk c = w.func_72964_e(0, 0);
        // Column (3, 5) gets blocks at y 60 and 61, and field_82912_p, the value
        // LightCache.getChunkHeightMapMinimum reads, is set to 66.
        final Block three = new Block(3, 0);
        w.func_147465_d(3, 60, 5, three, 0, 3);
        w.func_147465_d(3, 61, 5, three, 0, 3);
        c.field_82912_p = 66;
        // A block at y 70 raises the column's height to 71 but leaves the minimum at 66, since 71
        // is above it.
        w.func_147465_d(3, 70, 5, new Block(255, 0), 0, 3);
        assertEquals(71, c.func_76611_b(3, 5));
        assertEquals(66, c.field_82912_p);
        set(w, SKY, 2, 65, 5, 0);
        c.field_76643_l = false;
        // Taking the block away drops the height to 62, just above the block at 61, and lowers the
        // minimum from 66 to 62; the cells from y 61 down to 58 must read 12, 9, 8 and 7, (2, 65,
        // 5) must be lit again, and field_76643_l must be set.
        w.func_147465_d(3, 70, 5, Block.air, 0, 3);
        assertEquals(62, c.func_76611_b(3, 5));
        assertEquals(62, c.field_82912_p);
        final int[] below = {12, 9, 8, 7};
        for (int i = 0; i < below.length; ++i) {
            assertEquals("y " + (61 - i), below[i], sky(w, 3, 61 - i, 5));
        }
        assertEquals(15, sky(w, 2, 65, 5));
        assertTrue(c.field_76643_l);
    }

    @Test
    public void theLightAtABlockComesFromTheWorldsUpdate() {
        final Block lamp = new Block(0, 15);
        // A lamp placed in a fully loaded world lights its own cell to 15.
        final World w = world();
        w.func_147465_d(3, 40, 5, lamp, 0, 3);
        assertEquals(15, w.func_72972_b(BLOCK, 3, 40, 5));

        // With the no-sky flag, placing the lamp still sets block light but leaves the sky value
        // of 7, written beforehand, unchanged.
        final World noSky = world(true, 9, 9);
        set(noSky, SKY, 3, 40, 5, 7);
        noSky.func_147465_d(3, 40, 5, lamp, 0, 3);
        assertEquals(15, noSky.func_72972_b(BLOCK, 3, 40, 5));
        assertEquals(7, sky(noSky, 3, 40, 5));

        final World lone = new World(new WorldProvider());
        lone.func_72863_F().func_73158_c(0, 0);
        set(lone, SKY, 3, 40, 5, 7);
        set(lone, BLOCK, 3, 40, 5, 4);
        // Only chunk (0, 0) is loaded, and the update needs chunks 17 blocks around the block: x 3
        // - 17 = -14 lies in chunk -1, so both calls return false and leave both values as they
        // were set.
        assertFalse(Hooks.updateLight(lone, 3, 40, 5));
        assertFalse(lone.relightBlock(3, 40, 5));
        assertEquals(7, sky(lone, 3, 40, 5));
        assertEquals(4, lone.func_72972_b(BLOCK, 3, 40, 5));
    }

    @Test
    public void lightCacheChecksBoundsChunksAndHeights() {
        final World w = new World(new WorldProvider());
        w.func_72863_F().func_73158_c(0, 0).field_82912_p = 37;
        // The cache starts out holding chunk (0, 0), whose minimum is 37.
        final LightCache cache = LightCache.forPosition(w, 0, 0);
        // checkChunksExist fails on y only when the whole range lies below 0 or above 255, so
        // 255..300 passes while -9..-1 and 256..300 fail; z 0..16 reaches chunk (0, 1), which is
        // not loaded.
        assertTrue(cache.checkChunksExist(0, 0, 0, 15, 0, 15));
        assertTrue(cache.checkChunksExist(0, 255, 0, 15, 300, 15));
        assertFalse(cache.checkChunksExist(0, -9, 0, 15, -1, 15));
        assertFalse(cache.checkChunksExist(0, 256, 0, 15, 300, 15));
        assertFalse(cache.checkChunksExist(0, 0, 0, 15, 9, 16));
        // The minimum is 37 in the loaded chunk and 0 in a missing one, such as chunk -1 or the
        // chunk holding 29999999; it is 64 once x or z leaves -30000000..29999999.
        assertEquals(37, cache.getChunkHeightMapMinimum(15, 15));
        assertEquals(0, cache.getChunkHeightMapMinimum(-1, 0));
        assertEquals(0, cache.getChunkHeightMapMinimum(29999999, 0));
        assertEquals(64, cache.getChunkHeightMapMinimum(30000000, 0));
        assertEquals(64, cache.getChunkHeightMapMinimum(0, -30000001));
    }

    @Test
    public void propagateAndFillRelightTheirSpan() {
        final World w = world();
        final Chunk c = w.func_72964_e(0, 0);
        final LightCache cache = LightCache.forChunk(c);
        // Column (3, 5) is given height 70 and column (10, 5) height 60; from y 39 to 71, the
        // column at x 2 is fully lit and the three tested columns are dark.
        c.field_76634_f[5 << 4 | 3] = 70;
        c.field_76634_f[5 << 4 | 10] = 60;
        for (int y = 39; y <= 71; ++y) {
            set(w, SKY, 2, y, 5, 15);
            set(w, SKY, 3, y, 5, 0);
            set(w, SKY, 10, y, 5, 0);
            set(w, SKY, 13, y, 5, 0);
        }
        // The asserts expect each propagate call to light from the given y to the column's height,
        // both ends included, whichever of the two is lower: 60..70 in both columns, with 14 at
        // the bottom of column 3 and 15 throughout column 10. The fill lights y 40 up to, but not
        // including, 45.
        ResourceCacheCleaner.propagateSkylight(c, cache, 3, 5, 60);
        ResourceCacheCleaner.propagateSkylight(c, cache, 10, 5, 70);
        ResourceCacheCleaner.fillSkylight(c, cache, 13, 5, 40, 45);
        assertEquals(0, sky(w, 3, 59, 5));
        assertEquals(14, sky(w, 3, 60, 5));
        assertEquals(15, sky(w, 3, 70, 5));
        assertEquals(0, sky(w, 3, 71, 5));
        assertEquals(0, sky(w, 10, 59, 5));
        assertEquals(15, sky(w, 10, 60, 5));
        assertEquals(15, sky(w, 10, 70, 5));
        assertEquals(0, sky(w, 10, 71, 5));
        assertEquals(0, sky(w, 13, 39, 5));
        assertEquals(15, sky(w, 13, 40, 5));
        assertEquals(15, sky(w, 13, 44, 5));
        assertEquals(0, sky(w, 13, 45, 5));
    }
}
