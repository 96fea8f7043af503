package com.renribex.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renribex.realtime.activity.DeepLinks;
import com.renribex.realtime.app.AppConfig;
import com.renribex.realtime.helper.BitMapper;
import com.renribex.realtime.helper.NumberFormat;
import com.renribex.realtime.helper.SQLiteHandler;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void numberFormatAddsThousandsCommas() {
        assertEquals("1,234,567", NumberFormat.comma("1234567\n"));
        assertEquals("999", NumberFormat.comma("999"));
        try {
            NumberFormat.comma("12a");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void deepLinksReadHttpAndCustomSchemeLinks() throws Exception {
        assertEquals("alphacraft", lookupOf("http://renribex.com/youtube/user/alphacraft/realtime"));
        assertEquals("Beta Bakes", lookupOf("renribex://youtube?lookup=Beta%20Bakes"));
        assertEquals("", lookupOf("renribex://youtube?channel=betabakes"));
        // No third segment: unread, so the usual launch follows
        assertEquals("", lookupOf("https://renribex.com/youtube/user/alphacraft"));
        launch("");
    }

    @Test
    public void counterOpensAStoredFavourite() throws Exception {
        new SQLiteHandler(RuntimeEnvironment.getApplication()).favouriteUser(BETA);
        launch((String) null);
        assertEquals("Beta Bakes", text(R.id.username));
        assertEquals(R.drawable.ic_favorite_white_24dp, heart());
    }

    @Test
    public void bitMapperLeavesOutBitmapsOfAMillionBytesOrMore() throws Exception {
        final ImageView small = new ImageView(RuntimeEnvironment.getApplication());
        ImageView big = new ImageView(RuntimeEnvironment.getApplication());
        new BitMapper(backend.root() + "image/500x500.png", null, big);
        new BitMapper(backend.root() + "image/499x500.png", null, small);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return small.getDrawable() != null;
            }
        });
        idleFor(1000);
        assertNull(big.getDrawable());
    }

    @Test
    public void favouritesScreenReadsEachAnswer() throws Exception {
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        launch(ALPHA);
        tapMenu(R.id.action_favourites);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_favourites).getVisibility());

        // One id gets one object back
        db.favouriteUser(BETA);
        activity.displayView(1);
        assertEquals("Beta Bakes", cell(rows(1), 0, 0));
        // An unknown id gets null in its place, and its row shows the id
        db.favouriteUser("UCunknown");
        activity.displayView(1);
        assertEquals("UCunknown", cell(rows(2), 1, 0));

        // An unreadable answer leaves the list empty and closes the dialog
        AppConfig.API_ROOT = backend.root() + "realtime/";
        activity.displayView(1);
        idleFor(1000);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.favourites)).getChildCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String lookupOf(String url) {
        DeepLinks deepLinks = Robolectric.buildActivity(DeepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        return shadowOf(deepLinks).getNextStartedActivity().getStringExtra("lookup");
    }
}
