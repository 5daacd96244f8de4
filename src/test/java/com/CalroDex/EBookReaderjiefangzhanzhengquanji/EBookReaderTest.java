/*
 * Robolectric tests of the main bookshelf activity, each built fresh through start(): the grid of
 * covers it shows first, the scale ratio it stores on the DataRepository application from screen
 * height, the switch between grid and list shelves, a cover tap opening ChapterList, and the
 * more-books page of the view flipper. Expected counts follow the two books in the string
 * resources, so adding a book changes them.
 */
package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EBookReaderTest
{
	private EBookReader start()
	{
		return Robolectric.buildActivity(EBookReader.class).setup().get();
	}

	@Test
	public void startShowsCoversInGridMode() throws Exception
	{
		EBookReader activity=start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bookshelf).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_scroll).getVisibility());
		// Two books give three slots: one row, attached after the loop, and its divider.
		ViewGroup shelf=activity.findViewById(R.id.bookshelf);
		assertEquals(2, shelf.getChildCount());
		ViewGroup row=(ViewGroup)shelf.getChildAt(0);
		assertEquals(3, row.getChildCount());
		assertNotNull(((ImageView)row.getChildAt(1)).getDrawable());
		assertNull(((ImageView)row.getChildAt(2)).getDrawable());

		// No books: the one slot is alone in the last row, which is still attached.
		shelf.removeAllViews();
		((ViewGroup)activity.findViewById(R.id.bookshelflist)).removeAllViews();
		// bookcount and initBookshelf are private, so reflection sets the count to zero and reruns
		// the builder; both containers are emptied first so the children counted come only from
		// this run.
		Field bookcount=EBookReader.class.getDeclaredField("bookcount");
		bookcount.setAccessible(true);
		bookcount.setInt(activity, 0);
		Method initBookshelf=EBookReader.class.getDeclaredMethod("initBookshelf");
		initBookshelf.setAccessible(true);
		initBookshelf.invoke(activity);
		assertEquals(2, shelf.getChildCount());
		assertEquals(1, ((ViewGroup)shelf.getChildAt(0)).getChildCount());
	}

	@Test
	public void scaleRatioFollowsScreenHeight()
	{
		// Default qualifiers give 1.2; setQualifiers affects each later start, so at h800dp the
		// ratio is 1.3 and the row's first slot gets a top margin of 5.
		assertEquals(1.2f, ((DataRepository)start().getApplication()).scaleRatio, 0);
		RuntimeEnvironment.setQualifiers("h800dp");
		EBookReader activity=start();
		assertEquals(1.3f, ((DataRepository)activity.getApplication()).scaleRatio, 0);
		ViewGroup row=(ViewGroup)((ViewGroup)activity.findViewById(R.id.bookshelf)).getChildAt(0);
		assertEquals(5, ((TableRow.LayoutParams)row.getChildAt(0).getLayoutParams()).topMargin);
		// 1000 and more match no branch: the ratio stays as it was.
		RuntimeEnvironment.setQualifiers("h1000dp");
		assertEquals(1.3f, ((DataRepository)start().getApplication()).scaleRatio, 0);
	}

	@Test
	public void switchModesSwapsShelvesAndListShowsBooks()
	{
		EBookReader activity=start();
		View switchToTable=activity.findViewById(R.id.switchToTable);
		View switchToList=activity.findViewById(R.id.switchToList);
		// Switching to list shows the list scroll view and hides the grid; each button's
		// background shows the selected drawable for the active mode and the plain one for the
		// other, and switching back reverses all four.
		switchToList.performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_scroll).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bookshelf).getVisibility());
		assertEquals(R.drawable.listselectmode, shadowOf(switchToList.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tablemode, shadowOf(switchToTable.getBackground()).getCreatedFromResId());

		String[]names=activity.getResources().getStringArray(R.array.bookname);
		String[]abstracts=activity.getResources().getStringArray(R.array.book_abstract);
		LinearLayout list=activity.findViewById(R.id.bookshelflist);
		assertEquals(2, list.getChildCount());
		// One list row per book in resource order: cover image at child 0, then the name and
		// abstract from the same index of the bookname and book_abstract arrays.
		for(int i=0;i<2;i++)
		{
			ViewGroup row=(ViewGroup)list.getChildAt(i);
			assertNotNull(((ImageView)row.getChildAt(0)).getDrawable());
			assertEquals(names[i], ((TextView)row.getChildAt(1)).getText().toString());
			assertEquals(abstracts[i], ((TextView)row.getChildAt(2)).getText().toString());
		}

		switchToTable.performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.list_scroll).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bookshelf).getVisibility());
		assertEquals(R.drawable.tableselectmode, shadowOf(switchToTable.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.listmode, shadowOf(switchToList.getBackground()).getCreatedFromResId());
	}

	@Test
	public void coverOpensChapterListWithBookIndex()
	{
		EBookReader activity=start();
		ViewGroup row=(ViewGroup)((ViewGroup)activity.findViewById(R.id.bookshelf)).getChildAt(0);
		// The click on the row's child 1 must start ChapterList with bookIndex 1, so for this
		// cover the position in the row and the book index agree.
		row.getChildAt(1).performClick();
		Intent intent=shadowOf(activity).getNextStartedActivity();
		assertEquals(ChapterList.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("bookIndex", -1));
	}

	@Test
	public void moreBooksPageOpensUrlsAndFlipsBack()
	{
		EBookReader activity=start();
		ViewFlipper flipper=activity.findViewById(R.id.firstviewflipper);
		// The info button flips to child 1, the more-books page, which holds one view per entry of
		// the morebook array.
		activity.findViewById(R.id.info).performClick();
		assertEquals(1, flipper.getDisplayedChild());

		String[]urls=activity.getResources().getStringArray(R.array.url);
		ViewGroup more=activity.findViewById(R.id.more_book);
		assertEquals(activity.getResources().getStringArray(R.array.morebook).length, more.getChildCount());
		// Without the stock browser the address opens in whichever browser there is.
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo browser=new ResolveInfo();
		browser.activityInfo=new ActivityInfo();
		browser.activityInfo.packageName="org.example.browser";
		browser.activityInfo.name="org.example.browser.Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[1])), browser);
		more.getChildAt(1).performClick();
		Intent intent=shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(urls[1]), intent.getData());

		// Both the back key and the return_to_main button must flip the view back to child 0.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, flipper.getDisplayedChild());
		activity.findViewById(R.id.info).performClick();
		activity.findViewById(R.id.return_to_main).performClick();
		assertEquals(0, flipper.getDisplayedChild());
	}
}
