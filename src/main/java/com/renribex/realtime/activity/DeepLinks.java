package com.renribex.realtime.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Processes an incoming HTTP or URI link into a lookup string for the main view
 */

public class DeepLinks extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    private String lookup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetching the incoming intent.
        Intent ref = getIntent();

        Uri data = ref.getData();

        if (data != null) {
            if (data.toString().startsWith("http")) { // starts with http
                // Regex filter to translate the URL into a lookup string
                // Takes the second path segment after "youtube/"
                lookup = data.toString().replaceAll(".*youtube/([^/?]+)/([^/?]+).*/([^/?]+).*", "$2");
                // No match leaves the whole URL, so clear it
                if (lookup.contains("/youtube/")) {
                    // For example, a path ending /youtube/user/abc/realtime gives "abc". A path
                    // ending /youtube/user/abc has no third segment, so it does not match and the
                    // whole URL is cleared here.
                    lookup = "";
                }
            } else if (!data.toString().isEmpty()) { // has data and does not start with HTTP
                // The query is wrapped with "?" so it parses as a hierarchical URI. Opaque
                // custom-scheme URIs throw on getQueryParameter.
                Uri url_params = Uri.parse("?" + data.getQuery());
                // Get the lookup parameter from the incoming URL
                if (url_params.getQueryParameter("lookup") != null)
                    lookup = url_params.getQueryParameter("lookup");
                else
                    lookup = "";
            }
            // Starts the MainActivity
            Intent intent = new Intent(DeepLinks.this, MainActivity.class);
            // Activities above an existing MainActivity are cleared instead of stacking another
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("lookup", lookup);
            startActivity(intent);
            // Finishing keeps this routing screen out of the back stack.
            finish();
        }
    }
}
