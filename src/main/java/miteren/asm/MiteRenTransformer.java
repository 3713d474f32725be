/*
 * Registers bytecode patches keyed by salted digests of class and method names, then applies them
 * while classes load. The constructor fills the static transformsByClass map, which maps a class
 * digest to a map of method key to a list of Patch. The method key is a method-name digest,
 * ALL_METHODS, or null for class-level patches. transform parses a matching class into a tree,
 * runs the class-level, all-method and per-method patches, and checks that every patch registered
 * for that class reports complete. It then logs a summary and writes the class back.
 */
package miteren.asm;

import miteren.LoadingPlugin;
import miteren.ResourceCacheCleaner;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.CheckClassAdapter;

public final class MiteRenTransformer implements IClassTransformer {
    /**
     * Presence alone enables it, even with an empty value; an incomplete patch is then logged
     * instead of thrown.
     */
    private static final boolean permissive = System.getProperty("miteren.asm.permissive") != null;
    private static final boolean verify = System.getProperty("miteren.asm.verify") != null;
    /**
     * Filled lazily on the first digestName call and reused afterwards.
     */
    private static byte[] digestSalt = null;
    /**
     * The method key whose patches run on every method of the class.
     */
    private static final String ALL_METHODS = "T[b)X_$0)cb+16]Ac3bBS^b/(_<,7]c7cU@#;Xc2W][";
    private static final Map transformsByClass = new HashMap();

