/*
 * Loads an image from a URL through the shared Volley request queue and shows it on either an
 * ImageButton or an ImageView. The constructor starts the request itself, so creating the object
 * is the whole API. When both targets are given, the button is used. On response, bitmaps of
 * 1,000,000 bytes or more are recycled and dropped, display errors are logged under one tag, and
 * network errors are ignored.
 */
package com.renribex.realtime.helper;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.renribex.realtime.app.AppController;

public class BitMapper {


    private ImageButton ImageButton;
    private ImageView ImageView;

    private String url;

    /**
     * When both targets are null, neither field is assigned and both stay null, so the bitmap is
     * fetched but shown nowhere.
     */
    public BitMapper(String url, ImageButton ImageButton, ImageView ImageView) {

        this.url = url;

        if (ImageButton != null) {
            this.ImageButton = ImageButton;
            this.ImageView = null;
        } else if (ImageView != null) {
            this.ImageButton = null;
            this.ImageView = ImageView;
        }

        try {
            // Passing 0 for the maximum width and height asks Volley for an unscaled decode, so
            // the size check below sees the full image.
            ImageRequest imgReq = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    try {

                        // Reject bitmaps of 1,000,000 bytes or more
                        int bytesize = bitmap.getByteCount();
                        // 200 * 5000 is 1,000,000. getByteCount measures decoded pixels; at 4
                        // bytes per pixel, a 500x500 image reaches exactly 1,000,000 and is
                        // rejected.
                        if( bytesize >= 200 * 5000) {

                            try {
                                bitmap.recycle();
                            } catch (Exception ex) {
                                Log.e("BITMAP ERROR", ex.toString());
                            }
                            // Thrown to skip the display branch; the outer handler below catches
                            // it and only logs it.
                            throw new IllegalArgumentException("File Size too big!");
                        }

                        if(BitMapper.this.ImageButton != null) {
                            try {
                                BitMapper.this.ImageButton.setImageBitmap(bitmap);
                            } catch(IllegalArgumentException e) {
                                Log.e("BITMAP ERROR", e.toString());
                            }
                        } else if(BitMapper.this.ImageView != null) {
                            try {
                                BitMapper.this.ImageView.setImageBitmap(bitmap);
                            } catch(IllegalArgumentException e) {
                                Log.e("BITMAP ERROR", e.toString());
                            }
                        }
                    } catch(IllegalArgumentException e) {
                        Log.e("BITMAP ERROR", e.toString());
                    }
                }
            }, 0, 0, null,
                    new Response.ErrorListener() {

                        // On a failed request nothing happens, so the target keeps whatever image
                        // it already showed.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            // Access the RequestQueue through your singleton class.
            AppController.getInstance().addToRequestQueue(imgReq, "req_image_" +url);
        } catch (Exception e) {
            Log.e("BITMAP ERROR", e.toString());
        }
    }


}
