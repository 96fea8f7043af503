/*
 * Checks the smaller rules and failure paths that the end-to-end jobs rely on: number formatting,
 * deep-link parsing, the bitmap size limit, how each favourites answer is read, network errors and
 * restarting after a second counter. Some tests break the backend on purpose by pointing AppConfig
 * URLs at paths it answers with 404 or with plain text instead of JSON. Start.serve resets those
 * URLs before each test.
 */
package com.renribex.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renribex.realtime.activity.DeepLinks;
import com.renribex.realtime.activity.MainActivity;
import com.renribex.realtime.app.AppConfig;
import com.renribex.realtime.helper.BitMapper;
import com.renribex.realtime.helper.NumberFormat;
import com.renribex.realtime.helper.SQLiteHandler;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void numberFormatAddsThousandsCommas() {
        // Surrounding white space, here a trailing newline, is trimmed before parsing.
        assertEquals("1,234,567", NumberFormat.comma("1234567\n"));
        assertEquals("999", NumberFormat.comma("999"));
        try {
            // A body that is not a number must throw rather than return text.
            NumberFormat.comma("12a");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void deepLinksReadHttpAndCustomSchemeLinks() throws Exception {
        // In an http link, the segment after "user" is forwarded as the lookup.
        assertEquals("alphacraft", lookupOf("http://renribex.com/youtube/user/alphacraft/realtime"));
        // In the custom scheme, the lookup comes from the query parameter and is URL-decoded, so
        // %20 becomes a space.
        assertEquals("Beta Bakes", lookupOf("renribex://youtube?lookup=Beta%20Bakes"));
        // Any other parameter is forwarded as an empty lookup rather than a missing one.
        assertEquals("", lookupOf("renribex://youtube?channel=betabakes"));
        // No third segment: unread, so the usual launch follows
        assertEquals("", lookupOf("https://renribex.com/youtube/user/alphacraft"));
        // An empty lookup must still lead to a channel being shown, as in an ordinary launch.
        launch("");
    }

    @Test
    public void counterOpensAStoredFavourite() throws Exception {
        // The favourite is stored before launch with no lookup, so the counter is expected to open
        // it, with a full heart.
        new SQLiteHandler(RuntimeEnvironment.getApplication()).favouriteUser(BETA);
        launch((String) null);
        assertEquals("Beta Bakes", text(R.id.username));
        assertEquals(R.drawable.ic_favorite_white_24dp, heart());
    }

    @Test
    public void bitMapperLeavesOutBitmapsOfAMillionBytesOrMore() throws Exception {
        final ImageView small = new ImageView(RuntimeEnvironment.getApplication());
        ImageView big = new ImageView(RuntimeEnvironment.getApplication());
        // At four bytes a pixel, 500 by 500 comes to exactly 1,000,000 bytes and 499 by 500 to
        // 998,000, which puts the two images on either side of the limit.
        new BitMapper(backend.root() + "image/500x500.png", null, big);
        new BitMapper(backend.root() + "image/499x500.png", null, small);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return small.getDrawable() != null;
            }
        });
        // Once the small image has arrived, another second gives the big one time to arrive, so
        // the null below means it was left out rather than still loading.
        idleFor(1000);
        assertNull(big.getDrawable());
    }

    @Test
    public void favouritesScreenReadsEachAnswer() throws Exception {
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        launch(ALPHA);
        tapMenu(R.id.action_favourites);
        // With nothing stored, the screen shows its empty-list view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_favourites).getVisibility());

        // One id gets one object back
        db.favouriteUser(BETA);
        // Showing the screen again makes it re-read the database and run a new lookup.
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
        // The progress dialog must be closed on a parse failure as well as on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void networkErrorsCloseTheDialogAndSpareAScreenThatWent() throws Exception {
        // The top list fails at launch
        AppConfig.API_TOP = backend.root() + "none";
        launch(new Intent());
        // Toasts are counted across the whole test, so the count reaching 2 means the search
        // failed separately from the launch.
        waitFor(toasts(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A search fails
        AppConfig.API_ROOT = backend.root() + "none/";
        search("Beta Bakes");
        waitFor(toasts(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The favourites lookup fails after its screen was left
        new SQLiteHandler(activity).favouriteUser(BETA);
        activity.displayView(1);
        // The favourites screen must actually be attached and have sent its lookup before the back
        // press removes it.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // The failed answer arrives after the screen has gone, and the test passes as long as
        // handling it throws nothing.
        idleFor(1000);
    }

    @Test
    public void leavingASecondCounterStartsTheAppInAClearedTask() throws Exception {
        launch(ALPHA);
        // A second counter goes on top of the first on the back stack.
        activity.displayView(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Popping the second counter destroys it while the activity stays, so exit is still false
        // and a restart is expected.
        activity.onBackPressed();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    private static Callable<Boolean> toasts(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == count;
            }
        };
    }

    /**
     * Runs DeepLinks on the URL and returns the lookup extra it forwarded to the next activity.
     */
    private static String lookupOf(String url) {
        DeepLinks deepLinks = Robolectric.buildActivity(DeepLinks.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        return shadowOf(deepLinks).getNextStartedActivity().getStringExtra("lookup");
    }
}
