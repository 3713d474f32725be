// Stand-in for Minecraft's TileEntity: its world, position, invalid flag and an empty update.
package net.minecraft.tileentity;

import net.minecraft.world.World;

public class TileEntity {
    public World field_145850_b;
    public int field_145851_c;
    public int field_145848_d;
    public int field_145849_e;
    private boolean invalid;

    public boolean func_145837_r() {
        return this.invalid;
    }

    public void func_145843_s() {
        this.invalid = true;
    }

    public void func_145845_h() {
    }
}
