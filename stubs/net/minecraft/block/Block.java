// Stand-in for Minecraft's Block: only how much light it blocks and how much it gives off.
package net.minecraft.block;

public class Block {
    public static final Block air = new Block(0, 0);

    private final int lightOpacity;
    private final int lightValue;

    public Block(int lightOpacity, int lightValue) {
        this.lightOpacity = lightOpacity;
        this.lightValue = lightValue;
    }

    public int func_149717_k() {
        return this.lightOpacity;
    }

    public int func_149750_m() {
        return this.lightValue;
    }
}
