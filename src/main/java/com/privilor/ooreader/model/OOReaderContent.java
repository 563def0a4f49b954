package com.privilor.ooreader.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents the list shows, in the order they were added, and the same documents by id.
 */
public class OOReaderContent {

    public static final List<Item> ITEMS = new ArrayList<>();

    public static final Map<Long, Item> ITEM_MAP = new HashMap<>();

    /**
     * A document already held under the same id is not added twice.
     */
    public static synchronized void addItem(Item item) {
        if (!ITEM_MAP.containsKey(item.id)) {
            ITEMS.add(item);
            ITEM_MAP.put(item.id, item);
        }
    }

    public static synchronized void removeItem(Item item) {
        Item held = ITEM_MAP.remove(item.id);
        ITEMS.remove(held != null ? held : item);
    }
}
