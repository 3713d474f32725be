// Stand-in for launchwrapper's IClassTransformer: what LaunchClassLoader runs on each class it loads.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
