package miteren;

import java.util.Comparator;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Largest first: by the longer side, then the shorter side, both descending, then by icon name.
 * Equal sizes lie together and the smallest sprite comes last.
 */
final class SpriteSizeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        final TextureAtlasSprite a = (TextureAtlasSprite) o1;
        final TextureAtlasSprite b = (TextureAtlasSprite) o2;
        int result = Integer.compare(Math.max(b.func_94211_a(), b.func_94216_b()), Math.max(a.func_94211_a(), a.func_94216_b()));
        if (result == 0) {
            result = Integer.compare(Math.min(b.func_94211_a(), b.func_94216_b()), Math.min(a.func_94211_a(), a.func_94216_b()));
        }
        return result != 0 ? result : a.func_94215_i().compareTo(b.func_94215_i());
    }
}
