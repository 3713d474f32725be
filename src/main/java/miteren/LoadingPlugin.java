/*
 * Serves as the FML loading plugin: it names miteren.asm.MiteRenTransformer as its only class
 * transformer and supplies no mod container, setup class or access transformer.
 */
package miteren;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps classes in these packages from passing through transformers, including
 * MiteRenTransformer itself.
 */
@IFMLLoadingPlugin.TransformerExclusions({"miteren.asm", "miteren"})
public final class LoadingPlugin implements IFMLLoadingPlugin {

    // Assigned only in the constructor, so isShadersModPresent must not run before the plugin is
    // constructed.
    public static Logger logger;

    private static boolean shadersModChecked, shadersModFound;

    public LoadingPlugin() {
        logger = LogManager.getLogger("MiteRen-core");
        logger.info("MiteRen loading...");
    }

    @Override
    public final String[] getASMTransformerClass() {
        return new String[]{"miteren.asm.MiteRenTransformer"};
    }

    @Override
    public final String getModContainerClass() {
        return null;
    }

    @Override
    public final String getSetupClass() {
        return null;
    }

    @Override
    public final void injectData(Map<String, Object> map) {
    }

    @Override
    public final String getAccessTransformerClass() {
        return null;
    }

    public static boolean isShadersModPresent() {
        // The lookup of shadersmodcore.loading.SMCTweaker and its log line happen on the first
        // call only; later calls return the cached answer. Class.forName also initialises that
        // class when it is found.
        if(!shadersModChecked) {
            shadersModFound = true;
            try {
                Class.forName("shadersmodcore.loading.SMCTweaker");
            } catch(ClassNotFoundException e) {
                shadersModFound = false;
            }
            if(shadersModFound)
                logger.warn("Found ShadersMod, some functionality will be disabled for compatibility.");
            else
                logger.warn("Didn't find ShadersMod, all functionality will be enabled.");
            shadersModChecked = true;
        }
        return shadersModFound;
    }
}
