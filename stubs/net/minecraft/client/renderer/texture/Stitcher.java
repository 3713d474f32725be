// Stand-in for Minecraft's Stitcher: packs the sprites of an atlas into rows and gives each its place.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Stitcher {
    private final int maxWidth;
    private final int maxHeight;
    private final boolean forcePowerOf2;
    private final int mipmapLevel;
    private final Set field_94319_a = new LinkedHashSet();
    private final List field_94317_b = new ArrayList();
    private int field_94318_c;
    private int field_94315_d;

    /**
     * maxTileDimension is dropped here; Minecraft's Stitcher shrinks larger sprites to it.
     */
    public Stitcher(int maxWidth, int maxHeight, boolean forcePowerOf2, int maxTileDimension, int mipmapLevel) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.forcePowerOf2 = forcePowerOf2;
        this.mipmapLevel = mipmapLevel;
    }

    public int func_110935_a() {
        return field_94318_c;
    }

    public int func_110936_b() {
        return field_94315_d;
    }

    public void func_110934_a(TextureAtlasSprite sprite) {
        field_94319_a.add(new Stitcher$Holder(sprite, mipmapLevel));
    }

    /**
     * Packs rows, doubling width until height fits; Minecraft's Stitcher nests sprites in a slot
     * tree, growing one side at a time.
     */
    public void func_94305_f() {
        List holders = new ArrayList(field_94319_a);
        Collections.sort(holders, new Comparator() {
            public int compare(Object a, Object b) {
                Stitcher$Holder first = (Stitcher$Holder) a;
                Stitcher$Holder second = (Stitcher$Holder) b;
                if (first.func_94199_b() != second.func_94199_b()) {
                    return second.func_94199_b() - first.func_94199_b();
                }
                return second.func_94197_a() - first.func_94197_a();
            }
        });
        int area = 0;
        int widest = 1;
        for (Object o : holders) {
            Stitcher$Holder holder = (Stitcher$Holder) o;
            area += holder.func_94197_a() * holder.func_94199_b();
            widest = Math.max(widest, holder.func_94197_a());
        }
        int width = Math.max(widest, (int) Math.ceil(Math.sqrt(area)));
        while (true) {
            if (forcePowerOf2) {
                width = powerOfTwo(width);
            }
            if (width > maxWidth) {
                // Minecraft throws StitcherException, a RuntimeException subclass, here.
                throw new RuntimeException("Unable to fit " + holders.size() + " sprites into " + maxWidth + "x" + maxHeight);
            }
            List slots = new ArrayList();
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (Object o : holders) {
                Stitcher$Holder holder = (Stitcher$Holder) o;
                if (x + holder.func_94197_a() > width) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                Stitcher$Slot slot = new Stitcher$Slot(x, y, holder.func_94197_a(), holder.func_94199_b());
                slot.put(holder);
                slots.add(slot);
                x += holder.func_94197_a();
                rowHeight = Math.max(rowHeight, holder.func_94199_b());
            }
            int height = forcePowerOf2 ? powerOfTwo(y + rowHeight) : y + rowHeight;
            if (height <= maxHeight) {
                field_94317_b.addAll(slots);
                field_94318_c = width;
                field_94315_d = height;
                return;
            }
            width *= 2;
        }
    }

    public List func_94247_b() {
        List slots = new ArrayList();
        for (Object o : field_94317_b) {
            ((Stitcher$Slot) o).func_94184_a(slots);
        }
        List sprites = new ArrayList();
        for (Object o : slots) {
            Stitcher$Slot slot = (Stitcher$Slot) o;
            TextureAtlasSprite sprite = slot.func_94182_a().func_98150_a();
            // Always unrotated here; Minecraft's Stitcher may rotate a sprite to fit and passes
            // that flag.
            sprite.func_110971_a(field_94318_c, field_94315_d, slot.func_94186_b(), slot.func_94185_c(), false);
            sprites.add(sprite);
        }
        return sprites;
    }

    private static int powerOfTwo(int size) {
        int power = 1;
        while (power < size) {
            power <<= 1;
        }
        return power;
    }
}
