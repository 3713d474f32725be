// Stand-in for Minecraft's WorldProvider: only whether the dimension has no sky.
package net.minecraft.world;

public class WorldProvider {
    public boolean field_76576_e;
}
