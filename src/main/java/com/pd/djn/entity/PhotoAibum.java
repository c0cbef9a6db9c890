/*
 * A named, serializable list of pictures whose items are serializable too. getBitList returns the
 * live list, so callers add items to it directly and PhotoAdappter sees the changes.
 */
package com.pd.djn.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album of the phone's pictures (a media store bucket).
 */
public class PhotoAibum implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;
    private final List<PhotoAibumItem> bitList = new ArrayList<PhotoAibumItem>();

    public PhotoAibum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<PhotoAibumItem> getBitList() {
        return bitList;
    }
}
