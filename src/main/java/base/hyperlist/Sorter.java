/*
 * Contract for a component that takes a list of entries through initialize, is told of changes
 * through notifyChange, and supplies a list through getView.
 */
package base.hyperlist;

import java.util.List;

public interface Sorter {
    List<HyperListEntry> getView();

    void initialize(List<HyperListEntry> entries);

    void notifyChange();
}
