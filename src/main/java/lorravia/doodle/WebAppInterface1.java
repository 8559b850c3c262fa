/*
 * Acts as the script bridge for the second page. showToast only confirms the bridge answers with a
 * fixed message. sentWebToApp captures what the web view currently shows as a PNG, has the media
 * scanner index it, and opens a share chooser. These are the same steps as
 * DoodleActivity.senttoApp, but applied to the web view, on the UI thread, and with the activity
 * context held here. dispatchspace presses space in the web view, as in WebAppInterface.
 */
package lorravia.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class WebAppInterface1 {
    Context mContext;
    WebView myWebView ;
    public static final String MyPREFERENCES = "MyPrefs" ;

    /** Instantiate the interface and set the context */
    WebAppInterface1(Context c,WebView w) {
        mContext = c;
        myWebView = w;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast() {

    	Toast.makeText(mContext, "It works!!!", Toast.LENGTH_SHORT).show();
    	
    }

    @JavascriptInterface
    public void sentWebToApp(){
		// the bridge runs on a thread of its own: the WebView is drawn and read on the UI thread
		((Activity) mContext).runOnUiThread(new Runnable() {
		@Override
		public void run() {
		
    	Long tsLong = System.currentTimeMillis()/1000;
    	String ts = tsLong.toString();
    	// The name is "image" plus whole seconds since the epoch plus ".PNG", so a second capture
    	// within the same second replaces the file.
    	String imgname = "image" + ts + ".PNG";

    	// The cache must be on before getDrawingCache, or there is no capture to read.
    	myWebView.setDrawingCacheEnabled(true);
    	File traceFile=null;
	    try {
	    	// The file goes in the app's own external files directory, the same place
	    	// DoodleActivity saves canvas images.
	    	traceFile = new File(mContext.getExternalFilesDir(null),imgname );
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
	    		Toast.makeText(mContext, e.toString() +
		                     "Unable to write to the  ostream1" +  traceFile.getPath() + "  file.",
		                     Toast.LENGTH_SHORT).show();  		
	    	}	    	
	    	if(myWebView==null){                
	    		Toast.makeText(mContext, "View is null ...",
		                       Toast.LENGTH_SHORT).show ();
		           }
	    	
		    myWebView.refreshDrawableState();
		    // With no argument, the capture is not auto-scaled, unlike the canvas capture in
		    // DoodleActivity.
		    Bitmap bitmap = myWebView.getDrawingCache();
	           
	           try 
	           {
	        	bitmap.setHasAlpha(true);
	           // PNG is lossless, so quality 100 has the same effect as the 10 used for the
	           // canvas.
	           bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream1);
	           ostream1.flush();
		         
	           } catch (Exception e) {

	              Toast.makeText(mContext, e.toString() +
	                             "Unable to write to the  bitmap compress" +  traceFile.getPath() + "  file.",
	                             Toast.LENGTH_SHORT).show();   
	           }
	           
	           // The stream is closed before the scan, so the media scanner sees the finished
	           // file.
	           ostream1.close();
	           // The scan makes the saved image visible to gallery apps.
	           MediaScannerConnection.scanFile(mContext, new String[] { traceFile.toString() }, null, null);
	    	
       		Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("image/*");
	        	// The share Intent points at the saved file through a file path URI.
	        	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+traceFile.getPath()));
            	mContext.startActivity(Intent.createChooser(shareIntent, "Share image using"));
    	}
	    catch (Exception e)
	    {
	    	Toast.makeText(mContext, e.toString() +"Unable to write to the "+  traceFile.getPath() + "  file." ,
                    Toast.LENGTH_SHORT).show();
	   }
	    // The cache is switched off once the capture is saved, so the next call captures the page
	    // as it looks then.
	    myWebView.setDrawingCacheEnabled(false);
		}});
    }

    @JavascriptInterface
    public void dispatchspace() {
    // Same press-and-release of space as WebAppInterface, sent to this bridge's own web view.
    KeyEvent kev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
	((Activity) mContext).runOnUiThread(new Runnable() {
	@Override
	public void run() {
	myWebView.dispatchKeyEvent(kev);
	myWebView.dispatchKeyEvent(KeyEvent.changeAction(kev, KeyEvent.ACTION_UP));
	}});
    }
}
