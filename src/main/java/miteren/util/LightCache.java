package miteren.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/**
 * Light helper for one world around a chunk or a block column. The chunks it looks up, present or
 * not, are remembered while it lives.
 */
public final class LightCache {
    private final World world;

    private final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();

    private LightCache(World world) {
        this.world = world;
    }

    public static LightCache forChunk(Chunk chunk) {
        LightCache lightCache = new LightCache(chunk.field_76637_e);
        lightCache.chunks.put(ChunkCoordIntPair.func_77272_a(chunk.field_76635_g, chunk.field_76647_h), chunk);
        return lightCache;
    }

    public static LightCache forPosition(World world, int x, int z) {
        LightCache lightCache = new LightCache(world);
        lightCache.getChunk(x >> 4, z >> 4);
        return lightCache;
    }

    public boolean chunkExists(int cx, int cz) {
        return getChunk(cx, cz) != null;
    }

    /**
     * Null when the world's chunk provider has no such chunk loaded.
     */
    public Chunk getChunk(int cx, int cz) {
        Long key = ChunkCoordIntPair.func_77272_a(cx, cz);
        if (!chunks.containsKey(key)) {
            chunks.put(key, Utils.getLoadedChunk(world, cx, cz));
        }
        return chunks.get(key);
    }

    public boolean checkChunksExist(int x1, int y1, int z1, int x2, int y2, int z2) {
        if (y2 < 0 || y1 > 255) {
            return false;
        }
        for (int cx = x1 >> 4; cx <= x2 >> 4; ++cx) {
            for (int cz = z1 >> 4; cz <= z2 >> 4; ++cz) {
                if (!chunkExists(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean doChunksNearChunkExist(int x, int y, int z, int r) {
        return checkChunksExist(x - r, y - r, z - r, x + r, y + r, z + r);
    }

    /**
     * 64 outside the world's bounds, 0 where the chunk is absent.
     */
    public int getChunkHeightMapMinimum(int x, int z) {
        if (!Utils.isWithinWorldBounds(x, z)) {
            return 64;
        }
        Chunk chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? 0 : chunk.field_82912_p;
    }

    public boolean updateLightByType(EnumSkyBlock type, int x, int y, int z) {
        if (!doChunksNearChunkExist(x, y, z, 17)) {
            return false;
        }
        world.func_147463_c(type, x, y, z);
        return true;
    }

    /**
     * Sky light (unless the world has no sky), then block light; true when either ran.
     */
    public boolean updateLight(int x, int y, int z) {
        boolean updated = false;
        if (!world.field_73011_w.field_76576_e) {
            updated = updateLightByType(EnumSkyBlock.Sky, x, y, z);
        }
        return updateLightByType(EnumSkyBlock.Block, x, y, z) || updated;
    }
}
