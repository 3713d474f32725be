package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import miteren.ResourceCacheCleaner;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Turns a read of one field directly followed by one call on its value into a static call on
 * miteren/Hooks, which receives the field's holder and the field's value and returns what the call
 * returned. The two pattern nodes hold digests of the dotted mapped owner and of the mapped name.
 * The inner patch is applied to the same class.
 */
final class CompositePatch implements Patch {
    private final String hookName;
    private final FieldInsnNode field;
    private final MethodInsnNode call;
    private final Patch inner;

    private int appliedCount;

    CompositePatch(final String hookName, final FieldInsnNode field, final MethodInsnNode call, final Patch inner) {
        this.hookName = hookName;
        this.field = field;
        this.call = call;
        this.inner = inner;
    }

    @Override
    public final void apply(final ClassNode patchedClass, final MethodNode patchedMethod) {
        inner.apply(patchedClass, patchedMethod);
        for (AbstractInsnNode insn = patchedMethod.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            final AbstractInsnNode next = insn.getNext();
            if (insn.getOpcode() != field.getOpcode() || next == null || next.getOpcode() != call.getOpcode()) {
                continue;
            }
            final FieldInsnNode read = (FieldInsnNode) insn;
            final MethodInsnNode hookCall = (MethodInsnNode) next;
            if (matches(field.owner, read.owner, field.name, ResourceCacheCleaner.mapFieldName(read.owner, read.name, read.desc))
                && matches(call.owner, hookCall.owner, call.name, ResourceCacheCleaner.mapMethodName(hookCall.owner, hookCall.name, hookCall.desc))) {
                // The holder stays on the stack below the field's value and becomes the first
                // argument; the call's receiver, the value, becomes the second.
                patchedMethod.instructions.insertBefore(read, new InsnNode(Opcodes.DUP));
                hookCall.desc = "(L" + read.owner + ";" + read.desc + hookCall.desc.substring(1);
                hookCall.setOpcode(Opcodes.INVOKESTATIC);
                hookCall.owner = "miteren/Hooks";
                hookCall.name = hookName;
                hookCall.itf = false;
                patchedMethod.maxStack += 1;
                appliedCount += 1;
            }
        }
    }

    private static boolean matches(final String ownerDigest, final String owner, final String nameDigest, final String mappedName) {
        return ownerDigest.equals(MiteRenTransformer.digestName(FMLDeobfuscatingRemapper.INSTANCE.map(owner).replace("/", ".")))
            && nameDigest.equals(MiteRenTransformer.digestName(mappedName));
    }

    @Override
    public final boolean isComplete() {
        return appliedCount == 1 && inner.isComplete();
    }
}
