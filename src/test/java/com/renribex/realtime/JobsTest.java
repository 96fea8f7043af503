/*
 * Drives the app end to end through AppTest's helpers: each test launches MainActivity against the
 * local backend, works the screen as a user would (taps, searches, clicks and lifecycle changes)
 * and then checks views, stored favourites, toasts or started intents. Anything that arrives over
 * the network is awaited with waitFor, which idles the main looper every 20 ms for up to 10
 * seconds. Each test starts a fresh backend, and the controller is torn down afterwards, so no
 * test relies on the order they run in.
 */
package com.renribex.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renribex.realtime.activity.DeepLinks;
import com.renribex.realtime.activity.MainActivity;
import com.renribex.realtime.activity.SettingsFragment;
import com.renribex.realtime.activity.YouTubeCounter;
import com.renribex.realtime.app.AppConfig;
import com.renribex.realtime.helper.SQLiteHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * One test for each job of shared/JOBS.md, run as a user runs it.
 */
public class JobsTest extends AppTest {

    @Test
    public void launchShowsALiveCounterOfATopChannel() throws Exception {
        // The cast is needed because a bare null would be ambiguous between the launch(Intent) and
        // launch(String) overloads; the String form then waits until a channel name shows.
        launch((String) null);
        // With no lookup and nothing stored, the counter is expected to show any one of the three
        // top channels, and the third one is matched by its id.
        assertTrue(Arrays.asList("Alpha Craft", "Beta Bakes", GAMMA).contains(text(R.id.username)));
        // The bordered heart means the shown channel is not a favourite, which holds because
        // nothing has been stored yet.
        assertEquals(R.drawable.ic_favorite_border_white_24dp, heart());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The profile picture loads separately from the name, so the test polls until the
                // button has a drawable.
                return ((ImageButton) activity.findViewById(R.id.user_profile_photo)).getDrawable() != null;
            }
        });
        final String first = text(R.id.counter);
        // The count must carry thousands commas: "12,345" or "1,234,567" match, while "999" fails
        // because at least one comma group is required.
        assertTrue(first, first.matches("\\d{1,3}(,\\d{3})+"));
        // Polled once a second: the label follows the count
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count grows on each request, so a changed label shows that polling reached
                // the view.
                return !text(R.id.counter).equals(first);
            }
        });

        // No polling while the screen is stopped, and again after
        controller.pause().stop();
        // Stopping the screen must halt the poll: no new live-count requests may arrive during the
        // two-second window.
        assertNoPolling();
        // Polls are counted from this point, so only requests made after the restart can end the
        // wait below.
        final int polls = backend.polls.get();
        controller.start().resume();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.polls.get() > polls;
            }
        });

        // A landscape qualifier followed by a configuration change rebuilds the views, and in
        // landscape the chart is expected to be hidden.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.graph).getVisibility());
    }

    @Test
    public void searchOpensTheChannelOrSaysItIsNotFound() throws Exception {
        launch(ALPHA);
        // The query differs from the display name in case and has a stray comma, yet the counter
        // is still expected to open that channel.
        search("beta, bakes");
        waitForChannel("Beta Bakes");

        search("Nobody Here");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The not-found toast text is read from the same string resource the app uses, so
                // the check does not depend on the wording.
                return activity.getString(R.string.error_not_found).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After a failed search, no live count may still be polled.
        assertNoPolling();
    }

    @Test
    public void heartStoresAndRemovesAFavouriteUpToTheCap() throws Exception {
        launch(ALPHA);
        // Built on the activity, this handler reads the same database the heart writes to.
        SQLiteHandler db = new SQLiteHandler(activity);
        View heart = activity.findViewById(R.id.favourite_user);
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_white_24dp, heart());
        assertEquals(Collections.singletonList(ALPHA), db.getFavourites());
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_border_white_24dp, heart());
        // A second click undoes the first, in both the drawable and the stored rows.
        assertTrue(db.getFavourites().isEmpty());

        // ALPHA was removed just above, so after this loop the table holds exactly MAX_FAVOURITES
        // other ids and the next add meets the cap.
        for (int i = 0; i < AppConfig.MAX_FAVOURITES; i++) {
            db.favouriteUser("UCother" + i);
        }
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_border_white_24dp, heart());
        // The toast names 25, and the size check below also expects 25, so the cap is expected to
        // equal that number.
        assertEquals("You can keep at most 25 favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(25, db.getFavourites().size());

        // Below the cap again, the next add is stored and shown
        db.unfavouriteUser("UCother0");
        // With 24 stored after the removal, this click adds ALPHA as the 25th.
        heart.performClick();
        assertEquals(R.drawable.ic_favorite_white_24dp, heart());
        assertTrue(db.checkFavourite(ALPHA));
    }

    @Test
    public void favouritesScreenListsStoredChannelsAndOpensOne() throws Exception {
        // The favourites are stored before launch, and the launch names ALPHA, so the counter
        // opens Alpha rather than a stored favourite.
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        db.favouriteUser(ALPHA);
        db.favouriteUser(BETA);
        launch(ALPHA);
        tapMenu(R.id.action_favourites);
        // The rows fill in once the lookup returns; rows(2) waits for both.
        LinearLayout list = rows(2);
        assertEquals("Alpha Craft", cell(list, 0, 0));
        // Column 1 holds the count with commas: Alpha's is expected to be 1,234,xxx and Beta's
        // below to be 9,xxx.
        assertTrue(cell(list, 0, 1).matches("1,234,\\d{3}"));
        assertEquals("Beta Bakes", cell(list, 1, 0));
        assertTrue(cell(list, 1, 1).matches("9,\\d{3}"));

        // Tapping a row is expected to switch back to the counter on that row's channel.
        list.getChildAt(1).performClick();
        waitForChannel("Beta Bakes");
    }

    @Test
    public void shareSendsTheScreenshotOrTextAlone() throws Exception {
        launch(ALPHA);
        // The share text names the channel's display name and a link built from its id.
        String text = "Check out Alpha Craft's Live Subscriber Counter! via @RenriBex - "
                + "http://renribex.com/youtube/channel/" + ALPHA + "/realtime";
        // With write permission granted, the screenshot is written first and then attached.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapMenu(R.id.action_share);
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RenriBex/share.png");
        assertTrue(png.length() > 0);
        // The started intent is a chooser, and the share itself travels in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(png), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapMenu(R.id.action_share);
        // Robolectric does not answer the permission request, so the test hands the denial back
        // itself, using the request code the activity asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Once permission is denied, the share is expected to send plain text with no stream,
        // while keeping the same text.
        assertEquals("text/plain", share.getType());
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deepLinkOpensTheCounterOnItsChannel() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://renribex.com/youtube/channel/" + GAMMA + "/realtime"));
        // setup() runs DeepLinks through its lifecycle, so it has already forwarded the link and
        // called finish by the next line.
        DeepLinks deepLinks = Robolectric.buildActivity(DeepLinks.class, link).setup().get();
        Intent next = shadowOf(deepLinks).getNextStartedActivity();
        assertTrue(deepLinks.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded intent, which carries the lookup extra, is launched as the new
        // MainActivity.
        launch(next);
        // Its display name is empty, so the id shows
        waitForChannel(GAMMA);
    }

    @Test
    public void channelNameOpensTheChannelPage() throws Exception {
        launch(ALPHA);
        // Clicking the name is expected to open a VIEW intent on SITE_YOUTUBE_SEARCH followed by
        // the channel id.
        activity.findViewById(R.id.username).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(AppConfig.SITE_YOUTUBE_SEARCH + ALPHA, page.getDataString());
    }

    @Test
    public void chartPageGetsTheCounts() throws Exception {
        launch(BETA);
        final WebView chart = (WebView) activity.findViewById(R.id.graph);
        final ShadowWebView web = shadowOf(chart);
        // The shadow WebView does not load the page itself, so the test reports the load as
        // finished to set off the chart's first call.
        web.getWebViewClient().onPageFinished(chart, "file:///android_asset/chart.html");
        // The first call seeds the chart with Beta's count, which is expected to be between 9500
        // and 9599, with no commas.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches("javascript:initalTick\\(95\\d\\d\\)"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return web.getLastLoadedUrl().startsWith("javascript:addPoint(");
            }
        });
        // Each point is the shown count with its commas stripped: a label of "9,512" must give
        // addPoint(9512).
        assertEquals("javascript:addPoint(" + text(R.id.counter).replace(",", "") + ")", web.getLastLoadedUrl());
        // The "\A" delimiter makes Scanner return the whole asset as a single token.
        String page = new Scanner(activity.getAssets().open("chart.html"), "UTF-8").useDelimiter("\\A").next();
        // The asset must define both functions the app calls, spelling included.
        assertTrue(page.contains("function initalTick(value)") && page.contains("function addPoint(value)"));
    }

    @Test
    public void settingsScreenOpensFromTheMenu() throws Exception {
        launch(ALPHA);
        tapMenu(R.id.action_settings);
        // The settings screen replaces the counter, and because a fragment was already showing,
        // the counter goes onto the back stack.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof SettingsFragment);
        activity.onBackPressed();
        // The back-stack pop runs on the main looper, so it is idled before the container is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof YouTubeCounter);
    }
}
