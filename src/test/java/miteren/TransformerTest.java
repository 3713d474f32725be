/*
 * Checks that the bytecode patches apply to the listed game classes, using InGame.launch to run a
 * named method of this class in a fresh game environment. A launch may name a class folder to run
 * against, plus a property name. loadPatchedClasses and worldFailsToLoad have no @Test and run
 * only inside such launches. The log from each launch is searched for how many patches applied.
 * worldWithOneLightCallLess rewrites World with ASM's tree API so a patch finds one call site
 * fewer.
 */
package miteren;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class TransformerTest {
    private static final String[] PATCHED_CLASSES = {"net.minecraft.world.chunk.Chunk", "net.minecraft.world.World",
        "net.minecraft.world.gen.ChunkProviderServer", "net.minecraft.client.multiplayer.ChunkProviderClient",
        "net.minecraft.entity.Entity", "net.minecraft.entity.ai.attributes.AttributeModifier",
        "net.minecraft.client.renderer.texture.TextureMap", "net.minecraft.client.renderer.texture.TextureUtil",
        "net.minecraft.client.renderer.texture.DynamicTexture", "net.minecraft.client.renderer.texture.AbstractTexture",
        "net.minecraft.client.renderer.texture.TextureAtlasSprite"};

    /**
     * Loading each class by name is what makes the patches run on it.
     */
    public void loadPatchedClasses() throws Exception {
        for (String name : PATCHED_CLASSES) {
            Class.forName(name);
        }
    }

    /**
     * The load must throw a RuntimeException whose message begins with the class name and has this
     * exact shape.
     */
    public void worldFailsToLoad() throws Exception {
        try {
            Class.forName("net.minecraft.world.World");
            fail("World loaded with a light call site missing");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("asm error net.minecraft.world.World "));
            assertTrue(e.getMessage(), e.getMessage().contains(" dr ") && e.getMessage().endsWith(" 1 2"));
        }
    }

    @Test
    public void everyPatchAppliesInStrictMode() throws Throwable {
        final String log = InGame.launch(null, false, getClass(), "loadPatchedClasses", "miteren.asm.verify");
        assertTrue(log, log.contains("Didn't find ShadersMod"));
        // The list has 11 classes, so all 11 must report applied.
        assertTrue(log, log.contains("11 / 11 applied"));
    }

    @Test
    public void aMissingCallSiteFailsTheClassUnlessPermissive() throws Throwable {
        final File path = InGame.folderWith("net/minecraft/world/World", worldWithOneLightCallLess());
        // The altered World is launched twice: by default its load must fail, and with
        // miteren.asm.permissive the error is only logged and the class loads with 10 of 11
        // patches applied.
        InGame.launch(path, false, getClass(), "worldFailsToLoad");
        final String log = InGame.launch(path, false, getClass(), "loadPatchedClasses", "miteren.asm.permissive");
        assertTrue(log, log.contains("[main/ERROR] [MiteRen-core]: asm error net.minecraft.world.World "));
        assertTrue(log, log.contains("10 / 11 applied"));
    }

    @Test
    public void shadersModLeavesTheTexturePatchesOut() throws Throwable {
        final String log = InGame.launch(InGame.shadersModPresent(), false, getClass(), "loadPatchedClasses");
        assertTrue(log, log.contains("Found ShadersMod"));
        // Five of the eleven listed classes are texture classes, and 11 - 5 = 6 patches apply when
        // they are left out.
        assertTrue(log, log.contains("6 / 6 applied"));
    }

    /**
     * The stand-in World with its first light call replaced by a plain false.
     */
    private static byte[] worldWithOneLightCallLess() throws Exception {
        final ClassNode world = new ClassNode();
        try (InputStream in = TransformerTest.class.getResourceAsStream("/net/minecraft/world/World.class")) {
            new ClassReader(in).accept(world, 0);
        }
        // Only the first matching call in method order is replaced, and the class is written out
        // at once.
        for (MethodNode method : world.methods) {
            for (Iterator<AbstractInsnNode> i = method.instructions.iterator(); i.hasNext(); ) {
                final AbstractInsnNode insn = i.next();
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("func_147451_t")) {
                    final InsnList plainFalse = new InsnList();
                    // Four single-slot values come off the stack and a 0 is pushed in the call's
                    // place.
                    for (int pop = 0; pop < 4; pop++) {
                        plainFalse.add(new InsnNode(Opcodes.POP));
                    }
                    plainFalse.add(new InsnNode(Opcodes.ICONST_0));
                    method.instructions.insert(insn, plainFalse);
                    method.instructions.remove(insn);
                    // Flag 0 recomputes neither max stack nor frames; the replacement never raises
                    // the stack above its depth before the call.
                    final ClassWriter writer = new ClassWriter(0);
                    world.accept(writer);
                    return writer.toByteArray();
                }
            }
        }
        // Reached only if no method of World calls func_147451_t.
        throw new AssertionError("no light call in World");
    }
}
