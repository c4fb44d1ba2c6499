/*
 * Holds one promotional banner: its image source, click link and a local cache filename. loadImage
 * first reads the cached bitmap, and only when that file is missing does it call cache. cache
 * fetches the image remotely or from assets and writes it back under the same filename.
 */
package com.ixnoza.lwp.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;

public class Banner {
	private String filename; 
	private String imageUrl = null;
	private String linkUrl;
	private Bitmap imageBmp = null;
	private boolean usable=true;


	public Bitmap getImageBmp() {
		return imageBmp;
	}

	public Banner(Context context, String imageUrl, String pname, String clickUrl) {
		this.imageUrl = imageUrl;
		this.linkUrl = clickUrl;
		// Takes the last path segment, so "a/b/c.png" gives "c.png"; banners whose URLs end alike
		// share one cache file.
		this.filename = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
		usable = !Util.packageExists(context, pname);
		usable = true;
	}

	public boolean isUsable(){
		return usable;
	}

	public String getFilename() {
		return filename;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public String getImageUrl() {
		return imageUrl;
	}

	public void loadImage(Context context) throws LoadFailedException {

		// Once a bitmap is held, later calls do nothing.
		if (imageBmp == null) {
			try {
				imageBmp = Util.readLocalBitmap(context, filename);
			} catch (FileNotFoundException e) {
				cache(context);
			}
		}
	}

	private boolean isRemoteResource() {
		// Only the "http:" and "https:" prefixes count as remote; every other value is read as an
		// asset path.
		return imageUrl.startsWith("http:") || imageUrl.startsWith("https:");
	}

	public void cache(Context context) throws LoadFailedException {
		// When the banner is not usable, no image is loaded and no exception is thrown.
		if(usable) {
			if (isRemoteResource()) {
				imageBmp = Util.readRemoteBitmap(context, imageUrl);
			} else {
				imageBmp = Util.readAssetBitmap(context, imageUrl);
			}

			if (imageBmp == null)
				throw new LoadFailedException();

			Util.writeLocalBitmap(context, imageBmp, filename);
		}
	}
}
