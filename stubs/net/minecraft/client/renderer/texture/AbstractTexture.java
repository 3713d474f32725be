// Stand-in for Minecraft's AbstractTexture: a texture's GL id, made on first use.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    protected int field_110553_a = -1;

    public int func_110552_b() {
        if (field_110553_a == -1) {
            field_110553_a = TextureUtil.func_110996_a();
        }
        return field_110553_a;
    }

    public void func_147631_c() {
        if (field_110553_a != -1) {
            TextureUtil.func_147942_a(field_110553_a);
            field_110553_a = -1;
        }
    }
}
