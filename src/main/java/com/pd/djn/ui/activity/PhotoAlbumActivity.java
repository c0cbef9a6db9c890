/*
 * Groups every picture in the media store by bucket name, in order of first _ID, and lists each
 * bucket as name and count; a tap sends that bucket to PhotoSelectActivity.
 */
package com.pd.djn.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pd.djn.R;
import com.pd.djn.entity.PhotoAibum;
import com.pd.djn.entity.PhotoAibumItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's albums (media store buckets); one opens PhotoSelectActivity.
 */
public class PhotoAlbumActivity extends BaseActivity {

    private final List<PhotoAibum> albums = new ArrayList<PhotoAibum>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_photo_album);
        super.onCreate(savedInstanceState);
        setTitleBarText(getString(R.string.choose_photo));
        // Keeps buckets in the order first seen, which with the _ID sort is the order of each
        // bucket's lowest _ID.
        Map<String, PhotoAibum> byName = new LinkedHashMap<String, PhotoAibum>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, MediaStore.Images.Media._ID);
        List<String> names = new ArrayList<String>();
        // A null cursor leaves the list empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns follow the projection: 0 is _ID, 1 is DATA (the file path), 2 is the
                // bucket name.
                String name = cursor.getString(2);
                if (!byName.containsKey(name)) {
                    byName.put(name, new PhotoAibum(name));
                }
                byName.get(name).getBitList().add(new PhotoAibumItem(cursor.getInt(0), cursor.getString(1)));
            }
            cursor.close();
        }
        // albums and names are filled together, so a row's position is the index of its album; a
        // bucket named Camera with 12 pictures reads "Camera (12)".
        for (PhotoAibum album : byName.values()) {
            albums.add(album);
            names.add(album.getName() + " (" + album.getBitList().size() + ")");
        }
        ListView list = (ListView) findViewById(R.id.listView);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.album_list_item, R.id.tvName, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PhotoAlbumActivity.this, PhotoSelectActivity.class);
                // Sent whole as an extra, with all its items.
                intent.putExtra("aibum", albums.get(position));
                startActivity(intent);
            }
        });
    }
}
