package miteren.util;

public final class StackInfo {
    /**
     * Where the hooked game method was called from: the frame after the first one outside the
     * miteren packages, as class.method(file:line).
     */
    public static String callerInfo() {
        final StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i + 1 < stack.length; i++) {
            if (!stack[i].getClassName().startsWith("miteren.")) {
                final StackTraceElement caller = stack[i + 1];
                return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
            }
        }
        return "unknown";
    }

    /**
     * How many sprites of one size a sub-packer with n of them per side holds.
     */
    public static int capacity(int n) {
        return n * n;
    }
}
