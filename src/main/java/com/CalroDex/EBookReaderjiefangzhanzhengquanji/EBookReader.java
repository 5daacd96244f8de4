/*
 * Runs the bookshelf screen: it sets a scale ratio from screen height, counts ".txt" assets and
 * builds a grid view and a list view of covers for that many books. It also fills a "more books"
 * page from string resources whose rows open web addresses. Tapping a book in either view starts
 * ChapterList with the book's index, which ChapterList turns into "book(index).txt". A ViewFlipper
 * moves between the shelf and the more-books page, and Back on child 1 flips away instead of
 * leaving.
 */
package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;

public class EBookReader extends Activity
{
	static final int BUFFERLEN=512;
	private DataRepository dataRepo;
	private int bookcount=0;
	private String[]more_book_name;
	
	private static final int COUNTPERROW=3;
	private ViewFlipper firstviewflipper;
	private ScrollView scrollView;
	private static final byte[] KEYVALUE="KEY_PLACEHOLDER".getBytes();
	private Button switchToTable;
	private Button switchToList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dataRepo=(DataRepository)getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // Must run before initBookshelf, because createImageView reads scaleRatio to pick the
        // cover margins.
        setSurfaceSize(dm.widthPixels, dm.heightPixels);        
        setContentView(R.layout.main);
        
        // bookcount has to be known before the shelves are built, since it bounds both of their
        // loops.
        countBooks();
        initBookshelf();
        
        firstviewflipper = findViewById(R.id.firstviewflipper);
		scrollView=findViewById(R.id.more_scroll);
		
