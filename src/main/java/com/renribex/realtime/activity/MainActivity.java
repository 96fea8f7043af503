package com.renribex.realtime.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.renribex.realtime.R;

/**
 * The launcher: holds the container that the counter, favourites and settings screens are
 * switched in.
 */
public class MainActivity extends AppCompatActivity {

    // A channel to open next: read and cleared by YouTubeCounter
    public String passthrough;
    // Makes the counter open a top channel over a favourite
    public Boolean forceTop = false;
    // Set when the activity itself goes, so YouTubeCounter.onDestroy does not start it again
    public Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The lookup that DeepLinks hands on
        String lookup = getIntent().getStringExtra("lookup");
        if (lookup != null && !lookup.isEmpty()) {
            passthrough = lookup;
        }
        displayView(0);
    }

    @Override
    protected void onDestroy() {
        exit = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favourites) {
            displayView(1);
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            displayView(2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 0 counter, 1 favourites, 2 settings. Once a screen is shown, the next goes on the back stack,
     * so the screen it replaces is stopped, not destroyed.
     */
    public void displayView(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new YouTubeCounter();
                break;
            case 1:
                fragment = new FavouritesFragment();
                break;
            case 2:
                fragment = new SettingsFragment();
                break;
            default:
                return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(R.id.container_body) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.container_body, fragment).commit();
    }
}
