/*
 * Feeds a grid with picture thumbnails. The list is the chosen list given at construction or, when
 * that is null, the album's own list, read afresh on every call so its changes show on the next
 * refresh. A row view is inflated only when no convertView comes to reuse, then gets the picture
 * from its file path and a check mark that follows the item's select flag.
 */
package com.pd.djn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pd.djn.R;
import com.pd.djn.entity.PhotoAibum;
import com.pd.djn.entity.PhotoAibumItem;
import com.pd.djn.util.ImageLoaderUtils;

import java.util.List;

/**
 * Thumbnails of the chosen pictures when a list of them is given, else of the album's, each
 * marked when chosen.
 */
public class PhotoAdappter extends BaseAdapter {

    private final Context context;
    private final PhotoAibum aibum;
    private final List<PhotoAibumItem> chosen;

    public PhotoAdappter(Context context, PhotoAibum aibum, List<PhotoAibumItem> chosen) {
        this.context = context;
        this.aibum = aibum;
        this.chosen = chosen;
    }

    private List<PhotoAibumItem> items() {
        // A non-null chosen list wins even when it is empty, which gives an empty grid and not the
        // album.
        return chosen != null ? chosen : aibum.getBitList();
    }

    @Override
    public int getCount() {
        return items().size();
    }

    @Override
    public Object getItem(int position) {
        return items().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.photo_grid_item, parent, false);
        PhotoAibumItem item = items().get(position);
        ImageLoaderUtils.displayImage("file://" + item.getPath(), (ImageView) view.findViewById(R.id.ivPhoto));
        // Set both ways because a reused view may still show its previous item's mark.
        view.findViewById(R.id.ivChecked).setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);
        return view;
    }
}
