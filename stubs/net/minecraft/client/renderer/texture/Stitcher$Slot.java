// Stand-in for Minecraft's Stitcher.Slot: a place in the atlas and the holder put there.
package net.minecraft.client.renderer.texture;

import java.util.List;

public class Stitcher$Slot {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Stitcher$Holder field_94187_f;

    public Stitcher$Slot(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    void put(Stitcher$Holder holder) {
        this.field_94187_f = holder;
    }

    public int func_94186_b() {
        return x;
    }

    public int func_94185_c() {
        return y;
    }

    public Stitcher$Holder func_94182_a() {
        return field_94187_f;
    }

    /**
     * No sub-slots here; Minecraft's Slot also collects the filled slots nested inside it.
     */
    public void func_94184_a(List list) {
        if (field_94187_f != null) {
            list.add(this);
        }
    }
}
