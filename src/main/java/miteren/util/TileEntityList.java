package miteren.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;

/**
 * A copy of a world's tile entity list that refuses add, remove and clear while iterating is set.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class TileEntityList extends ArrayList {
    public boolean iterating;

    public TileEntityList(Collection list) {
        super(list);
    }

    @Override
    public boolean add(Object tileEntity) {
        checkNotIterating();
        return super.add(tileEntity);
    }

    @Override
    public boolean remove(Object tileEntity) {
        checkNotIterating();
        return super.remove(tileEntity);
    }

    @Override
    public void clear() {
        checkNotIterating();
        super.clear();
    }

    private void checkNotIterating() {
        if (iterating) {
            throw new ConcurrentModificationException();
        }
    }
}
