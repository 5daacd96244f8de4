/*
 * Holds process-wide state shared by the activities, each of which reaches it by casting
 * getApplicationContext(). It keeps the two page bitmaps, background bitmaps, the screen scale
 * ratio, bookmarks, the per-book chapter caches filled by ChapterList, and a list of decoded file
 * names. Getters return the live collections, so callers change the shared data directly.
 */
package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRepository extends Application
{
	public Bitmap mCurPageBitmap,mNextPageBitmap;
	public boolean backgroundInit=false;
	public ArrayList<Bitmap>mBackGrounds=new ArrayList<Bitmap>(6);
	public boolean pagebitmapInit=false;
    /**
     * Set from screen height by EBookReader.setSurfaceSize and read when sizing shelf margins.
     */
    public float scaleRatio=1.0f;
	
	List<Map<String,String>>allMark=new ArrayList<Map<String,String>>();
	/**
	 * Book file name to its title-to-offset map; ChapterList checks scan_chapterName before
	 * reusing this.
	 */
	Map<String,HashMap<String,Integer>>scan_regist=new HashMap<String,HashMap<String,Integer>>();
	Map<String,ArrayList<String>>scan_chapterName=new HashMap<String, ArrayList<String>>();
	List<String>decode=new ArrayList<String>();
	
    public List<Map<String, String>> getAllMark() 
	{
		return allMark;
	}
    
    public void setPageBitmap(int width,int height)
    {
    	// Each page bitmap is 55 pixels shorter than the given height; a height of 55 or less
    	// makes createBitmap throw.
    	mCurPageBitmap=Bitmap.createBitmap(width, height-55, Config.ARGB_8888);  
    	mNextPageBitmap=Bitmap.createBitmap(width, height-55, Config.ARGB_8888);
    	pagebitmapInit=true;
    }
    
	public void setAllMark(List<Map<String, String>> allMark) 
	{
		this.allMark = allMark;
	}

	public Map<String, HashMap<String, Integer>> getScan_regist() 
	{
		return scan_regist;
	}

	public void setScan_regist(Map<String, HashMap<String, Integer>> scan_regist) 
	{
		this.scan_regist = scan_regist;
	}

	public Map<String, ArrayList<String>> getScan_chapterName() 
	{
		return scan_chapterName;
	}

	public void setScan_chapterName(Map<String, ArrayList<String>> scan_chapterName) 
	{
		this.scan_chapterName = scan_chapterName;
	}

	public boolean isDecode(String fileName) 
	{
		return decode.contains(fileName);
	}

	/**
	 * Appends without checking for duplicates; isDecode is a linear contains over this list.
	 */
	public void Decode(String fileName) 
	{
		decode.add(fileName);
	}
}
