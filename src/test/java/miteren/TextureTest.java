/*
 * Runs inside the game through the InGame runner and checks atlas stitching, the second GL texture
 * kept per atlas, and per-tick frame uploads. load() sets the mipmap level, registers sprites
 * under their names and stitches. AtlasTextureUploader.atlasStates then maps the TextureMap to an
 * AtlasState holding the second texture id, the region origin, its packer and the atlas size.
 * Every frame pixel is filled with color(name, frame), so one pixel read back tells which sprite
 * and frame landed there. assertFails runs an action that must throw an AssertionError whose
 * message starts with a given check number.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.opengl.GL11;

@RunWith(InGame.class)
public class TextureTest {
    @Test
    public void stitchingPacksEverySpriteWithTheAnimatedOnesInTheirOwnRegion() throws IOException {
        final Minecraft mc = new Minecraft();
        final TextureAtlasSprite[] sprites = {sprite("lava", 16, 16, 2), sprite("fire", 32, 16, 3), sprite("water", 24, 24, 2),
            sprite("stone", 16, 16, 1), sprite("door", 16, 32, 1), sprite("rail", 48, 48, 1), sprite("rail2", 48, 48, 1),
            sprite("dust", 8, 8, 1), sprite("grass", 64, 64, 1)};
        // InGame.logOf captures what is logged while the stitch runs, so the mipmap message can be
        // searched for.
        final String log = InGame.logOf(() -> load(mc.blocks, 2, sprites));
        assertTrue(log, log.contains("The sprite dust caused the mipmap level to drop from 4 to 3"));
        final AtlasState state = (AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks);
        // The atlas size is read back from level 0 of the bound atlas texture rather than taken
        // from the state.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mc.blocks.func_110552_b());
        final int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        final int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        final List<String> debug = Files.readAllLines(Paths.get("fc_debug.txt"));
        // fc_debug.txt must hold one line per sprite plus one more, and each sprite's line begins
        // with its name followed by ";".
        assertEquals(debug.toString(), sprites.length + 1, debug.size());
        for (TextureAtlasSprite a : sprites) {
            assertTrue(debug.toString(), debug.stream().anyMatch(line -> line.startsWith(a.func_94215_i() + ";")));
            final int x = a.func_130010_a(), y = a.func_110967_i();
            assertTrue(a.func_94215_i(), x >= 0 && y >= 0 && x + a.func_94211_a() <= width && y + a.func_94216_b() <= height);
            // The region is the rectangle from state.origin spanning the packer's usedWidth by
            // usedHeight.
            final boolean inRegion = x >= state.origin.x && y >= state.origin.y
                && x + a.func_94211_a() <= state.origin.x + state.packer.usedWidth && y + a.func_94216_b() <= state.origin.y + state.packer.usedHeight;
            // Only sprites for which func_130098_m() is true must sit in the region; the rest may
            // be anywhere in the atlas.
            assertTrue(a.func_94215_i(), !a.func_130098_m() || inRegion);
            for (TextureAtlasSprite b : sprites) {
                // Two sprites are disjoint when one lies wholly left, right, above or below the
                // other; a sprite is not compared with itself.
                assertTrue(a.func_94215_i() + " " + b.func_94215_i(), a == b || x + a.func_94211_a() <= b.func_130010_a() || b.func_130010_a() + b.func_94211_a() <= x
                    || y + a.func_94216_b() <= b.func_110967_i() || b.func_110967_i() + b.func_94216_b() <= y);
            }
        }
    }

    @Test
    public void uploadsIntoAnAtlasAlsoGoIntoItsSecondTexture() {
        final Minecraft mc = new Minecraft();
        load(mc.blocks, 1, sprite("lava", 16, 16, 2), sprite("stone", 32, 32, 1));
        final int second = ((AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks)).glTextureId;
        assertTrue(second > 0 && second != mc.blocks.func_110552_b() && GL11.glIsTexture(second));
        // Right after stitching, both textures hold identical level-0 pixels.
        assertTrue(Arrays.equals(pixels(mc.blocks.func_110552_b()), pixels(second)));
    }

    @Test
    public void aTickDrawsTheNextFrameFromTheOtherTexture() {
        final Minecraft mc = new Minecraft();
        final TextureAtlasSprite lava = sprite("lava", 16, 16, 3), stone = sprite("stone", 32, 32, 1);
        // lava has three frames, so two ticks move it through frames 1 and 2, while single-frame
        // stone stays at frame 0.
        load(mc.blocks, 1, lava, sprite("water", 16, 16, 2), stone);
        // The items atlas also gets an animated sprite, so the tick has both atlases to update.
        load(mc.items, 0, sprite("clock", 16, 16, 2));
        final int first = mc.blocks.func_110552_b();
        final int second = ((AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks)).glTextureId;
        // After one tick the atlas reports the second id and holds lava frame 1; after another it
        // reports the first id again with frame 2.
        mc.func_71407_l();
        assertEquals(second, mc.blocks.func_110552_b());
        assertEquals(color("lava", 1), pixelAt(second, lava));
        assertEquals(color("stone", 0), pixelAt(second, stone));
        mc.func_71407_l();
        assertEquals(first, mc.blocks.func_110552_b());
        assertEquals(color("lava", 2), pixelAt(first, lava));
        assertEquals(color("stone", 0), pixelAt(first, stone));
    }

    @Test
    public void dynamicTexturesAlternateBetweenTwoIdsAndDeletingFreesBoth() {
        // A 4x2 texture has 8 pixels, so index 7 is the last one.
        final DynamicTexture texture = new DynamicTexture(4, 2);
        final int first = texture.func_110552_b();
        Arrays.fill(texture.func_110565_c(), 7);
        // Each func_110564_a upload goes to the other id, which func_110552_b then returns.
        texture.func_110564_a();
        final int second = texture.func_110552_b();
        assertNotEquals(first, second);
        assertEquals(7, pixels(second)[7]);
        Arrays.fill(texture.func_110565_c(), 9);
        texture.func_110564_a();
        assertEquals(first, texture.func_110552_b());
        assertEquals(9, pixels(first)[7]);
        // second still holds 7 after the upload of 9, so each upload writes one texture, not both.
        assertEquals(7, pixels(second)[7]);
        texture.func_147631_c();
        // func_147631_c must delete both ids.
        assertFalse(GL11.glIsTexture(first) || GL11.glIsTexture(second));
    }

    @Test
    public void deletingAnAtlasFreesItsSecondTextureAndTheNextUploadMakesANewOne() {
        final Minecraft mc = new Minecraft();
        load(mc.blocks, 0, sprite("lava", 16, 16, 2));
        final AtlasState state = (AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks);
        final int second = state.glTextureId;
        mc.blocks.func_147631_c();
        assertFalse(GL11.glIsTexture(second));
        // Reusing the deleted atlas id with the state's size, then uploading a 16x16 frame of 5 at
        // 0,0, must give the state a fresh live second texture holding that frame.
        TextureUtil.func_147946_a(mc.blocks.func_110552_b(), 0, state.width, state.height, 1F);
        TextureUtil.func_147955_a(new int[][]{frame(5, 16, 16)}, 16, 16, 0, 0, false, false);
        assertTrue(state.glTextureId != second && GL11.glIsTexture(state.glTextureId));
        assertEquals(5, pixels(state.glTextureId)[0]);
    }

    @Test
    public void aSpriteTakesTheNameItIsRegisteredUnder() {
        final TextureMap map = new Minecraft().blocks;
        final TextureAtlasSprite sprite = sprite("stone", 16, 16, 1);
        // The sprite was built as "stone", but registering it renames it to the key it is stored
        // under.
        map.setTextureEntry("minecraft:blocks/stone", sprite);
        assertEquals("minecraft:blocks/stone", sprite.func_94215_i());
        assertSame(sprite, map.func_110572_b("minecraft:blocks/stone"));
    }

    @Test
    @InGame.With(shadersMod = true)
    public void shadersModLeavesTheGamesOwnStitchingAndTicks() {
        final Minecraft mc = new Minecraft();
        final TextureAtlasSprite lava = sprite("lava", 16, 16, 3), stone = sprite("stone", 32, 32, 1);
        load(mc.blocks, 0, lava, stone);
        load(mc.items, 0, sprite("clock", 16, 16, 2));
        assertTrue(AtlasTextureUploader.atlasStates.isEmpty());
        assertEquals(32, lava.func_130010_a());
        final int id = mc.blocks.func_110552_b();
        mc.func_71407_l();
        assertEquals(id, mc.blocks.func_110552_b());
        assertEquals(color("lava", 1), pixelAt(id, lava));
    }

    @Test
    public void aFrameCapturedOutsideTheAnimatedRegionFailsItsCheck() {
        final Minecraft mc = new Minecraft();
        final TextureAtlasSprite lava = sprite("lava", 16, 16, 2);
        load(mc.blocks, 0, lava, sprite("stone", 64, 64, 1));
        load(mc.items, 0, sprite("clock", 16, 16, 2));
        final AtlasState state = (AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks);
        // right and below start 8 pixels before the region's far edges, so a 16-pixel lava frame
        // sticks out by 8.
        final int x = state.origin.x, y = state.origin.y, right = x + state.packer.usedWidth - 8, below = y + state.packer.usedHeight - 8;
        // Each row holds an x, a y and the check number expected to fail: left of the region,
        // above it, past its right edge and past its bottom.
        final int[][] moves = {{x - 16, y, 18}, {x, y - 16, 19}, {right, y, 20}, {x, below, 30}};
        for (int[] move : moves) {
            // func_110971_a is given the atlas size and the row's coordinates, so the next tick
            // uploads lava there.
            lava.func_110971_a(state.width, state.height, move[0], move[1], false);
            assertFails(move[2], mc::func_71407_l);
        }
    }

    @Test
    public void anUploadPastTheBoundAtlasFailsItsCheck() {
        final Minecraft mc = new Minecraft();
        load(mc.blocks, 0, sprite("lava", 16, 16, 2), sprite("stone", 64, 64, 1));
        final AtlasState state = (AtlasState) AtlasTextureUploader.atlasStates.get(mc.blocks);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, mc.blocks.func_110552_b());
        final int[][] data = {frame(5, 16, 16)};
        // A 16-wide upload at width - 8 ends 8 pixels past the right edge; the next call does the
        // same downward.
        assertFails(32, () -> TextureUtil.func_147955_a(data, 16, 16, state.width - 8, 0, false, false));
        assertFails(33, () -> TextureUtil.func_147955_a(data, 16, 16, 0, state.height - 8, false, false));
        // Only 16 * 8 = 128 ints are passed for a 16x16 upload, which needs 256.
        assertFails(34, () -> TextureUtil.func_147955_a(new int[][]{new int[16 * 8]}, 16, 16, 0, 0, false, false));
    }

    /**
     * Any other exception propagates unchanged. For check 32 the message must begin "32-1 ", and
     * an action that throws nothing fails with "check 32 passed".
     */
    private static void assertFails(int check, Runnable action) {
        AssertionError failed = null;
        try {
            action.run();
        } catch (AssertionError e) {
            failed = e;
        }
        assertNotNull("check " + check + " passed", failed);
        assertTrue(failed.getMessage(), failed.getMessage().startsWith(check + "-1 "));
    }

    private static int color(String name, int frame) {
        // Frames of one sprite differ by their index, e.g. lava frames 0 and 1 give lava's hash *
        // 8 and that value + 1.
        return name.hashCode() * 8 + frame;
    }

    private static int[] frame(int color, int width, int height) {
        final int[] pixels = new int[width * height];
        Arrays.fill(pixels, color);
        return pixels;
    }

    private static TextureAtlasSprite sprite(String name, int width, int height, int frames) {
        final TextureAtlasSprite sprite = new TextureAtlasSprite(name);
        sprite.func_110966_b(width);
        sprite.func_110969_c(height);
        final List<int[][]> data = new ArrayList<>();
        for (int frame = 0; frame < frames; frame++) {
            // Each frame holds a single array of width * height pixels, one solid color.
            data.add(new int[][]{frame(color(name, frame), width, height)});
        }
        sprite.func_110968_a(data);
        return sprite;
    }

    private static void load(TextureMap map, int mipmapLevels, TextureAtlasSprite... sprites) {
        // The mipmap level is set before sprites are registered and func_110571_b stitches them.
        map.func_147633_a(mipmapLevels);
        for (TextureAtlasSprite sprite : sprites) {
            map.setTextureEntry(sprite.func_94215_i(), sprite);
        }
        map.func_110571_b();
    }

    private static int[] pixels(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // The buffer is sized from the bound texture's level-0 width and height, so any texture
        // size can be read.
        final IntBuffer pixels = IntBuffer.allocate(GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
            * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_BGRA, GL11.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        return pixels.array();
    }

    private static int pixelAt(int texture, TextureAtlasSprite sprite) {
        final int[] pixels = pixels(texture);
        // pixels() leaves the texture bound, so the width queried here is that texture's;
        // func_110967_i() picks the row and func_130010_a() the column.
        return pixels[sprite.func_110967_i() * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) + sprite.func_130010_a()];
    }
}
