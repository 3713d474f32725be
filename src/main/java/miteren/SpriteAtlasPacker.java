/*
 * Packs sprites into one atlas area that grows right or down on demand, and records the top-left
 * corner given to each sprite. Free space is kept as square rectangles in freeRects, keyed by side
 * length. allocate takes the smallest square that holds the sprite's longer side. When none
 * exists, allocateSpace enlarges usedWidth or usedHeight, the new strip is cut into squares by
 * addFreeRectangle, and the lookup is retried. Leftover space around a placed sprite is split by
 * splitAround and returned to the pool. addSprites places each sprite directly or groups runs of
 * sprites with the same size into dense sub-packers that are merged in; writeToStitcher then
 * copies the sizes and positions into a Stitcher.
 */
package miteren;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.TreeMap;

import miteren.util.StackInfo;

import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.Stitcher$Holder;
import net.minecraft.client.renderer.texture.Stitcher$Slot;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Mutable and single-use: usedWidth, usedHeight, freeRects and spritePositions change together on
 * every allocation. writeToStitcher copies whatever has been placed so far, so it belongs after
 * all sprites are added.
 */
final class SpriteAtlasPacker {

    /** Current total width in pixels, in the range [0, maxSize]. */
    int usedWidth;

    /** Current total height in pixels, in the range [0, maxSize]. */
    int usedHeight;

    /**
     * Index into "DR": 0 grows down next and 1 grows right. It is flipped on each unforced growth,
     * so free growth alternates between down and right.
     */
    private int splitToggle;

    /**
     * Upper bound for usedWidth and usedHeight, floored to a multiple of minSize; for example,
     * 1000 with minSize 16 becomes 992.
     */
    private final int maxSize;

    /** Smallest image slot in pixels.  As the minimum-sized image slot is square, this field
     * serves as both its width and height. */
    private final int minSize;

    /** If true, the used width and height are rounded up to powers of two when grown. */
    private final boolean powerOfTwo;

    /** If true, grown areas and free rectangles are aligned to a power-of-two grid. */
    private final boolean alignSlots;

    /**
     * Map of square side lengths in pixels to queues of free square rectangles.
     */
    final NavigableMap freeRects = new TreeMap();

    /**
     * Map of sprite images to their assigned slot positions.
     */
    final Map spritePositions = new HashMap();

    // Enables the internal consistency checks
    private static boolean assertionsEnabled = true;



    /**
     * Slot alignment is on for packers built here; only the sub-packers in placeSpriteRange turn
     * it off.
     */
    SpriteAtlasPacker(int minSize, boolean powerOfTwo, int maxSize){ 
        this(minSize, powerOfTwo, maxSize, true);
    }

    /**
     * Constructor.
     * @param minSize must be power of 2, slot size is minSize x minSize
     * @param maxSize rounded down to a multiple of minSize
     * @param powerOfTwo round the used size up to powers of two
     */
    private SpriteAtlasPacker(int minSize, boolean powerOfTwo, int maxSize, boolean alignSlots){
        // A power of two passes this test, which the mask-based rounding helpers below depend on.
        check(minSize == nextPowerOfTwo(minSize), 10);
        this.maxSize = floorToMultiple(maxSize, minSize);
        check(maxSize > 0, 20);
        this.minSize = minSize;
        this.powerOfTwo = powerOfTwo;
        this.alignSlots = alignSlots;
    }

    private void placeSprite(TextureAtlasSprite sprite) {
        // func_94211_a becomes the Dimension width and func_94216_b its height; the map is keyed
        // by sprite, so adding the same sprite twice keeps only its last position.
        final Point point = allocate(new Dimension(
            sprite.func_94211_a(), sprite.func_94216_b()));
        spritePositions.put(sprite, point);
    }

