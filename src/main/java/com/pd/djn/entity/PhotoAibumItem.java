/*
 * One picture's media id and file path, fixed at construction, plus the select flag, its only
 * mutable state, which PhotoAdappter reads to show the check mark.
 */
package com.pd.djn.entity;

import java.io.Serializable;

/**
 * A picture of an album, and whether it is chosen.
 */
public class PhotoAibumItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private final int photoID;
    private final String path;
    private boolean select;

    public PhotoAibumItem(int photoID, String path) {
        this.photoID = photoID;
        this.path = path;
    }

    public int getPhotoID() {
        return photoID;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
