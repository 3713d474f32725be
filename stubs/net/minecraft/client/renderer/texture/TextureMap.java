// Stand-in for Minecraft's TextureMap: an atlas of named sprites, stitched into one GL texture and animated per tick.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;

public class TextureMap extends AbstractTexture {
    private final int textureType;
    private final Map sprites = new LinkedHashMap();
    private final List field_94258_i = new ArrayList();
    private final TextureAtlasSprite field_94249_f = new TextureAtlasSprite("missingno");
    private int field_147636_j;
    private int field_147637_k = 1;

    public TextureMap(int textureType) {
        this.textureType = textureType;
        int[] pixels = new int[16 * 16];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((i % 16) < 8) == ((i / 16) < 8) ? 0xFFF800F8 : 0xFF000000;
        }
        List frames = new ArrayList();
        frames.add(new int[][] {pixels});
        field_94249_f.func_110966_b(16);
        field_94249_f.func_110969_c(16);
        field_94249_f.func_110968_a(frames);
    }

    public int func_130086_a() {
        return textureType;
    }

    public void func_147633_a(int mipmapLevels) {
        this.field_147636_j = mipmapLevels;
    }

    public TextureAtlasSprite func_110572_b(String name) {
        // An unknown name gives null in this stub; Minecraft's TextureMap gives the
        // missing-texture sprite.
        return (TextureAtlasSprite) sprites.get(name);
    }

    public boolean setTextureEntry(String name, TextureAtlasSprite entry) {
        if (sprites.containsKey(name)) {
            return false;
        }
        sprites.put(name, entry);
        return true;
    }

    public void func_110571_b() {
        int max = Minecraft.func_71369_N();
        Stitcher stitcher = new Stitcher(max, max, true, 0, field_147636_j);
        field_94258_i.clear();
        for (Object o : sprites.values()) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) o;
            if (sprite.func_110970_k() > 0) {
                sprite.func_147963_d(field_147636_j);
                stitcher.func_110934_a(sprite);
            } else {
                // Minecraft loads each sprite's frames from resources; this stub fills a frameless
                // sprite with one blank frame.
                List frames = new ArrayList();
                frames.add(new int[][] {new int[sprite.func_94211_a() * sprite.func_94216_b()]});
                sprite.func_110968_a(frames);
                sprite.func_147963_d(field_147636_j);
                stitcher.func_110934_a(sprite);
            }
        }
        field_94249_f.func_147963_d(field_147636_j);
        stitcher.func_110934_a(field_94249_f);
        stitcher.func_94305_f();
        TextureUtil.func_147946_a(this.func_110552_b(), field_147636_j, stitcher.func_110935_a(), stitcher.func_110936_b(),
                (float) field_147637_k);
        for (Object o : stitcher.func_94247_b()) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) o;
            TextureUtil.func_147955_a(sprite.func_147965_a(0), sprite.func_94211_a(), sprite.func_94216_b(),
                    sprite.func_130010_a(), sprite.func_110967_i(), false, false);
            if (sprite.func_130098_m()) {
                field_94258_i.add(sprite);
            }
        }
    }

    public void func_110550_d() {
        this.func_94248_c();
    }

    public void func_94248_c() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.func_110552_b());
        for (Object o : field_94258_i) {
            ((TextureAtlasSprite) o).func_94219_l();
        }
    }
}
