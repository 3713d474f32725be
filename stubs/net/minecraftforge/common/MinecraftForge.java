// Stand-in for Forge's MinecraftForge: the bus that game events such as WorldEvent go to.
package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