    /**
     * Every upper-case constant here is a digestName result that is compared against hashed class
     * or method names; the single-letter locals are hook method names on miteren/Hooks.
     */
    public MiteRenTransformer() {
        final String OWNER_ABCD = ")GbMN6GQ/cWD7`4P<CG=_^bGccb/V^b<GYb#,'C3Qc'";
        final String OWNER_AE = "N(c?]]0WcJb5;^cJS]H/+_[-?]c))bS95b,B=9@S[S?";
        final String OWNER_DNO = "#^S-[caH;_aX.*b@+Fb/)Dc,E'G-C5b:([/K4*b'7bK";
        final String OWNER_E = "QcC%>^/$&Ibc>ccC8Sb3S^<XP]c=*3cbS:b7#D?$^_'";
        final String ETH = "K_b9^*?F<]/#=bcJ0`b<Q_+O.5[)Q]bYW`b_$X0,KaC";
        final String TGT_A = "9aX,W`cc`bL3D6](Z]bRRHc#-b[OZa?,WEc`Y]c9XW3";
        final String TC = ".4c>]ZO>_HbJ*[cMWGcUF]cPX#7::Ta*GJb4OaaTbYC";
        final String TCX = "T[]GPIb67`P?E(c&'9S_V&bSQc/=@ac<?:c^3`c9MT3";
        final String RW = "@JaX77Xc#cc(R[4C*_`)OXb#[c'ESCcY_[c[VGcc:a7";
        final String RB = "_#b/)XcT&ZXL=bc1D9Hc_bc;`acG8b(<(ac<,c3]^b`";
        final String LG = "+]c@#:c'F53'7YbU9`c%B(cK0'<A0^c`B[c`=_b*2)[";
        final String MT = "^I]bS^b6*b7:Hb3KE[b3'GcPE^cO%[LHZ(4DK)bJ.]7";
        final String ATG = "RTc%?[+N=Va$R[K#BcbZ@'(65[b-KVSccbbF*cbc8%S";
        final String MU = "N`XF;`cIWJc(N[c>?T<8=Jb:B_PNW6+L`Tca=^WKa97";
        final String MU_M = "S[G.IIc7OXS*-cT2/_8_5Zb&J[,&*]H*Ab@Q,b#HYa?";
        final String CDI = "6*3D'b]QZ^b#O[#ZG^'VX[cG_bb@*_/CG:bL>4b96Z`";
        final String CDI_M = "?[(#59;O._3%<[#&VcDb#]`9E`bEB[cV-ac6?7]J&E[";
        final String GH = "I)c]X^b*F^c91'c??IcDB]8:%)W&08'B^_c45^bK_SS";
        final String GH_M = ",`(.:]b?@(P^,_#CRD(Db]bKVb7A6]4+Y]cBM#+%>_?";
        final String EB = "MJ#1Ea4'?bb;Dbb^T^T0)ZKY;ccO>aX>P]b'-77V[]+";
        final String EB_M = "GDTQLVbL#DbZD_bY'(cK@DSPT[b#:&c%(Jc/J4cH87S";
        final String CLASS_PATCH_OWNER = "]%P@TcD/#bcTc$bC*a;)R9cA#ac<Jb]ED6b8CE`H2a[";
        final String Q6B = "/c/%SUba'ac:T#3*?8PW*6[:BY+L5TbWUIc2*`+>c%S";
        final String OWNER_F = "P^(bX6(15(c-=%H8`bH&HYO>]a$R<abH#bbX-%0&7_C";
        final String PT = "OYS7DUbJ4]bW3[cXPIc6;bc+:TTLY_#,DT`8#Fc#LFW";
        final String UH = ")Gc#;`O3V&+bNc@S]Y,F+Gc_UXK4/`'2HabS_b$O7``";
        final String LM = "PYc-:^/WX_c0D#c#&[`OT%cW>6b0J]WJEb@68]`'ZW;";
        final String SM = "2cb..([J0*TG.6b-*_$_;^c_-bcOBFc=6_bAb_b[-_3";
        final String COL = "W:;'>_bED`b2]'b1KDb<R`S:>][055aM@X]5>bb5Z`;";
        final String FLD = "W5cCZGc8<Y,2RXG1G5<1IaLF'bc%D4[K&]cV#]caW%O";
        final String WP = "JTbVR$b,2^X1%Db%(Uc%0Tc20Fba**b=N7c.0WL=<F3";
        final String a = "recalculateSkylight";
        final String b = "recheckGaps";
        final String c = "updateHeightValue";
        final String d = "updateLight";
        final String e = "createLongHashMap";
        final String f = "newUUID";
        final String g = "stitch";
        final String h = "updateAnimations";
        final String i = "uploadTextureData";
        final String j = "updateDynamicTexture";
        final String k = "deleteTexture";
        final String l = "setTextureEntry";
        final String m = "addSpriteToStitcher";
        final String n = "removeAllSafely";
        final String o = "updateTileEntityList";
        // For redirects, the final number is how many call sites must be rewritten across all
        // methods the patch sees.
        addRedirect(OWNER_ABCD, ALL_METHODS, TGT_A, a, 1);
        addRedirect(OWNER_AE, ALL_METHODS, TGT_A, a, 1);
        addRedirect(OWNER_ABCD, ALL_METHODS, TC, d, 9);
        addRedirect(OWNER_DNO, ALL_METHODS, TC, d, 2);
        addRedirect(OWNER_ABCD, ALL_METHODS, RW, b, 1);
        addRedirect(OWNER_ABCD, ALL_METHODS, RB, c, 2);
        addRenamePatch(OWNER_AE, PT, Q6B, e);
        addRenamePatch(OWNER_E, PT, Q6B, e);
        addRedirect(MT, PT, UH, f, 1);
        addRedirect(OWNER_F, PT, UH, f, 1);
        // These patches are only registered when the shaders mod is absent, so in that case they
        // are neither applied nor checked.
        if (!LoadingPlugin.isShadersModPresent()) {
            addRedirectWithThis(MU, ALL_METHODS, LM, g, 1, true);
            addRedirect(MU, ALL_METHODS, SM, h, 1);
            addRedirect(MU, ALL_METHODS, COL, m, 3);
            addHookPatch(CDI, CDI_M, i);
            addHookPatch(GH, GH_M, j);
            addHookPatch(EB, EB_M, k);
            addHookPatch(MU, MU_M, l);
            addTransform(CLASS_PATCH_OWNER, null, new FinalModifierRemover(WP));
        }
        addRedirect(OWNER_DNO, TCX, LG, n, 2);
        // The field and interface-call nodes carry null descriptors and are handed to
        // CompositePatch together with a FinalModifierRemover for the same field key.
        addTransform(OWNER_DNO, TCX, new CompositePatch(o, new FieldInsnNode(Opcodes.GETFIELD, OWNER_DNO, FLD, null), new MethodInsnNode(Opcodes.INVOKEINTERFACE, ETH, ATG, null), new FinalModifierRemover(FLD)));
    }

