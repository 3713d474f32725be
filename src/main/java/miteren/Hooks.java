/*
 * Static methods that act on the game objects passed to them. The light methods recompute sky
 * light for a chunk or a column through a LightCache built for that chunk or position.
 * recalculateSkylight and recheckGaps invoke the Chunk Method and Field handles stored by the
 * ResourceCacheCleaner constructor, so it must run first. createLongHashMap hands out
 * CachedLongHashMap, and the texture methods forward to AtlasTextureUploader. updateTileEntityList
 * moves entities from a reflected world list into field_147482_g, resolving that field on first
 * use and keeping it in a static.
 */
package miteren;

import miteren.util.LightCache;
import miteren.util.TileEntityList;
import miteren.util.Utils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.LongHashMap;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.commons.lang3.mutable.MutableObject;

@SuppressWarnings("unchecked")
public class Hooks {

    /**
     * Sets both flags, then relights only when field_76576_e of the world provider is false and
     * the area around the chunk is loaded. In that branch field_150814_l ends true only if every
     * column passed and the neighbours were relit.
     */
    public static void recalculateSkylight(Chunk chunk) {
        chunk.field_76646_k = true;
        chunk.field_150814_l = true;
        if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
            LightCache lightCache;
            // The bounds are block coordinates one past the chunk's own range, up to y 63, so the
            // eight chunks around it are checked. For example, field_76635_g = 2 gives x from
            // (2 << 4) - 1 = 31 to (2 << 4) + 16 = 48.
            if ((lightCache = LightCache.forChunk(chunk)).checkChunksExist((chunk.field_76635_g << 4) - 1, 0, (chunk.field_76647_h << 4) - 1, (chunk.field_76635_g << 4) + 16, 63, (chunk.field_76647_h << 4) + 16)) {
                for (int x = 0; x < 16; ++x) {
                    for (int z = 0; z < 16; ++z) {
                        // k starts 15 above the value func_76625_h returns; with 48 the walk
                        // begins at 63.
                        int j = chunk.func_76625_h();

                        boolean foundOpaque = false;
                        boolean reachedSolid = false;
                        boolean valid;
                        int k = j + 16 - 1;

                        // walk down the column; air below the first opaque block must relight successfully
                        for (;;) {
                            // Above y 63 every block is visited. From 63 down, the walk goes on
                            // only until a value of 255 is met below 63, and then the rest of the
                            // column goes to the second loop, as it also does once k reaches 0.
                            if (k > 63 || (k > 0 && !reachedSolid)) {
                                int l = chunk.func_150808_b(x, k, z);

                                if (l == 255 && k < 63) {
                                    reachedSolid = true;
                                }
                                if (!foundOpaque && l > 0) {
                                    foundOpaque = true;
                                } else if (foundOpaque && l == 0 && !lightCache.updateLight((chunk.field_76635_g << 4) + x, k, (chunk.field_76647_h << 4) + z)) {
                                    valid = false;
                                    break;
                                }
                                --k;
                            } else {
                                // relight every light-emitting block left below
                                for (; k > 0; --k) {
                                    if (chunk.func_150810_a(x, k, z).func_149750_m() > 0) {
                                        lightCache.updateLight((chunk.field_76635_g << 4) + x, k, (chunk.field_76647_h << 4) + z);
                                    }
                                }
                                valid = true;
                                break;
                            }
                        }

                        // Once false, field_150814_l stays false for the rest of the call, so the
                        // neighbour relight below is skipped.
                        if (!valid) {
                            chunk.field_150814_l = false;
                            break;
                        }
                    }
                }
                // Any failure from relightMethod, including a NullPointerException when the
                // ResourceCacheCleaner constructor has not yet set it, is wrapped in
                // RuntimeException.
                if (chunk.field_150814_l) {
                    try {
                        Chunk neighbor = lightCache.getChunk(chunk.field_76635_g - 1, chunk.field_76647_h);
                        ResourceCacheCleaner.relightMethod.invoke(neighbor, 3);
                        neighbor = lightCache.getChunk(chunk.field_76635_g + 1, chunk.field_76647_h);
                        ResourceCacheCleaner.relightMethod.invoke(neighbor, 1);
                        neighbor = lightCache.getChunk(chunk.field_76635_g, chunk.field_76647_h - 1);
                        ResourceCacheCleaner.relightMethod.invoke(neighbor, 0);
                        neighbor = lightCache.getChunk(chunk.field_76635_g, chunk.field_76647_h + 1);
                        ResourceCacheCleaner.relightMethod.invoke(neighbor, 2);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                chunk.field_150814_l = false;
            }
        }
    }

    /**
     * Relights flagged columns only when func_72873_a finds the area within 16 of the chunk centre
     * loaded; otherwise the flags and gapLightingField are left as they are. The profiler section
     * opened here is closed on both exits.
     */
    public static void recheckGaps(Chunk chunk, boolean oneColumnOnly) {
        LightCache lightCache = null;
        chunk.field_76637_e.field_72984_F.func_76320_a("recheckGaps");

        if (chunk.field_76637_e.func_72873_a((chunk.field_76635_g << 4) + 8, 0, (chunk.field_76647_h << 4) + 8, 16)) {
            for (int x = 0; x < 16; ++x) {
                for (int z = 0; z < 16; ++z) {
                    // field_76639_c is indexed x + z * 16, so x 3 and z 2 read entry 35. The
                    // LightCache is built only once a flagged column is found.
                    if (chunk.field_76639_c[x + (z << 4)]) {
                        if (lightCache == null) {
                            lightCache = LightCache.forChunk(chunk);
                        }
                        chunk.field_76639_c[x + (z << 4)] = false;
                        int k1 = chunk.func_76611_b(x, z);
                        int j1 = x + (chunk.field_76635_g << 4);
                        int k = z + (chunk.field_76647_h << 4);
                        // l becomes the lowest getChunkHeightMapMinimum of the four horizontal
                        // neighbours and is the level from which this column is relit. Each
                        // neighbour is then relit against this column's own func_76611_b value k1.
                        int l = lightCache.getChunkHeightMapMinimum(j1 - 1, k);
                        int i1 = lightCache.getChunkHeightMapMinimum(j1 + 1, k);
                        int j = lightCache.getChunkHeightMapMinimum(j1, k - 1);
                        int k2 = lightCache.getChunkHeightMapMinimum(j1, k + 1);

                        if (i1 < l) {
                            l = i1;
                        }

                        if (j < l) {
                            l = j;
                        }

                        if (k2 < l) {
                            l = k2;
                        }

                        ResourceCacheCleaner.propagateSkylight(chunk, lightCache, j1, k, l);
                        ResourceCacheCleaner.propagateSkylight(chunk, lightCache, j1 - 1, k, k1);
                        ResourceCacheCleaner.propagateSkylight(chunk, lightCache, j1 + 1, k, k1);
                        ResourceCacheCleaner.propagateSkylight(chunk, lightCache, j1, k - 1, k1);
                        ResourceCacheCleaner.propagateSkylight(chunk, lightCache, j1, k + 1, k1);

                        // With oneColumnOnly set, at most one flagged column is handled per call,
                        // and gapLightingField is left unchanged.
                        if (oneColumnOnly) {
                            chunk.field_76637_e.field_72984_F.func_76319_b();
                            return;
                        }
                    }
                }
            }

            try {
                ResourceCacheCleaner.gapLightingField.setBoolean(chunk, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        chunk.field_76637_e.field_72984_F.func_76319_b();
    }

    /**
     * Recomputes the stored height for one column after a block at y changed. The new height k1
     * starts at the larger of y and the stored value and drops while the block beneath has a
     * func_150808_b value of 0; nothing happens when it ends where it started.
     */
    public static void updateHeightValue(Chunk chunk, int x, int y, int z) {
        int j1 = chunk.field_76634_f[z << 4 | x] & 255;
        int k1 = j1;

        if (y > j1) {
            k1 = y;
        }

        // Example: stored 64, y 70, blocks at 69 down to 66 with value 0 and a nonzero block at 65
        // give k1 = 66.
        while (k1 > 0 && chunk.func_150808_b(x, k1 - 1, z) == 0) {
            --k1;
        }

        if (k1 != j1) {
            chunk.field_76637_e.func_72975_g(x + (chunk.field_76635_g << 4), z + (chunk.field_76647_h << 4), k1, j1);
            chunk.field_76634_f[z << 4 | x] = k1;
            int j = (chunk.field_76635_g << 4) + x;
            int k = (chunk.field_76647_h << 4) + z;

            if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
                ExtendedBlockStorage extendedblockstorage;
                int l;

                // When the height drops, levels k1 to j1 - 1 get 15 through func_76657_c; when it
                // rises they get 0. Null sections are skipped. l >> 4 picks the section and l & 15
                // the level within it, so l 37 is level 5 of section 2.
                if (k1 < j1) {
                    for (l = k1; l < j1; ++l) {
                        if ((extendedblockstorage = chunk.func_76587_i()[l >> 4]) != null) {
                            extendedblockstorage.func_76657_c(x, l & 15, z, 15);
                            chunk.field_76637_e.func_147479_m((chunk.field_76635_g << 4) + x, l, (chunk.field_76647_h << 4) + z);
                        }
                    }
                } else {
                    for (l = j1; l < k1; ++l) {
                        if ((extendedblockstorage = chunk.func_76587_i()[l >> 4]) != null) {
                            extendedblockstorage.func_76657_c(x, l & 15, z, 0);
                            chunk.field_76637_e.func_147479_m((chunk.field_76635_g << 4) + x, l, (chunk.field_76647_h << 4) + z);
                        }
                    }
                }

                // Below the new height the value fades from 15, losing func_150808_b per block but
                // at least 1, and is clamped at 0: values 0, 0, 3 below give 14, 13, 10. The loop
                // stops at 0 or at the bottom and consumes k1.
                l = 15;

                while (k1 > 0 && l > 0) {
                    --k1;
                    int i2 = chunk.func_150808_b(x, k1, z);
                    if (i2 == 0) {
                        i2 = 1;
                    }
                    l -= i2;

                    if (l < 0) {
                        l = 0;
                    }

                    if ((extendedblockstorage = chunk.func_76587_i()[k1 >> 4]) != null) {
                        extendedblockstorage.func_76657_c(x, k1 & 15, z, l);
                    }
                }
            }

            // k1 was used up by the loop above, so the new height is read back from the array; i1
            // and j2 become the lower and higher of the old and new heights.
            int l1 = chunk.field_76634_f[z << 4 | x];
            int i1 = j1;
            int j2 = l1;

            if (l1 < j1) {
                j2 = j1;
                i1 = l1;
            }

            // field_82912_p is only ever lowered here, to the smallest height stored through this
            // method.
            if (l1 < chunk.field_82912_p) {
                chunk.field_82912_p = l1;
            }

            if (!chunk.field_76637_e.field_73011_w.field_76576_e) {
                LightCache lightCache = LightCache.forChunk(chunk);

                // Sky light is filled between the two heights for the four neighbouring columns
                // and the column itself; fillSkylight does nothing when the range is empty or the
                // area is not loaded.
                ResourceCacheCleaner.fillSkylight(chunk, lightCache, j - 1, k, i1, j2);
                ResourceCacheCleaner.fillSkylight(chunk, lightCache, j + 1, k, i1, j2);
                ResourceCacheCleaner.fillSkylight(chunk, lightCache, j, k - 1, i1, j2);
                ResourceCacheCleaner.fillSkylight(chunk, lightCache, j, k + 1, i1, j2);
                ResourceCacheCleaner.fillSkylight(chunk, lightCache, j, k, i1, j2);
            }

            chunk.field_76643_l = true;
        }
    }

    public static boolean updateLight(World world, int x, int y, int z) {
        return LightCache.forPosition(world, x, z).updateLight(x, y, z);
    }

    public static LongHashMap createLongHashMap() {
        return new CachedLongHashMap();
    }
    
    public static UUID newUUID() {
        return Utils.createUUID();
    }

    public static void stitch(Stitcher stitcher, TextureMap textureMap) {
        AtlasTextureUploader.onStitched(stitcher, textureMap);
    }

    public static void updateAnimations(TextureMap textureMap) {
        AtlasTextureUploader.updateAnimatedSprites(textureMap);
    }

    public static boolean uploadTextureData(int[][] data, int width, int height, int x, int y, boolean flag, boolean flag1) {
        return AtlasTextureUploader.uploadTextureData(data, width, height, x, y, flag, flag1);
    }

    /**
     * updateDynamicTexture, deleteTexture and setTextureEntry each return false after handing the
     * object to AtlasTextureUploader; setTextureEntry uses neither textureMap nor result.
     */
    public static boolean updateDynamicTexture(DynamicTexture dyntex) {
        AtlasTextureUploader.allocateDynamicTexture(dyntex);
        return false;
    }

    public static boolean deleteTexture(AbstractTexture tex) {
        AtlasTextureUploader.deleteTexture(tex);
        return false;
    }

    public static boolean setTextureEntry(TextureMap textureMap, String name, TextureAtlasSprite sprite, MutableObject result) {
        AtlasTextureUploader.setSpriteName(name, sprite);
        return false;
    }

    /**
     * The sprite is registered with AtlasTextureUploader before the stitcher receives it.
     */
    public static void addSpriteToStitcher(Stitcher stitcher, TextureAtlasSprite sprite) {
        AtlasTextureUploader.addSprite(sprite);
        stitcher.func_110934_a(sprite);
    }
    
    // large removals against a list are faster with a hashed lookup collection
    public static boolean removeAllSafely(List list, Collection iter) {
        // list.removeAll calls contains on iter once per list element, and copying iter into a
        // HashSet makes each such check a hash lookup. The copy is made only for lists over 100
        // entries with more than 5 to remove.
        if (list.size() > 100 && iter.size() > 5)
            iter = new HashSet(iter);

        return list.removeAll(iter);
    }
    
    private static Field tileEntityListField;
    
    /**
     * Needs tileEntityListField, which updateTileEntityList resolves before the first call here;
     * reflection errors are rethrown unchecked.
     */
    private static TileEntityList getTileEntityList(World world) {
        try
        {
            return (TileEntityList)tileEntityListField.get(world);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Merges the list held in the reflected field into field_147482_g and then empties it. array
     * is checked only for emptiness, and its entries are never read.
     */
    public static void updateTileEntityList(World world, List array)
    {
        if (array.isEmpty()) {
            return;
        }
        
        // On the first call for a world, both lists are replaced by new TileEntityList instances
        // built from the old ones, so the iterating flags below can be set. The field is found
        // under either of two names once and reused for every world.
        if (!(world.field_147482_g instanceof TileEntityList))
        {
            world.field_147482_g = new TileEntityList(world.field_147482_g);
            
            if (tileEntityListField == null) {
                try {
                    try {
                        tileEntityListField = World.class.getDeclaredField("field_147484_a");
                    } catch (NoSuchFieldException e) {
                        tileEntityListField = World.class.getDeclaredField("addedTileEntityList");
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                tileEntityListField.setAccessible(true);
            }
            
            List existing;

            try {
                existing = (List)tileEntityListField.get(world);
                tileEntityListField.set(world, new TileEntityList(existing));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        TileEntityList added = getTileEntityList(world);
        
        added.iterating = true;
        
        Collection newAdded;
        
        // With more than 3 entries a HashSet copy is made, which also drops duplicates, and the
        // removals below change only the copy. With 3 or fewer, newAdded is the added list itself
        // and is changed in place.
        if (added.size() > 3) {
            newAdded = new HashSet(added);
        } else {
            newAdded = added;
        }
        
        added.iterating = false;
        
        ((TileEntityList) world.field_147482_g).iterating = true;
        
        // Every entity already in field_147482_g is dropped from newAdded, so only new ones are
        // added below.
        for (Iterator<TileEntity> iter = world.field_147482_g.iterator(); iter.hasNext(); ) {
            newAdded.remove(iter.next());
        }
        
        ((TileEntityList) world.field_147482_g).iterating = false;
        added.iterating = true;
        
        for (Iterator<TileEntity> iter = newAdded.iterator(); iter.hasNext(); ) {
            TileEntity tileEntity = iter.next();
            // Entities for which func_145837_r returns true are not added; instead, the loaded
            // chunk holding them, if any, gets removeInvalidTileEntity at local coordinates. x =
            // -17 gives chunk -2 and local x 15, since the shift and the mask round toward
            // negative infinity.
            if (!tileEntity.func_145837_r()) {
                world.field_147482_g.add(tileEntity);
            } else {
                Chunk chunk;
                if ((chunk = Utils.getLoadedChunk(world, tileEntity.field_145851_c >> 4, tileEntity.field_145849_e >> 4)) != null)
                    chunk.removeInvalidTileEntity(tileEntity.field_145851_c & 15, tileEntity.field_145848_d, tileEntity.field_145849_e & 15);
            }
        }
        
        added.iterating = false;
        added.clear();
    }
}
