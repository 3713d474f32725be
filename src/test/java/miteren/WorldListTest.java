/*
 * Checks how World keeps its entity and tile entity lists, run inside the game through the InGame
 * runner. func_72939_s processes removals and merges pending tile entities into the main list, and
 * the tests compare the result with lists built by hand. One test fills the private pending list
 * directly and calls Hooks.updateTileEntityList. The last checks that only the first World cleared
 * the launch class loader's caches. field() reads private fields by reflection.
 */
package miteren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import miteren.util.TileEntityList;

import net.minecraft.entity.Entity;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraft.world.WorldProvider;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InGame.class)
public class WorldListTest {
    @Test
    public void updatingEntitiesRemovesTheUnloadedOnes() {
        final World world = new World(new WorldProvider());
        // 150 entities against 10 removed are hashed; 20 tile entities against 3 are not.
        final List<Entity> entities = new ArrayList<Entity>();
        final List<TileEntity> tileEntities = new ArrayList<TileEntity>();
        for (int i = 0; i < 150; i++) {
            entities.add(new Entity(world));
            world.func_72838_d(entities.get(i));
        }
        for (int i = 0; i < 20; i++) {
            tileEntities.add(new TileEntity());
            world.func_147455_a(i, 64, 0, tileEntities.get(i));
        }
        world.func_72939_s();
        final List<Entity> unloaded = new ArrayList<Entity>();
        // Steps of 15 pick indices 0, 15 through 135, ten entities in all.
        for (int i = 0; i < 150; i += 15) {
            unloaded.add(entities.get(i));
        }
        world.func_72847_b(unloaded);
        final List<TileEntity> removed = Arrays.asList(tileEntities.get(0), tileEntities.get(7), tileEntities.get(19));
        for (TileEntity tileEntity : removed) {
            world.func_147457_a(tileEntity);
        }
        world.func_72939_s();
        // Expected lists come from removing the same items from copies, and list equality also
        // checks that survivors keep their insertion order.
        entities.removeAll(unloaded);
        tileEntities.removeAll(removed);
        assertEquals(entities, world.field_72996_f);
        assertEquals(tileEntities, world.field_147482_g);
    }

    @Test
    public void pendingTileEntitiesAreMergedIntoTileEntityLists() throws Exception {
        final World world = new World(new WorldProvider());
        final TileEntity first = new TileEntity();
        final TileEntity second = new TileEntity();
        final TileEntity invalid = new TileEntity();
        world.func_147455_a(1, 64, 1, first);
        // x = -17 falls in chunk -2, since -17 / 16 rounded down is -2, at local x -17 + 32 = 15,
        // which the chunk lookup below asks for.
        world.func_147455_a(-17, 64, 2, second);
        world.func_147455_a(3, 64, 3, invalid);
        // The entity is invalidated after it was added but before the update, so the merge must
        // drop it from both the list and its chunk.
        invalid.func_145843_s();
        world.func_72939_s();
        assertTrue(world.field_147482_g instanceof TileEntityList);
        assertTrue(pending(world) instanceof TileEntityList);
        assertEquals(Arrays.asList(first, second), world.field_147482_g);
        assertTrue(pending(world).isEmpty());
        assertNull(world.func_72964_e(0, 0).func_150806_e(3, 64, 3));
        assertNotNull(world.func_72964_e(-2, 0).func_150806_e(15, 64, 2));
        final TileEntity later = new TileEntity();
        world.func_147455_a(4, 64, 4, later);
        world.func_72939_s();
        // A tile entity added after the first update is appended after those already in the list.
        assertEquals(Arrays.asList(first, second, later), world.field_147482_g);
        assertTrue(pending(world).isEmpty());
    }

    @Test
    public void mergingThreePendingOrFewerGivesTheSameListsAsMore() throws Exception {
        // Each group is one new tile entity, one invalid one and one already loaded.
        for (int groups = 1; groups <= 2; groups++) {
            final World world = new World(new WorldProvider());
            final List<TileEntity> loaded = new ArrayList<TileEntity>();
            for (int i = 0; i < groups; i++) {
                loaded.add(new TileEntity());
                world.func_147455_a(i, 64, 0, loaded.get(i));
            }
            world.func_72939_s();
            final List<TileEntity> expected = new ArrayList<TileEntity>(loaded);
            // Each func_147455_a call here adds to this pending list; the already loaded tile
            // entity is added by hand as a third entry.
            final List pending = pending(world);
            for (int i = 0; i < groups; i++) {
                final TileEntity fresh = new TileEntity();
                final TileEntity invalid = new TileEntity();
                world.func_147455_a(i, 64, 1, fresh);
                world.func_147455_a(i, 64, 2, invalid);
                invalid.func_145843_s();
                pending.add(loaded.get(i));
                expected.add(fresh);
            }
            assertEquals(3 * groups, pending.size());
            Hooks.updateTileEntityList(world, pending);
            // The size check shows the re-added loaded tile entity is not duplicated, and the set
            // check ignores order.
            assertEquals(expected.size(), world.field_147482_g.size());
            assertEquals(new HashSet<TileEntity>(expected), new HashSet<Object>(world.field_147482_g));
            assertTrue(pending.isEmpty());
            for (int i = 0; i < groups; i++) {
                // All positions have x below 16, so the invalidated ones would sit in chunk 0,0.
                assertNull(world.func_72964_e(0, 0).func_150806_e(i, 64, 2));
            }
        }
    }

    @Test
    public void theFirstWorldLoadClearsTheClassLoaderCaches() throws Exception {
        final Map resourceCache = (Map) field(Launch.classLoader, "resourceCache");
        final Map packageManifests = (Map) field(Launch.classLoader, "packageManifests");
        assertFalse(resourceCache.isEmpty());
        // The first World clears both caches; later loads refill resourceCache and a second World
        // leaves it filled.
        new World(new WorldProvider());
        assertTrue(resourceCache.isEmpty() && packageManifests.isEmpty());
        Class.forName("net.minecraft.entity.ai.attributes.AttributeModifier");
        assertFalse(resourceCache.isEmpty());
        new World(new WorldProvider());
        assertFalse(resourceCache.isEmpty());
    }

    private static List pending(World world) throws Exception {
        return (List) field(world, "field_147484_a");
    }

    private static Object field(Object holder, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        final Field field = holder.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(holder);
    }
}
