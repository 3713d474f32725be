/*
 * Rewrites matching method calls in a method body, in place, into static calls on miteren/Hooks
 * and counts each rewritten call site. apply walks every instruction; each call is checked by
 * digesting its name with MiteRenTransformer.digestName, once alone and once with its remapped
 * owner in front. appliedCount keeps adding up across calls to apply. isComplete compares that
 * total with the expected count.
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
 * Turns every matching call in a method into an INVOKESTATIC on miteren/Hooks and counts each
 * rewritten call site.
 */
final class CallRedirect implements Patch {
	private final String targetHash;
	private final String hookName;
	private final int expectedCount;
	private final boolean passInstance;

	private int appliedCount;

	CallRedirect(final String targetHash, final String hookName, final int numCallsExpected, final boolean passInstance) {
		this.targetHash = targetHash;
		this.hookName = hookName;
		this.expectedCount = numCallsExpected;
		this.passInstance = passInstance;
	}

	@Override
	public final void apply(final ClassNode patchedClass, final MethodNode patchedMethod) {
		for (final ListIterator insnIter = patchedMethod.instructions.iterator(); insnIter.hasNext();) {
			final AbstractInsnNode insn;
			if ((insn = (AbstractInsnNode)insnIter.next()) instanceof MethodInsnNode) {
				final MethodInsnNode callInsn;

				final String unmappedOwner = (callInsn = (MethodInsnNode)insn).owner;
				final String mappedOwner = FMLDeobfuscatingRemapper.INSTANCE.map(unmappedOwner);

				// The mapped name is digested alone and also behind the dotted remapped owner, so
				// the target hash matches in either form.
				final String unmappedDesc = ResourceCacheCleaner.mapMethodName(callInsn.owner, callInsn.name, callInsn.desc);

				if (targetHash.equals(MiteRenTransformer.digestName(unmappedDesc))
					|| targetHash.equals(MiteRenTransformer.digestName(mappedOwner.replace("/", ".") + "." + unmappedDesc))
				) {
					final String newOwner;
					final String newName;
					final MethodInsnNode newCall;
					newOwner = "miteren/Hooks";
					newName = hookName;
					newCall = callInsn;
					// the former receiver becomes the first parameter of the static hook
					if (callInsn.getOpcode() != Opcodes.INVOKESTATIC) {
						// The old owner must go into the descriptor before it is overwritten. For
						// example, virtual owner a/B with "(I)V" becomes "(La/B;I)V".
						newCall.desc = "(L" + newCall.owner + ";" + newCall.desc.substring(1);
					}
					newCall.setOpcode(Opcodes.INVOKESTATIC);
					newCall.owner = newOwner;
					newCall.name = newName;

					if (passInstance) {
						// The ALOAD 0 goes right before the call, so the instance is pushed last
						// and its type is added as the last parameter. For example, "(La/B;I)V" in
						// class c/D becomes "(La/B;Ic/D;)V" with the class type written as L...;.
						patchedMethod.instructions.insertBefore(callInsn, new VarInsnNode(Opcodes.ALOAD, 0));
						newCall.desc = callInsn.desc.replace(")", "L" + patchedClass.name + ";" + ")");
					}

					appliedCount += 1;
				}
			}
		}
	}

	@Override
	public final boolean isComplete() {
		// The count must match exactly, so finding more call sites than expected also leaves the
		// patch incomplete.
		return appliedCount == expectedCount;
	}

	@Override
	public final String toString() {
		return "dr " + targetHash + " " + appliedCount + " " + expectedCount;
	}
}
