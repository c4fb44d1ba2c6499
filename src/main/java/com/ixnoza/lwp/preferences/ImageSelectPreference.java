/*
 * Shows a row of image buttons as one preference and stores the chosen buttons as a
 * comma-separated list of 1-based indexes, such as "2,4". The constructor reads the entries array,
 * the multi-select and none flags and the lock count from XML. getView decodes the images once
 * into imageCache, then rebuilds the buttons and their selected and unselected layer drawables on
 * every bind. A click on an open button updates selectedValues, persists the joined string and
 * calls setImages to swap drawables; a click on a locked button instead opens an unlock popup held
 * in a static field of SettingsActivity.
 */
package com.ixnoza.lwp.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import com.ixnoza.lwp.common.SettingsHelper;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageSelectPreference extends Preference {

    /**
     * Chosen 1-based indexes as strings; when hasNone is set, "1" is handled as an exclusive
     * choice.
     */
    private ArrayList<String> selectedValues = new ArrayList<String>();
    private boolean multiSelect = false;
    private boolean hasNone = false;
    /**
     * Resource id of the array named by android:entries, or 0 when the attribute is absent;
     * getImageCache and its overrides read it.
     */
    protected int iconsResource;
    private int lockCount = -1;
    /**
     * Indexed like the buttons: pressed holds the selected look with the frame, notPressed the
     * plain look; each getView rebuilds both and setImages reads them.
     */
    protected LayerDrawable[] pressed;
    protected LayerDrawable[] notPressed;
    protected Bitmap[] imageCache = null;
    Context mContext;

    public ImageSelectPreference(Context context, AttributeSet attrs) {
	super(context, attrs);

	setLayoutResource(R.layout.image_selector_preference);
	iconsResource = attrs.getAttributeResourceValue(
		"http://schemas.android.com/apk/res/android", "entries", 0);
	TypedArray typedArray = context.obtainStyledAttributes(attrs,
		R.styleable.custom, 0, 0);
	// A lockCount of -1 turns locking off.
	this.multiSelect = typedArray.getBoolean(R.styleable.custom_multiSelect, false);
	this.hasNone = typedArray.getBoolean(R.styleable.custom_hasNone, false);
	this.lockCount = typedArray.getInt(R.styleable.custom_lockCount, -1);
	typedArray.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
	// A restored value comes from storage, with "" if nothing was saved; otherwise the default is
	// loaded and also written so later restores find it.
	if (restoreValue) {
	    this.selectedValues = ImageSelectPreference
		    .split(getPersistedString(""));
	} else {
	    this.selectedValues = ImageSelectPreference
		    .split((String) defaultValue);
	    persistString((String) defaultValue);
	}
    }

   

    @Override
    protected void onClick()
    {
	super.onClick();
    }

    /**
     * Null gives an empty list, while "" gives a list holding one empty string, which matches no
     * index; the result is a fresh ArrayList so callers can add and remove.
     */
    public static ArrayList<String> split(String csv)
    {
	return csv == null ? new ArrayList<String>() : new ArrayList<String>(
		Arrays.asList(csv.split(",")));
    }

    public static String join(List<String> values)
    {
	return TextUtils.join(",", values);
    }

    /**
     * Decodes each drawable id of the entries array in order, so bitmap i belongs to value i + 1.
     */
    protected Bitmap[] getImageCache()
    {
	Resources r = getContext().getResources();
	TypedArray images = r.obtainTypedArray(iconsResource);
	Bitmap[] cache = new Bitmap[images.length()];
	for (int i = 0; i < images.length(); i++) {
	    int rId = images.getResourceId(i, -1);
	    cache[i] = BitmapFactory.decodeResource(r, rId);
	}
        images.recycle();
	return cache;

    }

    @Override
    public View getView(View convertView, ViewGroup parent)
    {
	final View view = super.getView(convertView, parent);

	final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
	// A recycled row still holds the buttons of its last bind.
	ll.removeAllViews();
	// Bitmaps are decoded on the first bind and reused by later ones.
	if (imageCache == null)
	    imageCache = this.getImageCache();
	int iconCount = imageCache.length;
	pressed = new LayerDrawable[iconCount];
	notPressed = new LayerDrawable[iconCount];

	boolean lockedApp = !SettingsHelper.unlocked(getContext());

	try {
	    Resources r = getContext().getResources();
	    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // One LayoutParams object is shared by all buttons, so each gets the same 10 px right
	    // margin.
	    lp.rightMargin = 10;
	    BitmapDrawable white_border = new BitmapDrawable(r,
		    BitmapFactory.decodeResource(r, R.drawable.b_frame));
	    BitmapDrawable lock_layer = new BitmapDrawable(r,
		    BitmapFactory.decodeResource(r, R.drawable.b_lock));

	    for (int i = 0; i < iconCount; i++) {
		final String sIndex = "" + (i + 1);
		final ImageButton ib = new ImageButton(getContext());
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setLayoutParams(lp);
		BitmapDrawable image = new BitmapDrawable(r, imageCache[i]);

		// Indexes above lockCount are locked only while the app is locked: with lockCount 2, i
		// from 0 to 2 (values "1" to "3") stay open and i 3 onward get the lock overlay.
		final boolean isLocked = (lockedApp && lockCount != -1 && i > lockCount);

		ib.setPadding(0, 0, 0, 0);

		Drawable[] dl_pressed;
		Drawable[] dl_unpressed;

		if (isLocked) {
		    dl_pressed = new Drawable[] { image, white_border,
		        lock_layer };
		    dl_unpressed = new Drawable[] { image, lock_layer };
		} else {
		    dl_pressed = new Drawable[] { image, white_border };
		    dl_unpressed = new Drawable[] { image };
		}
		LayerDrawable ld = new LayerDrawable(dl_pressed);
		// Insetting the image layer by 3 px on each side leaves room for the frame layer drawn
		// over it.
		ld.setLayerInset(0, 3, 3, 3, 3);
		pressed[i] = ld;
		LayerDrawable ld1 = new LayerDrawable(dl_unpressed);
		ld1.setLayerInset(0, 3, 3, 3, 3);
		notPressed[i] = ld1;

		ib.setOnClickListener(new OnClickListener() {

		    @Override
		    public void onClick(View v) {
			if (isLocked) {
			    final LayoutInflater layoutInflater = (LayoutInflater) getContext()
				    .getSystemService(
				        Context.LAYOUT_INFLATER_SERVICE);
			    final View popupView = layoutInflater.inflate(
				    R.layout.unlock_popup, parent, false);
			    // The popup sits in a static field so the unlock and cancel handlers below can
			    // dismiss it.
			    SettingsActivity.popupWindow = new PopupWindow(
				    popupView, LayoutParams.MATCH_PARENT,
				    LayoutParams.MATCH_PARENT);
			    SettingsActivity.popupWindow
				    .setBackgroundDrawable(new BitmapDrawable());
			    final String url = getContext().getResources()
				    .getString(R.string.playstore_url);
			    final Context appContext = getContext();
			    popupView.findViewById(R.id.unlock_button)
				    .setOnClickListener(
				        new OnClickListener() {

					    @Override
					    public void onClick(View v) {
						Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(url));
						marketIntent
							.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						appContext
							.startActivity(marketIntent);
						SettingsActivity.popupWindow
							.dismiss();
					    }
				        });
			    popupView.findViewById(R.id.cancel_button)
				    .setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					    SettingsActivity.popupWindow
						    .dismiss();
					}
				    });
			    SettingsActivity.popupWindow.showAtLocation(
				    parent, Gravity.CENTER, 0, 0);
			} else {
			    {
				// Multi-select with none: choosing "1" makes it the only value; any other click
				// drops "1" and toggles its own index, and removing the last index brings "1"
				// back. Example: {"2"} plus a click on 2 gives {"1"}.
				if (multiSelect) {
				    if (hasNone) {
					if (sIndex.equals("1")) {
					    selectedValues.clear();
					    selectedValues.add(sIndex);
					} else {
					    selectedValues.remove("1");
					    if (selectedValues.contains(sIndex)) {
						if (selectedValues.size() > 1)
						    selectedValues.remove(sIndex);
						else {
						    selectedValues.remove(sIndex);
						    selectedValues.add("1");
						}
					    } else
						selectedValues.add(sIndex);
					}
				    } else if (selectedValues.contains(sIndex)) {
					// Without a none entry a toggle never removes the last chosen index.
					if (selectedValues.size() > 1)
					    selectedValues.remove(sIndex);
				    } else
					selectedValues.add(sIndex);
				} else {
				    // Single select: a new index replaces the selection; clicking the chosen one
				    // again resets to "1" only when hasNone is set, otherwise nothing changes.
				    if (!selectedValues.contains(sIndex)) {
					selectedValues.clear();
					selectedValues.add(sIndex);
				    } else if (hasNone) {
					selectedValues.clear();
					selectedValues.add("1");
				    }
				}

				String newValues = join(selectedValues);
				// Preference skips a write equal to the stored value. Writing "" first makes the
				// real value always commit and notify shared-preference listeners. A vetoed
				// change restores the stored selection.
				if (callChangeListener(newValues)) {
				    persistString("");
				    persistString(newValues);
				} else
				    selectedValues = split(getPersistedString(""));

				// Redraws from the captured row view so the buttons match the stored or restored
				// selection.
				setImages(view);
			    }
			}
		    }
		});
		ll.addView(ib);
	    }
	    // Must follow the loop: setImages reads pressed and notPressed by child position, and only
	    // the loop fills both arrays.
	    setImages(view);

	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return view;

    }

    private void setImages(View parent)
    {
	// Button i shows the selected look when value i + 1 is in selectedValues.
	final LinearLayout ll = (LinearLayout) parent.findViewById(R.id.ll);
	for (int i = 0; i < ll.getChildCount(); i++) {
	    ImageButton ib = (ImageButton) ll.getChildAt(i);
	    String value = "" + (i + 1);
	    if (selectedValues.contains(value)) {
		ib.setImageDrawable(this.pressed[i]);
	    } else {
		ib.setImageDrawable(this.notPressed[i]);
	    }
	}
    }
}
