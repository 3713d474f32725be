/*
 * Rewrites method calls in one method body into static calls on miteren/Hooks. A call is chosen
 * when its mapped method name, or its mapped owner and method name together, hashes to targetKey.
 * A non-static call's receiver becomes an extra first parameter, and the enclosing method's local
 * 0 can be appended as a last argument. The rewrite count builds up across every apply call on the
 * instance, and isComplete compares it to the expected count.
 */
package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import miteren.ResourceCacheCleaner;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites matching calls into static calls on miteren/Hooks named hookName, and counts every
 * call site rewritten.
 */
final class InvokeRedirect implements Patch {
    /**
     * Digest key matched against MiteRenTransformer.digestName of either the bare mapped method
     * name or the dotted owner plus '.' plus method name.
     */
    private final String targetKey;
    private final String hookName;
    /**
     * Must be matched exactly: both fewer and more rewrites than this make isComplete false.
     */
    private final int expectedCount;
    private final boolean passThisArg;
    /**
     * Never reset, so rewrites from every method and class this instance is applied to add up.
     */
    private int appliedCount;

    // ========== construction ========== //
    InvokeRedirect(final String targetKey, final String hookName, final int expectedCount, final boolean passThisArg) {
        this.targetKey = targetKey;
        this.hookName = hookName;
        this.expectedCount = expectedCount;
        this.passThisArg = passThisArg;
    }

    @Override
    public final void apply(final ClassNode classNode, final MethodNode methodNode) {
        AbstractInsnNode insnNode;
        MethodInsnNode sourceMethodInsn;
        String mappedOwner;
        String mappedMethod;
        for (final ListIterator i = methodNode.instructions.iterator(); i.hasNext(); ) {
            if ((insnNode = (AbstractInsnNode) i.next()) instanceof MethodInsnNode) {
                sourceMethodInsn = (MethodInsnNode) insnNode;
                // The owner goes through the FML remapper, while mapMethodName is given the
                // original owner, name and descriptor.
                mappedOwner = FMLDeobfuscatingRemapper.INSTANCE.map(sourceMethodInsn.owner);
                mappedMethod = ResourceCacheCleaner.mapMethodName(sourceMethodInsn.owner, sourceMethodInsn.name, sourceMethodInsn.desc);
                // For example, an owner "a/b/C" with mapped method "m" is hashed both as "m" and
                // as "a.b.C.m".
                if (targetKey.equals(MiteRenTransformer.digestName(mappedMethod)) ||
                    targetKey.equals(MiteRenTransformer.digestName(mappedOwner.replace("/", ".") + '.' + mappedMethod))) {
                    // turn the call into a static call on the hooks class, passing the receiver first
                    if (sourceMethodInsn.getOpcode() != Opcodes.INVOKESTATIC) {
                        sourceMethodInsn.desc = "(L" + sourceMethodInsn.owner + ';' + sourceMethodInsn.desc.substring(1);
                    }
                    sourceMethodInsn.setOpcode(Opcodes.INVOKESTATIC);
                    sourceMethodInsn.owner = "miteren/Hooks";
                    sourceMethodInsn.name = hookName;
                    try {
                        // Looked up reflectively; if the field cannot be found or set, the
                        // exception is swallowed and the flag is left as is.
                        MethodInsnNode.class.getField("itf").setBoolean(sourceMethodInsn, false);
                    } catch (final Exception ex) {}
                    if (this.passThisArg) {
                        // Inserting ALOAD 0 directly before the call pushes it after all existing
                        // arguments, so the descriptor gains it as the last parameter: "(Lx/Y;I)V"
                        // in class p/Q becomes "(Lx/Y;ILp/Q;)V".
                        methodNode.instructions.insertBefore(sourceMethodInsn, new VarInsnNode(Opcodes.ALOAD, 0));
                        sourceMethodInsn.desc = sourceMethodInsn.desc.replace(")", "L" + classNode.name + ";)");
                    }
                    appliedCount++;
                }
            }
        }
    }

    @Override
    public final boolean isComplete() {
        return appliedCount == expectedCount;
    }

    @Override
    public final String toString() {
        // Used by MiteRenTransformer in its error message when this patch is incomplete.
        return "dr " + targetKey + " " + appliedCount + " " + expectedCount;
    }
}
