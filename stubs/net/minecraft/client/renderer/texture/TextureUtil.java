// Stand-in for Minecraft's TextureUtil: makes, binds, allocates, deletes and fills GL textures.
package net.minecraft.client.renderer.texture;

import java.nio.IntBuffer;
import net.minecraft.client.renderer.OpenGlHelper;
import org.lwjgl.opengl.GL11;

public class TextureUtil {
    private static void func_94277_a(int id) {
        GL11.glBindTexture(3553, id);
    }

    public static void func_147942_a(int id) {
        GL11.glDeleteTextures(id);
    }

    public static int func_110996_a() {
        return GL11.glGenTextures();
    }

    public static void func_147946_a(int id, int mipmapLevels, int width, int height, float anisotropicFiltering) {
        func_147942_a(id);
        func_94277_a(id);
        if (OpenGlHelper.field_148825_d) {
            GL11.glTexParameterf(3553, 34046, anisotropicFiltering);
        }
        GL11.glTexParameteri(3553, 33085, mipmapLevels);
        for (int level = 0; level <= mipmapLevels; level++) {
            GL11.glTexImage2D(3553, level, 6408, width >> level, height >> level, 0, 32993, 33639, (IntBuffer) null);
        }
    }

    public static void func_110991_a(int id, int width, int height) {
        func_147946_a(id, 0, width, height, 1.0F);
    }

    public static void func_110988_a(int id, int[] data, int width, int height) {
        func_94277_a(id);
        GL11.glTexSubImage2D(3553, 0, 0, 0, width, height, 32993, 33639, IntBuffer.wrap(data));
    }

    /**
     * blur and clamp are ignored here; Minecraft's TextureUtil sets the texture's filter and wrap
     * parameters from them.
     */
    public static void func_147955_a(int[][] data, int width, int height, int x, int y, boolean blur, boolean clamp) {
        for (int level = 0; level < data.length && data[level] != null; level++) {
            GL11.glTexSubImage2D(3553, level, x >> level, y >> level, width >> level, height >> level, 32993, 33639,
                    IntBuffer.wrap(data[level]));
        }
    }
}
