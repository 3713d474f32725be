// Stand-in for Minecraft's TextureAtlasSprite: a named image in an atlas, with its frames, mipmaps and place.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

public class TextureAtlasSprite {
    private final String field_110984_i;
    private List frames = new ArrayList();
    private int field_110982_k;
    private int width;
    private int height;
    private int originX;
    private int originY;

    public TextureAtlasSprite(String name) {
        this.field_110984_i = name;
    }

    public String func_94215_i() {
        return field_110984_i;
    }

    public int func_94211_a() {
        return width;
    }

    public int func_94216_b() {
        return height;
    }

    public void func_110966_b(int width) {
        this.width = width;
    }

    public void func_110969_c(int height) {
        this.height = height;
    }

    public void func_110968_a(List frames) {
        this.frames = frames;
    }

    public int[][] func_147965_a(int frame) {
        return (int[][]) frames.get(frame);
    }

    public int func_110970_k() {
        return frames.size();
    }

    public boolean func_130098_m() {
        return frames.size() > 1;
    }

    public void func_147963_d(int levels) {
        List mipmapped = new ArrayList();
        for (Object frame : frames) {
            int[] base = ((int[][]) frame)[0];
            int[][] data = new int[levels + 1][];
            data[0] = base;
            for (int level = 1; level <= levels; level++) {
                int levelWidth = width >> level;
                int levelHeight = height >> level;
                data[level] = new int[levelWidth * levelHeight];
                for (int y = 0; y < levelHeight; y++) {
                    for (int x = 0; x < levelWidth; x++) {
                        // Keeps each block's top-left pixel; Minecraft blends each 2x2 block into
                        // the next level.
                        data[level][y * levelWidth + x] = base[(y << level) * width + (x << level)];
                    }
                }
            }
            mipmapped.add(data);
        }
        frames = mipmapped;
    }

    /**
     * Only the origin is kept; Minecraft also works out the sprite's UV bounds from the atlas
     * size.
     */
    public void func_110971_a(int atlasWidth, int atlasHeight, int x, int y, boolean rotated) {
        this.originX = x;
        this.originY = y;
    }

    public int func_130010_a() {
        return originX;
    }

    public int func_110967_i() {
        return originY;
    }

    public void func_94219_l() {
        field_110982_k = (field_110982_k + 1) % frames.size();
        TextureUtil.func_147955_a(this.func_147965_a(field_110982_k), width, height, originX, originY, false, false);
    }
}
