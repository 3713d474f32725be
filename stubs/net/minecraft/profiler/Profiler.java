// Stand-in for Minecraft's Profiler: a stack of open section names, no timing.
package net.minecraft.profiler;

import java.util.ArrayList;
import java.util.List;

public class Profiler {
    private final List sections = new ArrayList();

    public void func_76320_a(String name) {
        this.sections.add(name);
    }

    public void func_76319_b() {
        this.sections.remove(this.sections.size() - 1);
    }

    public String func_76322_c() {
        return this.sections.isEmpty() ? "[UNKNOWN]" : (String) this.sections.get(this.sections.size() - 1);
    }
}
