// Stand-in for FML's FMLInitializationEvent: sent to each mod's @Mod.EventHandler at initialisation.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
