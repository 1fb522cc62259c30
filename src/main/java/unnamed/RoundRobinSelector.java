/*
 * Keeps up to capacity independent random picks from a stream of items. Each added item goes to
 * the next slot in turn, and each slot keeps one of its items chosen through SingleSelector.
 * getSelections returns the current pick of every slot.
 */
package unnamed;

import base.util.RandomSelector$Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoundRobinSelector<E> {
    private int index = 0;
    private final int capacity;
    private List<SingleSelector<E>> slots;

    public RoundRobinSelector(int capacity) {
        this.capacity = capacity;
        this.slots = new ArrayList<>(this.capacity);
    }

    public void add(E item) {
        try {
            SingleSelector<E> selector;
            // The first capacity items each create a new slot; later items cycle through the
            // existing slots, so with capacity 3, items 4, 5 and 6 land in slots 0, 1 and 2.
            if (slots.size() < capacity) {
                selector = new SingleSelector<>();
                slots.add(selector);
            }
            else {
                selector = slots.get(index);
            }

            selector.offerWeighted(item, 1.0f);

            index++;
            if (index >= capacity) index = 0;
        } catch (RandomSelector$Exception e) {
        }
    }

    /**
     * Holds one entry per slot, so it is shorter than capacity until that many items have been
     * added; the list is read-only.
     */
    public List<E> getSelections() {
        try {
            List<E> selected = new ArrayList<>();
            for (SingleSelector<E> slot : slots) {
                selected.add(slot.getSelected());
            }
            return Collections.unmodifiableList(selected);
        } catch (RandomSelector$Exception e) {
            return null;
        }
    }
}
