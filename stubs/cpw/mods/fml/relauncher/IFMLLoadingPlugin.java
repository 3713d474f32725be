// Stand-in for FML's IFMLLoadingPlugin: the coremod entry that Launch constructs.
package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();

    String getModContainerClass();

    String getSetupClass();

    void injectData(Map<String, Object> data);

    String getAccessTransformerClass();

    /** Packages whose classes the LaunchClassLoader passes through no transformer. */
    @Retention(RetentionPolicy.RUNTIME)
    @interface TransformerExclusions {
        String[] value() default "";
    }
}
