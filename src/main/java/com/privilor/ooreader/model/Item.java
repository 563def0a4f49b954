/*
 * Base model for a document in the list: display metadata, where it came from (a Source plus
 * sourceId), version, size, conversion id and a temp file for fetched content. Setting a non-null
 * name through setName recomputes the document type from the name's extension, while subclasses
 * that assign the name field directly leave the type untouched. Source carries stable integer
 * codes, with fromInteger as the reverse mapping.
 */
package com.privilor.ooreader.model;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public abstract class Item {

    /**
     * The integer codes are explicit and not contiguous (4 to 8 are unused), so ordinal() cannot
     * stand in for getSource; store the code, not the ordinal.
     */
    public enum Source {
        Intent(0),
        DropBox(1),
        GoogleDrive(2),
        Box(3),

        Device(9),
        OneDrive(10);

        private int source;

        Source(int i) {
            this.source = i;
        }
        public int getSource() {
            return source;
        }

        /**
         * Reverse of getSource, for example 9 gives Device; any code without a constant, such as
         * 4, returns null, so callers reading stored values must handle null.
         */
        public static Source fromInteger(int x) {
            switch(x) {
                case 0:
                    return Intent;
                case 1:
                    return DropBox;
                case 2:
                    return GoogleDrive;
                case 3:
                    return Box;
                case 9:
                    return Device;
                case 10:
                    return OneDrive;
            }
            return null;
        }
    }

    /**
     * Unknow is what updateType assigns when no extension check matches.
     */
    public enum ItemType {
        OOwriter,
        OOwriterT,
        OOimpress,
        OOimpressT,
        OOcalc,
        OOcalcT,
        OOdraw,
        OOdrawT,
        OOformula,
        SOWriter,
        SOImpress,
        SOCalc,
        SODraw,
        Doc,
        Xls,
        Ppt,
        Docx,
        Xlsx,
        Pptx,
        Rtf,
        Unknow
    }

    /**
     * Public and also reachable through getId and setId.
     */
    public long id;
    protected String name;
    protected Date date;

    protected String sourceId;
    protected String version;
    protected long size;

    /**
     * Null until setName receives a non-null name or setType is called.
     */
    protected ItemType type;
    protected long conversionId;
    protected boolean passwordProtected;

    protected Source source = null;

    /**
     * Private, so subclasses and managers go through getTmpFile and setTmpFile; the managers point
     * it at the local copy of the content.
     */
    private File tmpFile = null;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // A null name leaves the previous type in place instead of resetting it.
        if (name != null) updateType();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source s) {
        this.source = s;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
    
    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public long getConversionId() {
        return conversionId;
    }

    public void setConversionId(long conversionId) {
        this.conversionId = conversionId;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public File getTmpFile() {
        return tmpFile;
    }

    public void setTmpFile(File f) {
        tmpFile = f;
    }

    // Derives the document type from the file extension of the name
    private void updateType() {
        if (name != null) {
            // Default kept when none of the checks below match.
            ItemType itemType = ItemType.Unknow;

            // For "Slides.PPTX" this yields "pptx" and the type becomes Pptx; a name without a dot
            // has no extension, so nothing matches and the type stays Unknow.
            String extension = FilenameUtils.getExtension(name).toLowerCase();
            if (extension != null) {
                // The checks are independent ifs rather than else-if; each extension matches at
                // most one of them, so their order does not change the result, but a duplicated
                // extension would be won by the later line.
                if (extension.equalsIgnoreCase("odt")) itemType = ItemType.OOwriter;
                if (extension.equalsIgnoreCase("odm")) itemType = ItemType.OOwriter;
                if (extension.equalsIgnoreCase("ott")) itemType = ItemType.OOwriterT;
                if (extension.equalsIgnoreCase("odp")) itemType = ItemType.OOimpress;
                if (extension.equalsIgnoreCase("otp")) itemType = ItemType.OOimpressT;
                if (extension.equalsIgnoreCase("ods")) itemType = ItemType.OOcalc;
                if (extension.equalsIgnoreCase("ots")) itemType = ItemType.OOcalcT;
                if (extension.equalsIgnoreCase("odg")) itemType = ItemType.OOdraw;
                if (extension.equalsIgnoreCase("otg")) itemType = ItemType.OOdrawT;
                if (extension.equalsIgnoreCase("odf")) itemType = ItemType.OOformula;

                // These older formats have no separate template types, so template extensions such
                // as stw share the document type.
                if (extension.equalsIgnoreCase("sdw")) itemType = ItemType.SOWriter;
                if (extension.equalsIgnoreCase("stw")) itemType = ItemType.SOWriter;
                if (extension.equalsIgnoreCase("sxw")) itemType = ItemType.SOWriter;
                if (extension.equalsIgnoreCase("sdd")) itemType = ItemType.SOImpress;
                if (extension.equalsIgnoreCase("sdp")) itemType = ItemType.SOImpress;
                if (extension.equalsIgnoreCase("sti")) itemType = ItemType.SOImpress;
                if (extension.equalsIgnoreCase("sxi")) itemType = ItemType.SOImpress;
                if (extension.equalsIgnoreCase("sdc")) itemType = ItemType.SOCalc;
                if (extension.equalsIgnoreCase("stc")) itemType = ItemType.SOCalc;
                if (extension.equalsIgnoreCase("sxc")) itemType = ItemType.SOCalc;
                if (extension.equalsIgnoreCase("sda")) itemType = ItemType.SODraw;
                if (extension.equalsIgnoreCase("sdx")) itemType = ItemType.SODraw;


                // Templates and show files such as dot, pps and potx share the type of their base
                // document format.
                if (extension.equalsIgnoreCase("doc")) itemType = ItemType.Doc;
                if (extension.equalsIgnoreCase("dot")) itemType = ItemType.Doc;
                if (extension.equalsIgnoreCase("xls")) itemType = ItemType.Xls;
                if (extension.equalsIgnoreCase("xlt")) itemType = ItemType.Xls;
                if (extension.equalsIgnoreCase("ppt")) itemType = ItemType.Ppt;
                if (extension.equalsIgnoreCase("pps")) itemType = ItemType.Ppt;
                if (extension.equalsIgnoreCase("pot")) itemType = ItemType.Ppt;
                if (extension.equalsIgnoreCase("docx")) itemType = ItemType.Docx;
                if (extension.equalsIgnoreCase("dotx")) itemType = ItemType.Docx;
                if (extension.equalsIgnoreCase("xlsx")) itemType = ItemType.Xlsx;
                if (extension.equalsIgnoreCase("xltx")) itemType = ItemType.Xlsx;
                if (extension.equalsIgnoreCase("pptx")) itemType = ItemType.Pptx;
                if (extension.equalsIgnoreCase("ppsx")) itemType = ItemType.Pptx;
                if (extension.equalsIgnoreCase("potx")) itemType = ItemType.Pptx;

                if (extension.equalsIgnoreCase("rtf")) itemType = ItemType.Rtf;

            }

            // Always assigned, even when Unknow, so renaming to an unrecognised extension drops
            // the earlier type.
            type = itemType;
        }
    }

}
