/*
 * Lists one book's chapters and opens the bookopen activity at the chosen chapter's start offset.
 * On the first visit to a book in this process, onCreate starts BookCopyTask to write the asset
 * out to external storage in the background. Meanwhile scanForChapter fills chapterName and regist
 * from the "list" asset, and showList caches both in DataRepository under the book name. Until the
 * task posts message 1 to mHandler, ready stays false, so a chapter tap is only stored in click
 * and rem_start, and remeber() replays it once the copy ends. Later visits take the cached lists
 * and set ready at once.
 */
package com.CalroDex.EBookReaderjiefangzhanzhengquanji;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterList extends Activity
{
	static final int BUFFERLEN=512;
	/**
	 * Chapter title to start offset, parsed from the "list" asset and sent as the "start" extra; a
	 * repeated title keeps the last offset put.
	 */
	private HashMap<String,Integer>regist=new HashMap<String, Integer>();
	/**
	 * Titles in file order; list row positions index this list, and its entries are the keys into
	 * regist.
	 */
	private ArrayList<String>chapterName=new ArrayList<String>();
	private String bookname=null;
	private ListView chapterlist;
	private ImageView mStartReadingImage;
	private DataRepository dataRepo;
	private String encoding="UTF-8";
	/**
	 * True once the copy has finished or the book was already scanned; until then chapter taps are
	 * deferred.
	 */
	private boolean ready=false;
	private boolean click=false;
	/**
	 * Offset of the last chapter tapped while not ready; a later tap overwrites an earlier one.
	 */
	private int rem_start=-1;
	private static final byte[] KEYVALUE="KEY_PLACEHOLDER".getBytes();
    
	/** Called when the activity is first created. */
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
		  super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  setContentView(R.layout.chapterlist);
		  dataRepo=(DataRepository)getApplicationContext();
		  
		  Button button = this.findViewById(R.id.list_return);
		  button.setOnClickListener(new OnClickListener() 
		  {
			  @Override
			  public void onClick(View v) 
			  {
				  finish();
			  }
		  });
		  
		  mStartReadingImage = this.findViewById(R.id.startreadingimage);
		  mStartReadingImage.setOnClickListener(new OnClickListener()
		  {

			@Override
			public void onClick(View v) 
			{
				// Uses the first chapter's offset and does not check ready; with no chapters
				// scanned, get(0) throws.
				int start=regist.get(chapterName.get(0));
				Intent intent = new Intent(ChapterList.this,bookopen.class);
				intent.putExtra("bookname",bookname);
		  		intent.putExtra("start",start);
		  		intent.putExtra("regist",regist);
		  		intent.putExtra("chapterName",chapterName);
		  		intent.putExtra("encoding",encoding);
		  		startActivity(intent);
			}
			  
		  });
		  
		  TextView textView = this.findViewById(R.id.list_text);
		  chapterlist=this.findViewById(R.id.chapterList1);
		  
		  Intent intent=getIntent();
		  // A missing bookIndex defaults to 0, giving "book(0).txt", the same name used for the
		  // asset lookup, the copy target and the cache key.
		  int index=intent.getIntExtra("bookIndex",0);
		  bookname="book("+index+").txt";
		  get_charset();
		  // A "bookname" extra replaces the index-built name and relabels the title and return
		  // button.
		  if(intent.getStringExtra("bookname")!=null)
		  {
			  bookname=intent.getStringExtra("bookname");
			  textView.setText("目录");
			  button.setText("回到正文 ");
		  }	  
		  // Scans and copies only when DataRepository has no chapter list cached under this name,
		  // so each book is done once per process.
		  if(!dataRepo.getScan_chapterName().containsKey(bookname))//尚未完成文件的扫描
		  {
			  // The copy runs off the UI thread, while the chapter scan below runs on it and
			  // finishes first.
			  new BookCopyTask().execute();
			  scanForChapter(bookname);
			  showList();
		  }
		  else
		  {
			  ready=true;
			  regist=dataRepo.getScan_regist().get(bookname);
			  chapterName=dataRepo.getScan_chapterName().get(bookname);
			  showList();
		  }
    }
	  
	private void showList()
	{
		// Stores these same list objects, so later visits and this activity share one instance per
		// book.
		dataRepo.getScan_chapterName().put(bookname, chapterName);
		dataRepo.getScan_regist().put(bookname, regist);
		SimpleAdapter adapter = new SimpleAdapter(this, getData(),
				R.layout.list, new String[] { "title" },
				new int[] { R.id.title });
		chapterlist.setAdapter(adapter);
		chapterlist.setOnItemClickListener(new OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
			{
				// The offset is looked up before the ready check so a tap made during the copy can
				// be kept.
				final int start=regist.get(chapterName.get(position));					
				if(ready)
				{
					Intent intent = new Intent(ChapterList.this,bookopen.class);
					intent.putExtra("bookname",bookname);
			  		intent.putExtra("start",start);
			  		intent.putExtra("regist",regist);
			  		intent.putExtra("chapterName",chapterName);
			  		intent.putExtra("encoding",encoding);
					startActivity(intent);
				}
				else
				{
					click=true;
					rem_start=start;
				}
			}
		});   
	}

	private List<Map<String, String>> getData() 
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < chapterName.size(); i++) 
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", chapterName.get(i));
			list.add(map);
		}
		return list;
	}
	
	private void scanForChapter(String bookname)
	{
		try 
		{
			// Each line is expected as name#title:offset,title:offset; for example
			// "book(0).txt#A:0,B:1200" gives titles [A, B] and offsets {A=0, B=1200}.
			InputStream is=getAssets().open("list");
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			String line=null;
			String[] chapter_detail=null;
			while((line=br.readLine())!=null)
			{
				// Splitting happens before the name check, so every line, matching or not, needs a
				// '#'. Only IOException is caught here.
				chapter_detail=line.split("#")[1].split(",");
				// Every matching line appends its chapters, so the same book on two lines lists
				// them twice.
				if(line.split("#")[0].equals(bookname))
				{
					for(String str:chapter_detail)
					{
						// A title containing ':' or ',' splits wrongly, and a non-numeric offset
						// throws NumberFormatException.
						String[] tmp=str.split(":");
						chapterName.add(tmp[0]);
						regist.put(tmp[0],Integer.valueOf(tmp[1]));
					}
				}
			}
			br.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void remeber()
	{
		if(click)
		{
			Intent intent = new Intent(ChapterList.this,bookopen.class);
			intent.putExtra("bookname",bookname);
	  		intent.putExtra("start",rem_start);
	  		intent.putExtra("regist",regist);
	  		intent.putExtra("chapterName",chapterName);
	  		intent.putExtra("encoding",encoding);
	  		System.out.println("start--->"+rem_start);
			startActivity(intent);
		}
	}
	
	/**
	 * Runs on the main thread; message 1 comes from BookCopyTask after the copy and unlocks
	 * deferred opening.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
			         ready=true;
			         remeber();
			         System.out.println("over");
			    break;
			}
		}
	};
	
	private void copyAssets(String fileName)
	{
		File desdir=new File(Environment.getExternalStorageDirectory().toString()+"/EBookReader/book");
		if(!desdir.exists())
			desdir.mkdirs();

		try 
		{
			File des=new File(desdir, fileName);
			InputStream src = this.getAssets().open(fileName);
			// The asset's available() count is taken as its full length and sizes both the mapping
			// and the buffers.
			int length=src.available();
			RandomAccessFile file=new RandomAccessFile(des, "rw");
			// Mapping READ_WRITE for length bytes grows the file to that size before any data is
			// written.
			MappedByteBuffer decode = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, length);
			byte[] reversed=new byte[length];
			// One read may return fewer bytes than asked for, so read until the buffer is full.
			int n,read=0;
			while(read<length&&(n=src.read(reversed,read,length-read))>0)
				read+=n;
			src.close();
			// the asset is stored byte-reversed
			byte[] decoded=new byte[length];
			// For example, read bytes [a, b, c] are written as [c, b, a].
			for(int i=0;i<length;i++)
				decoded[i]=reversed[length-1-i];
			decode.put(decoded);
			file.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void get_charset()
	{
		// Fixes the encoding passed to bookopen as UTF-8 for every book.
		encoding = "UTF-8";
	}
	
	class BookCopyTask extends AsyncTask<Void,Void,Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Writes the book under external storage, then publishProgress makes onProgressUpdate
			// run on the UI thread to signal completion.
			copyAssets(bookname);
			this.publishProgress();
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			try 
			{
				Message m=new Message();
				m.what=1;
				mHandler.sendMessage(m);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		protected void onPostExecute() 
		{
			
		}
	}
}
