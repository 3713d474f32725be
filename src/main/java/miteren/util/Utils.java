package miteren.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

public final class Utils {
    /**
     * A random version-4 UUID, with the version and variant bits that UUID.randomUUID sets, from a
     * fast generator that is not secure.
     */
    public static UUID createUUID() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long mostSigBits = random.nextLong() & ~0xF000L | 0x4000L;
        long leastSigBits = random.nextLong() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L;
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * The chunk when the world's chunk provider has it loaded, else null.
     */
    public static Chunk getLoadedChunk(World world, int cx, int cz) {
        IChunkProvider provider = world.func_72863_F();
        return provider.func_73149_a(cx, cz) ? provider.func_73154_d(cx, cz) : null;
    }

    public static boolean isWithinWorldBounds(int x, int z) {
        return x >= -30000000 && z >= -30000000 && x < 30000000 && z < 30000000;
    }
}
