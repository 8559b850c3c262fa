/*
 * Acts as the script bridge for the typing page, called from page script under the name "Android".
 * It shares page text through a chooser limited to one app package. It stores the chosen language
 * under "TO_LANG" in the preferences file DoodleActivity reads, then reloads the page for that
 * language. It can also press space inside the web view. The context must be an Activity, because
 * the UI-thread calls cast it.
 */
package lorravia.doodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebAppInterface {
    Context mContext;
    WebView myWebView ;
    public static final String MyPREFERENCES = "MyPrefs" ;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c,WebView w) {
        mContext = c;
        myWebView = w;
    }

    /** Show a toast from the web page and share the text via WhatsApp */
    @JavascriptInterface
    public void showToast(String toast) {
    	PackageManager pm=mContext.getPackageManager();
    	try{
    		// The toast shows even when the share target is missing, because it comes before the
    		// package check.
    		Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    		Intent waIntent = new Intent(Intent.ACTION_SEND);
	    	waIntent.setType("text/plain");
	    	
	    	// getPackageInfo throws NameNotFoundException when the package is not installed, which
	    	// skips the share and shows the not-installed message.
	    	pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
	    	waIntent.setPackage("com.whatsapp");
	        waIntent.putExtra(Intent.EXTRA_TEXT, toast);
	        mContext.startActivity(Intent.createChooser(waIntent, "Share with"));
    	} catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mContext, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
        }
    }
    @JavascriptInterface
    public void setLanguage(String language) {

	SharedPreferences sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedpreferences.edit();
	editor.putString("TO_LANG", language);
	// commit writes synchronously, so the new language is stored before the page reloads.
	editor.commit();
	String urlstr = "https://www.doodletype.example/andr/malayalamtype.php?langid="+ language;
	// the bridge runs on a thread of its own, and the WebView only takes calls on the UI thread
	((Activity) mContext).runOnUiThread(new Runnable() {
	@Override
	public void run() {
	myWebView.loadUrl("javascript:window.location.reload( true )");
	// The reload is followed by a load of the typing page with the new langid, so the page ends on
	// that language's address.
	myWebView.loadUrl(urlstr);
	}});

    }
    
    @JavascriptInterface
    public void dispatchspace() {
    // Sends a key-down and then its key-up copy made by changeAction, so the page sees a full
    // press and release of space.
    KeyEvent kev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
	((Activity) mContext).runOnUiThread(new Runnable() {
	@Override
	public void run() {
	myWebView.dispatchKeyEvent(kev);
	myWebView.dispatchKeyEvent(KeyEvent.changeAction(kev, KeyEvent.ACTION_UP));
	}});
    }
}
