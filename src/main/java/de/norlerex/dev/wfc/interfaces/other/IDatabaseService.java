/*
 * Generic contract over one entity type T for storing, changing, removing, checking and listing
 * entries.
 */
package de.norlerex.dev.wfc.interfaces.other;

import java.util.List;

public interface IDatabaseService<T> {

    void insert(T toAdd);

    void update(T toUpdate);

    void delete(T toDelete);

    boolean isEmpty();

    List<T> allEntrys();

}
