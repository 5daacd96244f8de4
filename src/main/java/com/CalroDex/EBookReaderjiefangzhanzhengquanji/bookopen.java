package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the decoded copy of a book from a byte offset, one page at a time, with the current
 * chapter's name at the page's top. A tap on the right half turns forward, on the left half back.
 */
public class bookopen extends Activity
{
	private static final int MARGIN=10;
	private DataRepository dataRepo;
	private ImageView page;
	private MappedByteBuffer book;
	private Charset charset;
	private String bookname;
	private HashMap<String,Integer>regist;
	private ArrayList<String>chapterName;
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lineHeight;
	private int lineCount;
	// Byte offsets of the page shown: its first byte and the byte after its last character.
	int pageBegin,pageEnd;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.bookopen);
		dataRepo=(DataRepository)getApplicationContext();
		if(!dataRepo.pagebitmapInit)
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			dataRepo.setPageBitmap(dm.widthPixels, dm.heightPixels);
		}

		Intent intent=getIntent();
		bookname=intent.getStringExtra("bookname");
		pageBegin=intent.getIntExtra("start",0);
		regist=(HashMap<String,Integer>)intent.getSerializableExtra("regist");
		chapterName=(ArrayList<String>)intent.getSerializableExtra("chapterName");
		charset=Charset.forName(intent.getStringExtra("encoding"));
		try
		{
			// The copy ChapterList wrote, mapped as ChapterList maps it.
			File src=new File(Environment.getExternalStorageDirectory().toString()+"/EBookReader/book/"+bookname);
			RandomAccessFile file=new RandomAccessFile(src, "r");
			book=file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, src.length());
			// The mapping stays valid once the file is closed.
			file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			finish();
			return;
		}
		paint.setTextSize(20*dataRepo.scaleRatio);
		lineHeight=(int)(paint.getTextSize()*1.5f);
		// The first line of the page holds the chapter's name.
		lineCount=(dataRepo.mCurPageBitmap.getHeight()-2*MARGIN)/lineHeight-1;

		page=findViewById(R.id.page);
		drawPage(dataRepo.mCurPageBitmap);
		page.setImageBitmap(dataRepo.mCurPageBitmap);
		page.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction()!=MotionEvent.ACTION_DOWN)
					return true;
				if(event.getX()>=v.getWidth()/2)
				{
					if(pageEnd>=book.capacity())
						return true;
					pageBegin=pageEnd;
				}
				else
				{
					if(pageBegin==0)
						return true;
					prePage();
				}
				// The turned page is drawn off screen, then the two bitmaps swap.
				drawPage(dataRepo.mNextPageBitmap);
				Bitmap tmp=dataRepo.mCurPageBitmap;
				dataRepo.mCurPageBitmap=dataRepo.mNextPageBitmap;
				dataRepo.mNextPageBitmap=tmp;
				page.setImageBitmap(dataRepo.mCurPageBitmap);
				return true;
			}
		});

		Button catalog=findViewById(R.id.catalog);
		catalog.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(bookopen.this,ChapterList.class);
				intent.putExtra("bookname",bookname);
				startActivity(intent);
			}
		});
	}

	/**
	 * Draws the page that starts at pageBegin and sets pageEnd.
	 */
	private void drawPage(Bitmap bitmap)
	{
		Canvas canvas=new Canvas(bitmap);
		canvas.drawColor(0xFFF5EBD7);
		int y=MARGIN+lineHeight;
		paint.setColor(Color.GRAY);
		canvas.drawText(chapter(), MARGIN, y, paint);
		paint.setColor(Color.BLACK);
		for(String line:pageLines())
		{
			y+=lineHeight;
			canvas.drawText(line, MARGIN, y, paint);
		}
	}

	/**
	 * The last chapter in book order that starts at or before the page's first byte.
	 */
	String chapter()
	{
		String title="";
		for(String str:chapterName)
			if(regist.get(str)<=pageBegin)
				title=str;
		return title;
	}

	/**
	 * The lines that fit from pageBegin on, a paragraph at a time. pageEnd is left after the
	 * last character taken.
	 */
	ArrayList<String> pageLines()
	{
		ArrayList<String>lines=new ArrayList<String>();
		pageEnd=pageBegin;
		while(lines.size()<lineCount&&pageEnd<book.capacity())
		{
			int paraEnd=pageEnd;
			while(paraEnd<book.capacity()&&book.get(paraEnd++)!='\n');
			ArrayList<Integer>starts=new ArrayList<Integer>();
			ArrayList<String>para=wrap(pageEnd,paraEnd,starts);
			int n=Math.min(para.size(),lineCount-lines.size());
			lines.addAll(para.subList(0,n));
			pageEnd=n<para.size()?starts.get(n):paraEnd;
		}
		return lines;
	}

	/**
	 * Moves pageBegin back over as many lines as a page holds, wrapping each paragraph from its
	 * own start as pageLines does, so that the page before ends where the shown one began.
	 */
	private void prePage()
	{
		int count=0;
		while(count<lineCount&&pageBegin>0)
		{
			int paraBegin=pageBegin-1;
			while(paraBegin>0&&book.get(paraBegin-1)!='\n')
				paraBegin--;
			ArrayList<Integer>starts=new ArrayList<Integer>();
			wrap(paraBegin,pageBegin,starts);
			int n=Math.min(starts.size(),lineCount-count);
			count+=n;
			pageBegin=starts.get(starts.size()-n);
		}
	}

	/**
	 * Decodes the bytes from..to and breaks them into lines of the page's width. starts gets each
	 * line's first byte; a line ends on a whole character.
	 */
	private ArrayList<String> wrap(int from,int to,ArrayList<Integer>starts)
	{
		byte[] tmp=new byte[to-from];
		book.position(from);
		book.get(tmp);
		String text=new String(tmp,charset).replaceAll("[\r\n]+$","");
		float width=dataRepo.mCurPageBitmap.getWidth()-2*MARGIN;
		ArrayList<String>lines=new ArrayList<String>();
		do
		{
			int n=paint.breakText(text,true,width,null);
			starts.add(from);
			lines.add(text.substring(0,n));
			from+=text.substring(0,n).getBytes(charset).length;
			text=text.substring(n);
		}
		while(text.length()>0);
		return lines;
	}
}
