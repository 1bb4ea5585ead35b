package com.belbevik.screenshothelper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ScreenshotHelper {
	private static final String EXE_PATH = "/bin/shot";
	private static final String BIN_PATH = "/bin/";
	private static final String ASSET_BIN_PATH = "bin";
	private static final int LOCAL_PORT = 47475;
	private static final int READ_TIMEOUT = 3000;
	/**
	 * Clone exe files from assets to app private directory
	 * 
	 * @param context
	 *            Android application context
	 * @throws IOException
	 *             when failed to copy/write exe files to app private directory
	 */
	public static void initExeFiles(Context context) throws IOException {
		AssetManager am = context.getResources().getAssets();
		// Every file under the assets "bin" folder is copied. An empty list leaves only the
		// directory.
		String[] exeList = am.list(ASSET_BIN_PATH);
		String writePath = context.getFilesDir().getParent().concat(BIN_PATH);
		File dir = new File(writePath);
		// The result of mkdir is ignored, so an existing directory is reused and existing files
		// are overwritten.
		dir.mkdir();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// With ownerOnly false, read and execute are granted to all users, not only the app's
			// own uid.
			dir.setExecutable(true, false);// for 2.3+
			dir.setReadable(true, false); // for 2.3+
		} else {
			// The File permission setters do not exist before 2.3, so a shell chmod 755 is used
			// instead.
			Runtime.getRuntime().exec(
					"chmod 755 " + dir.getAbsolutePath() + " \n"); // for < 2.3
		}
		// copy asset files
		int BUFFER = 1024;
		byte data[] = new byte[BUFFER];
		int count;
		for (int pos = 0; pos < exeList.length; ++pos) {
			File file = new File(writePath, exeList[pos]);
			InputStream in = am.open(ASSET_BIN_PATH + "/" + exeList[pos]);
			FileOutputStream out = new FileOutputStream(file);
			while ((count = in.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			in.close();
			out.close();
			// chmod for exe files
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				file.setExecutable(true, false);
				file.setReadable(true, false);
			} else {
				Runtime.getRuntime().exec(
						"chmod 755 " + file.getAbsolutePath() + " \n");
			}
		}
	}

	/**
	 * Tests whether screenshot service is started.
	 * 
	 * @return true if screenshot service is started.
	 */
	public static boolean isNativeServiceReady() {
		boolean isReady = false;
		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", LOCAL_PORT),
					5000);
			// The handshake sends one 0 byte, and a 0 byte back means ready. Any other reply or
			// any IOException yields false.
			socket.getOutputStream().write(0);
			if (socket.getInputStream().read() == 0) {
				isReady = true;
			} else {
				socket.close();
			}
		} catch (IOException e) {
		}
		return isReady;
	}

	/**
	 * Shutdown screenshot service.
	 * 
	 * @throws IOException
	 *             when failed to connect or write to screenshot service.
	 */
	public static void stopNativeService() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		// The stop command is the int -1, sent big-endian as ff ff ff ff.
		buffer.putInt(-1);
		// socket
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress("127.0.0.1", LOCAL_PORT), 1000);
		socket.getOutputStream().write(buffer.array());
		socket.close();
	}

	/**
	 * Start screenshot service, method will block until startup is finished or
	 * failed.
	 * 
	 * @throws IOException
	 *             when failed to start screenshot service.
	 * @throws InterruptedException
	 */
	public static void startNativeService(Context context) throws IOException,
			InterruptedException {
		String absPath = context.getFilesDir().getParent().concat(EXE_PATH);

		// first trial
		Process p1 = Runtime.getRuntime().exec(
				absPath + " 0 " + Build.VERSION.SDK_INT);
		p1.waitFor();
		// A positive exit code from the probe run becomes the first argument of a background (&)
		// launch. Zero or less falls back to su.
		if (p1.exitValue() > 0) { // first trial successful
			Process p2 = Runtime.getRuntime().exec("sh");
			DataOutputStream out = new DataOutputStream(p2.getOutputStream());
			out.writeBytes(absPath + " " + p1.exitValue() + " "
					+ Build.VERSION.SDK_INT + " &\n");
			out.flush();
			out.writeBytes("exit\n");
			out.flush();
			p2.waitFor();
			p1.destroy();
			p2.destroy();
		} else { // second trial
			Process p3 = Runtime.getRuntime().exec("su");
			DataOutputStream out = new DataOutputStream(p3.getOutputStream());
			out.writeBytes(absPath + " 0 " + Build.VERSION.SDK_INT
					+ "\n");
			out.flush();
			out.writeBytes("exit\n");
			out.flush();
			p3.waitFor();
			// Under su, only exit codes 1 to 15 count as success. Anything else throws.
			if(p3.exitValue()>0 && p3.exitValue()<16){
				Process p4 = Runtime.getRuntime().exec("su");
				out = new DataOutputStream(p4.getOutputStream());
				out.writeBytes(absPath + " " + p3.exitValue() + " "
						+ Build.VERSION.SDK_INT + " &\n");
				out.flush();
				out.writeBytes("exit\n");
				out.flush();
				p4.waitFor();
				p3.destroy();
				p4.destroy();
			}
			else
				throw new IOException("Can't Start Native Service");
		}

	}

	/**
	 * Takes a screenshot, cropped the screenshot as given rect. Orientation of
	 * screenshot is as current screen orientation. The screenshot will be
	 * encoded to ARGB8888 format.
	 * 
	 * @param rect
	 *            Block of screenshot.
	 * @param dp
	 *            Display object. Like Window.getDefaultDisplay()
	 * @throws IOException
	 *             Take screenshot failed.
	 * @return A Bitmap containing screenshot.
	 */
	public static Bitmap getScreenBitmap(Rect rect, Display dp,
			boolean canRotate, boolean isTotalBlack) throws IOException {
		ByteBuffer data = getScreenData(rect, dp, canRotate, isTotalBlack);
		// Rect coordinates are inclusive, hence the +1. transRect has already clamped rect in
		// place, and a 90 or 270 mapping only swaps width and height, so the pixel count matches
		// the buffer.
		Bitmap image = Bitmap.createBitmap(rect.width() + 1, rect.height() + 1,
				Bitmap.Config.ARGB_8888);
		image.copyPixelsFromBuffer(data);
		return image;
	}

	/**
	 * Takes a screenshot, cropped the screenshot as given rect. Orientation of
	 * screenshot is as current screen orientation. The screenshot will be
	 * encoded to ARGB8888 format.
	 * 
	 * @param rect
	 *            Block of screenshot.
	 * @param dp
	 *            Display object. Like Window.getDefaultDisplay()
	 * @throws IOException
	 *             Take screenshot failed.
	 * @return A ByteBuffer containing screenshot.
	 */
	public static ByteBuffer getScreenData(Rect rect, Display dp,
			boolean canRotate, boolean isTotalBlack) throws IOException {
		Rect rect1 = transRect(rect, dp);
		final Socket socket = new Socket();
		socket.setSoLinger(true, 3);
		socket.connect(new InetSocketAddress("127.0.0.1", LOCAL_PORT), 1000);
		BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();

		// send snap request
		ByteBuffer buf = ByteBuffer.allocate(24);
		buf.putInt(rect1.left);
		buf.putInt(rect1.top);
		buf.putInt(rect1.right);
		buf.putInt(rect1.bottom);
		// rotation: 0,90,180,270
		int rotation;
		// The legacy getOrientation already returns the 0 to 3 index.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			rotation = dp.getOrientation();
		} else {
			switch (dp.getRotation()) {
			case Surface.ROTATION_0:
				rotation = 0;
				break;
			case Surface.ROTATION_90:
				rotation = 1;
				break;
			case Surface.ROTATION_180:
				rotation = 2;
				break;
			case Surface.ROTATION_270:
				rotation = 3;
				break;
			default:
				rotation = 0;
			}
		}
		// optionally turn the requested rotation by 180 degrees
		if (canRotate) {
			if (rotation < 2)
				rotation += 2;
			else
				rotation -= 2;
			rotation *= 90;
		} else {
			rotation *= 90;
		}
		buf.putInt(rotation);
		int mappedARGB = getARGBShift(isTotalBlack);
		buf.putInt(mappedARGB);
		out.write(buf.array());

		// abort read while time exceeded
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(READ_TIMEOUT);
					socket.shutdownInput();
				} catch (Exception e) {
				}
			}
		});

		// receive data
		int count = 0;
		// For example, a mapped rect 0,0,99,49 expects 100*50*4 = 20000 bytes.
		ByteBuffer data = ByteBuffer.allocate((rect1.width() + 1)
				* (rect1.height() + 1) * 4);
		int len;
		t.start();
		while (count < data.limit()) {
			len = in.read(data.array(), count, data.limit() - count);
			if (len < 1)
				break;
			count += len;
		}
		// A live watchdog means reading ended before the timeout. It is stopped, and a single 0
		// byte is sent to the service.
		if (t.isAlive()) {
			t.interrupt();
			out.write(0);
		}

		// close
		in.close();
		out.close();
		socket.close();
		if (count != data.limit())
			throw new IOException("Size Error");
		else
			return data;

	}

	/**
	 * Determines the byte position of each color channel in the pixel buffer
	 * of an ARGB8888 bitmap.
	 * 
	 * @param isTotalBlack
	 *            Selects the alternate test color, for devices with an
	 *            inverted color mapping.
	 * @return The four channel shifts packed into an integer.
	 */
	public static int getARGBShift(boolean isTotalBlack) {
		// A pixel with distinct channel values reveals the byte order of the bitmap's buffer.
		Bitmap test = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		if (isTotalBlack)
			test.setPixel(0, 0, 0xff040302);
		else
			test.setPixel(0, 0, 0xff020304);
		ByteBuffer testBuffer = ByteBuffer.allocate(4);
		test.copyPixelsToBuffer(testBuffer);
		ByteBuffer shift = ByteBuffer.allocate(4);
		// map color
		testBuffer.rewind();
		// A value found at offset i gives a shift of i*8, and alpha 0xff reads as the signed byte
		// -1. Byte 0 of the result is the alpha shift, and bytes 1 to 3 are the shifts of the
		// values 2, 3 and 4. Unmatched slots stay 0. For example, with a buffer of 02 03 04 ff the
		// result is 0x18000810.
		for (int i = 0; i < 4; ++i) {
			switch (testBuffer.get()) {
			case -1: {
				shift.put(0, (byte) (i * 8));
				break;
			}
			case 2: {
				shift.put(1, (byte) (i * 8));
				break;
			}
			case 3: {
				shift.put(2, (byte) (i * 8));
				break;
			}
			case 4:{
				shift.put(3, (byte) (i * 8));
				break;
			}
			}
		}
		return shift.getInt();
	}

	/**
	 * Write ARGB8888 format image to file
	 * 
	 * @param image
	 *            Input bitmap.
	 * @param path
	 *            Output file object.
	 * @param format
	 *            Output file format, like Bitmap.CompressFormat.PNG.
	 * @param quality
	 *            0 - 100, Output quality depends on format.
	 * @throws FileNotFoundException
	 */
	public static void writeImage(Bitmap image, File path,
			Bitmap.CompressFormat format, int quality) throws FileNotFoundException {

		// The stream is closed in finally even if compress throws. Close errors are only logged,
		// and compress's result is not checked.
		FileOutputStream file = new FileOutputStream(path);
		try {
			image.compress(format, quality, file);
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Transforms a rect by orientation of current screen.
	 * 
	 * @param r
	 *            Input rect object.
	 * @param dp
	 *            Display object. Like Window.getDefaultDisplay()
	 */
	public static Rect transRect(Rect r, Display dp) {
		int width, height;
		// The size is reported in the current orientation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			@SuppressWarnings("deprecation")
			int legacywidth = dp.getWidth();
			@SuppressWarnings("deprecation")
			int legacyheight = dp.getHeight();
			width = legacywidth;
			height = legacyheight;
		} else {
			Point outSize = new Point();
			dp.getSize(outSize);
			width = outSize.x;
			height = outSize.y;
		}
		// Clamping edits the caller's rect in place. Right and bottom stop at width-1 and height-1
		// because they are inclusive.
		if (r.left < 0)
			r.left = 0;
		if (r.top < 0)
			r.top = 0;
		if (r.right > width - 1)
			r.right = width - 1;
		if (r.bottom > height - 1)
			r.bottom = height - 1;

		// Maps the rect from the current orientation into the unrotated frame. For example, at 90
		// degrees with width 800 and height 480, (0,0,99,49) becomes (430,0,479,99).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? (dp.getOrientation() == 1) : (dp
				.getRotation() == Surface.ROTATION_90)) {
			r = new Rect(height - r.bottom - 1, r.left, height - r.top - 1,
					r.right);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? (dp.getOrientation() == 2)
				: (dp.getRotation() == Surface.ROTATION_180)) {
			r = new Rect(width - r.right - 1, height - r.bottom - 1, width
					- r.left - 1, height - r.top - 1);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? dp.getOrientation() == 3
				: dp.getRotation() == Surface.ROTATION_270) {
			r = new Rect(r.top, width - r.right - 1, r.bottom, width - r.left
					- 1);
		}

		return r;
	}

}
