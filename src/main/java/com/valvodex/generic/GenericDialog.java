package com.valvodex.generic;

import android.app.ActionBar;
import android.widget.ImageView;

/**
 * A screen opened over another one, with an image as its action bar title.
 */
public class GenericDialog extends GenericActivity {

    public void setCustomTitleDrawable(int drawableId) {
        ImageView titleImage = new ImageView(this);
        titleImage.setImageResource(drawableId);
        getActionBar().setCustomView(titleImage);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }
}