    public final void addSprites(List icons){
        // Consecutive sprites of the same non-power-of-two size are packed together
        int currentSize = -1;
        int currentStart = -1;
        for(int i=0; i<icons.size(); i++){
            final TextureAtlasSprite sprite = (TextureAtlasSprite) icons.get(i);
            // The longer side is rounded up to a minSize multiple; with minSize 16, a 20x10 sprite
            // gives 32 (power of two, placed at once) and a 48x48 sprite gives 48 (grouped).
            final int size = ceilToMultiple(Math.max(sprite.func_94211_a(), sprite.func_94216_b()), minSize);
            // Any change of size ends the current run, including a change to a power-of-two size,
            // so each run holds only consecutive sprites of one size.
            if(currentStart != -1 && size != currentSize){
                placeSpriteRange(icons, currentStart, i, currentSize);
                currentStart = -1;
            }
            // Sizes up to minSize or already powers of two fill an aligned square with no waste,
            // so they need no grouping.
            if(size <= minSize || Integer.highestOneBit(size) == size){
                placeSprite(sprite);
            } else if(currentStart == -1){
                currentStart = i;
                currentSize = size;
            } else {
                check(currentSize == size, 30);
            }
        }
        // Flushes a run that lasts to the end of the list.
        if(currentStart != -1) placeSpriteRange(icons, currentStart, icons.size(), currentSize);
    }

    // Places a range of icons into dense sub-packers and merges each sub-packer into this one.
    private void placeSpriteRange(List icons, int start, int end, int size){
        // A run of a single sprite gains nothing from a sub-packer and is placed directly.
        if(start+1 >= end){
            for(int i=start; i<end; i++) placeSprite((TextureAtlasSprite) icons.get(i));
            return;
        }
        // A sub-packer side is the next power of two of four sprite sides; for size 48, 192 rounds
        // up to 256, and 256/48 = 5 sprites fit along one side.
        final int maxSubStitcherSize = nextPowerOfTwo(size<<2);
        // The per-sub-packer sprite count comes from StackInfo.capacity; when i reaches it, the
        // full sub-packer is merged and a new one is started.
        final int maxSubStitcherCapacity = StackInfo.capacity(maxSubStitcherSize/size);
        // With powerOfTwo and alignSlots off, sizes round only to minSize multiples, so 48-pixel
        // sprites sit at 48-pixel steps, and the first placement sizes the area exactly to that
        // sprite.
        SpriteAtlasPacker current = new SpriteAtlasPacker(minSize, false, maxSubStitcherSize, false);
        int i = 0;
        while(start < end){
            if(i == maxSubStitcherCapacity){
                i = 0;
                merge(current);
                current = new SpriteAtlasPacker(minSize, false, maxSubStitcherSize, false);
            }
            current.placeSprite((TextureAtlasSprite) icons.get(start++));
            i++;
        }
        // Merges the last, possibly partly filled, sub-packer.
        merge(current);
    }

    /** 
     * Allocates space for the used area of `m`, then moves the free rectangles and
     * sprite positions of `m` into this packer at that offset. */
    public final Point merge(SpriteAtlasPacker m){
        final Dimension dim = new Dimension(m.usedWidth, m.usedHeight);
        // m's whole used area is placed like one sprite: it gets a square slot at least as large
        // as its longer side, and the space left around it goes into this pool.
        final Point offset = allocate(dim);
        for(Object arr : m.freeRects.values()){
            for(Object o : (Queue) arr){
                final Rectangle r = (Rectangle) o;
                // m's rectangles are shifted in place, so m's pool is altered and m should not be
                // used again after merging.
                r.x += offset.x;
                r.y += offset.y;
                // Re-added through addFreeRectangle, which here may re-split m's unaligned free
                // space into aligned squares or drop pieces smaller than minSize.
                addFreeRectangle(r);
            }
        }
        for(Object entry : m.spritePositions.entrySet()){
            final Map.Entry e = (Map.Entry) entry;
            final TextureAtlasSprite icon = (TextureAtlasSprite) e.getKey();
            final Point p = (Point) e.getValue();
            // Stored as new Points, shifted by the offset at which m's area was placed.
            spritePositions.put(icon, new Point(offset.x+p.x, offset.y+p.y) );
        }
        return offset;
    }

