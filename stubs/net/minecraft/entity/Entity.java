// Stand-in for Minecraft's Entity: its world, id, dead flag and an empty update.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public class Entity {
    public World field_70170_p;
    public boolean field_70128_L;
    public UUID field_96093_i;

    public Entity(World world) {
        this.field_70170_p = world;
        this.field_96093_i = UUID.randomUUID();
    }

    public UUID func_110124_au() {
        return this.field_96093_i;
    }

    public void func_70071_h_() {
    }

    public void func_70106_y() {
        this.field_70128_L = true;
    }
}
