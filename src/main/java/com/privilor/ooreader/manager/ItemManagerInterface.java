package com.privilor.ooreader.manager;

import com.privilor.ooreader.model.Item;

/**
 * There is one implementation per item source, and T ties each manager to its Item subclass.
 */
public interface ItemManagerInterface<T extends Item> {

    /**
     * Updates the element's attributes and content from its source.
     */
    public void updateElementAttributs(T element);

}
