/*
 * Clears ACC_FINAL on the first field of the class whose remapped name digests to the configured
 * value. The method argument is not used. isComplete is true only when exactly one field has been
 * changed.
 */
package miteren.asm;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

final class FinalModifierRemover implements Patch {
	private final String fieldName;

	private int appliedCount;

	FinalModifierRemover(final String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public final void apply(final ClassNode patchedClass, final MethodNode patchedMethod) {
		for (final FieldNode field : (List<FieldNode>)patchedClass.fields) {
			if (MiteRenTransformer.digestName(FMLDeobfuscatingRemapper.INSTANCE.mapFieldName(patchedClass.name, field.name, field.desc)).equals(fieldName)) {
				field.access &= ~Opcodes.ACC_FINAL;

				appliedCount += 1;
				// Stopping at the first match means each call to apply changes at most one field.
				break;
			}
		}
	}

	@Override
	public final boolean isComplete() {
		return appliedCount == 1;
	}
}
