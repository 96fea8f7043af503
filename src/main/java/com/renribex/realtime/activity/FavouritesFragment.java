/*
 * Shows the user's saved favourites as a list of rows. When the view is created, it reads the
 * favourites from the local SQLite store. If there are none, it shows a no-favourites message;
 * otherwise it shows a blocking progress dialog and posts the joined IDs to the lookup endpoint.
 * The parsed response is kept in a field that generateList then reads, pairing favourite i with
 * result entry i. Tapping a row hands its ID to the hosting MainActivity and switches it to view
 * 0.
 */
package com.renribex.realtime.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renribex.realtime.R;
import com.renribex.realtime.app.AppConfig;
import com.renribex.realtime.app.AppController;
import com.renribex.realtime.helper.NumberFormat;
import com.renribex.realtime.helper.SQLiteHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment {

    private SQLiteHandler db;
    private ProgressDialog pDialog;
    /**
     * Uses MainActivity's class name, so log lines from this fragment appear under that activity's
     * tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private View rootView;
    /**
     * The order of this raw list decides both the query string and the row order, and index i here
     * is matched with index i of the lookup result.
     */
    private List favourites;
    /**
     * Written by the request callback and read by generateList, so generateList must only run
     * after a response has been parsed into it.
     */
    private JSONObject jObj;

    public FavouritesFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favourites, container, false);
        // SQLLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());
        // Read once each time the view is built, so the rows reflect the store as it was at that
        // moment.
        favourites = db.getFavourites();
        // Create Dialog Object
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until hideDialog runs from either the success or
        // the error callback.
        pDialog.setCancelable(false);
        TextView message = (TextView) rootView.findViewById(R.id.no_favourites);
        if (!favourites.isEmpty()) {
            message.setVisibility(View.GONE);
            showDialog();
            pDialog.setMessage(getResources().getString(R.string.loading_favourites));
            // The request is asynchronous, so rootView is returned empty and the rows are added
            // later from the response callback.
            grabUsers();
        } else {
            message.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void grabUsers() {
        // Tag used to cancel the request
        String tag_string_req = "req_fetch_favourites";

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.API_ROOT + "youtube/lookup", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    jObj = new JSONObject(response); // Creates object out of response
                    // isNull is true for both a missing key and a JSON null, so either case only
                    // logs and leaves the list empty.
                    if (jObj.isNull("result")) {
                        Log.i(TAG, getResources().getString(R.string.loading_favourites));
                    } else {
                        generateList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Unknown Network Error, Please Try Again Later.";
                // Logs the HTTP response when the server answered, otherwise the error itself,
                // such as a timeout or no connection.
                Log.e(TAG, error.networkResponse != null ? error.networkResponse.toString() : error.toString());
                hideDialog();
                // The fragment may already be detached when the error arrives, so the toast is
                // shown only while an activity is still attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters to lookup url
                Map<String, String> params = new HashMap<>();
                // Strips the brackets from the list's string form, so for example [a, b] is sent
                // as "a, b".
                params.put("query", favourites.toString().replace("[", "").replace("]", "")); // Binding the csv list of favourites
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String,String> params = new HashMap<>();
                // The returned map holds only this header, so it is the sole custom header on the
                // request.
                params.put("User-Agent", "com.renribex.realtime"); // Overrides the useragent on the request
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void generateList() {
        // Build a view for each favourite
        final LinearLayout list = (LinearLayout) rootView.findViewById(R.id.favourites);
        // Density is truncated to a whole number, so on a 2.75 screen dp is 2 and a 10dp margin
        // becomes 20 pixels rather than 27.5.
        final Integer dp = (int) getContext().getResources().getDisplayMetrics().density;
        for (int i=0; i<favourites.size(); i++) {
            LinearLayout member = new LinearLayout(list.getContext());
            LinearLayout.LayoutParams memberParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            memberParams.setMargins(dp * 10,dp * 5,dp * 10,dp * 5);
            member.setLayoutParams(memberParams);
            member.setPadding(dp * 20,dp * 20,dp * 20,dp * 20);
            // The comparison is strictly greater, so devices on API 21 itself get no elevation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                member.setElevation(dp * 2);
            }

            member.setBackgroundColor(Color.parseColor("#ffffff"));
            member.setGravity(Gravity.CENTER);

            try { // Real-Time API Response
                TextView displayName = new TextView(list.getContext());
                displayName.setTypeface(null, Typeface.BOLD);
                displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                displayName.setPadding(0,0,dp * 5,0);
                displayName.setGravity(Gravity.START);
                displayName.setSingleLine(true);
                displayName.setHorizontallyScrolling(false);
                displayName.setEllipsize(TextUtils.TruncateAt.END);

                TextView subCounter = new TextView(list.getContext());
                subCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                subCounter.setPadding(dp * 5,dp * 3,0,0);
                subCounter.setGravity(Gravity.END);
                subCounter.setSingleLine(true);

                // First tries "result" as an array and takes entry i, which assumes the server
                // returns entries in the same order as the query.
                try { // Real-Time API sends a multi-user response
                    displayName.setText(jObj.getJSONArray("result").getJSONObject(i).getString("displayname"));
                    subCounter.setText(NumberFormat.comma(jObj.getJSONArray("result").getJSONObject(i).getString("subscribers")));
                } catch (JSONException de) { // Real-Time API sends a single user response
                    displayName.setText(jObj.getJSONObject("result").getString("displayname"));
                    subCounter.setText(NumberFormat.comma(jObj.getJSONObject("result").getString("subscribers")));
                }
                // Append each view in order for valid UI
                member.addView(displayName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
                member.addView(subCounter, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            } catch (JSONException e) { // Real-Time API Response invalid
                Log.e(TAG, e.toString());
                // Reached when neither the array nor the object form parses, so the row falls back
                // to showing the stored ID.
                TextView ChannelID = new TextView(list.getContext());
                // setTextSize(float) is in sp, so on a density-2 screen this gives 8sp text.
                ChannelID.setTextSize(dp * 4);
                ChannelID.setPadding(dp * 5, 0, 0, 0);
                ChannelID.setGravity(Gravity.END);
                ChannelID.setText(favourites.get(i).toString());
                member.addView(ChannelID, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
            }
            // Append the root linearlayout member
            list.addView(member);
            // Set onclick function
            setOnClick(member, favourites.get(i).toString());
        }
    }

    private void setOnClick(LinearLayout member, final String channelid) {
        member.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Triggers a new search of this channel
                ((MainActivity) getActivity()).passthrough = channelid;
                ((MainActivity) getActivity()).displayView(0);
            }
        });
    }

    private void showDialog() {
        // The check keeps a second call from re-showing a dialog that is already visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Both callbacks call this, and the check makes a dismiss without a visible dialog a
        // no-op.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