    public final void writeToStitcher(Stitcher stitcher){
        try{
            Field f;
            // The two int fields read here are set to the packed used width and height.
            f = Stitcher.class.getDeclaredField("field_94318_c");
            f.setAccessible(true);
            f.setInt(stitcher, usedWidth);
            f = Stitcher.class.getDeclaredField("field_94315_d");
            f.setAccessible(true);
            f.setInt(stitcher, usedHeight);
            f = Stitcher.class.getDeclaredField("field_94317_b");
            f.setAccessible(true);
            final Field holderField = Stitcher$Slot.class.getDeclaredField("field_94187_f");
            holderField.setAccessible(true);
            // One Slot per sprite is appended to the list held in field_94317_b; entries already
            // in the list remain.
            final List slots = (List)f.get(stitcher);
            for(Object entry : spritePositions.entrySet()){
                final Map.Entry e = (Map.Entry) entry;
                final TextureAtlasSprite icon = (TextureAtlasSprite) e.getKey();
                final Point p = (Point) e.getValue();
                // Each Holder wraps the sprite with 0 as its second argument, each Slot takes the
                // packed position with zeros for the last two arguments, and the holder is
                // attached through field_94187_f.
                final Stitcher$Holder holder = new Stitcher$Holder(icon, 0);
                final Stitcher$Slot slot = new Stitcher$Slot(p.x,p.y,0,0);
                holderField.set(slot, holder);
                slots.add(slot);
            }
        } catch(Exception ex) {
            // Any reflective lookup or access failure is rethrown unchecked, and slots added
            // before the failure stay in the list.
            throw new RuntimeException(ex);
        }
    }

    private Point allocate(Dimension dim){

        // Find the smallest free rectangle that is large enough
        final Rectangle slot;{
            // Slots are squares, so only the longer side decides which free square fits.
            final int longerSide = Math.max(dim.width, dim.height); // in pixels
            Rectangle testSlot;
            // The free pool is used unless this is the first allocation of a packer that is not
            // rounding to powers of two.
            if(powerOfTwo || usedWidth != 0 || usedHeight != 0){
                int size = longerSide;
                while(true){
                    check(size > 0, 40);
                    // ceilingEntry gives the smallest side length at least as large as size, which
                    // is a best fit among the stored squares.
                    final Map.Entry entry = (Map.Entry) freeRects.ceilingEntry(size);
                    if(entry != null){
                        final Queue q = (Queue) entry.getValue();
                        final Rectangle r = (Rectangle) q.remove();
                        // Empty queues are removed so a later ceilingEntry never returns a key
                        // whose q.remove() would throw.
                        if(q.isEmpty()) freeRects.remove(entry.getKey());
                        check(r.width >= size, 50);
                        check(r.height >= size, 60);
                        check(r.x + r.width <= usedWidth, 70);
                        check(r.y + r.height <= usedHeight, 80);
                        check(isMinAligned(r.x), 90);
                        check(isMinAligned(r.y), 100);
                        check(isMinAligned(r.width), 110);
                        check(isMinAligned(r.height), 120);
                        testSlot = r;
                        break;
                    }
                    // Grows the area and adds the new strip as squares, then looks again; this
                    // repeats until a square fits or allocateSpace throws because both sides are
                    // at maxSize.
                    addFreeRectangle(allocateSpace(size, 'X'));
                }
            } else {
                // The first placement sizes the area to the sprite rounded to minSize, for example
                // 48x40 with minSize 16 gives 48x48, and uses it whole as the slot.
                usedWidth = ceilToMultiple(dim.width, minSize);
                usedHeight = ceilToMultiple(dim.height, minSize);
                testSlot = new Rectangle(0, 0, usedWidth, usedHeight);
            }
            slot = testSlot;
        }

        // Split the remaining space in the slot, and add free rectangles to the pool
        final List remainders = splitAround(slot, new Rectangle(slot.getLocation(), dim) );
        for(Object o : remainders) addFreeRectangle((Rectangle)o);

        return slot.getLocation();
    }