    @Override
    public final byte[] transform(String name, String transformedName, byte[] data) {
        // No bytes means no class to patch, and null is passed on unchanged.
        if (data == null) {
            return null;
        }
        final String digest = digestName(transformedName);
        final Map patchesByMethod = transformsFor(digest);
        if (patchesByMethod == null) {
            // Classes with no registered patches are returned as the same array without being
            // parsed.
            return data;
        }
        final ClassReader reader = new ClassReader(data);
        final ClassNode classNode = new ClassNode();
        // Flags 0 keep debug information and frames in the tree.
        reader.accept(classNode, 0);
        List patches;
        List methodPatches;
        Patch patch;
        String key;
        ClassWriter writer;

        // ---- class body patches ---- //
        if ((patches = (List) patchesByMethod.get(null)) != null) {
            for (final Iterator i = patches.iterator(); i.hasNext(); ) {
                ((Patch) i.next()).apply(classNode, null);
            }
        }

        // ---- method body patches ---- //
        patches = (List) patchesByMethod.get(ALL_METHODS);
        for (final Iterator i = classNode.methods.iterator(); i.hasNext(); ) {
            final MethodNode methodNode = (MethodNode) i.next();
            if (patches != null) {
                for (final Iterator j = patches.iterator(); j.hasNext(); ) {
                    ((Patch) j.next()).apply(classNode, methodNode);
                }
            }
            // The lookup key is the digest of whatever mapMethodName returns for this class's own
            // name and the method.
            key = digestName(ResourceCacheCleaner.mapMethodName(classNode.name, methodNode.name, methodNode.desc));
            if ((methodPatches = (List) patchesByMethod.get(key)) != null) {
                for (final Iterator j = methodPatches.iterator(); j.hasNext(); ) {
                    ((Patch) j.next()).apply(classNode, methodNode);
                }
            }
        }

        // ---- verify results ---- //
        for (final Iterator iEntry = patchesByMethod.entrySet().iterator(); iEntry.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) iEntry.next();
            patches = (List) entry.getValue();
            for (final Iterator i = patches.iterator(); i.hasNext(); ) {
                if (!(patch = (Patch) i.next()).isComplete()) {
                    // The message carries only digest keys and the patch's own toString.
                    key = "asm error " + transformedName + " " + entry.getKey() + " " + patch;
                    if (permissive) {
                        LoadingPlugin.logger.error(key);
                    } else {
                        throw new RuntimeException(key);
                    }
                }
            }
        }

