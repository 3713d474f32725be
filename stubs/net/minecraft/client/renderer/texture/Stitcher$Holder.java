// Stand-in for Minecraft's Stitcher.Holder: a sprite waiting to be placed, sized to the mipmap grid.
package net.minecraft.client.renderer.texture;

public class Stitcher$Holder {
    private final TextureAtlasSprite sprite;
    private final int width;
    private final int height;

    public Stitcher$Holder(TextureAtlasSprite sprite, int mipmapLevel) {
        this.sprite = sprite;
        int step = 1 << mipmapLevel;
        this.width = (sprite.func_94211_a() + step - 1) / step * step;
        this.height = (sprite.func_94216_b() + step - 1) / step * step;
    }

    public TextureAtlasSprite func_98150_a() {
        return sprite;
    }

    public int func_94197_a() {
        return width;
    }

    public int func_94199_b() {
        return height;
    }
}
