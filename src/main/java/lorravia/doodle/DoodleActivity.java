/*
 * Builds a doodle screen that swaps a drawing canvas and three web pages in and out of one
 * container, and lets the user save, share, clear or load a picture for the canvas. onCreate
 * builds every view up front. Each button then empties the first container and adds back either
 * the one canvas instance or a prebuilt web view. The language for the typing page is read from
 * the "TO_LANG" preference, which WebAppInterface writes. A picked image comes back through
 * onActivityResult and is handed to the canvas as a mutable copy. senttoApp saves the canvas
 * pixels to a PNG and opens a share chooser.
 */
package lorravia.doodle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DoodleActivity extends ActionBarActivity {

	/**
	 * The single canvas instance for the activity's whole life; the buttons detach and re-add this
	 * same object rather than creating a new one.
	 */
	DrawingView dv ;
    private Paint       mPaint;
    private LinearLayout layout1,layout2;
    /**
     * myWebView stays in the second container; myWebView1 and myWebView2 are only attached to the
     * first container when their buttons are tapped.
     */
    private WebView myWebView,myWebView1,myWebView2;
	/**
	 * Request codes only tell onActivityResult which picker path returned; the two values just
	 * have to differ.
	 */
	private final static int GALLERY_KITKAT_INTENT_CALLED = 1888;
	private final static int GALLERY_INTENT_CALLED = 1889;	
	Context thiscontext;
	/**
	 * Same file name that WebAppInterface writes "TO_LANG" into, which is how a language chosen in
	 * the page reaches the next onCreate.
	 */
	public static final String MyPREFERENCES = "MyPrefs" ;
    
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doodle);
		
		// Both extra web views start loading here, before either is shown, so their pages are
		// ready when the buttons swap them in.
		myWebView1 = new WebView(this);
		myWebView2 = new WebView(this);
		myWebView1.setWebChromeClient(new WebChromeClient());
		myWebView1.setWebViewClient(new WebViewClient()); 
		WebSettings webSettings1 = myWebView1.getSettings();
		webSettings1.setJavaScriptEnabled(true);
		// Each page gets its own bridge under the same script name "Android", so the same call
		// name reaches a different Java object in each web view.
		myWebView1.addJavascriptInterface(new WebAppInterface(this,myWebView1), "Android");
		myWebView2.getSettings().setJavaScriptEnabled(true);
		myWebView2.addJavascriptInterface(new WebAppInterface1(this,myWebView2), "Android");
		SharedPreferences sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		// Default used when no language has been stored yet; after the page stores "TAMIL", the
		// next launch loads the typing page with langid=TAMIL.
		String currLang ="ENGLISH";
		if (sharedpreferences.contains("TO_LANG")) {
			currLang = sharedpreferences.getString("TO_LANG", "");
		}
		
		String urlstr1 = "https://www.doodletype.example/andr/malayalamtype.php?langid="+ currLang;
		myWebView1.loadUrl(urlstr1);
		
		String urlstr2 = "https://www.doodletype.example/andr/simbrowse.php";
		myWebView2.loadUrl(urlstr2);
		
      thiscontext = this;
      
      // Canvasview
      mPaint = new Paint();
      // This paint is handed to the canvas; round joins and caps at width 12 give thick,
      // smooth-ended green strokes.
      mPaint.setAntiAlias(true);
      mPaint.setDither(true);
      mPaint.setColor(Color.GREEN);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setStrokeCap(Paint.Cap.ROUND);
      mPaint.setStrokeWidth(12);

      obtainStyledAttributes(null,
      		new int[] {android.R.attr.id, android.R.attr.background, android.R.attr.layout_width, 0x0080807A}); 
      
      dv = new DrawingView(this,null,mPaint);
      dv.setBackgroundColor(Color.WHITE);
      layout1 = findViewById(R.id.drawcross);
      layout1.setBackgroundColor(Color.WHITE);
      // The drawing cache is enabled on both the container and the canvas so the canvas can later
      // be read back as a bitmap.
      layout1.setDrawingCacheEnabled(true);
      layout1.addView(dv);
      dv.setDrawingCacheEnabled(true);
      
     // Webviewview
      myWebView = new WebView(this);
      WebSettings webSettings = myWebView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      // The canvas object itself is the bridge for this page, so the page's script calls the
      // view's JavaScript-annotated methods directly.
      myWebView.addJavascriptInterface(dv, "Android");
      layout2 = findViewById(R.id.siteview);
      layout2.addView(myWebView);
      String urlstr = "https://doodletype.example/andr/doodletemp.php";
      myWebView.loadUrl(urlstr);
      // Send Button
      Button btn = findViewById(R.id.mybutton);
      btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Save and share: the canvas is put back in the first container before senttoApp reads its
        // pixels.
        layout1.removeAllViewsInLayout();
        layout1.addView(dv);
        v.setDrawingCacheEnabled(true);
        senttoApp(v);
      }});
       // Clear Button
      Button btn1 = findViewById(R.id.mybutton1);
      btn1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear follows the same re-attach step, so clearing works even while a web page is
        // showing.
        layout1.removeAllViewsInLayout();
        layout1.addView(dv);
        clearCanvas(v);
      }});
      
      // Get image Button
      Button btn2 = findViewById(R.id.mybutton2);
      btn2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
       // The picker opens asynchronously; the chosen image arrives later in onActivityResult.
       setPaintViewonLayout();
       setImg(v,"");
      }});
      
   // MalayalamType Button
      Button btn3 = findViewById(R.id.mybutton3);
      btn3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	  // The canvas is detached but dv still holds it, so a later canvas button brings the same
    	  // instance back.
    	  layout1.removeAllViewsInLayout();
          layout1.addView(myWebView1);
      }});
     
   // Simdebrowse Button
      Button btn4 = findViewById(R.id.mybutton4);
      btn4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          layout1.removeAllViewsInLayout();
          layout1.addView(myWebView2);
      }});
      
	}
	
	/**
	 * The same remove-then-add step the button handlers use inline; removeAllViewsInLayout drops
	 * whatever page or canvas was showing.
	 */
	public void setPaintViewonLayout(){
		  layout1.removeAllViewsInLayout();
		  layout1.addView(dv);	      
	      }
	
	public void clearCanvas(View view) {
		  Toast.makeText(this, "Touch screen to clear", Toast.LENGTH_SHORT).show();
		  dv.cleanSlate();
      }
	
    /**
     * Below KitKat, ACTION_GET_CONTENT is shown through a chooser; from KitKat on,
     * ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a URI that can be opened as a stream and
     * whose grant can be kept. Both ask for JPEG only.
     */
    public void setImg(View view,String imgname)
	{
    	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
    		Intent intent = new Intent();
    		intent.setType("image/jpeg");
    		intent.setAction(Intent.ACTION_GET_CONTENT);
    		startActivityForResult(Intent.createChooser(intent, "Select Picture"),  GALLERY_INTENT_CALLED);
    	}else{
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/jpeg");
        startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
    	}

	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    	// A cancelled pick or a missing result Intent is ignored, and the canvas is left
	    	// unchanged.
	    	if ((resultCode == RESULT_OK) && (data != null)) 
	    	{
	    		Uri originalUri = null;
	    		if (requestCode == GALLERY_INTENT_CALLED) 
	    		{    
	    			originalUri = data.getData(); 
	    		} else if (requestCode == GALLERY_KITKAT_INTENT_CALLED) 
	    		{
	    			originalUri = data.getData();
	    			// Masking keeps only the read and write grant bits that came with the result,
	    			// which is all that takePersistableUriPermission accepts.
	    			final int takeFlags = data.getFlags()
	    				& (Intent.FLAG_GRANT_READ_URI_PERMISSION |   Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    			getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
	    		}
	    		try 
	    		{
	    			InputStream picked = getContentResolver().openInputStream(originalUri);
	    			Bitmap bmp = BitmapFactory.decodeStream(picked);
	    			picked.close();
	    			// Bytes per row times rows; for example, a 1000×800 ARGB_8888 image has
	    			// 4000-byte rows, giving 3,200,000.
	    			int bsz =  bmp.getRowBytes() * bmp.getHeight();
		    		Toast.makeText(this, "bitmap size: "+ bsz, Toast.LENGTH_SHORT).show();
		    		// The copy is mutable and in ARGB_8888, so the canvas can draw over the loaded
		    		// picture.
		    		Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
	    		    dv.setBitmap(mutableBitmap);

	    		} catch (Exception e)
	    		{
	    			// Any failure, including a stream that does not decode, shows the URI followed
	    			// by the exception message.
	    			Toast.makeText(this, originalUri.toString()+e.getMessage(), Toast.LENGTH_SHORT).show();
	    		}
	    		
	    	}
	   }
    
    /**
     * Fetches an image over HTTP and puts a mutable copy on the canvas. If getInputStream throws,
     * for example on an error status, the error body is decoded instead. Any exception before
     * setBitmap leaves the canvas unchanged and shows no message.
     */
    public void setImg1(View view,String imgurl){
    	try {
			URL url = new URL(imgurl);
			HttpURLConnection connection =
			(HttpURLConnection) url.openConnection();
		   connection.connect();
		   InputStream input;
		   try {
		   input = connection.getInputStream();
		   } 
		   catch (Exception e)
		   {
		   input = connection.getErrorStream();
		   }

			Bitmap bmp = BitmapFactory.decodeStream(input);
			Toast.makeText(this, ".......", Toast.LENGTH_SHORT).show();
			Bitmap mutableBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
		    dv.setBitmap(mutableBitmap);
		    
		} catch (Exception e) {
			}
    }
    
    public void senttoApp(View view){
       	
    	// The name uses whole seconds, so two saves within the same second use the same name, and
    	// the older file is deleted and recreated.
    	Long tsLong = System.currentTimeMillis()/1000;
    	String ts = tsLong.toString();
    	String imgname = "image" + ts + ".png";
	    dv.setDrawingCacheEnabled(true);
    	File traceFile=null;
	    try {
	    	// This is the app's own directory on external storage, so no storage permission is
	    	// needed to write here.
	    	traceFile = new File(this.getExternalFilesDir(null),imgname );
	    	if (!traceFile.exists())
	    	{
	    		traceFile.createNewFile(); 
	    	}else{
	    		traceFile.delete();
	    		traceFile.createNewFile();
	    	}
	    	
	    	FileOutputStream ostream1 = null;
	    	try 
	    	{
		    	ostream1 = new FileOutputStream(traceFile,false);
	    	}
	    	catch (Exception e)
	    	{
	    		Toast.makeText(this, e.toString() +
		                     "Unable to write to the  ostream1" +  traceFile.getPath() + "  file.",
		                     Toast.LENGTH_SHORT).show();  		
	    	}
	    	
	    	
	    	if(dv==null){                
	    		Toast.makeText(this, "View is null ...",
		                       Toast.LENGTH_SHORT).show ();
		           }
		         
	    	dv.refreshDrawableState();
	    
	        // This needs the drawing cache enabled just above. The true argument asks for an
	        // auto-scaled capture.
	        Bitmap bitmap = dv.getDrawingCache(true); 
	        
	           try 
	           {

	        	bitmap.setHasAlpha(true);
	           // PNG is lossless, so the quality value of 10 is ignored.
	           bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream1);
	           ostream1.flush();
		         
	           } catch (Exception e) {

	              Toast.makeText(this, e.toString() +
	                             "Unable to write to the  bitmap compress" +  traceFile.getPath() + "  file.",
	                             Toast.LENGTH_SHORT).show();   
	           }
	           
	           // The file is closed before the media scanner is told about it, so the scanner
	           // reads a complete file.
	           ostream1.close();
	           
	           MediaScannerConnection.scanFile(this, new String[] { traceFile.toString() }, null, null);
	    	
       			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("image/*");
            	// The share Intent carries a plain file path URI for the PNG just written.
            	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+traceFile.getPath()));
            	startActivity(Intent.createChooser(shareIntent, "Share image using"));
            	
    	}
	    catch (Exception e)
	    {
	    	Toast.makeText(this, e.toString() +"Unable to write to the "+  traceFile.getPath() + "  file." ,
                    Toast.LENGTH_SHORT).show();
	   }
	    // Turning the cache off releases the capture, so the next save reads the canvas afresh.
	    dv.setDrawingCacheEnabled(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.doodle, menu);
        return true;
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
