/*
 * Robolectric tests of how ChapterList starts bookopen: a tapped chapter or the start-reading
 * image must pass the file name, encoding, chapter names and a byte offset into the decoded copy
 * on external storage. The copy runs as an AsyncTask whose executor each test swaps, either
 * running it inline so setup ends with the copy written, or queueing it so the test chooses when
 * it runs.
 */
package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ChapterListTest
{
	/** Opens the chapter list of book(0).txt with its copy done, as the shelf's first cover does. */
	static ChapterList open()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(ChapterList.class, new Intent().putExtra("bookIndex", 0)).setup().get();
	}

	/**
	 * Clicks the row at position and returns the next intent the activity started, or null when
	 * there is none.
	 */
	static Intent tapChapter(ChapterList activity, int position)
	{
		ListView list=activity.findViewById(R.id.chapterList1);
		list.performItemClick(null, position, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Reads the whole decoded copy as bytes, so an offset can be checked as a byte index.
	 */
	static byte[] copy() throws Exception
	{
		return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "EBookReader/book/book(0).txt").toPath());
	}

	@Test
	public void chaptersOpenBookopenAtTheirOffsetsInTheDecodedCopy() throws Exception
	{
		ChapterList activity=open();
		ListView list=activity.findViewById(R.id.chapterList1);
		assertEquals(4, list.getAdapter().getCount());
		byte[] text=copy();
		for(int i=0;i<4;i++)
		{
			String title=((Map<?, ?>)list.getAdapter().getItem(i)).get("title").toString();
			Intent intent=tapChapter(activity, i);
			assertEquals(bookopen.class.getName(), intent.getComponent().getClassName());
			assertEquals("book(0).txt", intent.getStringExtra("bookname"));
			assertEquals("UTF-8", intent.getStringExtra("encoding"));
			assertEquals(title, intent.getStringArrayListExtra("chapterName").get(i));
			// start counts bytes into the copy: decoding from there must begin with the title and
			// a newline, so each offset lands on its chapter's heading line.
			int start=intent.getIntExtra("start", -1);
			assertTrue(new String(text, start, text.length-start, StandardCharsets.UTF_8).startsWith(title+"\n"));
		}
		activity.findViewById(R.id.startreadingimage).performClick();
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("start", -1));
		activity.findViewById(R.id.list_return).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapBeforeCopyEndsOpensWhenItEnds()
	{
		List<Runnable> copies=new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(copies::add);
		ChapterList activity=Robolectric.buildActivity(ChapterList.class).setup().get();
		ListView list=activity.findViewById(R.id.chapterList1);
		list.performItemClick(null, 2, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Running the queued copy, then idling the main looper so its result is posted, must start
		// bookopen for the earlier tap, at the same offset a fresh tap on row 2 gives.
		copies.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		int start=shadowOf(activity).getNextStartedActivity().getIntExtra("start", -1);
		assertEquals(tapChapter(activity, 2).getIntExtra("start", -2), start);
	}

	@Test
	public void secondVisitUsesCacheAndIsReadyAtOnce()
	{
		ChapterList first=open();
		List<Runnable> copies=new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(copies::add);
		ChapterList second=Robolectric.buildActivity(ChapterList.class).setup().get();
		// After open() has made the copy, a second ChapterList queues no copy task, and its row 1
		// must already carry the first list's offset.
		assertTrue(copies.isEmpty());
		Intent intent=tapChapter(second, 1);
		assertEquals(tapChapter(first, 1).getIntExtra("start", -1), intent.getIntExtra("start", -2));
	}
}
