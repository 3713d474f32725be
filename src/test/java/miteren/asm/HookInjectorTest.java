/*
 * Builds the instance method String m(long a, int b) as an ASM tree and runs
 * HookInjector("hook").apply on it. It then checks the result two ways. ASM's BasicVerifier must
 * accept every load and store, and after the class is written with COMPUTE_MAXS and read back, the
 * stack depth ASM computes must not exceed the method's declared maxStack.
 */
package miteren.asm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.BasicVerifier;

public class HookInjectorTest {
    @Test
    public void aGuardBeforeLongParametersPassesTheVerifier() throws Exception {
        // String m(long a, int b) { int c = b; return String.valueOf(c); }
        final ClassNode owner = new ClassNode();
        owner.name = "a/B";
        final MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "m", "(JI)Ljava/lang/String;", null, null);
        // Slot 0 is this and the long a fills slots 1 and 2, so b is at 3 and c at 4; maxLocals 5
        // covers slots 0 to 4.
        method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 3));
        method.instructions.add(new VarInsnNode(Opcodes.ISTORE, 4));
        method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 4));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", "(I)Ljava/lang/String;", false));
        method.instructions.add(new InsnNode(Opcodes.ARETURN));
        method.maxStack = 1;
        method.maxLocals = 5;
        new HookInjector("hook").apply(owner, method);
        // Throws where a load reads the wrong slot.
        new Analyzer(new BasicVerifier()).analyze(owner.name, method);
        // The stack that the patched method needs, longs counted as two entries.
        owner.version = Opcodes.V1_6;
        owner.superName = "java/lang/Object";
        owner.methods.add(method);
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        owner.accept(writer);
        final ClassNode computed = new ClassNode();
        new ClassReader(writer.toByteArray()).accept(computed, 0);
        // method.maxStack is whatever apply left, while the copy read back holds the value ASM
        // recomputed.
        assertTrue(method.maxStack >= computed.methods.get(0).maxStack);
    }
}
