package miteren;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

/**
 * The mod that FML loads beside the coremod.
 */
@Mod(modid = "miteren")
public final class MiteRenMod {
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        new ResourceCacheCleaner();
        // The texture patches are off with ShadersMod, and flushing needs both atlases stitched.
        if (!LoadingPlugin.isShadersModPresent()) {
            AtlasTextureUploader.registerEventHandler();
        }
    }
}
