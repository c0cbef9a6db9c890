/*
 * Checks the location push end to end. pushed writes cloud state with one push of type '2',
 * optionally carrying gps, and registers a notification sound with ShadowMediaPlayer. It then
 * opens home and takes the LocationDialogActivity that home starts. The tests read the dialog's
 * texts and sound state and tap its map or close button. The map screen's BaiduMap must show a
 * marker at the pushed coordinates, or at a looked-up address when gps is absent, with an info
 * window that toggles on marker and map taps. tearDown closes the screens before StandIns.
 */
package com.pd.djn.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.pd.djn.R;
import com.pd.testing.Screens;
import com.pd.testing.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A member's shared location: the push's dialog over home, and the map. */
@RunWith(RobolectricTestRunner.class)
// pictures decode as on a phone: a folder gives no picture
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest {

    private StandIns standIns;
    private final Screens screens = new Screens();

    @After
    public void tearDown() {
        screens.closeAll();
        standIns.close();
    }

    /**
     * Set by the create listener when the dialog builds its player; null until then.
     */
    private ShadowMediaPlayer sound;

    private LocationDialogActivity pushed(String gps) throws Exception {
        // The gps argument is either empty or a field starting with a comma, since it follows
        // head:'' inside the same push object.
        standIns = new StandIns(",pushes:[{user_id:'1',type:'2',message:'Shanghai, Nanjing Road',nickname:'Mum',head:''"
                + gps + "}]");
        // the phone's notification sound, which the dialog plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        // Registered before home opens, so it catches the player the dialog creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = shadow);
        HomeActivity home = screens.home();
        // screens.next builds the activity that home started, from its pending intent.
        return screens.next(home, LocationDialogActivity.class).get();
    }

    private static BaiduMap map(ShowLocationMapActivity screen) {
        return ((MapView) screen.findViewById(R.id.bmapView)).getMap();
    }

    @Test
    public void aPushedLocationShowsOnTheMap() throws Exception {
        // The gps text is longitude first: '116.4074,39.9042' gives latitude 39.9042 and longitude
        // 116.4074.
        LocationDialogActivity dialog = pushed(",gps:'116.4074,39.9042'");
        assertEquals("Mum", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Shanghai, Nanjing Road", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        // Mum has no head picture; the sound plays
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        dialog.findViewById(R.id.rlMap).performClick();
        // The dialog finishes as soon as it hands over to the map screen.
        assertTrue(dialog.isFinishing());
        ShowLocationMapActivity map = screens.next(dialog, ShowLocationMapActivity.class).get();
        assertEquals("Mum", ((TextView) map.findViewById(R.id.tvTitle)).getText().toString());
        Marker marker = map(map).getMarkers().get(0);
        assertEquals(39.9042, marker.getPosition().latitude, 1e-9);
        assertEquals(116.4074, marker.getPosition().longitude, 1e-9);
        // The map is centred on the marker.
        assertEquals(marker.getPosition(), map(map).getMapStatus().target);

        // the marker shows the address in its window; a tap on the map hides it
        map(map).clickMarker(marker);
        // The info window opens at the marker's position.
        assertEquals(marker.getPosition().latitude, map(map).getInfoWindow().getPosition().latitude, 1e-9);
        map(map).clickMap(marker.getPosition());
        // A tap on the map removes the window entirely, leaving no hidden one behind.
        assertEquals(null, map(map).getInfoWindow());
    }

    @Test
    public void withoutGpsTheAddressIsLookedUp() throws Exception {
        LocationDialogActivity dialog = pushed("");
        dialog.findViewById(R.id.rlMap).performClick();
        ShowLocationMapActivity map = screens.next(dialog, ShowLocationMapActivity.class).get();
        // Without gps the marker appears only after an asynchronous address lookup, so the test
        // waits for it.
        StandIns.await(() -> !map(map).getMarkers().isEmpty());
        assertEquals(31.2304, map(map).getMarkers().get(0).getPosition().latitude, 1e-9);
        // The marker's title is the pushed message, the address that was looked up.
        assertEquals("Shanghai, Nanjing Road", map(map).getMarkers().get(0).getTitle());
    }

    @Test
    public void closeClosesTheDialog() throws Exception {
        LocationDialogActivity dialog = pushed("");
        dialog.findViewById(R.id.rlClose).performClick();
        assertTrue(dialog.isFinishing());
    }
}
