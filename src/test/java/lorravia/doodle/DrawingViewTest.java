/*
 * Robolectric tests with native graphics that check pixels: a stroke is driven through touch
 * events, the view is rendered into a fresh bitmap and single points are read back. They cover the
 * paint colour, sharing the drawing as a PNG, clearing, loading a picked image and downloading a
 * template from a local HTTP server.
 */
package lorravia.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
	private DoodleActivity mActivity = Robolectric.setupActivity(DoodleActivity.class);
	private DrawingView mView = (DrawingView) ((LinearLayout) mActivity.findViewById(R.id.drawcross)).getChildAt(0);

	/**
	 * Draws a straight line at y = 20 from x = 20 through 60 to 100, so (60, 20) lies on it and
	 * (60, 60) well below it.
	 */
	private void stroke() {
		long t = SystemClock.uptimeMillis();
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 20, 0));
		mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20, 0));
	}

	/**
	 * Rendering the whole view includes its background and the unfinished path as well as the
	 * backing bitmap.
	 */
	private int shownAt(int x, int y) {
		Bitmap shown = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
		mView.draw(new Canvas(shown));
		return shown.getPixel(x, y);
	}

	private static byte[] png(int color) {
		// A solid 128 by 32 image; as ARGB_8888 it takes 128 * 32 * 4 = 16384 bytes, the size the
		// toast is expected to report.
		Bitmap image = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void strokeIsDrawnInThePaintColour() {
		assertEquals(Color.WHITE, shownAt(60, 20));
		stroke();
		assertEquals(Color.GREEN, shownAt(60, 20));
		assertEquals(Color.WHITE, shownAt(60, 60));
	}

	@Test
	public void sendSharesTheDrawingAsPng() throws Exception {
		stroke();
		mActivity.findViewById(R.id.mybutton).performClick();
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(mActivity.getExternalFilesDir(null), png.getParentFile());
		assertTrue(png.getName().matches("image\\d+\\.png"));
		Bitmap sent = BitmapFactory.decodeStream(new FileInputStream(png));
		// The saved PNG holds the stroke as it was drawn, green on white.
		assertEquals(Color.GREEN, sent.getPixel(60, 20));
		assertEquals(Color.WHITE, sent.getPixel(60, 60));
	}

	@Test
	public void clearWipesTheDrawing() {
		stroke();
		mActivity.findViewById(R.id.mybutton1).performClick();
		// The clear button shows this hint and the stroke is gone at once.
		assertEquals("Touch screen to clear", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.WHITE, shownAt(60, 20));
	}

	@Test
	public void getImagePutsThePickedImageOnTheCanvas() throws Exception {
		mActivity.findViewById(R.id.mybutton2).performClick();
		Intent pick = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		assertEquals("image/jpeg", pick.getType());

		// A cancelled pick shows no toast at all.
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getLatestToast());

		File missing = new File(mActivity.getCacheDir(), "missing.png");
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
		// A URI with no file behind it is reported in a toast that starts with the URI itself.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Uri.fromFile(missing).toString()));

		File picked = new File(mActivity.getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(picked)) {
			out.write(png(Color.RED));
		}
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("bitmap size: " + 128 * 32 * 4, ShadowToast.getTextOfLatestToast());
		// The picked red image now fills the top-left of the canvas, and a later stroke is still
		// drawn over it.
		assertEquals(Color.RED, shownAt(4, 4));
		stroke();
		assertEquals(Color.GREEN, shownAt(60, 20));
	}

	@Test
	public void templateBridgeDownloadsTheImageOntoTheCanvas() throws Exception {
		LinearLayout templates = mActivity.findViewById(R.id.siteview);
		DrawingView bridge = (DrawingView) shadowOf((WebView) templates.getChildAt(0)).getJavascriptInterface("Android");
		stroke();
		// Binding to port 0 and closing again yields a local port that nothing listens on, so the
		// download fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		bridge.setTemplate("http://127.0.0.1:" + closed.getLocalPort() + "/t.png");
		// A failed download leaves the existing stroke in place.
		assertEquals(Color.GREEN, shownAt(60, 20));

		final byte[] body = png(Color.BLUE);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.png", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The server is stopped as soon as setTemplate returns, so the image is expected to be
			// loaded by then.
			bridge.setTemplate("http://127.0.0.1:" + server.getAddress().getPort() + "/t.png");
		} finally {
			server.stop(0);
		}
		assertEquals(Color.BLUE, shownAt(4, 4));
	}
}
