// Stand-in for Minecraft's ChunkProviderClient: chunks the server sent, kept in a LongHashMap.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.LongHashMap;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public class ChunkProviderClient implements IChunkProvider {
    public LongHashMap field_73236_b;
    private final List chunks = new ArrayList();
    private final World world;

    public ChunkProviderClient(World world) {
        this.world = world;
        this.field_73236_b = new LongHashMap();
    }

    public boolean func_73149_a(int cx, int cz) {
        // Minecraft always answers true here; this stub checks the map.
        return this.field_73236_b.func_76161_b(ChunkCoordIntPair.func_77272_a(cx, cz));
    }

    public Chunk func_73154_d(int cx, int cz) {
        // For a missing chunk Minecraft gives an empty placeholder; this stub doesn't.
        return (Chunk) this.field_73236_b.func_76164_a(ChunkCoordIntPair.func_77272_a(cx, cz));
    }

    public Chunk func_73158_c(int cx, int cz) {
        Chunk chunk = new Chunk(this.world, cx, cz);
        this.field_73236_b.func_76163_a(ChunkCoordIntPair.func_77272_a(cx, cz), chunk);
        this.chunks.add(chunk);
        return chunk;
    }

    public void func_73234_b(int cx, int cz) {
        Chunk chunk = (Chunk) this.field_73236_b.func_76159_d(ChunkCoordIntPair.func_77272_a(cx, cz));
        if (chunk != null) {
            this.chunks.remove(chunk);
        }
    }
}
