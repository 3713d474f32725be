package miteren;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

/**
 * Uploads the animation frames captured during a client tick at the end of that tick.
 */
public final class StitchEventHandler {
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            AtlasTextureUploader.flushPendingUploads();
        }
    }
}
