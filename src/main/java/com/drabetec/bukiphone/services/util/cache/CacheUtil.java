/*
 * Holds seven LRU caches for curriculum nodes, playable lists, head SCO maps, bitmaps, image bytes
 * and streams, all behind one lazily created instance. Callers reach a cache through getInstance
 * and its getter, then put and get by string key. clearAllCache empties all seven together.
 */
package com.drabetec.bukiphone.services.util.cache;

import android.graphics.Bitmap;

import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.bukiphone.services.dom.Playable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class CacheUtil {
	/**
	 * These limits count entries, not bytes: the bitmap cache keeps at most 30 bitmaps of any
	 * size, and the 31st put evicts the least recently used one.
	 */
	static final int CURRICULUM_NODE_CACHE_LIMIT = 30;
	static final int PLAYABLE_LIST_CACHE_LIMIT = 50;
	static final int CONTENT_SCO_CACHE_LIMIT = 20;
	static final int FRAMEWORK_SCO_CACHE_LIMIT = 30;
	static final int BITMAP_CACHE_LIMIT = 30;
	static final int IMAGE_STREAM_CACHE_LIMIT = 100;
	static final int IMAGE_PLAYER_FILE_CACHE_LIMIT = 50;
	
	static CacheUtil instance;
	
	
	private final Cache<List<CurriculumNode>> curriculumNodeCache = new Cache<List<CurriculumNode>>(CURRICULUM_NODE_CACHE_LIMIT);	
	private final Cache<List<Playable>> playableListCache = new Cache<List<Playable>>(PLAYABLE_LIST_CACHE_LIMIT);
	private final Cache<HashMap<String,HeadSco>> contentHeadScoCache = new Cache<HashMap<String,HeadSco>>(CONTENT_SCO_CACHE_LIMIT);	
	private final Cache<HashMap<String,HeadSco>> widgetFrameworkHeadScoCache = new Cache<HashMap<String,HeadSco>>(FRAMEWORK_SCO_CACHE_LIMIT);	
	private final Cache<Bitmap> bitmapCache = new Cache<Bitmap>(BITMAP_CACHE_LIMIT);
	private final Cache<byte[]> imageBytes = new Cache<byte[]>(IMAGE_STREAM_CACHE_LIMIT);
	/**
	 * Stores the stream objects themselves, so eviction or clear only drops the reference.
	 */
	private final Cache<InputStream> examPlayerFiles = new Cache<InputStream>(IMAGE_PLAYER_FILE_CACHE_LIMIT);
	
	/**
	 * Private, so getInstance is the only way to reach the caches.
	 */
	private CacheUtil() { }

	/**
	 * Each getInstance call creates the instance if needed, so clearing works even before any
	 * cache has been used.
	 */
	public static void clearAllCache() {
		getInstance().getContentHeadScoCache().clear();
		getInstance().getCurriculumNodeCache().clear();
		getInstance().getPlayableListCache().clear();
		getInstance().getWidgetFrameworkHeadScoCache().clear();
		getInstance().getBitmapCache().clear();
		getInstance().getImageBytes().clear();
		getInstance().getExamPlayerFiles().clear();
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static CacheUtil getInstance() {
		if(instance == null) {
			instance = new CacheUtil();
		}
		
		return instance;
	}

	public Cache<Bitmap> getBitmapCache() {
		return bitmapCache;
	}

	public Cache<HashMap<String, HeadSco>> getContentHeadScoCache() {
		return contentHeadScoCache;
	}

	public Cache<List<CurriculumNode>> getCurriculumNodeCache() {
		return curriculumNodeCache;
	}

	public Cache<InputStream> getExamPlayerFiles() {
		return examPlayerFiles;
	}

	public Cache<byte[]> getImageBytes() {
		return imageBytes;
	}

	public Cache<List<Playable>> getPlayableListCache() {
		return playableListCache;
	}

	public Cache<HashMap<String, HeadSco>> getWidgetFrameworkHeadScoCache() {
		return widgetFrameworkHeadScoCache;
	}

	
}
