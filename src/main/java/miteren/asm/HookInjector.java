/*
 * Puts a guard at the very start of a method. The guard passes the receiver and every parameter to
 * a static boolean hook on miteren/Hooks. For methods that return a value, it also passes a
 * MutableObject held in a new local. When the hook returns true, the method returns at once, using
 * the value unboxed from that MutableObject if it has one. When the hook returns false, the guard
 * jumps past itself and the original body runs.
 */
package miteren.asm;

import miteren.ResourceCacheCleaner;

import java.util.List;
import java.util.Locale;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class HookInjector implements Patch {
	private final String hookName;

	private int appliedCount;

	HookInjector(final String hookName) {
		this.hookName = hookName;
	}

	@Override
	public final void apply(final ClassNode patchedClass, final MethodNode patchedMethod) {
		final int parameterIndexOffset;
		// For instance methods, slot 0 holds this, so parameters start at slot 1.
		final boolean staticMethod = (patchedMethod.access & Opcodes.ACC_STATIC) != 0;
		if (staticMethod) {
			parameterIndexOffset = 0;
		} else {
			parameterIndexOffset = 1;
		}

		String hookDesc = "(";
		if (!staticMethod) {
			hookDesc += "L" + patchedClass.name + ";";
		}
		// Example: an instance method of a/B with "(IJ)Ljava/lang/String;" gets the hook
		// descriptor "(La/B;IJLorg/apache/commons/lang3/mutable/MutableObject;)Z".
		hookDesc += patchedMethod.desc.substring(1, patchedMethod.desc.lastIndexOf(')'));
		final String returnType = patchedMethod.desc.substring(patchedMethod.desc.lastIndexOf(')') + 1);
		if (!returnType.equals("V")) {
			hookDesc += "Lorg/apache/commons/lang3/mutable/MutableObject;";
		}
		hookDesc += ")Z";

		final List parameters = ResourceCacheCleaner.getParameterTypes(patchedMethod.desc);
		int maxGrowth = 0;

		final InsnList injectInsns = new InsnList();
		if (!staticMethod) {
			injectInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));
			maxGrowth += 1;
		}
		int slot = parameterIndexOffset;
		for (int i = 0; i < parameters.size(); i++) {
			final String type = (String)parameters.get(i);
			final int opcode;
			// A descriptor longer than one character is an object or array type.
			if (type.length() > 1) {
				opcode = Opcodes.ALOAD;
			} else {
				switch (type.charAt(0)) {
					case 'I': case 'Z': case 'B': case 'C': case 'S':
						opcode = Opcodes.ILOAD;
						break;
					case 'J':
						opcode = Opcodes.LLOAD;
						break;
					case 'F':
						opcode = Opcodes.FLOAD;
						break;
					case 'D':
						opcode = Opcodes.DLOAD;
						break;
						default:
							throw new IllegalArgumentException(type);
				}
			}
			injectInsns.add(new VarInsnNode(opcode, slot));
			// long and double take two slots and two stack entries
			final int size = opcode == Opcodes.LLOAD || opcode == Opcodes.DLOAD ? 2 : 1;
			slot += size;
			maxGrowth += size;
		}

		if (!returnType.equals("V")) {
			// the hook receives a MutableObject that carries the replacement return value
			injectInsns.add(new TypeInsnNode(Opcodes.NEW, "org/apache/commons/lang3/mutable/MutableObject"));
			injectInsns.add(new InsnNode(Opcodes.DUP));
			injectInsns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "org/apache/commons/lang3/mutable/MutableObject", "<init>", "()V"));
			injectInsns.add(new InsnNode(Opcodes.DUP));
			injectInsns.add(new VarInsnNode(Opcodes.ASTORE, slot));
			ResourceCacheCleaner.shiftLocalVariables(patchedMethod.instructions, slot);
			maxGrowth += 2;
			patchedMethod.maxLocals += 1;
		}

		// The injected code runs on an empty stack at method entry. Its peak is all pushed
		// arguments plus two for the holder, which is 6 in the example.
		patchedMethod.maxStack = Math.max(patchedMethod.maxStack, maxGrowth);

		injectInsns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "miteren/Hooks", hookName, hookDesc));

		LabelNode labelOut;
		// The hook's boolean is zero when it returns false, and IFEQ then skips to labelOut, so
		// the original code runs.
		injectInsns.add(new JumpInsnNode(Opcodes.IFEQ, labelOut = new LabelNode()));
		if (!returnType.equals("V")) {
			injectInsns.add(new VarInsnNode(Opcodes.ALOAD, slot));
			injectInsns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "org/apache/commons/lang3/mutable/MutableObject", "getValue", "()Ljava/lang/Object;"));

			final String objClass;
			if (returnType.length() > 1) {
				objClass = returnType;
				// Object descriptors lose their L and ; to become an internal name, while array
				// descriptors are kept whole.
				injectInsns.add(new TypeInsnNode(Opcodes.CHECKCAST, objClass.startsWith("L") ? objClass.substring(1, objClass.length() - 1) : objClass));
			} else {
				String wrapperName;
				String primitiveName = null;
				switch (returnType.charAt(0)) {
					case 'I':
						wrapperName = "Integer";
						// Integer and Character unbox with intValue and charValue. The other
						// wrappers use their lower-cased name, such as Long giving longValue.
						primitiveName = "int";
						break;
					case 'Z':
						wrapperName = "Boolean";
						break;
					case 'J':
						wrapperName = "Long";
						break;
					case 'F':
						wrapperName = "Float";
						break;
					case 'D':
						wrapperName = "Double";
						break;
					case 'B':
						wrapperName = "Byte";
						break;
					case 'C':
						wrapperName = "Character";
						primitiveName = "char";
						break;
					case 'S':
						wrapperName = "Short";
						break;
						default:
							wrapperName = null;
				}
				if (primitiveName == null) {
					primitiveName = wrapperName.toLowerCase(Locale.ENGLISH);
				}
				injectInsns.add(new TypeInsnNode(Opcodes.CHECKCAST, objClass = "java/lang/" + wrapperName));
				injectInsns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, objClass, primitiveName + "Value", "()" + returnType));
			}
		}

		final int opcode;
		if (returnType.length() > 1) {
			opcode = Opcodes.ARETURN;
		} else {
			switch (returnType.charAt(0)) {
				case 'I': case 'Z': case 'B': case 'C': case 'S':
					opcode = Opcodes.IRETURN;
					break;
				case 'J':
					opcode = Opcodes.LRETURN;
					break;
				case 'F':
					opcode = Opcodes.FRETURN;
					break;
				case 'D':
					opcode = Opcodes.DRETURN;
					break;
				case 'V':
					opcode = Opcodes.RETURN;
					break;
					default:
						throw new IllegalArgumentException(returnType);
			}
		}
		injectInsns.add(new InsnNode(opcode));

		injectInsns.add(labelOut);

		// Inserting the list with no anchor puts it before the first existing instruction.
		patchedMethod.instructions.insert(injectInsns);

		appliedCount += 1;
	}

	@Override
	public final boolean isComplete() {
		// The method must have been guarded exactly once.
		return appliedCount == 1;
	}
}
