// Stand-in for Minecraft's client: its settings, the block and item texture maps, and its tick.
package net.minecraft.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.settings.GameSettings;
import org.lwjgl.opengl.GL11;

public class Minecraft {
    private static Minecraft instance;

    public GameSettings field_71474_y = new GameSettings();
    public final TextureMap blocks = new TextureMap(0);
    public final TextureMap items = new TextureMap(1);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft func_71410_x() {
        return instance;
    }

    public static int func_71369_N() {
        return GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    }

    public void func_71407_l() {
        blocks.func_110550_d();
        items.func_110550_d();
        // Only END is posted; Minecraft's tick also posts the START phase before its work.
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
