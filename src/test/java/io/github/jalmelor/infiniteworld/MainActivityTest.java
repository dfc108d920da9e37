/*
 * Robolectric tests that launch MainActivity through the app's launcher intent and check both the
 * screen and the lines the engine prints to System.out. setUp redirects System.out into a buffer
 * before any launch, and engine() drains that buffer, so each assertion sees only the lines
 * printed since the previous drain. The iso helper writes minimal ISO 9660 images into the cache
 * folder. The remaining helpers simulate the document picker, surface callbacks, keys, joystick
 * events and a second display. MainActivity's static started flag is shared across activities, so
 * setUp clears it before every test.
 */
package io.github.jalmelor.infiniteworld;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each test drives the app as it launches; the engine stand-in's lines show what the engine got. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The first-launch prompt; the rejection tests expect it again after a cancel or a saved wrong
	 * disc.
	 */
	private static final String PROMPT = "Choose your own copy of the game, the .iso\n(Infinite World, USA version)";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream console = System.out;

	/**
	 * Runs before every test, so each test begins with started cleared and output captured.
	 */
	@Before public void setUp() {
		// started is static and outlives a test in the same sandbox.
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		// Autoflush is on, so every println reaches the buffer at once and engine() never misses a
		// pending line.
		System.setOut(new PrintStream(out, true));
	}

	/**
	 * Restores the real console so later test classes print normally.
	 */
	@After public void tearDown() { System.setOut(console); }

	/** What the engine stand-in printed since the last call. */
	private String engine() {
		// Reading and then resetting means a second call with no new output returns the empty
		// string, which several tests assert.
		String lines = out.toString();
		out.reset();
		return lines;
	}

	private Intent launcher() { return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); }

	private ActivityController<MainActivity> launch(Intent intent) {
		// Fails early if the manifest's launcher entry names any class other than MainActivity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so whatever the activity does at launch has
		// already printed before this returns.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** An image of that many sectors: a volume descriptor at sector 16 (or none) and the root directory at 22. */
	private File iso(String name, String executable, int sectors) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (RandomAccessFile image = new RandomAccessFile(file, "rw")) {
			// Sector 16 starts at 16 * 2048 = 32768; the standard identifier sits at byte 1 of the
			// volume descriptor, and "XX" leaves the image with no valid descriptor.
			image.seek(16 * 2048 + 1);
			image.writeBytes(executable == null ? "XX" : "CD001");
			// Offset 158 falls in the root directory record's extent location, so the single byte
			// 22 points the root directory at sector 22.
			image.seek(16 * 2048 + 158);
			image.write(22);
			// Byte 33 of a directory record holds its file identifier, written with the ISO ";1"
			// version suffix.
			image.seek(22 * 2048 + 33);
			if (executable != null) image.writeBytes(executable + ";1");
			// setLength also truncates: with 16 sectors the file ends at 32768 bytes, which cuts
			// off the descriptor and the root directory written above. With 23 sectors the size is
			// 47104 bytes.
			image.setLength(sectors * 2048L);
		}
		return file;
	}

	private ActivityController<MainActivity> playing() throws Exception {
		// Moving the image to disc.iso in the external files folder makes the launch play at once,
		// without the picker.
		iso("disc.iso", "SLUS_218.42", 23).renameTo(new File(app.getExternalFilesDir(null), "disc.iso"));
		ActivityController<MainActivity> controller = launch(launcher());
		// Discards the start lines so that each test's assertions see only its own input.
		engine();
		return controller;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Window window, Class<T> type) {
		// Returns the first view in the window's tree that has the given type, or null if none
		// does.
		return (T) window.getDecorView().findViewByPredicate(type::isInstance);
	}

	private static String text(Activity activity) {
		return find(activity.getWindow(), TextView.class).getText().toString();
	}

	/**
	 * Clicks the only button, checks that it opened an openable-document picker for any type, then
	 * answers with the given result code and file. The file is passed even on a cancel.
	 */
	private void pick(Activity activity, int result, File file) {
		find(activity.getWindow(), Button.class).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", picker.intent.getType());
		shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(Uri.fromFile(file)));
	}

	private SharedPreferences prefs() { return app.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE); }

	private static void surface(SurfaceHolder holder, boolean shown) {
		// Fires every registered callback. A shown surface reports a 1x1 change; a hidden one
		// reports destruction.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			if (shown) callback.surfaceChanged(holder, 0, 1, 1);
			else callback.surfaceDestroyed(holder);
	}

	private static boolean key(Activity activity, int action, int code) {
		// The return value is whether the activity consumed the key.
		return activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** A joystick event with these axes and values, from a pad whose axes range -1..1 with the flats given. */
	private static MotionEvent joystick(float[] flats, float... axes) {
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed("pad");
		// flats holds axis and flat pairs. addMotionRange is called by reflection with axis,
		// joystick source, range -1..1, that flat, and zero fuzz and resolution.
		for (int i = 0; i < flats.length; i += 2)
			ReflectionHelpers.callInstanceMethod(device, "addMotionRange", ClassParameter.fromComponentLists(
				new Class<?>[] {int.class, int.class, float.class, float.class, float.class, float.class, float.class},
				new Object[] {(int) flats[i], InputDevice.SOURCE_JOYSTICK, -1f, 1f, flats[i + 1], 0f, 0f}));
		PointerCoords coords = new PointerCoords();
		// axes likewise holds axis and value pairs for the single pointer.
		for (int i = 0; i < axes.length; i += 2) coords.setAxisValue((int) axes[i], axes[i + 1]);
		MotionEvent event = obtain(0, 0, ACTION_MOVE, 1, new PointerProperties[] {new PointerProperties()},
			new PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
		((ShadowInputEvent) Shadow.extract(event)).setDevice(device);
		return event;
	}

	private static Presentation secondScreen() {
		// Adds a 1240x1080dp display. Idling the main looper delivers the display-added callback,
		// so the activity's Presentation is showing by the time it is fetched.
		ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
		shadowOf(Looper.getMainLooper()).idle();
		return (Presentation) ShadowDialog.getLatestDialog();
	}

	@Test public void firstLaunchAsksForTheIso() {
		MainActivity activity = launch(launcher()).get();
		Button choose = find(activity.getWindow(), Button.class);
		assertEquals("Choose the .iso", choose.getText().toString());
		assertTrue(choose.isFocused());
		assertEquals(PROMPT, text(activity));
	}

	@Test public void choosingTheGameStartsItWithALiveDescriptorAndRemembersIt() throws Exception {
		MainActivity activity = launch(launcher()).get();
		File game = iso("game.iso", "SLUS_218.42", 23);
		pick(activity, Activity.RESULT_OK, game);
		// The number after the folder is checked only for being numeric; the size is the 23-sector
		// image, 23 * 2048 = 47104.
		assertTrue(engine().matches("engine start " + activity.getExternalFilesDir(null) + " [0-9]+ null size 47104\n"));
		assertEquals(Uri.fromFile(game).toString(), prefs().getString("disc", null));
		assertNotNull(find(activity.getWindow(), SurfaceView.class));
	}

	@Test public void choosingAnythingElseAsksAgainAndRemembersNothing() throws Exception {
		MainActivity activity = launch(launcher()).get();
		pick(activity, Activity.RESULT_CANCELED, iso("game.iso", "SLUS_218.42", 23));
		assertEquals(PROMPT, text(activity));
		// These three are rejected for different reasons: no "CD001" identifier, an image
		// truncated at sector 16, and a different executable name.
		for (File file : new File[] {iso("none.iso", null, 23), iso("short.iso", "SLUS_218.42", 16),
				iso("other.iso", "SLES_444.44", 23)}) {
			pick(activity, Activity.RESULT_OK, file);
			assertEquals("This is not the USA version of Infinite World (SLUS-21842).\nChoose another .iso", text(activity));
		}
		assertFalse(prefs().contains("disc"));
		assertEquals("", engine());
	}

	@Test public void aSavedDiscIsCheckedAgainAtLaunch() throws Exception {
		// commit() writes synchronously, so the launch that follows reads the saved value.
		prefs().edit().putString("disc", Uri.fromFile(iso("other.iso", "SLES_444.44", 23)).toString()).commit();
		assertEquals(PROMPT, text(launch(launcher()).get()));
		prefs().edit().putString("disc", Uri.fromFile(iso("game.iso", "SLUS_218.42", 23)).toString()).commit();
		launch(launcher());
		// Unlike a picked disc, a saved one that passes the check starts and then prints an
		// unpause.
		assertTrue(engine().matches("engine start \\S+ [0-9]+ null size 47104\nengine pause false\n"));
	}

	@Test public void discIsoInTheExternalFilesFolderPlaysWithMinusOne() throws Exception {
		iso("disc.iso", "SLUS_218.42", 30).renameTo(new File(app.getExternalFilesDir(null), "disc.iso"));
		launch(launcher().putExtra("pad", "log"));
		// 30 sectors give 30 * 2048 = 61440. Without the debuggable flag the pad extra arrives as
		// null.
		assertEquals("engine start " + app.getExternalFilesDir(null) + " -1 null size 61440\nengine pause false\n", engine());
		// The pad extra reaches start only in debuggable builds.
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		// Marks the app debuggable, then resets started so that a second start is printed at all.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		launch(launcher().putExtra("pad", "log"));
		assertTrue(engine().contains(" -1 log size 61440"));
	}

	@Test public void playScreenIsLetterboxedAndStartsTheEngineOnce() throws Exception {
		SurfaceView view = find(playing().get().getWindow(), SurfaceView.class);
		assertEquals(new Rect(0, 0, 1920, 1080), view.getHolder().getSurfaceFrame());
		View wide = (View) view.getParent();
		wide.layout(0, 0, 2400, 1080);
		// In a 2400x1080 parent, a 1920-wide view is centred: (2400 - 1920) / 2 = 240, giving
		// 240..2160.
		assertEquals(new Rect(240, 0, 2160, 1080), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
		wide.layout(0, 0, 1080, 2400);
		// In portrait the height becomes 1080 * 1080 / 1920 = 607.5, kept as 607. The top is (2400
		// - 607) / 2 = 896, so the bottom is 896 + 607 = 1503.
		assertEquals(new Rect(0, 896, 1080, 1503), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
		surface(view.getHolder(), true);
		surface(view.getHolder(), false);
		// Showing and then hiding the surface hands the engine a surface and then null.
		assertEquals("engine top surface\nengine top null\n", engine());
		// Another activity in the same process rebuilds the play screen but does not start again.
		assertNotNull(find(launch(launcher()).get().getWindow(), SurfaceView.class));
		// The second launch prints only an unpause, with no second start line.
		assertEquals("engine pause false\n", engine());
	}

	@Test public void gameKeysSetAndClearBitsAndOtherKeysFallThrough() throws Exception {
		MainActivity activity = playing().get();
		assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		// Each key sets or clears its own bit: A gives 64, adding left gives 64 + 32768 = 32832,
		// and releasing A leaves 32768.
		assertEquals("engine pad 64 80808080\nengine pad 32832 80808080\nengine pad 32768 80808080\n", engine());
		assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back is consumed in both directions but does not finish the activity.
		assertFalse(activity.isFinishing());
		// A keyboard letter is not a game key, so it is not consumed and prints nothing.
		assertFalse(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals("", engine());
	}

	@Test public void joystickPacksHatTriggersAndSticks() throws Exception {
		MainActivity activity = playing().get();
		assertTrue(activity.dispatchGenericMotionEvent(joystick(
			new float[] {AXIS_LTRIGGER, 0, AXIS_RTRIGGER, 0, AXIS_X, 0.1f, AXIS_Y, 0.3f, AXIS_Z, 0, AXIS_RZ, 0},
			AXIS_HAT_X, 1, AXIS_HAT_Y, -1, AXIS_LTRIGGER, 0.5f, AXIS_RTRIGGER, 0.2f, AXIS_X, 0.5f, AXIS_Y, 0.25f,
			AXIS_Z, -1, AXIS_RZ, 1)));
		// No analog triggers: Z and RZ are the triggers, scaled to 0..1, and the right stick is on RX/RY.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		// The second pad reports only Z, RZ, RX and RY. Its stick line differs from the first
		// pad's even though A stays held.
		activity.dispatchGenericMotionEvent(joystick(new float[] {AXIS_Z, 0, AXIS_RZ, 0, AXIS_RX, 0, AXIS_RY, 0},
			AXIS_Z, 0, AXIS_RZ, -1, AXIS_RX, 1, AXIS_RY, -0.5f));
		// The second line is the first value plus the A bit: 12289 + 64 = 12353. The third keeps
		// bit 64 from A.
		assertEquals("engine pad 12289 80c0ff00\nengine pad 12353 80c0ff00\nengine pad 65 808040ff\n", engine());
	}

	@Test public void aSecondScreenShowsTheBottomSurfaceAndSendsFirstPresses() throws Exception {
		playing();
		Presentation bottom = secondScreen();
		assertTrue(bottom.isShowing());
		SurfaceView view = find(bottom.getWindow(), SurfaceView.class);
		assertEquals(new Rect(0, 0, 1240, 1080), view.getHolder().getSurfaceFrame());
		surface(view.getHolder(), true);
		view.layout(0, 0, 600, 400);
		// Down at (300, 100) on a 600x400 view becomes 300 / 600 = 0.5 and 100 / 400 = 0.25. The
		// move that follows prints nothing.
		view.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 300, 100, 0));
		view.dispatchTouchEvent(obtain(0, 0, ACTION_MOVE, 450, 100, 0));
		assertEquals("engine bottom surface\nengine touch 0.500 0.250\n", engine());
		// Removing the display dismisses the Presentation once the looper idles.
		ShadowDisplayManager.removeDisplay(bottom.getDisplay().getDisplayId());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(bottom.isShowing());
	}

	@Test public void leavingSendsNeutralInputAndPausesAndComingBackResumes() throws Exception {
		ActivityController<MainActivity> controller = playing();
		Dialog bottom = secondScreen();
		// Holds the stick and the A button before leaving, so the neutral line on stop is visible
		// in the output.
		controller.get().dispatchGenericMotionEvent(joystick(new float[] {AXIS_X, 0}, AXIS_X, 1));
		key(controller.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		engine();
		controller.pause().stop();
		assertFalse(bottom.isShowing());
		// On stop the Presentation closes, the engine receives zero bits with centred sticks, and
		// then a pause.
		assertEquals("engine pad 0 80808080\nengine pause true\n", engine());
		controller.restart();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Nothing held before leaving is held after coming back.
		key(controller.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
		// After the restart only Start's bit 2048 is set; the A pressed before leaving is not
		// carried over.
		assertEquals("engine pause false\nengine pad 2048 80808080\n", engine());
		// Losing window focus also sends neutral input.
		controller.windowFocusChanged(false);
		assertEquals("engine pad 0 80808080\n", engine());
	}

	@Test public void theBudokai4EditionFollowsThePackageName() throws Exception {
		Intent launcher = launcher();
		// Overwrites the package name inside the base context's package info. The launcher intent
		// was taken before this change, so it still names MainActivity.
		ReflectionHelpers.setField(ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo"), "mPackageName",
			"io.github.jalmelor.budokai4");
		MainActivity activity = launch(launcher).get();
		assertEquals("Choose your own copy of the game, the .iso\n(Budokai 4)", text(activity));
		pick(activity, Activity.RESULT_OK, iso("usa.iso", "SLUS_218.42", 23));
		assertEquals("This is not Budokai 4.\nChoose another .iso", text(activity));
		// For this package the check is reversed: the USA executable is refused and a different
		// one starts the engine.
		pick(activity, Activity.RESULT_OK, iso("budokai4.iso", "SLES_444.44", 23));
		assertTrue(engine().startsWith("engine start"));
	}
}
