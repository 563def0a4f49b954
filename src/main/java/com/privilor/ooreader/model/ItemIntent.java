package com.privilor.ooreader.model;

/**
 * A document that another app asked to view; its source id is the path of the file it sent.
 */
public class ItemIntent extends Item {

    public ItemIntent() {
        super();
        this.source = Source.Intent;
    }
}
