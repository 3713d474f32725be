// Stand-in for launchwrapper's LaunchClassLoader: loads classes itself from its URLs, passing their
// bytes through the registered transformers, and hands the excluded packages to its parent.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

public class LaunchClassLoader extends URLClassLoader {
    private final ClassLoader parent = getClass().getClassLoader();
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    /**
     * Launchwrapper starts with fewer prefixes and takes more through addClassLoaderExclusion,
     * which this stub lacks.
     */
    private final List<String> classLoaderExceptions = new ArrayList<String>(Arrays.asList("java.", "javax.", "sun.",
            "org.lwjgl.", "org.apache.", "org.objectweb.asm.", "org.junit.", "net.minecraft.launchwrapper.",
            "cpw.mods.fml.relauncher."));
    private final List<String> transformerExceptions = new ArrayList<String>();
    private final Map<String, byte[]> resourceCache = new HashMap<String, byte[]>();
    private final Map<Package, Manifest> packageManifests = new HashMap<Package, Manifest>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, null);
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void addTransformerExclusion(String toExclude) {
        transformerExceptions.add(toExclude);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String exception : classLoaderExceptions) {
            if (name.startsWith(exception)) {
                return parent.loadClass(name);
            }
        }
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        Manifest manifest = null;
        try {
            URLConnection connection = url.openConnection();
            if (connection instanceof JarURLConnection) {
                manifest = ((JarURLConnection) connection).getManifest();
                url = ((JarURLConnection) connection).getJarFileURL();
            }
            bytes = readAll(connection.getInputStream());
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        resourceCache.put(name, bytes);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String packageName = name.substring(0, dot);
            Package pkg = getPackage(packageName);
            if (pkg == null) {
                // The package gets no manifest attributes here; launchwrapper defines it from the
                // jar's manifest.
                pkg = definePackage(packageName, null, null, null, null, null, null, null);
            }
            if (manifest != null) {
                packageManifests.put(pkg, manifest);
            }
        }
        if (!isTransformerExcluded(name)) {
            for (IClassTransformer transformer : transformers) {
                // Both names are the same here; launchwrapper passes the remapped name second when
                // a rename transformer is registered.
                bytes = transformer.transform(name, name, bytes);
            }
        }
        return defineClass(name, bytes, 0, bytes.length, new CodeSource(url, (CodeSigner[]) null));
    }

    private boolean isTransformerExcluded(String name) {
        for (String exception : transformerExceptions) {
            if (name.startsWith(exception)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