		Button info=findViewById(R.id.info);
		info.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Moves the flipper to its next child, wrapping at the end, and resets the
				// more-books scroll to the top.
				firstviewflipper.showNext();
				scrollView.scrollTo(0, 0);
			}			
		});
		
		switchToTable=findViewById(R.id.switchToTable);
		switchToTable.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ScrollView booklist=findViewById(R.id.list_scroll);
				TableLayout tl = findViewById(R.id.bookshelf);
				// The grid and the list share one spot; only their visibility and the two buttons'
				// highlight drawables swap.
				booklist.setVisibility(View.INVISIBLE);
				tl.setVisibility(View.VISIBLE);
				switchToTable.setBackgroundResource(R.drawable.tableselectmode);
				switchToList.setBackgroundResource(R.drawable.listmode);
			}
		});
		
		switchToList=findViewById(R.id.switchToList);
		switchToList.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ScrollView booklist=findViewById(R.id.list_scroll);
				TableLayout tl = findViewById(R.id.bookshelf);
				booklist.setVisibility(View.VISIBLE);
				tl.setVisibility(View.INVISIBLE);
				switchToTable.setBackgroundResource(R.drawable.tablemode);
				switchToList.setBackgroundResource(R.drawable.listselectmode);
			}
		});
    
		Button return_to_main=findViewById(R.id.return_to_main);
		return_to_main.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				firstviewflipper.showNext();
			}			
		});
		show_more_book();
	}
	
	/**
	 * Counts asset names containing ".txt", and that count sizes both shelf views. If listing
	 * fails, bookcount stays 0 and both shelves come out empty of books.
	 */
	private void countBooks()
	{
		String[]fileNames;
		try 
		{
			fileNames=getResources().getAssets().list("");
		} 
		catch (IOException e) 
		{
			return;
		}
		File desdir=new File(Environment.getExternalStorageDirectory().toString()+"/EBookReader/book");
		if(!desdir.exists())
			desdir.mkdirs();
		for(int i=0;i<fileNames.length;i++)
		{	
			try 
			{			
				// Matches ".txt" anywhere in the name, so a name like "a.txt.bak" is also counted.
				if(fileNames[i].contains(".txt"))
				{
					bookcount++;
				}								
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}	
	}
	
	private void initBookshelf()
	{
		TableLayout tl = findViewById(R.id.bookshelf);
		LinearLayout tr =null;
		// Runs bookcount+1 times, so the grid has one more cover than counted books, tagged with
		// index bookcount. For example, with 4 books it makes covers 0 to 4: one row of 3 and one
		// of 2.
		for (int i = 0; i < bookcount+1;i++)
		{		
            // Each third cover starts a new row, and the finished row is added first, followed by
            // a 26-pixel divider.
            if (i % COUNTPERROW == 0) 
            {
            	if(tr!=null)
            	{
            		tl.addView(tr);
            		LinearLayout divider=new LinearLayout(this);
            		divider.setBackgroundResource(R.drawable.middle);
            		TableLayout.LayoutParams lp=new TableLayout.LayoutParams(LayoutParams.FILL_PARENT , 26);
            		divider.setLayoutParams(lp);
            		tl.addView(divider);
            	}
            	tr = new LinearLayout(this);
            	TableLayout.LayoutParams lp =new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
            	tr.setLayoutParams(lp);
            }
            tr.addView(createImageView(i));
            tr.setPadding(0, 13, 0, 0);
		}
		// Adds the last, possibly partial, row and its divider, which the loop leaves pending.
		if(tr!=null)
    	{
    		tl.addView(tr);
    		LinearLayout divider=new LinearLayout(this);
    		divider.setBackgroundResource(R.drawable.middle);
    		TableLayout.LayoutParams lp=new TableLayout.LayoutParams(LayoutParams.FILL_PARENT , 26);
    		divider.setLayoutParams(lp);
    		tl.addView(divider);
    	}
		
		book_list_show();
	}

	private View createImageView(int i)
	{
		ImageView image = new ImageView(this);
		TableRow.LayoutParams lp;
		// Each cover is a quarter of the screen width wide and a third of it tall; on a
		// 480-pixel-wide screen that is 120 by 160, with side margins of 480/25 = 19.
		lp=new TableRow.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth()/4, this.getWindowManager().getDefaultDisplay().getWidth()/3);
		// The 5-pixel top margin applies only at ratios 1.2 and 1.3, which setSurfaceSize gives
		// for heights 450 to 999.
		if(dataRepo.scaleRatio!=1.1f&&dataRepo.scaleRatio!=1.0f)
			lp.setMargins(this.getWindowManager().getDefaultDisplay().getWidth()/25,5, this.getWindowManager().getDefaultDisplay().getWidth()/25, 0);
		else
			lp.setMargins(this.getWindowManager().getDefaultDisplay().getWidth()/25,0, this.getWindowManager().getDefaultDisplay().getWidth()/25, 0);		
		image.setLayoutParams(lp);
		// The tag carries the book index to the click handler, which passes it to openBook.
		image.setTag(i);
		// Finds the drawable named cover plus the index at run time, so a cover must exist for
		// each index shown, including the extra grid cover.
		int resID = this.getResources().getIdentifier(
				"com.CalroDex.EBookReaderjiefangzhanzhengquanji:drawable/cover" + i, null, null);
		image.setImageResource(resID);
		image.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				openBook((Integer)arg0.getTag());
			}
		});
		return (image);
	}

	private void show_more_book()
	{
		LinearLayout more_book = findViewById(R.id.more_book); 
		more_book_name=getResources().getStringArray(R.array.morebook);
		// Addresses are indexed by the same position as the names, so this array needs at least as
		// many entries as morebook.
		final String[]urlList=getResources().getStringArray(R.array.url);
		for(int i=0;i<more_book_name.length;i++)
		{
			LinearLayout linearLayout1= new LinearLayout(this);	
			linearLayout1.setTag(i);
			LayoutParams linearparam1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			linearLayout1.setLayoutParams(linearparam1);
			more_book.addView(linearLayout1);
			
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(60,80);
			param1.setMargins(10,10,10,10);
			ImageView imgaview=new ImageView(this);
			int resID = this.getResources().getIdentifier(
					"com.CalroDex.EBookReaderjiefangzhanzhengquanji:drawable/morebookcover" + i, null, null);
			imgaview.setBackgroundResource(resID);
			imgaview.setLayoutParams(param1);
			imgaview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			linearLayout1.addView(imgaview);
			
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
			param2.setMargins(10,30,10,10);
			TextView textView=new TextView(this);
			textView.setText(more_book_name[i]);		
			textView.setLayoutParams(param2);
			textView.setTextColor(Color.BLACK);	
			linearLayout1.addView(textView);
			linearLayout1.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					// The row's tag picks the address, so the handler needs no captured loop
					// variable.
					Uri uri = Uri.parse(urlList[(Integer)arg0.getTag()]);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					// Names the stock browser component explicitly. Where that activity does not
					// exist, the address goes to whichever browser there is.
					it.setClassName("com.android.browser",
					        "com.android.browser.BrowserActivity");
					try
					{
						startActivity(it);
					}
					catch (ActivityNotFoundException e)
					{
						it.setComponent(null);
						startActivity(it);
					}
				}
			});
		}
	}
	
	private void book_list_show()
	{
		LinearLayout bookshelflist = findViewById(R.id.bookshelflist);

		String[]book_abstract=getResources().getStringArray(R.array.book_abstract);
		// Both arrays are read at indexes 0 to bookcount-1 and must each have at least bookcount
		// entries.
		String[]bookname=getResources().getStringArray(R.array.bookname);
		for(int i=0;i<bookcount;i++)
		{
			RelativeLayout relativeLayout1= new RelativeLayout(this);	
			relativeLayout1.setTag(i);
			ImageView imageView1=new ImageView(this);
			int resID = this.getResources().getIdentifier(
					"com.CalroDex.EBookReaderjiefangzhanzhengquanji:drawable/cover" + i, null, null);
			imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView1.setImageResource(resID);
			// RelativeLayout rules refer to sibling ids, so each view gets an id from its hash
			// code before RIGHT_OF and BELOW are set.
			imageView1.setId(imageView1.hashCode());
			
			TextView textView1=new TextView(this);
			textView1.setTextColor(0xFFAC8A6C);
			textView1.setId(textView1.hashCode());
			textView1.setText(bookname[i]);
			
			TextView textView2=new TextView(this);
			textView2.setTextColor(0xFF8D8D8D);
			textView2.setId(textView2.hashCode());
			textView2.setMaxLines(5);
			textView2.setTextSize(12.0f);
			textView2.setText(book_abstract[i]);
			
			LinearLayout.LayoutParams bookdetailparamer = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeLayout1.setLayoutParams(bookdetailparamer);
			
			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(100,100);
			param1.setMargins(0, 10, 10, 0);
			param1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			param1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			imageView1.setLayoutParams(param1);
			
			RelativeLayout.LayoutParams textparam1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);	
			textparam1.setMargins(0, 10, 10, 0);
			textparam1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			textparam1.addRule(RelativeLayout.RIGHT_OF,imageView1.getId());
			textView1.setLayoutParams(textparam1);
			
			RelativeLayout.LayoutParams textparam2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 80);	
			textparam2.setMargins(0, 10, 10, 10);
			textparam2.addRule(RelativeLayout.BELOW, textView1.getId());
			textparam2.addRule(RelativeLayout.RIGHT_OF,imageView1.getId());
			textView2.setLayoutParams(textparam2);
					
			relativeLayout1.addView(imageView1);
			relativeLayout1.addView(textView1);
			relativeLayout1.addView(textView2);
			// Only even rows get the background drawable, giving alternate shading.
			if(i%2==0)
				relativeLayout1.setBackgroundResource(R.drawable.listbook);
			relativeLayout1.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					openBook((Integer)v.getTag());
				}
				
			});
			bookshelflist.addView(relativeLayout1);
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only when the flipper shows child 1 does Back flip instead of closing the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK &&	firstviewflipper.getDisplayedChild()==1)
		{
			firstviewflipper.showNext();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Sends only the index; ChapterList builds the file name from it.
	 */
	protected void openBook(int index)
	{
		Intent intent = new Intent(EBookReader.this,ChapterList.class);
		intent.putExtra("bookIndex", index);
		startActivity(intent);	
	}
	
	private void setSurfaceSize(int width,int height) 
	{
		// Maps height to a ratio by band: below 330 gives 1.0, 330 to 449 gives 1.1, 450 to 499
		// gives 1.2, 500 to 999 gives 1.3. At 1000 or more no branch matches, so the ratio is left
		// unchanged; for example, height 800 gives 1.3.
		if (height < 330)
			dataRepo.scaleRatio = 1.0f;
		else if ((height >= 330) && (height < 450))
			dataRepo.scaleRatio  = 1.1f;
		else if ((height >= 450) && (height < 500))
			dataRepo.scaleRatio  = 1.2f;
		else if ((height >= 500) && (height < 1000))
			dataRepo.scaleRatio  = 1.3f;
	}
}
