package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Replaces a NEW and its invokespecial <init> for the matched type with a static call on
 * miteren/Hooks. That call receives the constructor arguments and returns the instance.
 */
final class ConstructorRedirect implements Patch {
	private final String targetType;
	private final String fallbackOwner;
	private final String hookName;
	private final int expectedCount;

	private int appliedCount;

	ConstructorRedirect(final String targetType, final String hookName) {
		this.targetType = targetType;
		this.fallbackOwner = null;
		this.hookName = hookName;
		this.expectedCount = 1;
	}

	@Override
	public final void apply(final ClassNode patchedClass, final MethodNode patchedMethod) {
		for (final ListIterator insnIter = patchedMethod.instructions.iterator(); insnIter.hasNext();) {
			final AbstractInsnNode insn;
			if ((insn = (AbstractInsnNode)insnIter.next()) instanceof TypeInsnNode) {
				final TypeInsnNode newInsn;

				final String unmappedOwner = (newInsn = (TypeInsnNode)insn).desc;
				final String mappedOwner = FMLDeobfuscatingRemapper.INSTANCE.map(unmappedOwner);
				// Only the mapped owner name, in dotted form, is compared.
				if (targetType.equals(MiteRenTransformer.digestName(mappedOwner.replace("/", ".")))) {
					{
						// After next(), previousIndex is the index of the NEW itself.
						final int newInsnIndex = insnIter.previousIndex();

						// find the matching constructor call
						AbstractInsnNode nextInsn;
						MethodInsnNode nodeToPatch;
						// Scans forward to the first <init> call on the same owner. If there is
						// none, the iterator throws.
						do {
							nextInsn = (AbstractInsnNode)insnIter.next();
						} while (nextInsn.getOpcode() != Opcodes.INVOKESPECIAL || !(nodeToPatch = (MethodInsnNode)nextInsn).owner.equals(newInsn.desc) || !nodeToPatch.name.equals("<init>"));

						nodeToPatch.setOpcode(Opcodes.INVOKESTATIC);
						nodeToPatch.owner = "miteren/Hooks";
						nodeToPatch.name = hookName;
						// The V return is replaced with the mapped type, so (I)V becomes (I)La/B;
						// for mapped owner a/B.
						nodeToPatch.desc = nodeToPatch.desc.substring(0, nodeToPatch.desc.length() - 1) + "L" + mappedOwner + ";";

						// remove the NEW instruction and the one following it
						// A fresh iterator starts at the NEW. The removal relies on the next
						// instruction being its DUP, and the hook's return value takes the place
						// of the duplicated reference.
						final ListIterator removalIterator = patchedMethod.instructions.iterator(newInsnIndex);
						removalIterator.next();
						removalIterator.remove();
						removalIterator.next();
						removalIterator.remove();
					}

					appliedCount += 1;
				}
			}
		}
	}

	@Override
	public final boolean isComplete() {
		// Exactly one construction site must be replaced.
		return appliedCount == expectedCount;
	}

	@Override
	public final String toString() {
		return "if " + targetType + " " + appliedCount + " " + expectedCount;
	}
}
