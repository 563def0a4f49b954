package com.privilor.ooreader.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest {

    private static Item.ItemType typeOf(String name) {
        Item item = new ItemIntent();
        item.setName(name);
        return item.getType();
    }

    /** The type comes from the last extension, in any case; anything else is Unknow. */
    @Test
    public void typeFromExtension() {
        assertEquals(Item.ItemType.OOwriter, typeOf("Report.Final.ODT"));
        assertEquals(Item.ItemType.OOcalcT, typeOf("budget.ots"));
        assertEquals(Item.ItemType.SODraw, typeOf("plan.sdx"));
        assertEquals(Item.ItemType.Ppt, typeOf("show.pps"));
        assertEquals(Item.ItemType.Pptx, typeOf("show.potx"));
        assertEquals(Item.ItemType.Docx, typeOf("letter.dotx"));
        assertEquals(Item.ItemType.Rtf, typeOf("notes.rtf"));
        assertEquals(Item.ItemType.Unknow, typeOf("notes.txt"));
        assertEquals(Item.ItemType.Unknow, typeOf("README"));

        Item item = new ItemIntent();
        item.setName("sheet.xlsx");
        item.setName(null);
        assertEquals(Item.ItemType.Xlsx, item.getType());
    }

    /** Stored source codes map back to their sources; OneDrive keeps clear of the unused 4 to 8. */
    @Test
    public void sourceCodes() {
        for (Item.Source source : Item.Source.values()) {
            assertEquals(source, Item.Source.fromInteger(source.getSource()));
        }
        assertEquals(10, Item.Source.OneDrive.getSource());
        assertEquals(null, Item.Source.fromInteger(5));
    }
}
