// Stand-in for Minecraft's EnumSkyBlock: the two kinds of stored light.
package net.minecraft.world;

public enum EnumSkyBlock {
    Sky,
    Block
}
