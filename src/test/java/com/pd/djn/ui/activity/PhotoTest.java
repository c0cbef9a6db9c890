/*
 * Exercises the family photo screens against StandIns' cloud state and MediaStoreProvider, which
 * is registered under the "media" authority. wall writes state with the given photos plus one news
 * item. It reaches the feed ListView inside home's first fragment by reflection, waits for it to
 * load, and taps the first row to open PhotoActivity. choose walks from the wall's + button
 * through AddPhotoActivity, PhotoAlbumActivity and PhotoSelectActivity and back to the add screen.
 * HomeActivity.PHOTO_COUNT is static, so its value carries across tests and is only checked after
 * a wait or a fresh load.
 */
package com.pd.djn.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pd.djn.R;
import com.pd.djn.ui.fragment.FamilyFragment;
import com.pd.testing.MediaStoreProvider;
import com.pd.testing.Screens;
import com.pd.testing.StandIns;
import com.pd.widget.HAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The family's photos: the wall, one photo full screen, uploads from the phone's albums. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private StandIns standIns;
    private final Screens screens = new Screens();
    private HomeActivity home;

    /** A real picture file. */
    private static File picture(String name) throws Exception {
        // The file goes in the app's cache dir, and ImageIO writes a 40 by 30 RGB PNG so decoders
        // get a real image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // ROWS is static, so it is cleared before each test; otherwise saves from an earlier test
        // would count.
        MediaStoreProvider.ROWS.clear();
        // The app's MediaStore inserts and queries on the "media" authority reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        screens.closeAll();
        standIns.close();
    }

    private PhotoActivity wall(String photos) throws Exception {
        // The news item of type '3' is the photo message that the feed's first row opens.
        standIns = new StandIns(",photos:[" + photos + "],news:[{family_id:'f1',user_id:'2',nickname:'Mum',type:'3',"
                + "content:'2',time:'2026-12-14 20:00:00'}]");
        home = screens.home();
        // mFragmentList is private, and its element 0 is the FamilyFragment that holds the feed.
        FamilyFragment family = (FamilyFragment) ReflectionHelpers.<java.util.List<?>>getField(home, "mFragmentList").get(0);
        ListView feed = (ListView) family.getView().findViewById(R.id.load_more_small_image_list_view);
        // The feed counts as loaded once it has more than one row.
        StandIns.await(() -> feed.getAdapter().getCount() > 1);
        // a photo message opens the photo wall
        feed.performItemClick(null, 0, 0);
        return screens.next(home, PhotoActivity.class).get();
    }

    private static GridView grid(android.app.Activity screen, int id) {
        return (GridView) screen.findViewById(id);
    }

    @Test
    public void aPhotoOpensSavesAndIsDeleted() throws Exception {
        // a is the first photo's file URI, expected later as the photo screen's fileName extra.
        String a = "file://" + picture("a.png").getAbsolutePath();
        PhotoActivity wall = wall("{id:'p1',family_id:'f1',image:'" + a + "'},{id:'p2',family_id:'f1',image:'"
                + "file://" + picture("b.png").getAbsolutePath() + "'}");
        StandIns.await(() -> grid(wall, R.id.gridView).getAdapter().getCount() == 2);
        // PHOTO_COUNT follows the number of photos the wall loaded.
        assertEquals(2, HomeActivity.PHOTO_COUNT);

        // With two photos, position 1 opens p1's picture a, so p2 sits at position 0.
        grid(wall, R.id.gridView).performItemClick(null, 1, 1);
        ImageViewActivity photo = screens.next(wall, ImageViewActivity.class).get();
        assertEquals(a, photo.getIntent().getStringExtra("fileName"));
        // The picture loads asynchronously, so the test waits for the drawable.
        StandIns.await(() -> ((android.widget.ImageView) photo.findViewById(R.id.iv)).getDrawable() != null);

        photo.findViewById(R.id.ivRight).performClick();
        // sPhoto is the private popup the right button shows.
        PopupWindow actions = ReflectionHelpers.getField(photo, "sPhoto");
        actions.getContentView().findViewById(R.id.btnSave).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());
        // Saving inserts exactly one row through the media provider.
        assertEquals(1, MediaStoreProvider.ROWS.size());

        photo.findViewById(R.id.ivRight).performClick();
        // Fetched again after the second tap instead of reusing the first reference.
        actions = ReflectionHelpers.getField(photo, "sPhoto");
        actions.getContentView().findViewById(R.id.btnShare).performClick();
        ((HAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRight).performClick();
        StandIns.await(() -> photo.isFinishing());
        screens.returnTo(wall);
        // The cloud keeps only p1 or p2, and the wall's grid then shrinks to match.
        assertEquals(1, standIns.count("photos"));
        StandIns.await(() -> grid(wall, R.id.gridView).getAdapter().getCount() == 1);
    }

    /** From the wall's +, through an album of the phone, the pictures chosen. */
    private AddPhotoActivity choose(PhotoActivity wall, int count) throws Exception {
        wall.findViewById(R.id.ivRight).performClick();
        AddPhotoActivity add = screens.next(wall, AddPhotoActivity.class).get();
        add.findViewById(R.id.btnChoose).performClick();
        PhotoAlbumActivity albums = screens.next(add, PhotoAlbumActivity.class).get();
        ListView list = (ListView) albums.findViewById(R.id.listView);
        // The album is listed as its name with the number of rows added under it.
        assertEquals("Camera (3)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        PhotoSelectActivity select = screens.next(albums, PhotoSelectActivity.class).get();
        for (int i = 0; i < count; i++) {
            // Taps the first count cells, selecting that many pictures.
            grid(select, R.id.photo_gridview).performItemClick(null, i, i);
        }
        select.findViewById(R.id.btn_sure).performClick();
        // The select and album screens have finished, so control comes back to the add screen.
        screens.returnTo(add);
        return add;
    }

    @Test
    public void chosenPicturesAreUploaded() throws Exception {
        for (String name : new String[] { "snow1.png", "snow2.png", "snow3.png" }) {
            MediaStoreProvider.add(picture(name), "Camera");
        }
        PhotoActivity wall = wall("");
        AddPhotoActivity add = choose(wall, 2);
        assertEquals(2, grid(add, R.id.gridView).getAdapter().getCount());
        ((EditText) add.findViewById(R.id.etTitle)).setText("Snow");
        add.findViewById(R.id.tvSend).performClick();
        StandIns.await(() -> add.isFinishing());
        // its "Uploading..." dialog is closed
        assertFalse(ReflectionHelpers.<android.app.Dialog>getField(add, "loadingDialog").isShowing());
        assertEquals(2, standIns.count("photos"));
        // The state started with no photos, so entry 0 is one of the uploads and carries the typed
        // title.
        assertEquals("Snow", standIns.cloud.getState().getAsJsonArray("photos").get(0).getAsJsonObject().get("title").getAsString());
        // the feed's newest message is the upload
        com.google.gson.JsonArray news = standIns.cloud.getState().getAsJsonArray("news");
        // The upload appends a news item whose content is "2", the same content as the seeded
        // photo message.
        assertEquals("2", news.get(news.size() - 1).getAsJsonObject().get("content").getAsString());
        screens.returnTo(wall);
        StandIns.await(() -> grid(wall, R.id.gridView).getAdapter().getCount() == 2);
    }

    @Test
    public void aFullAlbumTakesNoMore() throws Exception {
        for (String name : new String[] { "snow1.png", "snow2.png", "snow3.png" }) {
            MediaStoreProvider.add(picture(name), "Camera");
        }
        StringBuilder photos = new StringBuilder();
        // 399 photos with empty images fill the album, so choosing two more is refused with the
        // photo_no_more toast.
        for (int i = 0; i < 399; i++) {
            photos.append(i == 0 ? "" : ",").append("{id:'p").append(i).append("',family_id:'f1',image:''}");
        }
        PhotoActivity wall = wall(photos.toString());
        // Waits until the wall has counted all 399, since the refusal depends on PHOTO_COUNT.
        StandIns.await(() -> HomeActivity.PHOTO_COUNT == 399);
        choose(wall, 2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.photo_no_more), ShadowToast.getTextOfLatestToast());
    }
}
