// Stand-in for Minecraft's Chunk: a 16x256x16 column of sections, its height map, light and tile entities.
package net.minecraft.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    public boolean field_76646_k;
    public boolean field_150814_l;
    public final World field_76637_e;
    public final int field_76635_g;
    public final int field_76647_h;
    public boolean[] field_76639_c = new boolean[256];
    public int[] field_76634_f = new int[256];
    public int field_82912_p;
    public boolean field_76643_l;
    private boolean field_76650_s;
    private final ExtendedBlockStorage[] sections = new ExtendedBlockStorage[16];
    private final Map tileEntities = new HashMap();

    public Chunk(World world, int cx, int cz) {
        this.field_76637_e = world;
        this.field_76635_g = cx;
        this.field_76647_h = cz;
    }

    public int func_76625_h() {
        for (int i = this.sections.length - 1; i >= 0; --i) {
            if (this.sections[i] != null) {
                return this.sections[i].func_76662_d();
            }
        }
        return 0;
    }

    public ExtendedBlockStorage[] func_76587_i() {
        return this.sections;
    }

    public int func_76611_b(int x, int z) {
        return this.field_76634_f[z << 4 | x];
    }

    public Block func_150810_a(int x, int y, int z) {
        if (y < 0 || y > 255 || this.sections[y >> 4] == null) {
            return Block.air;
        }
        return this.sections[y >> 4].func_150819_a(x, y & 15, z);
    }

    public int func_150808_b(int x, int y, int z) {
        return this.func_150810_a(x, y, z).func_149717_k();
    }

    /**
     * An empty section gives 0 here even for sky light above the height map, where Minecraft's
     * gives 15. Minecraft's also reports no sky light in a dimension without sky, which is not
     * checked here.
     */
    public int func_76614_a(EnumSkyBlock type, int x, int y, int z) {
        ExtendedBlockStorage section = this.sections[y >> 4];
        if (section == null) {
            return 0;
        }
        return type == EnumSkyBlock.Sky ? section.func_76670_c(x, y & 15, z) : section.func_76674_d(x, y & 15, z);
    }

    public void func_76633_a(EnumSkyBlock type, int x, int y, int z, int value) {
        ExtendedBlockStorage section = this.sections[y >> 4];
        if (section == null) {
            section = this.sections[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4);
        }
        if (type == EnumSkyBlock.Sky) {
            section.func_76657_c(x, y & 15, z, value);
        } else {
            section.func_76677_d(x, y & 15, z, value);
        }
        this.field_76643_l = true;
    }

    public boolean func_150807_a(int x, int y, int z, Block block, int meta) {
        Block old = this.func_150810_a(x, y, z);
        // Only the blocks are compared, so setting the same block with another meta returns false;
        // Minecraft's compares meta too.
        if (old == block) {
            return false;
        }
        ExtendedBlockStorage section = this.sections[y >> 4];
        if (section == null) {
            section = this.sections[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4);
        }
        section.func_150818_a(x, y & 15, z, block);
        int height = this.field_76634_f[z << 4 | x];
        int opacity = block.func_149717_k();
        if (opacity > 0) {
            if (y >= height) {
                this.func_76615_h(x, y + 1, z);
            }
        } else if (y == height - 1) {
            this.func_76615_h(x, y, z);
        }
        if (opacity != old.func_149717_k() || block.func_149750_m() != old.func_149750_m()) {
            this.field_76637_e.func_147451_t((this.field_76635_g << 4) + x, y, (this.field_76647_h << 4) + z);
        }
        this.field_76643_l = true;
        return true;
    }

    // y is where the column's top may now be; the height map drops from there past non-opaque blocks,
    // then the span between the old and new top is relit, in this column and its four neighbours.
    public void func_76615_h(int x, int y, int z) {
        int old = this.field_76634_f[z << 4 | x];
        // The search starts at y even when y is below the old top, where Minecraft's starts at
        // whichever of the two is higher.
        int top = y;
        while (top > 0 && this.func_150808_b(x, top - 1, z) == 0) {
            --top;
        }
        if (top == old) {
            return;
        }
        int wx = (this.field_76635_g << 4) + x;
        int wz = (this.field_76647_h << 4) + z;
        this.field_76637_e.func_72975_g(wx, wz, top, old);
        this.field_76634_f[z << 4 | x] = top;
        if (top < this.field_82912_p) {
            this.field_82912_p = top;
        }
        if (!this.field_76637_e.field_73011_w.field_76576_e) {
            for (int yy = Math.max(top, old) - 1; yy >= Math.min(top, old); --yy) {
                this.field_76637_e.func_147451_t(wx, yy, wz);
                this.field_76637_e.func_147451_t(wx - 1, yy, wz);
                this.field_76637_e.func_147451_t(wx + 1, yy, wz);
                this.field_76637_e.func_147451_t(wx, yy, wz - 1);
                this.field_76637_e.func_147451_t(wx, yy, wz + 1);
            }
        }
        this.field_76643_l = true;
    }

    // side 0 is the z=15 edge, 1 the x=0 edge, 2 the z=0 edge, 3 the x=15 edge.
    private void func_150801_a(int side) {
        int top = this.func_76625_h() + 15;
        for (int i = 0; i < 16; ++i) {
            int x = side == 1 ? 0 : side == 3 ? 15 : i;
            int z = side == 0 ? 15 : side == 2 ? 0 : i;
            for (int y = 0; y <= top; ++y) {
                this.field_76637_e.func_147451_t((this.field_76635_g << 4) + x, y, (this.field_76647_h << 4) + z);
            }
        }
    }

    // Relights, top down, every block light can enter (when there is sky) and every light-emitting block.
    public void func_150809_p() {
        this.field_76646_k = true;
        // Both flags are always set here; Minecraft's leaves field_150814_l false while the
        // neighbouring chunks are not loaded, so the chunk gets lit again later.
        this.field_150814_l = true;
        boolean sky = !this.field_76637_e.field_73011_w.field_76576_e;
        int top = this.func_76625_h() + 15;
        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                int wx = (this.field_76635_g << 4) + x;
                int wz = (this.field_76647_h << 4) + z;
                for (int y = top; y >= 0; --y) {
                    if (sky && this.func_150808_b(x, y, z) < 255) {
                        this.field_76637_e.func_147451_t(wx, y, wz);
                    } else if (this.func_150810_a(x, y, z).func_149750_m() > 0) {
                        this.field_76637_e.func_147451_t(wx, y, wz);
                    }
                }
            }
        }
    }

    public void func_150803_c(boolean par1) {
        int top = this.func_76625_h() + 15;
        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                if (this.field_76639_c[x + (z << 4)]) {
                    this.field_76639_c[x + (z << 4)] = false;
                    for (int y = top; y >= 0; --y) {
                        this.field_76637_e.func_147463_c(EnumSkyBlock.Sky, (this.field_76635_g << 4) + x, y, (this.field_76647_h << 4) + z);
                    }
                }
            }
        }
        this.field_76650_s = false;
    }

    public void func_76595_e(int x, int z) {
        this.field_76639_c[x + (z << 4)] = true;
        this.field_76650_s = true;
    }

    public void func_150804_b(boolean par1) {
        // par1 is ignored here; Minecraft's skips the gap recheck when it is true.
        if (this.field_76650_s && !this.field_76637_e.field_73011_w.field_76576_e) {
            this.func_150803_c(par1);
        }
        if (this.field_76646_k && !this.field_150814_l) {
            this.func_150809_p();
        }
    }

    public void func_150812_a(int x, int y, int z, TileEntity tileEntity) {
        // Only stores the tile entity; Minecraft's also sets its world and position, invalidates
        // any one already there, and keeps it only where the block has a tile entity.
        this.tileEntities.put(key(x, y, z), tileEntity);
    }

    public TileEntity func_150806_e(int x, int y, int z) {
        return (TileEntity) this.tileEntities.get(key(x, y, z));
    }

    public void removeInvalidTileEntity(int x, int y, int z) {
        TileEntity tileEntity = this.func_150806_e(x, y, z);
        if (tileEntity != null && tileEntity.func_145837_r()) {
            this.tileEntities.remove(key(x, y, z));
        }
    }

    private static Integer key(int x, int y, int z) {
        return Integer.valueOf(y << 8 | z << 4 | x);
    }
}
