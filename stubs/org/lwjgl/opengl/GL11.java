// Stand-in for LWJGL's GL11: the GL renderer as a device that keeps its textures in memory.
package org.lwjgl.opengl;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_NO_ERROR = 0;
    public static final int GL_INVALID_ENUM = 1280;
    public static final int GL_INVALID_VALUE = 1281;
    public static final int GL_INVALID_OPERATION = 1282;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_MAX_TEXTURE_SIZE = 3379;
    public static final int GL_TEXTURE_WIDTH = 4096;
    public static final int GL_TEXTURE_HEIGHT = 4097;
    public static final int GL_RGBA = 6408;
    public static final int GL_TEXTURE_BINDING_2D = 32873;
    public static final int GL_BGRA = 32993;
    public static final int GL_UNSIGNED_INT_8_8_8_8_REV = 33639;

    private static final int MAX_TEXTURE_SIZE = 8192;

    private static class Level {
        final int width;
        final int height;
        final int[] pixels;

        Level(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new int[width * height];
        }
    }

    private static class Texture {
        final Map<Integer, Level> levels = new HashMap<Integer, Level>();
        final Map<Integer, Number> parameters = new HashMap<Integer, Number>();
    }

    private static final Map<Integer, Texture> textures = new HashMap<Integer, Texture>();
    private static int nextId = 1;
    private static int bound2D = 0;
    private static int error = GL_NO_ERROR;

    private static void setError(int code) {
        if (error == GL_NO_ERROR) {
            error = code;
        }
    }

    private static Texture bound(int target) {
        if (target != GL_TEXTURE_2D) {
            setError(GL_INVALID_ENUM);
            return null;
        }
        if (bound2D == 0) {
            setError(GL_INVALID_OPERATION);
            return null;
        }
        return textures.get(bound2D);
    }

    public static int glGenTextures() {
        return nextId++;
    }

    public static void glDeleteTextures(int id) {
        textures.remove(id);
        if (bound2D == id) {
            bound2D = 0;
        }
    }

    public static void glBindTexture(int target, int id) {
        if (target != GL_TEXTURE_2D) {
            setError(GL_INVALID_ENUM);
            return;
        }
        if (id != 0 && !textures.containsKey(id)) {
            textures.put(id, new Texture());
        }
        bound2D = id;
    }

    public static boolean glIsTexture(int id) {
        return textures.containsKey(id);
    }

    public static int glGetInteger(int pname) {
        if (pname == GL_TEXTURE_BINDING_2D) {
            return bound2D;
        }
        // Only these two names are answered, with the maximum fixed at 8192. Any other name gives
        // 0 and GL_INVALID_ENUM, where a real driver answers many more and reports its own
        // maximum.
        if (pname == GL_MAX_TEXTURE_SIZE) {
            return MAX_TEXTURE_SIZE;
        }
        setError(GL_INVALID_ENUM);
        return 0;
    }

    public static int glGetError() {
        int code = error;
        error = GL_NO_ERROR;
        return code;
    }

    /**
     * Like glTexParameterf, this stores any pname and value unchecked; real GL gives
     * GL_INVALID_ENUM for an unknown name or value.
     */
    public static void glTexParameteri(int target, int pname, int param) {
        Texture texture = bound(target);
        if (texture != null) {
            texture.parameters.put(pname, param);
        }
    }

    public static void glTexParameterf(int target, int pname, float param) {
        Texture texture = bound(target);
        if (texture != null) {
            texture.parameters.put(pname, param);
        }
    }

    public static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                    int format, int type, IntBuffer pixels) {
        Texture texture = bound(target);
        if (texture == null) {
            return;
        }
        if (level < 0 || width < 0 || height < 0 || width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE || border != 0) {
            setError(GL_INVALID_VALUE);
            return;
        }
        // internalformat, format and type are ignored and the ints are stored as given, where real
        // GL converts the pixels between formats. Without pixels the level is zero-filled, where
        // GL leaves its contents undefined.
        Level allocated = new Level(width, height);
        if (pixels != null) {
            pixels.duplicate().get(allocated.pixels);
        }
        texture.levels.put(level, allocated);
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format,
                                       int type, IntBuffer pixels) {
        Texture texture = bound(target);
        if (texture == null) {
            return;
        }
        Level dest = texture.levels.get(level);
        if (dest == null || x < 0 || y < 0 || width < 0 || height < 0 || x + width > dest.width
                || y + height > dest.height) {
            setError(GL_INVALID_VALUE);
            return;
        }
        IntBuffer source = pixels.duplicate();
        for (int row = 0; row < height; row++) {
            source.get(dest.pixels, (y + row) * dest.width + x, width);
        }
    }

    public static void glGetTexImage(int target, int level, int format, int type, IntBuffer pixels) {
        Texture texture = bound(target);
        if (texture == null) {
            return;
        }
        Level source = texture.levels.get(level);
        if (source == null) {
            setError(GL_INVALID_VALUE);
            return;
        }
        pixels.duplicate().put(source.pixels);
    }

    public static int glGetTexLevelParameteri(int target, int level, int pname) {
        Texture texture = bound(target);
        if (texture == null) {
            return 0;
        }
        Level found = texture.levels.get(level);
        if (pname == GL_TEXTURE_WIDTH) {
            return found == null ? 0 : found.width;
        }
        if (pname == GL_TEXTURE_HEIGHT) {
            return found == null ? 0 : found.height;
        }
        setError(GL_INVALID_ENUM);
        return 0;
    }
}
