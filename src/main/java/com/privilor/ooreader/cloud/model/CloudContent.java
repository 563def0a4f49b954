package com.privilor.ooreader.cloud.model;

import com.privilor.ooreader.model.Item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class use for display file list in cloud system.
 */
public class CloudContent {

    /**
     * An array of items for display in list.
     */
    public final List<CloudItem> ITEMS = new ArrayList<>();

    //------ interaction

    public void clear(){
        ITEMS.clear();
    }

    /**
     * Items keep insertion order; no null or duplicate check is made here.
     */
    public void addItem(CloudItem itemForAdded){
        ITEMS.add(itemForAdded);
    }

    //------ item

    /**
     * A item for display in list.
     */
    public static class CloudItem {

        /**
         * Which source the item came from, kept so the item can be told apart from items of other
         * sources.
         */
        public final Item.Source source;
        public final boolean isFolder;
        public final String id;
        public final String name;
        public final Date date;
        public final long size;

        public CloudItem(Item.Source source, boolean isFolder, String id, String name, Date date, long size) {
            this.source = source;
            this.isFolder = isFolder;
            this.id = id;
            this.name = name;
            this.date = date;
            this.size = size;
        }

        public CloudItem(Item.Source source, boolean isFolder, String id, String name, Date date, Long size) {
            // A null size is stored as 0, so an unknown size reads the same as an empty file.
            this(source, isFolder, id, name, date, ((size != null)? size : 0));
        }
    }
}
