// Stand-in for Minecraft's World: its chunks, blocks, light, entities and tile entities.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.profiler.Profiler;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public class World {
    public final WorldProvider field_73011_w;
    public final Profiler field_72984_F = new Profiler();
    public List field_72996_f = new ArrayList();
    public List field_72997_g = new ArrayList();
    public List field_147482_g = new ArrayList();
    private final List field_147484_a = new ArrayList();
    public List field_147483_b = new ArrayList();
    private final IChunkProvider chunkProvider;

    public World(WorldProvider provider) {
        this.field_73011_w = provider;
        this.chunkProvider = new ChunkProviderServer(this);
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(this));
    }

    public IChunkProvider func_72863_F() {
        return this.chunkProvider;
    }

    public Chunk func_72964_e(int cx, int cz) {
        return this.chunkProvider.func_73154_d(cx, cz);
    }

    public boolean func_72873_a(int x, int y, int z, int r) {
        if (y + r < 0 || y - r > 255) {
            return false;
        }
        for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; ++cx) {
            for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; ++cz) {
                if (!this.chunkProvider.func_73149_a(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void func_72975_g(int x, int z, int y1, int y2) {
        // Marks a column span for re-rendering; there is no renderer here.
    }

    public void func_147479_m(int x, int y, int z) {
        // Marks a block for re-rendering; there is no renderer here.
    }

    public boolean func_147451_t(int x, int y, int z) {
        boolean ran = false;
        if (!this.field_73011_w.field_76576_e) {
            ran = this.func_147463_c(EnumSkyBlock.Sky, x, y, z);
        }
        return this.func_147463_c(EnumSkyBlock.Block, x, y, z) | ran;
    }

    // Relights a block whose light value changed while the block stayed in place (a lamp switched on).
    public boolean relightBlock(int x, int y, int z) {
        return this.func_147451_t(x, y, z);
    }

    /**
     * Recomputes only this one block from its six neighbours and its own opacity and emission,
     * then stores the result; Minecraft's spreads each change outward through a queue of nearby
     * blocks, and returns false unless chunks within 17 blocks are loaded.
     */
    public boolean func_147463_c(EnumSkyBlock type, int x, int y, int z) {
        if (y < 0 || y > 255 || !this.chunkProvider.func_73149_a(x >> 4, z >> 4)) {
            return false;
        }
        Chunk chunk = this.chunkProvider.func_73154_d(x >> 4, z >> 4);
        Block block = chunk.func_150810_a(x & 15, y, z & 15);
        int neighbours = Math.max(Math.max(this.func_72972_b(type, x - 1, y, z), this.func_72972_b(type, x + 1, y, z)),
                Math.max(Math.max(this.func_72972_b(type, x, y - 1, z), this.func_72972_b(type, x, y + 1, z)),
                        Math.max(this.func_72972_b(type, x, y, z - 1), this.func_72972_b(type, x, y, z + 1))));
        int value = Math.max(0, neighbours - Math.max(1, block.func_149717_k()));
        if (type == EnumSkyBlock.Sky) {
            if (y >= chunk.func_76611_b(x & 15, z & 15)) {
                value = 15;
            }
        } else {
            value = Math.max(block.func_149750_m(), value);
        }
        chunk.func_76633_a(type, x & 15, y, z & 15, value);
        return true;
    }

    /**
     * Gives 0 for y outside 0 to 255 or for an unloaded chunk; Minecraft's clamps y into that
     * range and gives the light kind's default for an unloaded chunk, which is 15 for sky.
     */
    public int func_72972_b(EnumSkyBlock type, int x, int y, int z) {
        if (y < 0 || y > 255 || !this.chunkProvider.func_73149_a(x >> 4, z >> 4)) {
            return 0;
        }
        return this.chunkProvider.func_73154_d(x >> 4, z >> 4).func_76614_a(type, x & 15, y, z & 15);
    }

    public Block func_147439_a(int x, int y, int z) {
        return this.func_72964_e(x >> 4, z >> 4).func_150810_a(x & 15, y, z & 15);
    }

    // meta is not kept and flags are ignored: there are no neighbours to notify and no renderer.
    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        Chunk chunk = this.func_72964_e(x >> 4, z >> 4);
        boolean changed = chunk.func_150807_a(x & 15, y, z & 15, block, meta);
        if (changed) {
            this.func_147451_t(x, y, z);
        }
        return changed;
    }

    /**
     * Only appends to field_72996_f; Minecraft's also adds the entity to its chunk and posts a
     * join event that can refuse it.
     */
    public boolean func_72838_d(Entity entity) {
        return this.field_72996_f.add(entity);
    }

    public void func_72847_b(Collection entities) {
        this.field_72997_g.addAll(entities);
    }

    public void func_147455_a(int x, int y, int z, TileEntity tileEntity) {
        tileEntity.field_145850_b = this;
        tileEntity.field_145851_c = x;
        tileEntity.field_145848_d = y;
        tileEntity.field_145849_e = z;
        this.field_147484_a.add(tileEntity);
        this.func_72964_e(x >> 4, z >> 4).func_150812_a(x & 15, y, z & 15, tileEntity);
    }

    public void func_147457_a(TileEntity tileEntity) {
        this.field_147483_b.add(tileEntity);
    }

    public void func_72939_s() {
        this.field_72996_f.removeAll(this.field_72997_g);
        this.field_72997_g.clear();
        for (int i = 0; i < this.field_72996_f.size(); ++i) {
            Entity entity = (Entity) this.field_72996_f.get(i);
            if (!entity.field_70128_L) {
                entity.func_70071_h_();
            }
            if (entity.field_70128_L) {
                this.field_72996_f.remove(i--);
            }
        }
        // Ticks tile entities whether or not their chunk is loaded; Minecraft's ticks only those
        // in loaded chunks.
        for (Iterator it = this.field_147482_g.iterator(); it.hasNext(); ) {
            TileEntity tileEntity = (TileEntity) it.next();
            if (!tileEntity.func_145837_r()) {
                tileEntity.func_145845_h();
            }
            if (tileEntity.func_145837_r()) {
                it.remove();
                this.removeFromLoadedChunk(tileEntity);
            }
        }
        if (!this.field_147483_b.isEmpty()) {
            this.field_147482_g.removeAll(this.field_147483_b);
            this.field_147483_b.clear();
        }
        if (!this.field_147484_a.isEmpty()) {
            for (Iterator it = this.field_147484_a.iterator(); it.hasNext(); ) {
                TileEntity tileEntity = (TileEntity) it.next();
                if (!tileEntity.func_145837_r()) {
                    if (!this.field_147482_g.contains(tileEntity)) {
                        this.field_147482_g.add(tileEntity);
                    }
                } else {
                    this.removeFromLoadedChunk(tileEntity);
                }
            }
            this.field_147484_a.clear();
        }
    }

    private void removeFromLoadedChunk(TileEntity tileEntity) {
        int cx = tileEntity.field_145851_c >> 4;
        int cz = tileEntity.field_145849_e >> 4;
        if (this.chunkProvider.func_73149_a(cx, cz)) {
            this.chunkProvider.func_73154_d(cx, cz).removeInvalidTileEntity(tileEntity.field_145851_c & 15, tileEntity.field_145848_d, tileEntity.field_145849_e & 15);
        }
    }
}
