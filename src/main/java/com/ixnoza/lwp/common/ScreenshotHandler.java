/*
 * Lets the user share the current wallpaper from a full-screen popup, either as a still PNG or as
 * a short animated GIF. process inflates the popup, fills its preview with a scaled frame from
 * getPreview and wires two buttons, and the first tap on either starts processPicture or
 * processGif on a new thread. Each worker draws frames from the shared Renderer instance and
 * writes the image to the root of external storage. It then sends analytics events and opens a
 * share chooser only if the file was written. Last, it dismisses the popup through the static
 * SettingsActivity.popupWindow on the UI thread.
 */
package com.ixnoza.lwp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.ixnoza.lwp.loveGlobeFree.R;
import com.ixnoza.lwp.loveGlobeFree.Renderer;
import com.ixnoza.lwp.loveGlobeFree.Service;
import com.ixnoza.lwp.loveGlobeFree.SettingsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ScreenshotHandler {

	/**
	 * Returns false and shows nothing when no Renderer instance exists yet; otherwise it builds
	 * and shows the popup and returns true. The popup is kept in the static
	 * SettingsActivity.popupWindow so the worker threads can reach it later.
	 */
	public boolean process(final Activity activity, final Context context, ViewGroup parent){
		final Renderer renderer = Renderer.getInstance(null);
		if (renderer == null){
			return false;
		}

		LayoutInflater layoutInflater
                = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.unlock_popup, parent,false);
		
		ImageView preview = (ImageView)popupView.findViewById(R.id.imageView1);
		// The preview is rendered synchronously on the calling thread, before the popup is shown.
		preview.setImageBitmap(getPreview());
		
		final Button picture = (Button) popupView.findViewById(R.id.unlock_button);
		final Button animation = (Button) popupView.findViewById(R.id.cancel_button);
		final ProgressBar progress = (ProgressBar)popupView.findViewById(R.id.progressBar1);

		picture.setText(context.getString(R.string.send_picture_btn_text));
		picture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				progress.bringToFront();
				// Both listeners are cleared before the work starts, so further taps on either
				// button do nothing and only one export runs per popup. The spinner stays up until
				// the worker dismisses the popup.
				picture.setOnClickListener(null);
				animation.setOnClickListener(null);
				processPicture(activity, context);
			}
		});
		
		animation.setText(context.getString(R.string.send_animation_btn_text));
		animation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				progress.bringToFront();
				picture.setOnClickListener(null);
				animation.setOnClickListener(null);
				processGif(activity, context);
			}
		});

    	// Filling the parent in both directions, shown centered at offset 0,0, makes the popup
    	// cover the whole parent view.
    	SettingsActivity.popupWindow = new PopupWindow(
		  popupView, 
		  LayoutParams.FILL_PARENT,  
		  LayoutParams.FILL_PARENT);

    	SettingsActivity.popupWindow.setBackgroundDrawable(new BitmapDrawable());    


    	SettingsActivity.popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		return true;
	}
	
	
	private void processPicture(final Activity activity, final Context context)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Renderer renderer = Renderer.getInstance(null);
				// Elements are reloaded so the frame reflects the current settings before it is
				// drawn at full screen size.
				renderer.reloadElements();
				// ARGB_8888 at full screen size is used for the still image, while the GIF and
				// preview paths draw into RGB_565 bitmaps.
				Bitmap screenshotBitmap = Bitmap.createBitmap(renderer.mConfig.screenWidth, renderer.mConfig.screenHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(screenshotBitmap);
				renderer.draw(c);
				
				if (Service.mTracker != null){
	        		Service.mTracker.send(new HitBuilders.EventBuilder()
	    	    		.setCategory("settings")
	    	    		.setAction("screenshot")
	    	    		.setLabel("send")	    	    		
	    	    		.setValue(1)
	    	    		.build());
	        	}
	        	

	        	Context c1 = renderer.mConfig.getContext();
        		// The event name joins the renderer's background source and the selected object
        		// file with a colon.
        		String source = renderer.getBackgroundSource() + ":" + SettingsHelper.getObjectFile(c1);
	        	FlurryAgent.logEvent("send_image__" + source);

				String FILE_NAME = "/IxnoZa_love_globe_lwp.png";
		        // The same fixed path is reused, so each export overwrites the previous PNG.
		        File file = new File(Environment.getExternalStorageDirectory() + FILE_NAME);

		        FileOutputStream fos = null;
		        boolean written = false;
		        try {
		            fos = new FileOutputStream(file);
		            // PNG is lossless, so the quality argument of 90 has no effect. compress
		            // returning false also keeps written false and suppresses the share.
		            written = screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
		        } catch (Exception e) {
		            // A failed write is only logged, and no share intent is sent.
		            e.printStackTrace();
		        } finally {
		            try {
		                if(fos != null) fos.close();
		            } catch (Exception e) {}
		        }

		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.prefs_share_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.prefs_share_email));
                // The stream extra is a file URI that points at the image just saved.
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareIntent.setType("image/png");
                if (written)
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.prefs_send_title)));
		        
		        // The popup is dismissed whether or not the share was launched. This runs on the
		        // UI thread because Android views may only be changed from that thread.
		        activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (SettingsActivity.popupWindow != null){
							SettingsActivity.popupWindow.dismiss();
						}
					}
				});
			}
		}).start();
	}
	
	private void processGif(final Activity activity, final Context context){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Renderer renderer = Renderer.getInstance(null);
				// One full-screen RGB_565 bitmap is reused as the canvas for every frame. Each
				// frame is copied out by scaling before the next draw overwrites it.
				Bitmap screenshotBitmap = Bitmap.createBitmap(renderer.mConfig.screenWidth, renderer.mConfig.screenHeight, Bitmap.Config.RGB_565);				

				float ratio = (float)renderer.mConfig.screenWidth / (float)renderer.mConfig.screenHeight;
				final int width = 400;
				// Frames are 400 pixels wide and keep the screen's aspect ratio. For a 1080x1920
				// screen the ratio is 0.5625, so the height is (int)(400 / 0.5625) = 711.
				final int height = (int)(width / ratio);
				String FILE_NAME = "/IxnoZa_love_globe_lwp.gif";
		        File file = new File(Environment.getExternalStorageDirectory() + FILE_NAME);

				boolean written = false;
				try {
					FileOutputStream out = new FileOutputStream(file);
					ArrayList<Bitmap> list = new ArrayList<Bitmap>();
					// render three frames, advancing the flakes between them
					for (int i = 0; i < 3; i++) {
						Canvas c = new Canvas(screenshotBitmap);
						renderer.draw(c);
						// The flakes move after each draw, so the first frame shows the current
						// state and each later frame shows the state after one more move(50). The
						// renderer keeps the advanced flake state afterwards.
						renderer.flakes.move(50);
						Bitmap scaled = Bitmap.createScaledBitmap(screenshotBitmap, width, height, false);
						list.add(scaled);
					}
					// The whole GIF is encoded into memory first and then written to the file in a
					// single call.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					AnimatedGifEncoder encoder = new AnimatedGifEncoder();
					encoder.start(bos);
					encoder.setRepeat(0);
					encoder.setFrameRate(5f);
					for (Bitmap b : list){
						encoder.addFrame(b);
					}
					encoder.finish();				
					out.write(bos.toByteArray());
					out.close();
					// written becomes true only after the bytes are written and the file is closed
					// without an exception.
					written = true;
		        } catch (Exception e) {
		            // Any failure while rendering, encoding or writing is only logged, and no share
		            // intent is sent.
		            e.printStackTrace();
		        }

				if (Service.mTracker != null){
	        		Service.mTracker.send(new HitBuilders.EventBuilder()
	    	    		.setCategory("settings")
	    	    		.setAction("screenshot")
	    	    		.setLabel("send_gif")	    	    		
	    	    		.setValue(1)
	    	    		.build());
	        	}
	        	

	        	Context c1 = renderer.mConfig.getContext();
        		String source = renderer.getBackgroundSource() + ":" + SettingsHelper.getObjectFile(c1);
	        	FlurryAgent.logEvent("send_gif__" + source);
				
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.prefs_share_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.prefs_share_email));
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareIntent.setType("image/gif");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (written)
                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.prefs_send_title)));

		        activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (SettingsActivity.popupWindow != null){
							SettingsActivity.popupWindow.dismiss();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Reloads elements, draws one full-size frame and returns a copy scaled to 400 pixels wide,
	 * with the height derived as in processGif, for the popup's preview.
	 */
	private Bitmap getPreview(){
		Renderer renderer = Renderer.getInstance(null);
		renderer.reloadElements();
		Bitmap screenshotBitmap = Bitmap.createBitmap(renderer.mConfig.screenWidth, renderer.mConfig.screenHeight, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(screenshotBitmap);
		renderer.draw(c);


		float ratio = (float)renderer.mConfig.screenWidth / (float)renderer.mConfig.screenHeight;
		final int width = 400;
		final int height = (int)(width / ratio);

		return Bitmap.createScaledBitmap(screenshotBitmap, width, height, false);
	}
}
