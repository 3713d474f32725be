// Stand-in for Minecraft's ChunkProviderServer: loaded chunks in a LongHashMap, unloaded ones kept in memory as if saved.
package net.minecraft.world.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.LongHashMap;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public class ChunkProviderServer implements IChunkProvider {
    public LongHashMap field_73244_f;
    public List field_73245_g = new ArrayList();
    private final World world;
    // Stands in for the region files on disk: chunk key to the chunk as it was unloaded.
    private final Map savedChunks = new HashMap();
    private final Set unloadQueue = new LinkedHashSet();

    public ChunkProviderServer(World world) {
        this.world = world;
        this.field_73244_f = new LongHashMap();
    }

    public boolean func_73149_a(int cx, int cz) {
        return this.field_73244_f.func_76161_b(ChunkCoordIntPair.func_77272_a(cx, cz));
    }

    public Chunk func_73154_d(int cx, int cz) {
        Chunk chunk = (Chunk) this.field_73244_f.func_76164_a(ChunkCoordIntPair.func_77272_a(cx, cz));
        return chunk != null ? chunk : this.func_73158_c(cx, cz);
    }

    public Chunk func_73158_c(int cx, int cz) {
        Long key = Long.valueOf(ChunkCoordIntPair.func_77272_a(cx, cz));
        this.unloadQueue.remove(key);
        Chunk chunk = (Chunk) this.field_73244_f.func_76164_a(key);
        if (chunk != null) {
            return chunk;
        }
        chunk = (Chunk) this.savedChunks.remove(key);
        if (chunk == null) {
            chunk = new Chunk(this.world, cx, cz);
        }
        this.field_73244_f.func_76163_a(key, chunk);
        this.field_73245_g.add(chunk);
        if (chunk.field_76646_k && !chunk.field_150814_l) {
            chunk.func_150809_p();
        }
        return chunk;
    }

    /**
     * Queues any chunk; Minecraft's skips chunks near spawn when the dimension keeps spawn loaded.
     */
    public void func_73241_b(int cx, int cz) {
        this.unloadQueue.add(Long.valueOf(ChunkCoordIntPair.func_77272_a(cx, cz)));
    }

    public boolean func_73156_b() {
        // Drains the whole queue in one call, where Minecraft's unloads at most 100 chunks per
        // call and saves each one first.
        for (Iterator it = this.unloadQueue.iterator(); it.hasNext(); ) {
            Long key = (Long) it.next();
            Chunk chunk = (Chunk) this.field_73244_f.func_76159_d(key);
            if (chunk != null) {
                this.field_73245_g.remove(chunk);
                this.savedChunks.put(key, chunk);
            }
        }
        this.unloadQueue.clear();
        return false;
    }
}
