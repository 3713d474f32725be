// Stand-in for Minecraft's IChunkProvider: looks up, provides and loads chunks by chunk coordinates.
package net.minecraft.world.chunk;

public interface IChunkProvider {
    boolean func_73149_a(int cx, int cz);

    Chunk func_73154_d(int cx, int cz);

    Chunk func_73158_c(int cx, int cz);
}
