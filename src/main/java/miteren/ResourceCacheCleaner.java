/*
 * Holds the reflective Chunk handles and skylight helpers used by Hooks, and a one-shot world-load
 * listener that empties two caches of the launch class loader. It also has helpers for class
 * transformation: name lookups through FML's remapper, splitting method descriptors into parameter
 * types, and renumbering local variable slots.
 */
package miteren;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import miteren.util.LightCache;
import miteren.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

public class ResourceCacheCleaner {
	
	/**
	 * Registered here and unregistered in onWorldLoad, so the caches are cleared on the first
	 * WorldEvent.Load only. The chunk handles that the light hooks read are looked up here, when the
	 * mod initialises, and not while the transformer is loading game classes.
	 */
	public ResourceCacheCleaner() {
	    MinecraftForge.EVENT_BUS.register(this);
	    try {
	        relightMethod = Chunk.class.getDeclaredMethod("func_150801_a", int.class);
	        relightMethod.setAccessible(true);
	        gapLightingField = Chunk.class.getDeclaredField("field_76650_s");
	        gapLightingField.setAccessible(true);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}

	@SubscribeEvent
	public final void onWorldLoad(WorldEvent.Load event) {
	    // drop the class loader's cached manifests and class bytes once the first world is loaded
	    LaunchClassLoader launchClassLoader = (LaunchClassLoader) Thread.currentThread().getContextClassLoader();
	    try {
            Field manifests = launchClassLoader.getClass().getDeclaredField("packageManifests");
            manifests.setAccessible(true);
            ((Map<?, ?>) manifests.get(launchClassLoader)).clear();
            Field resourceCache = launchClassLoader.getClass().getDeclaredField("resourceCache");
            resourceCache.setAccessible(true);
            ((Map<String, byte[]>) resourceCache.get(launchClassLoader)).clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	    
	    MinecraftForge.EVENT_BUS.unregister(this);
	}
	
	/**
	 * Both handles stay null until the constructor runs; Hooks invokes them.
	 */
	static Method relightMethod;
	
	static Field gapLightingField;

	static void propagateSkylight(Chunk chunk, LightCache lightCache, int i, int j, int k) {
        // j1 is the neighbour column's func_76611_b value, 0 when its chunk is not in the cache,
        // or 64 outside the world bounds. The sky is then filled from the lower of j1 and k up to
        // the higher, inclusive: j1 70 and k 64 fill 64 to 70, and equal values fill nothing.
        int j1 = Utils.isWithinWorldBounds(i, j) ? (!lightCache.chunkExists(i >> 4, j >> 4) ? 0 : lightCache.getChunk(i >> 4, j >> 4).func_76611_b(i & 15, j & 15)) : 64;

        if (j1 > k) {
            fillSkylight(chunk, lightCache, i, j, k, j1 + 1);
        } else if (j1 < k) {
            fillSkylight(chunk, lightCache, i, j, j1, k + 1);
        }
    }

    static void fillSkylight(Chunk chunk, LightCache lightCache, int i, int j, int k, int l) {
        // Runs only for a non-empty range [k, l) with the chunks around column (i, j) present.
        // field_76643_l is set on the chunk passed in, which need not be the one holding that
        // column.
        if (l > k && lightCache.doChunksNearChunkExist(i, 0, j, 16)) {
            for (int k1 = k; k1 < l; ++k1) {
                lightCache.updateLightByType(EnumSkyBlock.Sky, i, k1, j);
            }

            chunk.field_76643_l = true;
        }
    }
    
    public static String mapMethodName(String owner, String name, String desc) {
        return FMLDeobfuscatingRemapper.INSTANCE.mapMethodName(owner, name, desc);
    }
    
    public static String mapFieldName(String owner, String name, String desc) {
        return FMLDeobfuscatingRemapper.INSTANCE.mapFieldName(owner, name, desc);
    }
    
    /**
     * Splits the argument part of a JVM method descriptor into type descriptors, starting past the
     * '(' and stopping at ')'; (I[[Ljava/lang/String;J)V gives I, [[Ljava/lang/String; and J.
     * Object types run to their ';', arrays take every '[' plus one element type, and the list
     * built so far is returned if no ')' is found.
     */
    public static List getParameterTypes(String descriptor) {
        List types = new ArrayList();
        int i = 1;
        while (i < descriptor.length()) {
            char c = descriptor.charAt(i);
            if (c == 'L') {
                int j = descriptor.indexOf(';', i + 1);
                types.add(descriptor.substring(i, j + 1));
                i = j;
            } else if (c == ')') {
                return types;
            } else if (c == '[') {
                int depth = i + 1;
                while (descriptor.charAt(depth) == '[') {
                    ++depth;
                }
                if (descriptor.charAt(depth) == 'L') {
                    depth = descriptor.indexOf(';', depth + 1);
                }
                types.add(descriptor.substring(i, depth + 1));
                i = depth;
            } else {
                types.add(Character.toString(c));
            }
            ++i;
        }
        return types;
    }
    
    /**
     * Moves every local variable slot at or above firstIndex up by one, opening slot firstIndex,
     * in VarInsnNode and IincInsnNode instructions. With firstIndex 3, ALOAD 3 becomes ALOAD 4 and
     * ILOAD 2 is kept.
     */
    public static void shiftLocalVariables(InsnList instructions, int firstIndex) {
        for (ListIterator iter = instructions.iterator(); iter.hasNext(); ) {
            AbstractInsnNode insn = (AbstractInsnNode)iter.next();
            VarInsnNode varNode;
            IincInsnNode iincNode;
            if (insn instanceof VarInsnNode) {
                varNode = (VarInsnNode) insn;
                if (varNode.var >= firstIndex)
                    varNode.var++;
            } else if (insn instanceof IincInsnNode) {
                iincNode = (IincInsnNode) insn;
                if (iincNode.var >= firstIndex)
                    iincNode.var++;
            }
        }
    }
}
