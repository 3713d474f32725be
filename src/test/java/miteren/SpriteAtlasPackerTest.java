/*
 * Checks SpriteAtlasPacker by building sprites from width and height arrays, sorting them with
 * SpriteSizeComparator and handing them to a new packer in that order. assertPacked reads back
 * every entry of spritePositions as a rectangle. Each rectangle must lie inside usedWidth by
 * usedHeight, overlap none placed before it, and the count must match the input. A second case
 * packs more sprite area than the maximum size allows and expects a RuntimeException whose message
 * starts with "Can't fit all textures".
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.junit.Test;

public class SpriteAtlasPackerTest {
    @Test
    public void mixedSizesPackInsideTheUsedSizeWithoutOverlap() {
        // 17 of 16x16 with min size 16 threw AssertionError: 440-2 while addFreeRectangle rounded down.
        final int[] squares = {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
        // Each sprite set runs with the boolean flag both true and false, and the mixed set also
        // with minimum sizes 8 and 16.
        assertPacked(16, true, squares, squares);
        assertPacked(16, false, squares, squares);
        final int[] widths = {64, 48, 48, 48, 24, 24, 17, 40, 40, 32, 16, 8, 8, 100};
        final int[] heights = {64, 48, 48, 48, 24, 24, 17, 20, 20, 16, 48, 8, 24, 3};
        assertPacked(8, true, widths, heights);
        assertPacked(8, false, widths, heights);
        assertPacked(16, true, widths, heights);
        assertPacked(16, false, widths, heights);
    }

    @Test
    public void pastTheMaximumNotAllTexturesFit() {
        try {
            final int[] five = {32, 32, 32, 32, 32};
            // Five 32x32 sprites need 5 * 1024 = 5120 pixels, but a 64x64 limit holds only 4096,
            // so no arrangement can fit them.
            pack(16, true, 64, five, five);
            fail("five 32x32 sprites fitted into 64x64");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't fit all textures"));
        }
    }

    private static void assertPacked(int minSize, boolean powerOfTwo, int[] widths, int[] heights) {
        // The maximum here is large enough that the packer's own used size, not the limit, bounds
        // the checks below.
        final SpriteAtlasPacker packer = pack(minSize, powerOfTwo, 8192, widths, heights);
        final List<Rectangle> placed = new ArrayList<>();
        // spritePositions is iterated as raw entries, so each key and value is cast: the key gives
        // the size, the value the placed corner.
        for (Object o : packer.spritePositions.entrySet()) {
            final Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            final TextureAtlasSprite sprite = (TextureAtlasSprite) e.getKey();
            final Rectangle r = new Rectangle((Point) e.getValue(), new Dimension(sprite.func_94211_a(), sprite.func_94216_b()));
            // Right and bottom edges are exclusive, so a sprite ending exactly at usedWidth or
            // usedHeight still counts as inside.
            assertTrue(r + " in " + packer.usedWidth + "x" + packer.usedHeight,
                r.x >= 0 && r.y >= 0 && r.x + r.width <= packer.usedWidth && r.y + r.height <= packer.usedHeight);
            for (Rectangle other : placed) {
                assertFalse(r + " overlaps " + other, r.intersects(other));
            }
            placed.add(r);
        }
        // Catches sprites that never got a position, which the bounds and overlap checks alone
        // would miss.
        assertEquals(widths.length, placed.size());
    }

    private static SpriteAtlasPacker pack(int minSize, boolean powerOfTwo, int maxSize, int[] widths, int[] heights) {
        final List<TextureAtlasSprite> sprites = new ArrayList<>();
        for (int i = 0; i < widths.length; i++) {
            final TextureAtlasSprite sprite = new TextureAtlasSprite("s" + i);
            sprite.func_110966_b(widths[i]);
            sprite.func_110969_c(heights[i]);
            sprites.add(sprite);
        }
        // Sprites reach the packer in the order SpriteSizeComparator gives, not the order of the
        // arrays.
        Collections.sort(sprites, new SpriteSizeComparator());
        final SpriteAtlasPacker packer = new SpriteAtlasPacker(minSize, powerOfTwo, maxSize);
        packer.addSprites(sprites);
        return packer;
    }
}
