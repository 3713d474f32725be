// Stand-in for Minecraft's DynamicTexture: a texture whose pixels are kept in memory and uploaded on demand.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
    private final int[] field_94236_i;
    private final int field_94233_j;
    private final int field_94234_k;

    public DynamicTexture(int width, int height) {
        this.field_94233_j = width;
        this.field_94234_k = height;
        this.field_94236_i = new int[width * height];
        TextureUtil.func_110991_a(this.func_110552_b(), width, height);
    }

    public int[] func_110565_c() {
        return field_94236_i;
    }

    public void func_110564_a() {
        TextureUtil.func_110988_a(this.func_110552_b(), field_94236_i, field_94233_j, field_94234_k);
    }
}
