// Stand-in for Minecraft's LongHashMap: a map from long keys to objects, over a java.util.HashMap.
package net.minecraft.util;

import java.util.HashMap;

public class LongHashMap {
    // Each method works on this map directly, so a subclass calling super never re-enters itself.
    private final HashMap<Long, Object> map = new HashMap<Long, Object>();

    public int func_76162_a() {
        return this.map.size();
    }

    public Object func_76164_a(long key) {
        return this.map.get(key);
    }

    public boolean func_76161_b(long key) {
        return this.map.containsKey(key);
    }

    public void func_76163_a(long key, Object value) {
        this.map.put(key, value);
    }

    public Object func_76159_d(long key) {
        return this.map.remove(key);
    }
}
