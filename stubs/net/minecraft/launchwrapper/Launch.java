// Stand-in for launchwrapper's Launch: builds the LaunchClassLoader over java.class.path, sets up the
// coremods named in -Dfml.coreMods.load the way FML does, then runs the named main class inside it.
package net.minecraft.launchwrapper;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.net.URL;

public class Launch {
    public static LaunchClassLoader classLoader;

    public static void main(String[] args) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
        Thread.currentThread().setContextClassLoader(classLoader);
        for (String coreMod : System.getProperty("fml.coreMods.load", "").split(",")) {
            if (coreMod.isEmpty()) {
                continue;
            }
            Class<?> pluginClass = Class.forName(coreMod, true, classLoader);
            IFMLLoadingPlugin.TransformerExclusions exclusions = pluginClass.getAnnotation(IFMLLoadingPlugin.TransformerExclusions.class);
            if (exclusions != null) {
                for (String exclusion : exclusions.value()) {
                    classLoader.addTransformerExclusion(exclusion);
                }
            }
            // Only transformers are taken here; FML also calls injectData and uses the plugin's
            // setup, container and access-transformer classes.
            IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) pluginClass.newInstance();
            String[] transformers = plugin.getASMTransformerClass();
            if (transformers != null) {
                for (String transformer : transformers) {
                    classLoader.registerTransformer(transformer);
                }
            }
        }
        try {
            Class.forName(args[0], false, classLoader).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }
}
