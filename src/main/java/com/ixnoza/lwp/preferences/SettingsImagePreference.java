/*
 * Preference row that shows a fixed picture: the constructor reads a drawable id from the
 * background attribute in the Service.PREFERENCE_NS namespace, and each getView puts it into the
 * row's background ImageView.
 */
package com.ixnoza.lwp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.Service;

public class SettingsImagePreference extends Preference {
    protected static final String IMAGE_ATTRIBUTE = "background";
    int image;

    public SettingsImagePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Falls back to the launcher icon when the attribute is missing.
        image= attrs.getAttributeResourceValue(Service.PREFERENCE_NS, IMAGE_ATTRIBUTE, R.drawable.ic_launcher);
    }

    @Override
    public View getView(View convertView, final ViewGroup parent) {
        final View view = super.getView(convertView, parent);
        final ImageView iv = (ImageView) view.findViewById(R.id.background);
        iv.setImageResource(image);
        return view;
    }
}