    /**
     * Grows the used area by a strip at least size wide or tall and returns that strip, which may
     * include an alignment gap. hint 'X' lets this method choose the direction; 'R' and 'D' force
     * right or down.
     */
    private Rectangle allocateSpace(int size, char hint){
        while(true){

            // Input validation
            check(size > 0, 130);
            check(hint == 'X' || hint == 'R' || hint == 'D', 140);
            // Reached again after a failed growth flips direction, so a full area in both
            // directions ends with this exception.
            if(usedWidth >= maxSize && usedHeight >= maxSize)
                throw new RuntimeException("Can't fit all textures, use lower resolution texture packs or remove mods.");
            // With alignment, 20 becomes 32; without it, 20 becomes 32 with minSize 16 but 40 with
            // minSize 8.
            if(alignSlots) size = nextPowerOfTwo(size); // this makes free rect to maintain 2^n pixel grid
            else size = ceilToMultiple(size, minSize);
            size = Math.max(size, minSize);

            // Choose whether to grow the slot to the right or down
            if(hint == 'X'){ // Not forced
                // A side already at maxSize forces growth in the other direction.
                if(usedWidth >= maxSize) hint = 'D';
                else if(usedHeight >= maxSize) hint = 'R';
                else{
                    hint = "DR".charAt(splitToggle);
                    splitToggle = (splitToggle + 1) % 2;
                }
                check(hint == 'R' || hint == 'D', 150);
            }

            // Attempt to enlarge the slot
            if(hint == 'R'){ // Grow to the right
                final int oldWidth = usedWidth;
                // Example: usedWidth 48, size 32, aligned: ceilToMultiple(48,32) = 64, plus 32
                // gives 96, and powerOfTwo makes it 128; the returned strip still starts at 48, so
                // the gap becomes part of it.
                usedWidth = (alignSlots ? ceilToMultiple(usedWidth, size) : usedWidth) + size;
                if(powerOfTwo) usedWidth = nextPowerOfTwo(usedWidth);
                if(usedWidth <= maxSize){
                    // The new column must be at least size tall, so the height is grown first. The
                    // strip that growth returns spans the new width; cutting it to oldWidth frees
                    // only the part left of the new column, which covers the full new height.
                    if(usedHeight < size){
                        final Rectangle result = allocateSpace(size, 'D');
                        if(oldWidth > 0){
                            result.width = oldWidth;
                            addFreeRectangle(result);
                        }
                    }
                    return new Rectangle(oldWidth, 0, usedWidth - oldWidth, usedHeight);
                } else {
                    // Clamps to maxSize; a leftover strip of at least minSize is kept as free
                    // space before switching to grow down.
                    usedWidth = maxSize;
                    if(usedWidth - oldWidth >= minSize   && usedHeight >= minSize){
                        addFreeRectangle( new Rectangle(
                            oldWidth, 0, usedWidth-oldWidth, usedHeight
                        ));
                    }
                    hint = 'D';
                }
            } else { // Grow downward
                final int oldHeight = usedHeight;
                // Mirror of the right-growth case, using heights.
                usedHeight = (alignSlots ? ceilToMultiple(usedHeight, size) : usedHeight) + size;
                if(powerOfTwo) usedHeight = nextPowerOfTwo(usedHeight);
                if(usedHeight <= maxSize){
                    // The new row must be at least size wide, so the width is grown first and the
                    // part of that column above the new row is freed.
                    if(usedWidth < size){
                        final Rectangle result = allocateSpace(size, 'R');
                        if(oldHeight > 0){
                            result.height = oldHeight;
                            addFreeRectangle(result);
                        }
                    }
                    return new Rectangle(0, oldHeight, usedWidth, usedHeight - oldHeight);
                } else {
                    // Clamps to maxSize and keeps any usable leftover row before switching to grow
                    // right.
                    usedHeight = maxSize;
                    if(usedHeight - oldHeight >= minSize   && usedWidth >= minSize){
                        addFreeRectangle( new Rectangle(
                            0, oldHeight, usedWidth, usedHeight-oldHeight
                        ));
                    }
                    hint = 'R';
                }
            }
        }
    }

