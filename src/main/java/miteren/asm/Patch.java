package miteren.asm;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * One rewrite that the transformer applies to a class and then checks for completeness.
 */
interface Patch {
    /**
     * The method is null for patches registered on the class body.
     */
    void apply(ClassNode patchedClass, MethodNode patchedMethod);

    boolean isComplete();
}
