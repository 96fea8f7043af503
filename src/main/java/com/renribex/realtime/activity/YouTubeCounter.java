/*
 * Shows a live subscriber counter for one channel. On creation it picks a channel, which is either
 * an id passed in by MainActivity, a random favourite from SQLiteHandler or a random entry from a
 * top list, and looks it up with Volley. A successful lookup fills the header views, loads a local
 * chart page into a WebView and starts a one-second Timer whose task fetches the current count and
 * pushes it to the chart through JavaScript calls. The fields running, timer, update and jObj are
 * shared by the lookup, the timer task and the lifecycle callbacks: onStop cancels the timer and
 * onStart looks the last query up again. Sharing captures the window to a PNG in public Pictures
 * storage, asking for write permission first on Android 6.0 and later.
 */
package com.renribex.realtime.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renribex.realtime.R;
import com.renribex.realtime.app.AppConfig;
import com.renribex.realtime.app.AppController;
import com.renribex.realtime.helper.BitMapper;
import com.renribex.realtime.helper.NumberFormat;
import com.renribex.realtime.helper.SQLiteHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeCounter extends Fragment {

    /**
     * Logs go out under MainActivity's simple name, so this fragment's entries share that tag in
     * logcat.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    private View rootView;
    private SQLiteHandler db;
    /**
     * Holds the last lookup response. The name click listener, the timer task, onStart and
     * shareScreenshot all read its "result" object. It stays null until the first lookup answers.
     */
    private JSONObject jObj;
    /**
     * Favourite channel entries from SQLiteHandler, read once in onCreateView; an entry becomes a
     * query through toString.
     */
    private List favourites;
    private ImageButton picture;
    private WebView chart;
    private Menu menuView;
    /**
     * Holds two entries from the latest lookup: index 0 is the text shown in the counter view and
     * index 1 the raw count. The pair "--" and "0" marks a channel that came back without a count.
     */
    private String[] counter;
    private Timer timer;
    private TimerTask update;
    /**
     * running is true only between scheduling the timer in lookupUser and cancelling it in onStop
     * or on a not-found answer. wasRunning records that onStop stopped a running timer, which
     * tells onStart to look the channel up again.
     */
    private Boolean running = false;
    private Boolean wasRunning = false;
    private Boolean ShowChart = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set on the host activity's window, not on this fragment's view, so the
        // screen stays on while the live count is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_counter, container, false);

        db = new SQLiteHandler(getActivity().getApplicationContext());
        // Favourites are read once here; later toggles in this fragment change the database but
        // not this list.
        this.favourites = db.getFavourites();

        setHasOptionsMenu(true);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        // Applies the current orientation at once, hiding the chart in landscape. It has to follow
        // the inflate because it looks the chart up in rootView.
        onConfigurationChanged(getActivity().getResources().getConfiguration());
        // The dialog stays up until a lookup answers or fails; the listeners of both call
        // hideDialog.
        showDialog();
        pDialog.setMessage(getResources().getString(R.string.loading_search));

        // A passthrough id from MainActivity comes first. Otherwise a random favourite is used,
        // unless MainActivity's forceTop is set or there are no favourites, in which case
        // randomUser picks from the top list. With three favourites, nextInt(3) yields index 0, 1
        // or 2.
        if(((MainActivity) getActivity()).passthrough == null) {
            if(!this.favourites.isEmpty() && !((MainActivity) getActivity()).forceTop) {
                this.lookupUser(favourites.get(new Random().nextInt(favourites.size())).toString());
            } else {
                randomUser();
            }
        } else {
            // Cleared so a later creation does not reuse it, although a successful lookup sets it
            // again to the found channel id.
            this.lookupUser(((MainActivity) getActivity()).passthrough);
            ((MainActivity) getActivity()).passthrough = null;
        }

        this.chart = (WebView) this.rootView.findViewById(R.id.graph);
        TextView alert = (TextView) this.rootView.findViewById(R.id.alert);

        // Below Android 6.0 the chart is drawn in software, with high render priority and no
        // cache.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.chart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.chart.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            this.chart.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the chart and any other orientation shows it. The view is looked up
        // again on each call so the field matches the current layout.
        this.chart = (WebView) this.rootView.findViewById(R.id.graph);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.chart.setVisibility(View.GONE);
        } else {
            this.chart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unless MainActivity's exit flag is set, destroying this fragment starts MainActivity
        // again in a new, cleared task.
        if(!((MainActivity) getActivity()).exit) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the task and the timer, then purges the cancelled tasks; wasRunning lets onStart
        // resume the same channel. When nothing is running, both flags keep their values.
        if(running) {
            update.cancel();
            timer.cancel();
            timer.purge();
            wasRunning = true;
            running = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // jObj is always set when wasRunning is true, because the timer only starts after a
        // response. The lookup reuses the "query" field of that response, so if the field is
        // absent the counter stays stopped. wasRunning is not reset here, so every start after
        // such a stop looks the channel up again.
        if(wasRunning && jObj.has("query")) {
            try {
                this.lookupUser(jObj.getString("query"));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void  onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that the submit listener can collapse the search item.
        this.menuView = menu;

        inflater.inflate(R.menu.search_menu, menu);
        inflater.inflate(R.menu.main_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getResources().getString(R.string.help_search));

        // Below Android 6.0 the chart WebView is hidden while search is expanded and shown again
        // by showGraph 500 ms after it collapses. On newer versions its visibility is left alone
        // here.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                chart = (WebView) rootView.findViewById(R.id.graph);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    chart.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                showGraph();
                            }
                        },
                        500);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the default handling; a lookup starts only on
                // submit.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                showDialog();
                pDialog.setMessage(getResources().getString(R.string.loading_search));
                // Each ", " becomes a single space before the lookup, so "a, b" is sent as "a b".
                lookupUser(query.replace(", ", " "));
                // Collapsing the item also fires the collapse listener, which shows the chart
                // again after 500 ms.
                menuView.findItem(R.id.action_search).collapseActionView();
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only request code 1 is ever made, for one permission, so grantResults[0] is the storage
     * permission. If it is denied, the share goes out as text without the image. An interrupted
     * request gives empty arrays and shares nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.saveScreenshot(captureScreen(getActivity().findViewById(R.id.username)), "share.png");
            this.shareScreenshot(
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/RenriBex/share.png")
            );
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            this.shareScreenshot(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The group id is checked against action_favourite below; the share entry is matched by
        // its title text instead.
        int id = item.getGroupId();

        if(item.toString().equals(getString(R.string.action_share))) {
            // On Android 6.0 and later, write access to external storage is requested at run time
            // with request code 1, and onRequestPermissionsResult finishes the share. Earlier
            // versions share at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE )
                            != PackageManager.PERMISSION_GRANTED) {
                    this.requestPermissions(
                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                    Log.v(TAG,"Permission is revoked");
                } else {
                    this.saveScreenshot(captureScreen(getActivity().findViewById(R.id.username)), "share.png");
                    this.shareScreenshot(
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/RenriBex/share.png")
                    );
                    Log.v(TAG,"Permission is granted");
                }
            } else {
                this.saveScreenshot(captureScreen(getActivity().findViewById(R.id.username)), "share.png");
                this.shareScreenshot(
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/RenriBex/share.png")
                );
                Log.v(TAG,"Permission is granted");
            }
        }

        // Only action_favourite returns true here; the share branch above falls through to the
        // superclass.
        if (id == R.id.action_favourite) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showGraph() {
        // The chart is made visible again only below Android 6.0, matching the hide in the expand
        // listener; on newer versions only the field is refreshed.
        this.chart = (WebView) this.rootView.findViewById(R.id.graph);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks a channel up by free-text query and, on success, makes it the shown channel and
     * restarts the one-second count timer. The query is URL-encoded and sent with the SDK level
     * and the app version name as extra parameters. Every outcome, whether success, not found, a
     * parse error or a network error, ends by hiding the progress dialog.
     */
    private void lookupUser(final String searchQuery) {
        String tag_string_req = "req_lookup";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.API_ROOT +
                        "youtube/lookup?query=" +
                        Uri.encode(searchQuery) +
                        "&__ANDROID_SDK_API__=" +
                        android.os.Build.VERSION.SDK_INT +
                        "&__APP_VERSION__=" +
                        getString(R.string.versionName),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            if (isAdded() || getActivity() != null) {
                                jObj = new JSONObject(response);
                                // isNull is true for a missing "result" as well as for a JSON
                                // null. A running timer is stopped so the counter does not keep
                                // updating the previous channel.
                                if (jObj.isNull("result")) {
                                    Log.i(TAG, "User Not Found");
                                    if (getContext() != null) {
                                        Toast.makeText(getContext(), getResources().getString(R.string.error_not_found),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    if (running) {
                                        update.cancel();
                                        timer.cancel();
                                        running = false;
                                    }
                                } else {
                                    JSONObject user = jObj.getJSONObject("result");

                                    TextView name = (TextView) rootView.findViewById(R.id.username);
                                    // An empty display name falls back to the channel id.
                                    name.setText(user.getString("displayname").isEmpty() ? user.getString("channelid") : user.getString("displayname"));

                                    // The click handler reads jObj when clicked, not now, so it
                                    // opens the channel from whichever lookup answered last.
                                    name.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String url;
                                            try {
                                                url = AppConfig.SITE_YOUTUBE_SEARCH + jObj.getJSONObject("result").getString("channelid");
                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                startActivity(browserIntent);
                                            } catch (JSONException e) {
                                                Log.e(TAG, e.toString());
                                            }
                                        }
                                    });

                                    picture = (ImageButton) rootView.findViewById(R.id.user_profile_photo);
                                    try {
                                        // BitMapper gets the image URL and one target: the profile
                                        // image button here and the banner image view below, with
                                        // null in the other slot. A missing field throws and is
                                        // only logged.
                                        new BitMapper(user.getString("profilePicture"), picture, null);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }

                                    ImageView banner = (ImageView) rootView.findViewById(R.id.user_profile_header);
                                    try {
                                        new BitMapper(user.getString("channelBanner"), null, banner);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }

                                    final ImageView favourite = (ImageView) rootView.findViewById(R.id.favourite_user);
                                    if (db.checkFavourite(user.getString("channelid"))) {
                                        favourite.setBackgroundResource(R.drawable.ic_favorite_white_24dp);
                                    } else {
                                        favourite.setBackgroundResource(R.drawable.ic_favorite_border_white_24dp);
                                    }

                                    toogleFavouriteListener(favourite, user.getString("channelid"));

                                    ((MainActivity) getActivity()).passthrough = user.getString("channelid");
                                    chart = (WebView) rootView.findViewById(R.id.graph);
                                    // Clearing the cache and reloading the local page resets the
                                    // chart for the new channel. JavaScript has to be enabled for
                                    // the javascript: calls made from onPageFinished and
                                    // updateSubs.
                                    chart.clearCache(true);
                                    chart.loadUrl("file:///android_asset/chart.html");
                                    chart.getSettings().setJavaScriptEnabled(true);

                                    if (user.getString("subscribers") != null && !user.getString("subscribers").isEmpty()) {
                                        // For subscribers "5000" index 1 is "5000" and index 0 is
                                        // NumberFormat.comma of it. An empty value gives "--" and
                                        // "0", and the counter view keeps its old text.
                                        counter = new String[]{NumberFormat.comma(user.getString("subscribers")), user.getString("subscribers")};
                                    } else {
                                        counter = new String[]{"--", "0"};
                                    }

                                    TextView subs = (TextView) rootView.findViewById(R.id.counter);
                                    if (!counter[0].equals("--")) {
                                        subs.setText(counter[0]);
                                    }

                                    // When the page finishes loading, the chart is seeded. A count
                                    // of "5000" calls initalTick(5000), while "250000", being
                                    // above 10000, calls initalTick(false). Without a count
                                    // nothing is sent.
                                    chart.setWebViewClient(new WebViewClient() {
                                        public void onPageFinished(WebView view, String url) {
                                            if (!counter[0].equals("--")) {
                                                int initial = Integer.parseInt(counter[1]);
                                                if (initial > 10000) {
                                                    chart.loadUrl("javascript:initalTick(false)");
                                                } else {
                                                    chart.loadUrl("javascript:initalTick(" + initial + ")");
                                                }
                                            }
                                        }
                                    });

                                    // The earlier timer is cancelled before the new one replaces
                                    // it, so only one task polls at a time. A cancelled Timer
                                    // cannot schedule again, which is why a new instance is made.
                                    if (running) {
                                        update.cancel();
                                        timer.cancel();
                                    }

                                    running = false;
                                    timer = new Timer();
                                    // The task runs on the Timer's own thread and reads the
                                    // channel id from jObj on every tick, so it follows any later
                                    // response that replaces jObj.
                                    update = new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                updateSubs(jObj.getJSONObject("result").getString("channelid"));
                                            } catch (Exception e) {
                                                // No channel id yet: this tick is skipped.
                                            }
                                        }
                                    };

                                    // The first run is immediate and later runs come every 1000
                                    // ms. Each run queues one updateSubs request, whether or not
                                    // the previous one has answered.
                                    timer.schedule(update, 0, 1000);
                                    running = true;
                                }
                            } else {
                                Log.e(TAG, "MOP");
                            }
                        } catch (Exception e) {
                            // Any exception while handling the response, such as a malformed body
                            // or a missing field, is shown in a toast; the dialog is still hidden
                            // below.
                            e.printStackTrace();
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        hideDialog();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Unknown Network Error, Please Try Again Later.";
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
                hideDialog();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "com.renribex.realtime");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Fetches the current count for one channel id, with the body expected to be the bare number.
     * A non-empty body updates the counter text and is trimmed, parsed as a long and appended to
     * the chart, so "1234\n" becomes addPoint(1234). A body that fails to parse shows its error in
     * a toast.
     */
    private void updateSubs(final String channelid) {
        String tag_string_req = "req_subs";
        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.REALTIME_FETCH_YT +
                        "?query=" +
                        channelid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String counter;
                            if(response != null && !response.isEmpty()) {
                                counter = NumberFormat.comma(response);
                            } else  {
                                counter = "--";
                            }

                            TextView subs = (TextView) rootView.findViewById(R.id.counter);
                            if(!counter.equals("--")) {
                                subs.setText(counter);
                            }

                            if(!counter.equals("--")) {
                                long point = Long.parseLong(response.trim());
                                chart.loadUrl("javascript:addPoint(" + point + ")");
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        // Runs after every count response, so a dialog opened by a search can be
                        // closed by whichever tick answers next.
                        hideDialog();
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Unknown Network Error, Please Try Again Later.";
                try {
                    // A failed count request restarts MainActivity in a new, cleared task unless
                    // its exit flag is set; with the flag set it only shows a toast. Any exception
                    // here, such as having no activity once detached, is printed and otherwise
                    // ignored.
                    if(!((MainActivity) getActivity()).exit) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Referer", "com.renribex.realtime::renribex.com/youtube/realtime");
                params.put("User-Agent", "com.renribex.realtime");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Fetches the top list and looks up the channel id of a random entry. A JSONException while
     * picking, such as a missing "result" or an entry with no channelid, looks up a fixed name
     * instead. An empty array makes nextInt(0) throw IllegalArgumentException, which the outer
     * catch handles.
     */
    private void randomUser() {
        String tag_string_req = "req_top";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.API_TOP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject topUsers = new JSONObject(response);

                    try {
                        lookupUser(topUsers.getJSONArray("result").getJSONObject(new Random().nextInt(topUsers.getJSONArray("result").length())).getString("channelid"));
                    } catch (JSONException e) {
                        lookupUser("RenriBex");
                    }
                } catch(Exception e){
                    // A body that is not a JSON object ends up here. MainActivity is restarted
                    // unless its exit flag is set; otherwise the error message is shown.
                    e.printStackTrace();
                    if(getActivity() != null) {
                        if(!((MainActivity) getActivity()).exit) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(),
                                    "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // Runs as soon as the top list has been handled, so the dialog can close before
                // the lookup queued above answers.
                hideDialog();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Unknown Network Error, Please Try Again Later.";
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
                hideDialog();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Referer", "com.renribex.realtime::renribex.com/youtube/realtime");
                params.put("User-Agent", "com.renribex.realtime");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The heart shows the state returned by toogleFavourite: filled when it returns true and
     * outlined when it returns false. Each lookup replaces this listener, so a click acts on the
     * channel looked up last.
     */
    private void toogleFavouriteListener(final ImageView heart, final String channelid) {
        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (db.toogleFavourite(channelid)) {
                    heart.setBackgroundResource(R.drawable.ic_favorite_white_24dp);
                } else {
                    heart.setBackgroundResource(R.drawable.ic_favorite_border_white_24dp);
                }
            }
        });
    }

    /**
     * Captures the whole window that holds v. The old drawing cache is dropped and caching is
     * enabled, so getDrawingCache builds a fresh bitmap of the current screen, which the share
     * code writes out straight away.
     */
    private Bitmap captureScreen(View v) {
        View root = v.getRootView();
        root.destroyDrawingCache();
        root.setDrawingCacheEnabled(true);
        return root.getDrawingCache();
    }

    /**
     * Writes the bitmap as PNG under Pictures/RenriBex, creating the directory if needed. An
     * existing file with the same name is deleted first, so each share replaces the last image.
     * PNG is lossless, so the quality value of 100 has no effect.
     */
    public void saveScreenshot(Bitmap bm, String fileName){
        final String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/RenriBex/";
        File dir = new File(dirPath);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dirPath, fileName);

        if(file.exists()) {
            file.delete();
        }

        try {
            // Any IO failure is only printed, and the share then goes ahead with the same path.
            FileOutputStream fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareScreenshot(File localFile) {
        final Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);

        if(localFile != null) {
            final Uri uri = Uri.fromFile(localFile);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            share.setType("text/plain");
        }

        try {
            String channel;
            JSONObject user = jObj.getJSONObject("result");
            if (user.getString("displayname").isEmpty()) {
                channel = user.getString("channelid");
            } else {
                channel = user.getString("displayname");
            }
            final String channelId = user.getString("channelid");

            share.putExtra(Intent.EXTRA_SUBJECT, "Check out " + channel + "'s Live Subscriber Counter! via @RenriBex - http://renribex.com/youtube/channel/" + channelId + "/realtime");
            share.putExtra(android.content.Intent.EXTRA_TEXT, "Check out " + channel + "'s Live Subscriber Counter! via @RenriBex - http://renribex.com/youtube/channel/" + channelId + "/realtime");
        } catch(Exception e) {
            share.putExtra(Intent.EXTRA_SUBJECT, "Check out @RenriBex's Live Subscriber Counter! - http://renribex.com/youtube/realtime");
            share.putExtra(android.content.Intent.EXTRA_TEXT, "Check out @RenriBex's Live Subscriber Counter! - http://renribex.com/youtube/realtime");
        }

        try {
            // When no app can receive the share, a short toast appears instead.
            startActivity(Intent.createChooser(share, "Share"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Guarded by isShowing, so overlapping requests show the dialog at most once.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Guarded the same way, so a dismiss only happens while the dialog is showing.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