    /** Note: `r` should be aligned to minSize grid. */
    private void addFreeRectangle(Rectangle r){
        // Breaks r into squares before storing them, since the pool is indexed by square side.
        // Pieces that cannot hold an aligned square of at least minSize are dropped.
        int shortestSide;
        while(true){
            check(r.width >= minSize, 160);
            check(r.height >= minSize, 170);
            check(r.x + r.width <= usedWidth, 180);
            check(r.y + r.height <= usedHeight, 190);
            check(isMinAligned(r.x), 200);
            check(isMinAligned(r.y), 210);
            check(isMinAligned(r.width), 220);
            check(isMinAligned(r.height), 230);

            shortestSide = Math.min(r.width, r.height);
            final int shortestSideAligned;
            // shortestSideAligned is the largest power of two not above shortestSide; it is
            // assigned on the left of this ||, so the assignment runs even when checks are
            // disabled.
            check(shortestSide == (shortestSideAligned = Integer.highestOneBit(shortestSide)) || shortestSideAligned == nextPowerOfTwo(shortestSide)/2, 240);

            // A square is aligned when its side is a power of two and its corner lies on a
            // multiple of that side.
            if(!alignSlots || shortestSide == shortestSideAligned && isMultipleOf(r.x, shortestSide) && isMultipleOf(r.y, shortestSide)){
                // Already aligned
            } else {
                // Handle unaligned sub-slots. Aligned position rounded up might cross the far edge of r. In this case try again with smaller pow(2, n).
                final int size = shortestSideAligned;
                // Example: r = (16,0,32,32) with minSize 16: size 32 puts xAligned at 32, and
                // 32+32 passes the right edge at 48, so size2 falls to 16.
                final int xAligned = ceilToMultiple(r.x, size), yAligned = ceilToMultiple(r.y, size);
                final int size2;
                if(xAligned + size <= r.x+r.width && yAligned + size <= r.y+r.height) size2 = size;
                else size2 = size / 2;

                // The whole rectangle is discarded when even half the power of two is below
                // minSize.
                if(size2 < minSize) return; // Too small to hold an aligned slot

                final int x2 = ceilToMultiple(r.x, size2), y2 = ceilToMultiple(r.y, size2);
                check(x2 + size2 <= r.x+r.width, 250);
                check(y2 + size2 <= r.y+r.height, 260);
                final Rectangle alignedSquare = new Rectangle(x2, y2, size2, size2);
                // Continuing the example: square (16,0,16,16) is stored, and splitAround yields
                // (16,16,32,16) and (32,0,16,16), which recurse into three more 16-squares.
                addFreeRectangle(alignedSquare);
                for(Object o : splitAround(r, alignedSquare))
                    addFreeRectangle((Rectangle)o); 
                return;
            }

            // Squares are stored as they are
            if(r.width == r.height) break;

            // Split off a square and continue with the rest
            final int oldWidth = r.width, oldHeight = r.height;
            // The square at the near end is split off along the longer side; for example,
            // (0,0,48,16) becomes (0,0,16,16) and then loops on (16,0,32,16).
            if(oldWidth > oldHeight){
                addFreeRectangle(new Rectangle(r.x, r.y, oldHeight, oldHeight));
                if(oldWidth - oldHeight >= minSize){
                    r = new Rectangle(r.x + oldHeight, r.y, oldWidth - oldHeight, oldHeight);
                } else return;
            } else {
                addFreeRectangle(new Rectangle(r.x, r.y, oldWidth, oldWidth));
                if(oldHeight - oldWidth >= minSize){
                    r = new Rectangle(r.x, r.y + oldWidth, oldWidth, oldHeight - oldWidth);
                } else return;
            }
        }

        check(r.width == shortestSide, 270);
        check(r.height == shortestSide, 280);

        // One FIFO queue per side length; allocate removes from its head.
        Queue q = (Queue) freeRects.get(shortestSide);
        if(q == null){
            q = new ArrayDeque();
            freeRects.put(shortestSide, q);
        }
        q.add(r);
    }

