/*
 * Holds remotely supplied ad unit ids, ad and rating-prompt counters and a list of promotional
 * banners, with the field initialisers as defaults until parseJSON succeeds. parseJSON fills every
 * field from one JSON document. loadImages, cacheImages and getAvailableFilenames then work over
 * the banners it kept.
 */
package com.ixnoza.lwp.common;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings {
	public String openAdUnitId = "";
	public String settingsAd1UnitId = "";
	public String settingsAd2UnitId = "";
	public String fullScreenAdUnitId = "";
	public int fullScreenAdFrequencyOnOpen = 0;
	public int fullScreenAdFrequencyOnClose = 5;	
	public int rateMeShowExitCount = 10;
	public int rateMeLaterIncrement = 10;
	public int rateMeNoCountIncrement = 250;
	public ArrayList<Integer> enabledBanners = new ArrayList<Integer>();
	public ArrayList<Banner> availableBanners = new ArrayList<Banner>();
	
	/**
	 * Any missing key, wrong type or malformed text becomes a LoadFailedException. Fields assigned
	 * before the failing key keep their new values, so a partial parse leaves a mix of new and
	 * earlier settings.
	 */
	public void parseJSON(Context context, String s) throws LoadFailedException{
		try {
			JSONObject json = new JSONObject(s);
			JSONObject ads = json.getJSONObject("ads");
			openAdUnitId = ads.getString("openUnitId");
			settingsAd1UnitId = ads.getString("settingsUnit1Id");
			settingsAd2UnitId = ads.getString("settingsUnit2Id");
			JSONObject fullScreenJsonObject = ads.getJSONObject("fullScreen");
			fullScreenAdUnitId = fullScreenJsonObject.getString("id");
			fullScreenAdFrequencyOnClose = fullScreenJsonObject.getInt("onCloseIncr");
			fullScreenAdFrequencyOnOpen = fullScreenJsonObject.getInt("onOpenIncr");
			JSONObject rateMe = json.getJSONObject("rateMeScreen");
			rateMeShowExitCount = rateMe.getInt("exitCount");
			rateMeLaterIncrement = rateMe.getInt("laterIncr");
			rateMeNoCountIncrement = rateMe.getInt("noIncr");
			JSONArray enabledBannerIds = json.getJSONArray("enabledBanners");
			enabledBanners.clear();
			for (int i = 0; i < enabledBannerIds.length(); i++){
				enabledBanners.add(Integer.valueOf(enabledBannerIds.getInt(i)));
			}
			// Enabled ids are kept in ascending order.
			Collections.sort(enabledBanners);
			JSONArray availableBannerIds = json.getJSONArray("availableBanners");
			availableBanners.clear();
			// The number of kept banners is capped at the number of enabled ids, so with no
			// enabled ids none is kept.
			int enabledBannersCount = enabledBanners.size();
			for (int i = 0; i < availableBannerIds.length(); i++){
				if (availableBanners.size() >= enabledBannersCount){
					break;
				}
				JSONObject o = availableBannerIds.getJSONObject(i);
				Banner b = new Banner(context, o.getString("imageUrl"), 
						o.getString("packageName"), 
						o.getString("linkUrl"));
				// Unusable banners are skipped and don't count toward the cap. With two enabled
				// ids and available entries A, B (unusable), C and D, the list ends as A, C.
				if (b.isUsable()){
					availableBanners.add(b);
				}
			}			
		} catch (Exception ex) {
			throw new LoadFailedException();
		}
	}
	
	/**
	 * A banner whose image fails to load is logged and skipped, and the remaining banners still
	 * load.
	 */
	public void loadImages(Context context){
		for (Banner b : availableBanners){
			try {
				b.loadImage(context);
			} catch (LoadFailedException ex) {
				Log.d(getClass().getName(), "failed to load the bitmap: " + b.getImageUrl());
			}
		}
	}
	
	/**
	 * Only banners whose filename is not already in filenames are cached. A caching failure is
	 * logged and the loop moves on.
	 */
	public void cacheImages(Context context, Collection<String> filenames){
		for (Banner b : availableBanners){
			if (!filenames.contains(b.getFilename())){
				try {
					b.cache(context);
				} catch (LoadFailedException ex) {
					Log.d(getClass().getName(), "failed to cache the bitmap: " + b.getImageUrl());
				}
			}			
		}
	}
	
	/**
	 * Banners sharing a filename contribute it only once to the returned set.
	 */
	public HashSet<String> getAvailableFilenames(){
		HashSet<String> r = new HashSet<String>();
		for (Banner b : availableBanners){
			r.add(b.getFilename());
		}
		return r;
	}
}
