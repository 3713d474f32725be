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
						final int dupIndex = insnIter.previousIndex();

						// find the matching constructor call
						AbstractInsnNode nextInsn;
						MethodInsnNode nodeToPatch;
						// Scans forward to the first <init> call on the same owner. If there is
						// none, the iterator throws.
						do {
							nextInsn = (AbstractInsnNode)insnIter.next();
						} while (nextInsn.getOpcode() != Opcodes.INVOKESPECIAL || !(nodeToPatch = (MethodInsnNode)nextInsn).owner.equals(newInsn.desc) || !nodeToPatch.name.equals("<init>"));

						final String newOwner;
						final String newName;
						final String newDesc;
						newOwner = "miteren/Hooks";
						newName = hookName;
						// The V return is replaced with the mapped type, so (I)V becomes (I)La/B;
						// for mapped owner a/B.
						newDesc = nodeToPatch.desc.substring(0, nodeToPatch.desc.length() - 1) + "L" + mappedOwner + ";";
						nodeToPatch.setOpcode(Opcodes.INVOKESTATIC);
						nodeToPatch.owner = newOwner;
						nodeToPatch.name = newName;
						nodeToPatch.desc = newDesc;

						// remove the NEW instruction and the one following it
						final ListIterator pathologicalIterator;
						// A fresh iterator starts at the NEW. The removal relies on the next
						// instruction being its DUP, and the hook's return value takes the place
						// of the duplicated reference.
						pathologicalIterator = patchedMethod.instructions.iterator(dupIndex);
						pathologicalIterator.next();
						pathologicalIterator.remove();
						pathologicalIterator.next();
						pathologicalIterator.remove();
					}

					appliedCount += 1;
				}
			}
		}
	}

	@Override
	public final boolean isComplete() {
		// Exactly one construction site must be replaced.
		return appliedCount == 1;
	}

	@Override
	public final String toString() {
		return "if " + targetType + " " + appliedCount + " " + 1;
	}
}