        logApplied();
        // With flags 0, max stack, max locals and frames are written as the tree holds them, not
        // recomputed.
        writer = new ClassWriter(0);
        if (verify) {
            // The adapter checks each visited element and forwards it to the writer, so both paths
            // produce the same bytes when the checks pass.
            final CheckClassAdapter verifier = new CheckClassAdapter(writer);
            classNode.accept(verifier);
        } else {
            classNode.accept(writer);
        }
        return writer.toByteArray();
    }

    private void addRedirect(final String digestUp, final String digestDown, final String digestNew, final String newName, final int expectedCount) {
        addRedirectWithThis(digestUp, digestDown, digestNew, newName, expectedCount, false);
    }

    private static void addRedirectWithThis(final String digestUp, final String digestDown, final String digestNew, final String newName, final int expectedCount, final boolean passThisArg) {
        addTransform(digestUp, digestDown, new InvokeRedirect(digestNew, newName, expectedCount, passThisArg));
    }

    private static void addRenamePatch(final String digestUp, final String digestDown, final String digestNew, final String newName) {
        addTransform(digestUp, digestDown, new ConstructorRedirect(digestNew, newName));
    }

    private static void addHookPatch(final String digestUp, final String digestDown, final String hookName) {
        addTransform(digestUp, digestDown, new HookInjector(hookName));
    }

    /**
     * Inner maps and lists are created on first use, and patches are appended, so repeated
     * registrations under the same keys all run in order.
     */
    private static void addTransform(final String digestUp, final String digestDown, final Patch patch) {
        Map patchesByMethod = transformsFor(digestUp);
        if (patchesByMethod == null) {
            patchesByMethod = new HashMap();
            transformsByClass.put(digestUp, patchesByMethod);
        }
        List patches = (List) patchesByMethod.get(digestDown);
        if (patches == null) {
            patches = new ArrayList();
            patchesByMethod.put(digestDown, patches);
        }
        patches.add(patch);
    }

    private static Map transformsFor(final String digestUp) {
        return (Map) transformsByClass.get(digestUp);
    }

    /**
     * The salt is hashed first and then the name, both using the platform default charset, and the
     * result is turned into printable text by encodeSixBit.
     */
    static String digestName(final String up) {
        MessageDigest md;
        byte[] digest;
        try {
            if (digestSalt == null) {
                digestSalt = "1F+5J'c%<a`C#Eb#&7b50$bB9#WI%)c>*`3I&*bJ=^;".getBytes();
            }
            md = MessageDigest.getInstance(new String(new byte[]{83, 72, 65, 45, 50, 53, 54}));
            md.reset();
            md.update(digestSalt);
            digest = md.digest(up.getBytes());
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return encodeSixBit(digest);
    }


    // ========== utility ========== //
    private static String encodeSixBit(final byte[] digest) {
        int bits = 0;
        int b = 0;
        int i = 0;
        final StringBuilder p = new StringBuilder();
        for (final int len = digest.length; i < len; i++) {
            bits = (bits << 8) | digest[i];
            b += 8;
            while (b >= 6) {
                p.append(sixBitChar((bits >>> (b - 6)) & 63));
                b -= 6;
            }
        }
        if (b > 0) {
            p.append(sixBitChar((bits << (6 - b)) & 63));
        }
        return p.toString();
    }

    private static char sixBitChar(final int c) {
        // Codes 0 to 56 map to characters 35 to 91, and 57 to 63 map to 93 to 99, so character 92,
        // the backslash, is never produced.
        if (c < 57) {
            return (char) (35 + c);
        }
        return (char) (36 + c);
    }

    /**
     * Counts every registered class, not only the one just transformed, and logs how many have
     * their checked patches complete.
     */
    private static void logApplied() {
        int count = 0;
        int applied = 0;
        for (final Iterator i = transformsByClass.values().iterator(); i.hasNext(); ) {
            count++;
            final Map patchesByMethod = (Map) i.next();
            boolean allComplete = true;
            for (final Iterator j = patchesByMethod.values().iterator(); j.hasNext(); ) {
                final List methodPatches = (List) j.next();
                // only the first patch of each list is checked
                for (final Iterator k = methodPatches.iterator(); k.hasNext(); ) {
                    final Patch patch = (Patch) k.next();
                    if (!patch.isComplete()) {
                        allComplete = false;
                        break;
                    }
                    break;
                }
            }
            if (allComplete) {
                applied++;
            }
        }
        LoadingPlugin.logger.info("{} / {} applied", new Object[]{applied, count});
    }
}
