/*
 * Robolectric tests of DoodleActivity's screen: the drawcross area starts with the drawing view,
 * its first child is replaced by a web page when a page button is clicked, and the other buttons
 * bring the canvas back. Bridge tests fetch the object registered as "Android" on a page and call
 * it as page JavaScript would, often from a separate thread, then idle the main looper to run what
 * the bridge posted. Each test gets a freshly set-up activity through the field initialiser.
 */
package lorravia.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoodleActivityTest {
	private DoodleActivity mActivity = Robolectric.setupActivity(DoodleActivity.class);

	/**
	 * The first child of drawcross is whichever view currently holds the canvas place, the
	 * DrawingView or a page.
	 */
	private View canvasArea() {
		return ((LinearLayout) mActivity.findViewById(R.id.drawcross)).getChildAt(0);
	}

	/**
	 * Clicks the button and returns the page that then fills the canvas place; the cast fails if
	 * the button left the canvas there.
	 */
	private WebView pageAfter(int button) {
		mActivity.findViewById(button).performClick();
		return (WebView) canvasArea();
	}

	/** Starts a bridge call as the page's JavaScript does, on a thread of its own, and waits for it */
	private static void fromBridgeThread(Runnable call) throws InterruptedException {
		Thread bridge = new Thread(call);
		bridge.start();
		// Joining waits only for the bridge thread itself; work it posts to the main looper stays
		// queued until the looper is idled.
		bridge.join();
	}

	@Test
	public void startsWithCanvasTemplatesAndTypingPage() {
		assertTrue(canvasArea() instanceof DrawingView);
		WebView templates = (WebView) ((LinearLayout) mActivity.findViewById(R.id.siteview)).getChildAt(0);
		assertEquals("https://doodletype.example/andr/doodletemp.php", shadowOf(templates).getLastLoadedUrl());
		assertEquals("https://www.doodletype.example/andr/malayalamtype.php?langid=ENGLISH",
				shadowOf(pageAfter(R.id.mybutton3)).getLastLoadedUrl());
	}

	@Test
	public void pagesTakeTheCanvasPlaceAndButtonsBringItBack() {
		// Each of these buttons is checked as a way back from both the typing and the browsing
		// page.
		int[] back = {R.id.mybutton, R.id.mybutton1, R.id.mybutton2};
		for (int button : back) {
			assertTrue(shadowOf(pageAfter(R.id.mybutton3)).getLastLoadedUrl().contains("malayalamtype.php"));
			mActivity.findViewById(button).performClick();
			assertTrue(canvasArea() instanceof DrawingView);
			assertEquals("https://www.doodletype.example/andr/simbrowse.php",
					shadowOf(pageAfter(R.id.mybutton4)).getLastLoadedUrl());
			mActivity.findViewById(button).performClick();
			assertTrue(canvasArea() instanceof DrawingView);
		}
	}

	@Test
	public void menuShowsSettingsAndHandlesIt() {
		Toolbar bar = mActivity.findViewById(R.id.action_bar);
		assertEquals("Settings", bar.getMenu().findItem(R.id.action_settings).getTitle());
		assertTrue(bar.getMenu().performIdentifierAction(R.id.action_settings, 0));
	}

	@Test
	public void typingBridgeSharesTextWithWhatsApp() {
		WebAppInterface bridge = (WebAppInterface) shadowOf(pageAfter(R.id.mybutton3)).getJavascriptInterface("Android");
		bridge.showToast("hello");
		// Before the package is installed the bridge only reports that it is missing.
		assertEquals("WhatsApp not Installed", ShadowToast.getTextOfLatestToast());

		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(mActivity.getPackageManager()).installPackage(whatsapp);
		bridge.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// With the package present the text is shown and sent through a chooser wrapping a send
		// intent aimed at that package.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void typingBridgeSetsLanguageForThisAndNextStart() throws Exception {
		WebView page = pageAfter(R.id.mybutton3);
		WebAppInterface bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
		fromBridgeThread(() -> bridge.setLanguage("HINDI"));
		// the page is reloaded by the UI thread, not by the bridge's
		assertEquals("https://www.doodletype.example/andr/malayalamtype.php?langid=ENGLISH", shadowOf(page).getLastLoadedUrl());
		// Running the queued main-thread work performs the reload with the new language.
		shadowOf(Looper.getMainLooper()).idle();
		String hindi = "https://www.doodletype.example/andr/malayalamtype.php?langid=HINDI";
		assertEquals(hindi, shadowOf(page).getLastLoadedUrl());
		// A new activity opens the typing page in the language chosen before, so the choice
		// outlives the activity.
		mActivity = Robolectric.setupActivity(DoodleActivity.class);
		assertEquals(hindi, shadowOf(pageAfter(R.id.mybutton3)).getLastLoadedUrl());
	}

	@Test
	public void typingBridgeSendsSpaceToItsPage() throws Exception {
		WebView page = pageAfter(R.id.mybutton3);
		// the page's stand-in provider drops key events: watch what reaches it
		final WebViewProvider provider = ReflectionHelpers.getField(page, "mProvider");
		final List<KeyEvent> sent = new ArrayList<>();
		final InvocationHandler delegate = (proxy, method, args) -> {
			if (method.getName().equals("dispatchKeyEvent")) {
				// Each key event must arrive on the main thread, not on the bridge thread.
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				sent.add((KeyEvent) args[0]);
			}
			// Calls are passed on to the real view delegate so the page behaves as before.
			return method.invoke(provider.getViewDelegate(), args);
		};
		// Only getViewDelegate is wrapped; every other provider call goes straight to the saved
		// provider.
		ReflectionHelpers.setField(page, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> method.getName().equals("getViewDelegate")
						? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class}, delegate)
						: method.invoke(provider, args)));
		fromBridgeThread(((WebAppInterface) shadowOf(page).getJavascriptInterface("Android"))::dispatchspace);
		shadowOf(Looper.getMainLooper()).idle();
		// a key press: down then up, as typing it would
		assertEquals(2, sent.size());
		assertEquals(KeyEvent.ACTION_DOWN, sent.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());
		for (KeyEvent key : sent) {
			assertEquals(KeyEvent.KEYCODE_SPACE, key.getKeyCode());
		}
	}

	@Test
	public void browseBridgeToastsAndSharesSnapshot() throws Exception {
		WebView page = pageAfter(R.id.mybutton4);
		WebAppInterface1 bridge = (WebAppInterface1) shadowOf(page).getJavascriptInterface("Android");
		bridge.showToast();
		assertEquals("It works!!!", ShadowToast.getTextOfLatestToast());

		// Setting the raw bounds gives the page a 40 by 30 size without a layout pass, so a
		// snapshot has pixels to save.
		ReflectionHelpers.setField(page, "mRight", 40);
		ReflectionHelpers.setField(page, "mBottom", 30);
		fromBridgeThread(bridge::sentWebToApp);
		// the snapshot is taken by the UI thread
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(mActivity.getExternalFilesDir(null), png.getParentFile());
		// The snapshot is written as a non-empty file in the app's external files directory.
		assertTrue(png.length() > 0);
	}
}
