package org.androidannotations.api.view;

import android.view.View;

/**
 * Takes the place of androidannotations-api 4.8.0's HasViews, adding the findViewById(int) of the
 * AndroidAnnotations that generated the committed RentFragment_ and MyInfoFragment_, so that both
 * they and the classes 4.8.0 generates compile. Each name falls back to the other; a class
 * implements one of them (an Activity's own findViewById counts).
 */
public interface HasViews {

    default <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    default <T extends View> T findViewById(int id) {
        return internalFindViewById(id);
    }
}