    /**
     * Returns the parts of area outside excluded, in the order above, below, left and right; each
     * part is at least minSize. The below and right parts sit at the far edge and are floored to
     * minSize, so slivers narrower than minSize stay in the middle band with excluded.
     */
    private List splitAround(Rectangle area, Rectangle excluded){
        check(area.width > 0, 290);
        check(area.height > 0, 300);
        check(area.x + area.width <= usedWidth, 310);
        check(area.y + area.height <= usedHeight, 320);
        check(isMinAligned(area.x), 330);
        check(isMinAligned(area.y), 340);
        check(isMinAligned(area.width), 350);
        check(isMinAligned(area.height), 360);

        check(excluded.width > 0, 370);
        check(excluded.height > 0, 380);
        check(excluded.x + excluded.width <= usedWidth, 390);
        check(excluded.y + excluded.height <= usedHeight, 400);
        check(isMinAligned(excluded.x), 410);
        check(isMinAligned(excluded.y), 420);

        check(excluded.x >= area.x, 430);
        check(excluded.y >= area.y, 440);
        check(excluded.x + excluded.width <= area.x + area.width, 450);
        check(excluded.y + excluded.height <= area.y + area.height, 460);

        final List results = new ArrayList(4);
        {
            int x = area.x, y = area.y, w = area.width, h = area.height;
            if(y < excluded.y){ // Above
                results.add(new Rectangle(x, y, w, excluded.y - y));
                h -= excluded.y - y;
                y = excluded.y;
            }
            // Example: h = 64 and excluded height 20 leave 44, floored to 32, so the below strip
            // starts 32 down and the middle band keeps 32 = 20 rounded up.
            if(h - excluded.height >= minSize){ // Below
                final int dist = floorToMinSize(h - excluded.height);
                results.add(new Rectangle(x, y + h - dist, w, dist));
                h -= dist;
            }
            if(x < excluded.x){ // Left
                results.add(new Rectangle(x, y, excluded.x - x, h));
                w -= excluded.x - x;
                x = excluded.x;
            }
            // Uses the band height h left after the above and below cuts, so the left and right
            // parts never overlap them.
            if(w - excluded.width >= minSize){ // Right
                final int dist = floorToMinSize(w - excluded.width);
                results.add(new Rectangle(x + w - dist, y, dist, h));
                w -= dist;
            }
            // What remains is excluded rounded up to minSize, which is the space the sprite's slot
            // consumes.
            check(w == ceilToMultiple(excluded.width, minSize), 470);
            check(h == ceilToMultiple(excluded.height, minSize), 480);
        }

        for(int i=1; i<results.size(); i++){
            final Rectangle r = (Rectangle) results.get(i);
            check(r.width >= minSize, 490);
            check(r.height >= minSize, 500);
            check(r.x + r.width <= usedWidth, 510);
            check(r.y + r.height <= usedHeight, 520);
            check(r.x >= area.x, 530);
            check(r.y >= area.y, 540);
            check(r.x + r.width <= area.x + area.width, 550);
            check(r.y + r.height <= area.y + area.height, 560);
            check(isMinAligned(r.x), 570);
            check(isMinAligned(r.y), 580);
            check(isMinAligned(r.width), 590);
            check(isMinAligned(r.height), 600);
            check(r.x <= excluded.x || r.x + r.width == area.x + area.width, 610);
            check(r.y <= excluded.y || r.y + r.height == area.y + area.height, 620);
        }
        return results;
    }

    /**
     * Smallest power of two greater than or equal to the given integer
     */
    private static int nextPowerOfTwo(int i){
        // Returns 0 for 0, 32 for 20 and 32 for 32. Above 2^30, h << 1 overflows to a negative
        // value and check 650 fails.
        check(i >= 0, 630);
        final int h = Integer.highestOneBit(i);
        check(h <= i, 640);
        check(i == 0 || h << 1 > i, 650);
        return i == h ? i : h << 1;
    }

    /** Round down to a multiple of minSize */
    private int floorToMinSize(int i){
        return floorToMultiple(i, minSize);
    }

    /**
     * Clears the bits below size, which floors toward negative infinity: for size 32, 40 gives 32
     * and -1 gives -32.
     */
    private static int floorToMultiple(int i, int size){
        check(nextPowerOfTwo(size) == size, 660);
        final int result = i & ~(size - 1);
        check(result <= i, 670);
        check(!isMultipleOf(i, size) || i == result, 680);
        check(isMultipleOf(result, size), 690);
        return result;
    }
    
    private int ceilToMultiple(int i, int size){
        check(nextPowerOfTwo(size) == size, 700);
        // floor(i-1) plus size: for size 32, 0 gives 0, 1 gives 32, 32 gives 32 and 33 gives 64.
        final int floor = floorToMultiple(i - 1, size);
        final int result = floor + size;
        check(result == (i == floorToMultiple(i, size) ? i : floorToMultiple(i, size) + size), 710);
        check(result >= i, 720);
        check(!isMultipleOf(i, size) || i == result, 730);
        check(isMultipleOf(result, size), 740);
        return result;
    }

    private boolean isMinAligned(int i){
        return isMultipleOf(i, minSize);
    }

    private static boolean isMultipleOf(int i, int divisor){
        check(nextPowerOfTwo(divisor) == divisor, 750);
        // The low bits of a power-of-two divisor are zero exactly for multiples, negative values
        // included.
        final boolean result = (i & divisor - 1) == 0;
        check(result == (i % divisor == 0), 760);
        return result;
    }

    private static void check(boolean condition, int code){
        // The code number identifies which check failed; the message appends "-2" to it.
        if(assertionsEnabled && !condition) throw new AssertionError(code + "-2");
    }
}
