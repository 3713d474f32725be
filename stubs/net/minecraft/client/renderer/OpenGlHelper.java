// Stand-in for Minecraft's OpenGlHelper: whether the GL device supports anisotropic filtering.
package net.minecraft.client.renderer;

public class OpenGlHelper {
    public static boolean field_148825_d = false;
}
