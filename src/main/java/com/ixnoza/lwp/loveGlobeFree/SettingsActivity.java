/*
 * Runs the settings screen of a live wallpaper on top of the PREFS_NAME shared-preferences file.
 * It also shows a one-time rate popup, loads start and stop interstitial ads, and sets up a Vungle
 * listener. When preferences change it reacts in three ways: choosing the image object starts a
 * gallery pick, then a crop, then masks the result into a PNG in private storage; a theme change
 * rebuilds the preference screen; and any change flags the Renderer to reload. The change listener
 * is registered in onResume and removed in onStop. The static popupWindow is shared by init,
 * onPause and onKeyDown.
 */
package com.ixnoza.lwp.loveGlobeFree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.ixnoza.lwp.common.AppPreferences;
import com.ixnoza.lwp.common.RemoteSettings;
import com.ixnoza.lwp.common.ScreenshotHandler;
import com.ixnoza.lwp.common.SettingsHelper;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String PREFS_NAME = "com.ixnoza.lwp.loveGlobeFree";
	/**
	 * Static and null until the rate popup is first built, so onPause and onKeyDown must
	 * null-check it before use.
	 */
	public static PopupWindow popupWindow = null;
	private AppPreferences prefs = null;
    private InterstitialAd startInterstitial = null;
    private InterstitialAd stopInterstitial = null;
    /**
     * Set from the gallery result in onActivityResult and read by crop, so it must be assigned
     * before crop runs.
     */
    private Uri mImageCaptureUri;
    /**
     * Request codes: SELECT_IMAGE_FROM_FILE answers the gallery pick, then PROCESS_IMAGE answers
     * the crop that pick launches.
     */
    private static final int PROCESS_IMAGE = 2;
    private static final int SELECT_IMAGE_FROM_FILE = 3;
    
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Only logs; none of these callbacks changes preferences or state.
	 */
	private final EventListener vungleDefaultListener = new EventListener(){
		@Override
		public void onAdEnd(boolean wasSuccessfulView) {
			
		}

		@Override
		@Deprecated
		public void onVideoView(boolean isCompletedView,int watchedMillis,int videoDurationMillis) {
			// Logs only when the reported watch time equals the full duration and the view is
			// flagged complete.
			if(watchedMillis==videoDurationMillis && isCompletedView){
				Log.d("watch video", "full fatched");
			}
		}

		@Override
		public void onAdStart() {
			
		}

		@Override
		public void onAdUnavailable(String reason) {
			
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			Log.d("DefaultListener", "This is a default eventlistener.");
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		if(popupWindow!=null)
			popupWindow.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the popup is showing, Back only closes it and super is skipped, so the activity
		// itself is not finished by that key press.
		boolean retval = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow!=null && popupWindow.isShowing()) {
			retval = false;
			popupWindow.dismiss();
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}
	
	/**
	 * Waits for the first global layout before showing the rate popup, because showAtLocation
	 * needs the content view attached to a window, which is not yet true during onCreate.
	 */
	private void init(){
		if(prefs.showRatePopup() 
				){
			final View content = findViewById(android.R.id.content);
			// Show the rate popup once the content view has been laid out
			content.getViewTreeObserver().addOnGlobalLayoutListener(
	                new ViewTreeObserver.OnGlobalLayoutListener() {
	                    public void onGlobalLayout() {
	                    	// The listener is removed first because layout passes repeat, and
	                    	// without this a new popup would be created on each pass.
	                    	content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                    	LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	                    	View popupView = layoutInflater.inflate(R.layout.rate_me, null, false);
	                    	popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	                    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
	                    	popupView.findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(Service.mTracker!=null)
										Service.mTracker.send(new HitBuilders.EventBuilder()
											.setCategory("settings")
											.setAction("rate")
											.setLabel("rate")
											.setValue(1)
											.build());
									FlurryAgent.logEvent("rate_popup__rate");
									// The response is saved before leaving for the rating page, so
									// the popup is not offered again on return.
									prefs.saveRateResponse();
									popupWindow.dismiss();
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_uri)));
									i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									startActivity(i);
								}
							});
	                    	popupView.findViewById(R.id.button_rate_no).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(Service.mTracker!=null)
										Service.mTracker.send(new HitBuilders.EventBuilder()
											.setCategory("settings")
											.setAction("rate")
											.setLabel("no")
											.setValue(1)
											.build());
									FlurryAgent.logEvent("rate_popup__no");
									prefs.saveNoResponse();
			        				popupWindow.dismiss();
								}
							});
	                    	popupView.findViewById(R.id.button_rate_later).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									if(Service.mTracker!=null)
										Service.mTracker.send(new HitBuilders.EventBuilder()
											.setCategory("settings")
											.setAction("rate")
											.setLabel("later")
											.setValue(1)
											.build());
									FlurryAgent.logEvent("rate_popup__later");
									prefs.saveLaterResponse();
			        				popupWindow.dismiss();
								}
							});
	                    	popupWindow.showAtLocation(content, Gravity.CENTER, 0, 0);
	                    }
	                });
		}
		// Runs whether or not the rate popup is shown.
		initScreenshotButton();
	}

	private void initScreenshotButton() {
		final SettingsActivity activity = this;
		// The preferences XML must define a preference with the key "send_screenshot", because
		// findPreference would otherwise give null here.
		Preference button = findPreference("send_screenshot");
		button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
            	ScreenshotHandler sh = new ScreenshotHandler();
            	// ScreenshotHandler's result is returned as the click-handled flag.
            	return sh.process(activity, preference.getContext(), (ViewGroup)findViewById(android.R.id.content));
            }
        });
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first, then the stop ad is shown only if it has already
		// loaded; an ad still loading is simply skipped.
		super.onBackPressed();
		if (stopInterstitial != null && stopInterstitial.isLoaded()) {
			prefs.fullScreenStopAdShown();
			stopInterstitial.show();
		}
	}
	
	@SuppressWarnings({ "deprecation" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// the same file that onResume and onStop listen on.
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		SettingsHelper.checkDefaults(this);
		addPreferencesFromResource(R.xml.preferences);
		prefs = new AppPreferences(this, SettingsActivity.class.getName());
		init();
		
		// An empty stored unit id falls back to the id in resources, and both interstitials use
		// the chosen id.
		String fullScreenAdUnitId = prefs.getFullScreenAdUnitId();
		if (fullScreenAdUnitId.equals("")) {
			fullScreenAdUnitId = getString(R.string.Interstetial_id);
		}
		
		vunglePub.init(this, getString(R.string.Vungle_id));
		vunglePub.setEventListeners(vungleDefaultListener, null);
		
		// The start ad is shown as soon as it loads, with the shown state recorded just before
		// show().
		if (prefs.showStartFullScreenAd()) {
			startInterstitial = new InterstitialAd(this);
            startInterstitial.setAdUnitId(fullScreenAdUnitId);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            startInterstitial.loadAd(adRequestBuilder.build());
            startInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {}

				@Override
				public void onAdLoaded() {
					prefs.fullScreenStartAdShown();
					startInterstitial.show();
				}

				@Override
				public void onAdClosed() {}
			});
		}
		
		// The stop ad is only preloaded here; onBackPressed decides whether to show it.
		if (prefs.showStopFullScreenAd()) {
			stopInterstitial = new InterstitialAd(this);
			stopInterstitial.setAdUnitId(fullScreenAdUnitId);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            stopInterstitial.loadAd(adRequestBuilder.build());
            stopInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {}

				@Override
				public void onAdLoaded() {}

				@Override
				public void onAdClosed() {}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // This local prefs hides the AppPreferences field. The registration is undone in onStop.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
		// Only the value "1" for the object-image key starts the gallery pick; any other value
		// leaves the image flow alone.
		String objectKey = getResources().getString(R.string.prefs_object_image);
		if (key.equals(objectKey)) {
			String state = sharedPref.getString(key, "0");
			if (state.equals("1")) {
				if (Service.mTracker != null) {
			        Service.mTracker.send(new HitBuilders.EventBuilder()
				        .setCategory("settings")
				        .setAction("object")
				        .setLabel("insert_image")
				        .setValue(1)
				        .build());					
				}

				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    startActivityForResult(i, SELECT_IMAGE_FROM_FILE);
			}
		}
		
		String themeKey = getResources().getString(R.string.prefs_theme);
		// A new theme needs the screen rebuilt. Rebuilding creates new Preference objects, so the
		// screenshot click listener must be attached again.
		if (key.equals(themeKey)) {
			String theme = sharedPref.getString(themeKey, "default");
			SettingsHelper.applyTheme(this, theme);
			setPreferenceScreen(null);
			addPreferencesFromResource(R.xml.preferences);
			initScreenshotButton();
		}
		
		// Runs for every changed key. The background is reset only when a current source exists
		// and differs from the configured file, while reload is flagged whenever a renderer
		// instance is returned.
		Renderer r = Renderer.getInstance(null);
		if (r != null) {
			String bg = r.getBackgroundSource();
			String newBg = SettingsHelper.getBackgroundFile(this);
			// If new background is different, try to reset the current background
			if (bg != null && !newBg.equals(bg)) {
				r.resetBackground();
			}
			// Declare a reload to reflect new changes
			Renderer.reload = true;
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		final	SettingsActivity activity = this;
		// Remote settings are fetched on a separate thread on each start, so network work stays
		// off the UI thread.
		new Thread(new Runnable() {
            public void run() {
            	RemoteSettings.getInstance().load(activity, PREFS_NAME, getString(R.string.remoteSettingsUrl));
            }
		}).start();
		
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flagged again on stop so the renderer reloads even if no change callback fired during
		// this visit.
		Renderer.reload = true;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        String themeKey = getResources().getString(R.string.prefs_theme);
		String theme = prefs.getString(themeKey, "default");
		// Sends the current theme as an event on every stop, labelled like "theme #default".
		if (Service.mTracker != null) {
	        Service.mTracker.send(new HitBuilders.EventBuilder()
		        .setCategory("preferences")
		        .setAction("themes")
		        .setLabel("theme #"+theme)
		        .setValue(1)
		        .build());					
		}
 	
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // A cancelled pick or crop that returns no Intent is ignored. resultCode itself is not
        // checked.
        if (imageReturnedIntent != null) {
	        switch(requestCode) { 
	        case SELECT_IMAGE_FROM_FILE:
	        	// First step: remember the picked image, then crop it to the mask's size, with the
	        	// crop reply arriving under PROCESS_IMAGE.
	        	mImageCaptureUri = imageReturnedIntent.getData();
                int w = getResources().getInteger(R.integer.object_mask_width);
                int h = getResources().getInteger(R.integer.object_mask_height);
                crop(w, h, 1, 1, PROCESS_IMAGE);
                break;
	        case PROCESS_IMAGE:
	        	FileOutputStream fos = null;
	        	Resources res = getResources();
	        	try {
	            	String filename = "loveGlobeTempFile.png";
	            	String mask_file = res.getString(R.string.object_mask_file);

		        	// This is the same external file that crop() passes to the cropper as its
		        	// "output" target.
		        	String filePath = Environment.getExternalStorageDirectory() + "/temporary_holder.jpg";
		            Bitmap photo = BitmapFactory.decodeFile(filePath);
		            InputStream maskStream = getAssets().open(mask_file);
		            Bitmap mask = BitmapFactory.decodeStream(maskStream);
		            maskStream.close();

					Bitmap original = photo;
		            // Scaling happens only when the photo is narrower than the mask. For example,
		            // with a 256x256 mask, a 200x180 photo is stretched to 256x256, while a
		            // 300x300 photo is drawn unscaled and only its top-left 256x256 lands in the
		            // result.
		            if (photo.getWidth() < mask.getWidth()) {	            	
		            	photo = Bitmap.createScaledBitmap(photo, mask.getWidth(), mask.getHeight(), false);
		            	if (original != photo) {
		            		original.recycle();
		            	}
		            }
		            
		            // Cut the photo to the shape of the mask
		            Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		            Canvas canvas = new Canvas(result);
		            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		            // DST_IN keeps the photo pixels already drawn only where the mask is opaque,
		            // scaling them by the mask's alpha, so the output takes the mask's shape.
		            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		            canvas.drawBitmap(photo, 0, 0, null);
		            canvas.drawBitmap(mask, 0, 0, paint);
	                // Each run overwrites the previous file in the app's private storage.
	                fos = openFileOutput(filename, MODE_PRIVATE);
	                // PNG is lossless, so the quality value 75 has no effect on the output.
	                result.compress(Bitmap.CompressFormat.PNG, 75, fos);
	                (new File(filePath)).delete();
	        	} catch (Exception e) {
	        		e.printStackTrace();	        		
	        	} finally {
	        		if (fos != null) {
		                try {
		                	fos.close();
		                } catch (Exception e) {}
	        		}
	        	}
	        	break;
	        }
        }
    }

    private void crop(int width, int height, int aspectx, int aspecty, int resultCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0);
        int size = list.size();
        
        // With no crop handler, only a toast is shown and the pick goes no further.
        if (size == 0) {
            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
        } else {

                intent.setData(mImageCaptureUri);
                intent.putExtra("return-data", true);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", width);
                intent.putExtra("aspectY", height);
                intent.putExtra("outputX", width);
                intent.putExtra("outputY", height);

        	    Intent cropIntent = new Intent("com.android.camera.action.CROP");
        	    cropIntent.setDataAndType(mImageCaptureUri, "image/*");
        	    cropIntent.putExtra("crop", "true");
        	    // Using width and height as the aspect ratio keeps the crop box matching the mask,
        	    // for example 300x200 gives 3:2.
        	    cropIntent.putExtra("aspectX", width);
        	    cropIntent.putExtra("aspectY", height);
        	    cropIntent.putExtra("outputX", width);
        	    cropIntent.putExtra("outputY", height);

        	    File f = new File(Environment.getExternalStorageDirectory(), "/temporary_holder.jpg");
        	    try {
        	    	// createNewFile returns false if the file already exists. An IOException is
        	    	// only logged, and the URI is still passed on.
        	    	f.createNewFile();
        	    } catch (IOException ex) {
        	    	Log.e("io", ex.getMessage());
        	    }

        	    Uri uri = Uri.fromFile(f);
        	    // The cropper writes its output to this file, and the PROCESS_IMAGE branch reads
        	    // it back from the same path.
        	    cropIntent.putExtra("output", uri);

        	    startActivityForResult(cropIntent,resultCode);
        }
    }
}
