// Stand-in for Minecraft's ExtendedBlockStorage: one 16x16x16 section of blocks, sky light and block light.
package net.minecraft.world.chunk.storage;

import java.util.Arrays;

import net.minecraft.block.Block;

public class ExtendedBlockStorage {
    private final int yBase;
    private final Block[] blocks = new Block[4096];
    private final byte[] skyLight = new byte[4096];
    private final byte[] blockLight = new byte[4096];

    public ExtendedBlockStorage(int yBase) {
        this.yBase = yBase;
        Arrays.fill(this.blocks, Block.air);
    }

    public int func_76662_d() {
        return this.yBase;
    }

    public Block func_150819_a(int x, int y, int z) {
        return this.blocks[y << 8 | z << 4 | x];
    }

    public void func_150818_a(int x, int y, int z, Block block) {
        this.blocks[y << 8 | z << 4 | x] = block;
    }

    public int func_76670_c(int x, int y, int z) {
        return this.skyLight[y << 8 | z << 4 | x];
    }

    public void func_76657_c(int x, int y, int z, int value) {
        // The whole int is kept as a byte, where Minecraft's nibble arrays keep only the low four
        // bits.
        this.skyLight[y << 8 | z << 4 | x] = (byte) value;
    }

    public int func_76674_d(int x, int y, int z) {
        return this.blockLight[y << 8 | z << 4 | x];
    }

    public void func_76677_d(int x, int y, int z, int value) {
        this.blockLight[y << 8 | z << 4 | x] = (byte) value;
    }
}
