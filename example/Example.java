// The example: does the host's part, as the game and FML would, with the built mod loaded through
// the stand-in Launch, and prints what the mod did. It is no test.

import cpw.mods.fml.common.event.FMLInitializationEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miteren.MiteRenMod;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.Chunk;

import org.lwjgl.opengl.GL11;

/**
 * Runs outside JUnit and asserts nothing: each section prints counts or values for a person to
 * read, and the later sections reuse the world and the Minecraft built earlier.
 */
public class Example {
    /**
     * Eleven game class names, loaded one by one at the start of main.
     */
    private static final String[] PATCHED_CLASSES = {"net.minecraft.world.chunk.Chunk", "net.minecraft.world.World",
        "net.minecraft.world.gen.ChunkProviderServer", "net.minecraft.client.multiplayer.ChunkProviderClient",
        "net.minecraft.entity.Entity", "net.minecraft.entity.ai.attributes.AttributeModifier",
        "net.minecraft.client.renderer.texture.TextureMap", "net.minecraft.client.renderer.texture.TextureUtil",
        "net.minecraft.client.renderer.texture.DynamicTexture", "net.minecraft.client.renderer.texture.AbstractTexture",
        "net.minecraft.client.renderer.texture.TextureAtlasSprite"};

    public static void main(String[] args) throws Exception {
        // Class.forName loads and initialises each name before anything else runs; the count
        // printed afterwards is only the array's length, 11, and does not check that any class was
        // changed.
        for (String name : PATCHED_CLASSES) {
            Class.forName(name);
        }
        System.out.println("patched game classes loaded: " + PATCHED_CLASSES.length);
        // Sends the mod the event FML would send: it creates a ResourceCacheCleaner and, unless
        // LoadingPlugin reports ShadersMod, registers the atlas uploader's event handler.
        new MiteRenMod().init(new FMLInitializationEvent());

        // A world of 5 x 5 chunks; the middle 3 x 3 get terrain and are populated, then ticked.
        World world = new World(new WorldProvider());
        Block stone = new Block(255, 0);
        Block lamp = new Block(0, 15);
        List<Chunk> populated = new ArrayList<Chunk>();
        // Loads all 25 chunks from (-2, -2) to (2, 2) but keeps only the nine with both
        // coordinates in -1..1, so each kept chunk has all eight neighbours loaded; (2, 0), for
        // one, is loaded and never ticked.
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                Chunk chunk = world.func_72863_F().func_73158_c(cx, cz);
                if (Math.abs(cx) <= 1 && Math.abs(cz) <= 1) {
                    populated.add(chunk);
                }
            }
        }
        for (Chunk chunk : populated) {
            // Coordinates here are inside each chunk: stone runs along one diagonal at y 60, from
            // (0, 0) to (15, 15), and the lamps along the other at y 50, from (0, 15) to (15, 0).
            for (int i = 0; i < 16; i++) {
                chunk.func_150807_a(i, 60, i, stone, 0);
                chunk.func_150807_a(i, 50, 15 - i, lamp, 0);
            }
            // Flags the chunk as populated, as the tests in LightingTest also do before they
            // expect a tick to light-populate it.
            chunk.field_76646_k = true;
        }
        int lightPopulated = 0;
        for (Chunk chunk : populated) {
            // A tick with false; afterwards the chunks whose field_150814_l is set are counted,
            // out of the nine.
            chunk.func_150804_b(false);
            lightPopulated += chunk.field_150814_l ? 1 : 0;
        }
        System.out.println("chunks light-populated: " + lightPopulated + " of the " + populated.size() + " populated (25 loaded)");

        // The two texture maps, each with a few sprites, one of them animated.
        Minecraft minecraft = new Minecraft();
        minecraft.field_71474_y.field_151442_I = 2;
        // The blocks map gets stone, a door twice as tall as it is wide, and water with three
        // frames; the items map gets apple and clock, the clock with two frames.
        register(minecraft.blocks, "stone", 16, 16, 1);
        register(minecraft.blocks, "door", 16, 32, 1);
        register(minecraft.blocks, "water", 16, 16, 3);
        register(minecraft.items, "apple", 16, 16, 1);
        register(minecraft.items, "clock", 16, 16, 2);
        for (TextureMap map : Arrays.asList(minecraft.blocks, minecraft.items)) {
            // Both maps go through the same two calls in this order before their texture is bound
            // and its level-0 size is read back from OpenGL.
            map.func_147633_a(2);
            map.func_110571_b();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, map.func_110552_b());
            System.out.println((map == minecraft.blocks ? "blocks" : "items") + " atlas: "
                + GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) + "x"
                + GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
            // All five names are asked of each map; the null check skips any name the map returns
            // no sprite for, such as one registered in the other map.
            for (String name : Arrays.asList("stone", "door", "water", "apple", "clock")) {
                TextureAtlasSprite sprite = map.func_110572_b(name);
                if (sprite != null) {
                    System.out.println("  " + name + " at (" + sprite.func_130010_a() + ", " + sprite.func_110967_i() + ")");
                }
            }
        }

        // A few tile entities, one of them invalid, merged by the world's update.
        for (int i = 0; i < 3; i++) {
            TileEntity tileEntity = new TileEntity();
            world.func_147455_a(i, 64, i, tileEntity);
            if (i == 2) {
                tileEntity.func_145843_s();
            }
        }

        // Records the blocks atlas's texture id before and after each of three ticks, so the
        // printed line shows whether ticking changes the texture the atlas draws from.
        StringBuilder textures = new StringBuilder("block atlas draws from texture " + minecraft.blocks.func_110552_b());
        for (int tick = 1; tick <= 3; tick++) {
            // In each round the Minecraft tick runs before the world's tick.
            minecraft.func_71407_l();
            world.func_72939_s();
            textures.append(", after tick ").append(tick).append(": ").append(minecraft.blocks.func_110552_b());
        }
        System.out.println(textures);
        // Printing the list's simple class name shows which List implementation the world holds
        // after the three updates.
        System.out.println("loaded tile entities: " + world.field_147482_g.size() + " in a " + world.field_147482_g.getClass().getSimpleName());
    }

    /**
     * Builds a sprite of the given size whose frames each hold one array of width x height ARGB
     * pixels, then stores it in the map under its name.
     */
    private static void register(TextureMap map, String name, int width, int height, int frames) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(name);
        sprite.func_110966_b(width);
        sprite.func_110969_c(height);
        List<int[][]> frameData = new ArrayList<int[][]>();
        for (int frame = 0; frame < frames; frame++) {
            int[] pixels = new int[width * height];
            // Alpha is forced to 0xFF; the colour bits come from the name's hash times frame + 1,
            // so water's frames 0, 1 and 2 use the hash times 1, 2 and 3.
            Arrays.fill(pixels, 0xFF000000 | name.hashCode() * (frame + 1));
            frameData.add(new int[][]{pixels});
        }
        sprite.func_110968_a(frameData);
        map.setTextureEntry(name, sprite);
    }
}
