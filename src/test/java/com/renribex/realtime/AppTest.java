package com.renribex.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renribex.realtime.activity.MainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Backend;
import stubs.Start;

/**
 * Runs the app as the start does: MainActivity under Robolectric against the backend
 * replacement, with the main looper let run while a test waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String ALPHA = "UCmadeup0000000000000001";
    protected static final String BETA = "UCmadeup0000000000000002";
    protected static final String GAMMA = "UCmadeup0000000000000003";

    protected Backend backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void serve() throws Exception {
        backend = Start.serve();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** Launches on the given channel, or as usual with null, and waits until a channel shows. */
    protected MainActivity launch(String lookup) throws Exception {
        launch(new Intent().putExtra("lookup", lookup));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.username).length() > 0;
            }
        });
        return activity;
    }

    /** Waits until the counter screen shows that channel's name. */
    protected void waitForChannel(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.username) != null && text(R.id.username).equals(name);
            }
        });
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The heart's drawable. */
    protected int heart() {
        return shadowOf(activity.findViewById(R.id.favourite_user).getBackground()).getCreatedFromResId();
    }

    protected Menu menu() {
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps an item of the action bar's menu. */
    protected void tapMenu(int id) {
        menu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Submits a query in the action bar's SearchView. */
    protected void search(String query) {
        MenuItem search = menu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, true);
    }

    /** Fails if the count is still polled once a request under way has had time to end. */
    protected void assertNoPolling() throws Exception {
        idleFor(500);
        int polls = backend.polls.get();
        idleFor(2000);
        assertEquals(polls, backend.polls.get());
    }

    /** Waits until the favourites screen now shown has that many rows. */
    protected LinearLayout rows(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LinearLayout) activity.findViewById(R.id.favourites)).getChildCount() == count;
            }
        });
        return (LinearLayout) activity.findViewById(R.id.favourites);
    }

    /** The text of a row's view on the favourites screen. */
    protected static String cell(LinearLayout list, int row, int column) {
        return ((TextView) ((LinearLayout) list.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void idleFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
