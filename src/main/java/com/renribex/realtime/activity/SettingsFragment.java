/*
 * Declares an empty fragment with no layout or behaviour of its own.
 */
package com.renribex.realtime.activity;

import android.support.v4.app.Fragment;

public class SettingsFragment extends Fragment {
}
