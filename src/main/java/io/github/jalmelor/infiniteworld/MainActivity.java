/*
 * Runs a native game on Android: it finds or asks for a disc image, checks that it is the expected
 * game, hands its descriptor to the native library, then feeds that library two drawing surfaces
 * and controller state. The static started flag makes start run only once per process. After that,
 * lifecycle callbacks only pause and resume, and destroying the activity ends the process. Key and
 * joystick events are merged into one button mask and one packed stick word, sent through pad on
 * every change. When a second display exists, it gets a Presentation whose surface and taps go to
 * bottom and touch.
 */
package io.github.jalmelor.infiniteworld;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class MainActivity extends Activity implements DisplayManager.DisplayListener {
	/**
	 * Static, so it outlives activity recreation. Once true, play only rebuilds views, picked
	 * files are ignored, and onDestroy exits the process.
	 */
	private static boolean started;
	private FrameLayout root;

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getAttributes().layoutInDisplayCutoutMode =
			WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);
		getSystemService(DisplayManager.class).registerDisplayListener(this, null);

		// A disc.iso in the external files directory wins and is started with -1 in place of a
		// descriptor. Otherwise the saved URI is tried, and the picker appears if there is none or
		// it fails the check.
		File iso = new File(getExternalFilesDir(null), "disc.iso");
		String saved = getPreferences(MODE_PRIVATE).getString("disc", null);
		if (iso.exists()) play(-1);
		else if (saved == null || !open(Uri.parse(saved))) ask(null);
	}

	private void ask(String message) {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		TextView text = new TextView(this);
		text.setTextSize(22f);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setPadding(40, 0, 40, 40);
		text.setText(message == null ? "Choose your own copy of the game, the .iso\n"
			+ (budokai() ? "(Budokai 4)" : "(Infinite World, USA version)") : message);
		Button choose = new Button(this);
		choose.setText("Choose the .iso");
		choose.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK));
		box.addView(text);
		box.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));
		root.removeAllViews();
		root.addView(box);
		choose.requestFocus();
	}

	@Override protected void onActivityResult(int code, int result, Intent data) {
		if (code == PICK && result == RESULT_OK && data != null && data.getData() != null && !started) {
			Uri uri = data.getData();
			// Persisting read access lets the saved URI be reopened on later launches. If the
			// provider refuses, the file is still used now.
			try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
			catch (SecurityException __) { }
			// Only an image that passes isGame is remembered; otherwise the prompt returns with
			// the error text.
			if (open(uri)) getPreferences(MODE_PRIVATE).edit().putString("disc", uri.toString()).apply();
			else ask((budokai() ? "This is not Budokai 4."
				: "This is not the USA version of Infinite World (SLUS-21842).") + "\nChoose another .iso");
		}
	}

	/**
	 * Returns true only when the image opened and passed the check; any exception, such as an
	 * unreadable document, yields false.
	 */
	private boolean open(Uri uri) {
		ParcelFileDescriptor file = null;
		try {
			file = getContentResolver().openFileDescriptor(uri, "r");
			if (file == null) return false;
			if (!isGame(file)) { file.close(); return false; }
			// detachFd gives the raw descriptor to the native side, so the ParcelFileDescriptor no
			// longer owns or closes it.
			play(file.detachFd());
			return true;
		} catch (Exception __) {
			// A failed check must not leak the descriptor; after detachFd, close does nothing.
			try { if (file != null) file.close(); } catch (Exception ___) { }
			return false;
		}
	}

	/**
	 * The expected executable name and all prompt texts follow from this package-name test.
	 */
	private boolean budokai() { return getPackageName().endsWith("budokai4"); }

	// Reads the ISO 9660 primary volume descriptor, then looks for the game's executable in the root directory.
	private boolean isGame(ParcelFileDescriptor file) throws Exception {
		byte[] sector = new byte[2048];
		// Sector 16 of a 2048-byte-sector image holds the primary volume descriptor, whose
		// identifier starts "CD001" at byte 1. A short read or another format fails here.
		if (Os.pread(file.getFileDescriptor(), sector, 0, sector.length, 16 * 2048L) != sector.length
			|| sector[1] != 'C' || sector[2] != 'D') return false;
		// Bytes 158..161 are the little-endian block number of the root directory's extent; e.g.
		// bytes 0x16,0,0,0 give block 22, read at offset 22*2048 = 45056.
		long root = ((sector[158] & 0xFFL) | (sector[159] & 0xFFL) << 8 | (sector[160] & 0xFFL) << 16
			| (sector[161] & 0xFFL) << 24) * 2048;
		byte[] data = new byte[2048];
		// Only the first sector of the root directory is searched, decoded as Latin-1 so each byte
		// maps to one char.
		Os.pread(file.getFileDescriptor(), data, 0, data.length, root);
		return new String(data, "ISO-8859-1").contains(budokai() ? "SLES_444.44" : "SLUS_218.42");
	}

	private void play(int fd) {
		root.removeAllViews();
		SurfaceView up = new SurfaceView(this);
		// The buffer stays 1920x1080 whatever the on-screen size. Each change hands the surface to
		// top, and destruction hands null.
		up.getHolder().setFixedSize(1920, 1080);
		up.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder h) {}
			public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { top(h.getSurface()); }
			public void surfaceDestroyed(SurfaceHolder h) { top(null); }
		});
		root.addView(new Wide(this, up), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));
		up.setFocusableInTouchMode(true);
		up.requestFocus();
		showBottom();
		// Views and the second screen are rebuilt on every call, but native start runs only the
		// first time.
		if (started) return;
		started = true;
		boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// The launch intent's pad extra is passed only in debuggable builds; otherwise null.
		start(getExternalFilesDir(null).getPath(), fd, debug ? getIntent().getStringExtra("pad") : null);
	}

	private Bottom bottom;

	@Override public void onDisplayAdded(int id) { if (started) showBottom(); }
	@Override public void onDisplayRemoved(int id) { if (started) showBottom(); }
	@Override public void onDisplayChanged(int id) { }

	private void showBottom() {
		Display extra = null;
		for (Display d : getSystemService(DisplayManager.class).getDisplays()) {
			// Picks the first display that is not the default; further extra displays are ignored.
			if (d.getDisplayId() != getWindowManager().getDefaultDisplay().getDisplayId() && extra == null) extra = d;
		}
		// An existing presentation is dropped when no extra display remains or it sits on a
		// different one than now chosen.
		if (bottom != null && (extra == null || bottom.getDisplay().getDisplayId() != extra.getDisplayId())) {
			bottom.dismiss();
			bottom = null;
		}
		if (extra != null && bottom == null) {
			bottom = new Bottom(this, extra);
			// Clearing the field when the display vanished lets a later display event retry.
			try { bottom.show(); } catch (WindowManager.InvalidDisplayException __) { bottom = null; }
		}
	}

	static void hide(View v) {
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Losing focus resets all input so no button stays held while another window has focus.
		if (focus) hide(getWindow().getDecorView());
		else release();
	}

	@Override protected void onStart() {
		super.onStart();
		if (started) {
			showBottom();
			pause(false);
		}
	}

	@Override protected void onStop() {
		super.onStop();
		if (bottom != null) { bottom.dismiss(); bottom = null; }
		axes = 0;
		keys = 0;
		sticks = -0x7F7F7F80;
		if (started) {
			// Neutral input is sent before pausing so the game does not resume with stale presses.
			pad(0, -0x7F7F7F80);
			pause(true);
		}
	}

	@Override protected void onDestroy() {
		getSystemService(DisplayManager.class).unregisterDisplayListener(this);
		super.onDestroy();
		if (started) System.exit(0);
	}

	/**
	 * keys holds bits from key events and axes bits from hat and trigger axes; pad always receives
	 * their OR.
	 */
	private int keys, axes;

	@Override public boolean dispatchKeyEvent(KeyEvent key) {
		int bit = bit(key.getKeyCode());
		if (started && bit != 0) {
			// Any action other than ACTION_DOWN, such as ACTION_UP, clears the bit.
			keys = key.getAction() == KeyEvent.ACTION_DOWN ? keys | bit : keys & ~bit;
			pad(axes | keys, sticks);
			return true;
		}
		// Back is swallowed while playing so it cannot close the activity.
		if (started && key.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
		return super.dispatchKeyEvent(key);
	}

	/**
	 * Returns 0 inside a dead zone of the device's flat range but never below 0.15; e.g. flat 0.1
	 * and raw 0.12 gives 0. A missing axis also gives 0, which byte8 turns into the centre.
	 */
	private static float stick(MotionEvent motion, InputDevice device, int axis) {
		InputDevice.MotionRange range = device == null ? null : device.getMotionRange(axis, motion.getSource());
		if (range == null) return 0;
		float dead = Math.max(0.15f, range.getFlat());
		float raw = motion.getAxisValue(axis);
		return Math.abs(raw) < dead ? 0 : raw;
	}

	/**
	 * Maps -1..1 to a byte: -1 gives 0, 0 gives 128, 0.5 gives 192, and 1 gives 256, clamped to
	 * 255.
	 */
	private static int byte8(float n) {
		return Math.max(0, Math.min(255, Math.round(128 + n * 128)));
	}

	/**
	 * Takes the larger of the two trigger axes. When the device reports neither but has the
	 * fallback axis, that axis is scaled from min..max to 0..1; e.g. range -1..1 with value 0
	 * gives 0.5.
	 */
	private static float trigger(MotionEvent motion, InputDevice device, int left, int right, int trigger) {
		float raw = Math.max(motion.getAxisValue(left), motion.getAxisValue(right));
		if (device != null && device.getMotionRange(left) == null && device.getMotionRange(right) == null
			&& device.getMotionRange(trigger) != null) {
			InputDevice.MotionRange range = device.getMotionRange(trigger);
			raw = (motion.getAxisValue(trigger) - range.getMin()) / Math.max(1e-6f, range.getRange());
		}
		return raw;
	}

	@Override public boolean dispatchGenericMotionEvent(MotionEvent motion) {
		if (!started || (motion.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
			return super.dispatchGenericMotionEvent(motion);
		InputDevice device = motion.getDevice();
		float x = motion.getAxisValue(MotionEvent.AXIS_HAT_X), y = motion.getAxisValue(MotionEvent.AXIS_HAT_Y);
		// Hat directions reuse the D-pad keys' bits, and triggers past 0.3 reuse the L2 and R2
		// bits, so both inputs look alike to pad.
		axes = (y > 0.5f ? 16384 : 0) | (y < -0.5f ? 4096 : 0) | (x > 0.5f ? 8192 : 0) | (x < -0.5f ? 32768 : 0)
			| (trigger(motion, device, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_Z) > 0.3f ? 1 : 0)
			| (trigger(motion, device, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_RZ) > 0.3f ? 2 : 0);
		// The right stick sits on Z/RZ, unless the pad has no analog triggers and reports it on RX/RY.
		boolean axial = device == null || device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null
			|| device.getMotionRange(MotionEvent.AXIS_BRAKE) != null
			|| device.getMotionRange(MotionEvent.AXIS_RX) == null;
		// The right stick's X and Y fill the low two bytes, and the left stick's X and Y fill the
		// high two.
		sticks = byte8(stick(motion, device, axial ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX)) |
			byte8(stick(motion, device, axial ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY)) << 8 |
			byte8(stick(motion, device, MotionEvent.AXIS_X)) << 16 |
			byte8(stick(motion, device, MotionEvent.AXIS_Y)) << 24;
		pad(axes | keys, sticks);
		return true;
	}

	// All four stick bytes centred at 0x80.
	private int sticks = -0x7F7F7F80;

	private void release() {
		axes = 0;
		keys = 0;
		sticks = -0x7F7F7F80;
		if (started) pad(0, sticks);
	}

	/**
	 * Keys mapping to 0 are not game buttons and fall through to normal dispatch.
	 */
	private static int bit(int key) {
		return switch (key) {
			case KeyEvent.KEYCODE_BUTTON_L2 -> 1;
			case KeyEvent.KEYCODE_BUTTON_R2 -> 2;
			case KeyEvent.KEYCODE_BUTTON_L1 -> 4;
			case KeyEvent.KEYCODE_BUTTON_R1 -> 8;
			case KeyEvent.KEYCODE_BUTTON_Y -> 16;
			case KeyEvent.KEYCODE_BUTTON_B -> 32;
			case KeyEvent.KEYCODE_BUTTON_A -> 64;
			case KeyEvent.KEYCODE_BUTTON_X -> 128;
			case KeyEvent.KEYCODE_BUTTON_SELECT -> 256;
			case KeyEvent.KEYCODE_BUTTON_START -> 2048;
			case KeyEvent.KEYCODE_DPAD_UP -> 4096;
			case KeyEvent.KEYCODE_DPAD_RIGHT -> 8192;
			case KeyEvent.KEYCODE_DPAD_DOWN -> 16384;
			case KeyEvent.KEYCODE_DPAD_LEFT -> 32768;
			default -> 0;
		};
	}

	private static final int PICK = 1;

	static native void start(String data, int disc, String pad);
	static native void top(Surface surface);
	static native void bottom(Surface surface);
	static native void touch(float x, float y);
	static native void pause(boolean pause);
	static native void pad(int buttons, int sticks);

	static {
		System.loadLibrary("infinite-world");
	}

	private static class Wide extends FrameLayout {
		private final View v;
		Wide(Context c, View child) { super(c); v = child; addView(child); }

		@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l, height = b - t;
			// Finds the largest centred 16:9 box that fits. E.g. 2400x1080 gives 1920x1080 at left
			// 240, and a 1080x2400 portrait gives 1080x607 centred vertically.
			int w = Math.min(width, height * 16 / 9), h = w * 9 / 16;
			v.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		}
	}

	private static class Bottom extends Presentation {
		Bottom(Context c, Display d) { super(c, d, android.R.style.Theme_Black_NoTitleBar_Fullscreen); }
		@Override protected void onCreate(Bundle b) {
			super.onCreate(b);
			// Not focusable, so keys and joystick events keep reaching the activity.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			SurfaceView view = new SurfaceView(getContext());
			// The second-screen buffer is fixed at 1240x1080 and delivered to bottom the way the
			// main surface goes to top.
			view.getHolder().setFixedSize(1240, 1080);
			view.getHolder().addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder h) {}
				public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { bottom(h.getSurface()); }
				public void surfaceDestroyed(SurfaceHolder h) { bottom(null); }
			});
			view.setOnTouchListener((v, e) -> {
				// Only the initial press is sent, as fractions of the view size; e.g. x=300 on a
				// 600-wide view sends 0.5.
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
					touch(e.getX() / v.getWidth(), e.getY() / v.getHeight());
				return true;
			});
			setContentView(view);
			MainActivity.hide(getWindow().getDecorView());
		}
	}
}
