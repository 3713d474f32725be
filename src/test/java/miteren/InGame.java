package miteren;

import cpw.mods.fml.common.event.FMLInitializationEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import net.minecraft.launchwrapper.Launch;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method inside the stand-in game: through the stand-in Launch with the coremod, in
 * a fresh LaunchClassLoader, after the mod class got its FMLInitializationEvent as FML sends it.
 */
public class InGame extends BlockJUnit4ClassRunner {
    /**
     * System properties that the launch of a test method starts with, and whether ShadersMod is there.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface With {
        String[] value() default {};

        boolean shadersMod() default false;
    }

    public InGame(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                final With with = method.getAnnotation(With.class);
                launch(with != null && with.shadersMod() ? shadersModPresent() : null, true, method.getDeclaringClass(),
                    method.getName(), with == null ? new String[0] : with.value());
            }
        };
    }

    /**
     * Runs testClass.method() in a new launch with the given system properties set (to ""), and
     * with extraPath, when given, ahead of the class path. Returns what the game printed and logged.
     */
    static String launch(File extraPath, boolean initMod, Class<?> testClass, String method, String... properties) throws Throwable {
        final String classPath = System.getProperty("java.class.path");
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setProperty("fml.coreMods.load", "miteren.LoadingPlugin");
        for (String property : properties) {
            System.setProperty(property, "");
        }
        if (extraPath != null) {
            System.setProperty("java.class.path", extraPath + File.pathSeparator + classPath);
        }
        System.setOut(new PrintStream(log, true));
        try {
            Launch.main(new String[]{InGame.class.getName(), String.valueOf(initMod), testClass.getName(), method});
        } catch (Throwable e) {
            out.print(log);
            throw e;
        } finally {
            System.setOut(out);
            System.setProperty("java.class.path", classPath);
            for (String property : properties) {
                System.clearProperty(property);
            }
        }
        return log.toString();
    }

    /**
     * Inside the launch: sends the mod its initialisation when asked, then runs the test method.
     */
    public static void main(String[] args) throws Throwable {
        if (Boolean.parseBoolean(args[0])) {
            new MiteRenMod().init(new FMLInitializationEvent());
        }
        final Class<?> testClass = Class.forName(args[1]);
        try {
            testClass.getMethod(args[2]).invoke(testClass.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * What the game logs while the action runs.
     */
    static String logOf(Runnable action) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    /**
     * A class-path folder holding the given class file.
     */
    static File folderWith(String internalName, byte[] bytes) throws IOException {
        final File folder = new File("target/launch-" + internalName.replace('/', '-'));
        final File file = new File(folder, internalName + ".class");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return folder;
    }

    /**
     * A class-path folder in which ShadersMod's tweaker class can be found.
     */
    static File shadersModPresent() throws IOException {
        final ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "shadersmodcore/loading/SMCTweaker", null, "java/lang/Object", null);
        writer.visitEnd();
        return folderWith("shadersmodcore/loading/SMCTweaker", writer.toByteArray());
    }
}
