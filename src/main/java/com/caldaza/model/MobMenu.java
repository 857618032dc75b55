/*
 * Wraps a list of menu items and looks them up by id. A null list becomes an empty one, so the
 * lookups never meet a null list.
 */
package com.caldaza.model;

import java.util.ArrayList;
import java.util.List;

public class MobMenu {
    private final List<MobMenuItem> items;

    public MobMenu(List<MobMenuItem> items) {
        this.items = items == null ? new ArrayList<MobMenuItem>() : items;
    }

    public List<MobMenuItem> getItems() {
        return items;
    }

    /**
     * A linear scan: the first item with that id wins, and null means no item matched.
     */
    public MobMenuItem getMobMenuItemById(int id) {
        for (MobMenuItem item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /** The items with those ids, in the menu's order. */
    public ArrayList<MobMenuItem> getMobMenuItemsByIds(ArrayList<Integer> ids) {
        ArrayList<MobMenuItem> result = new ArrayList<MobMenuItem>();
        for (MobMenuItem item : items) {
            // Matching uses boxed equality and the result follows the menu's order. For example,
            // items 1, 3, 7 with ids [7, 1] give [1, 7], and a repeated id does not add an item
            // twice.
            if (ids.contains(item.getId())) {
                result.add(item);
            }
        }
        return result;
    }
}
