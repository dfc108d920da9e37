package io.github.jalmelor.infiniteworld;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PROMPT = "Choose your own copy of the game, the .iso\n(Infinite World, USA version)";
	private static final String WRONG = "This is not the USA version of Infinite World (SLUS-21842).\nChoose another .iso";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream console = System.out;

	@Before public void setUp() {
		// started is static and outlives a test in the same sandbox.
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		System.setOut(new PrintStream(out, true));
	}

	@After public void tearDown() { System.setOut(console); }

	/** What the engine stand-in printed since the last call. */
	private String engine() {
		String lines = out.toString();
		out.reset();
		return lines;
	}

	private Intent launcher() { return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); }

	private ActivityController<MainActivity> launch(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** An image of sectors 2048-byte sectors, with the volume descriptor and root directory when large enough. */
	private File iso(String name, String executable, int sectors) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (RandomAccessFile image = new RandomAccessFile(file, "rw")) {
			image.seek(16 * 2048 + 1);
			image.writeBytes(executable == null ? "XX" : "CD001");
			image.seek(16 * 2048 + 158);
			image.write(22);
			image.seek(22 * 2048 + 33);
			if (executable != null) image.writeBytes(executable + ";1");
			image.setLength(sectors * 2048L);
		}
		return file;
	}

	private MainActivity playing() throws Exception {
		iso("../external-files/disc.iso", "SLUS_218.42", 23).renameTo(new File(app.getExternalFilesDir(null), "disc.iso"));
		MainActivity activity = launch(launcher()).get();
		engine();
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return (T) view;
		if (view instanceof ViewGroup group)
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	private static String text(Activity activity) {
		return ((TextView) ((ViewGroup) find(activity.getWindow().getDecorView(), Button.class).getParent()).getChildAt(0))
			.getText().toString();
	}

	private void pick(MainActivity activity, int result, File file) {
		find(activity.getWindow().getDecorView(), Button.class).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", picker.intent.getType());
		shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(Uri.fromFile(file)));
	}

	private String saved() { return app.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE).getString("disc", null); }

	@Test public void firstLaunchAsksForTheIso() {
		MainActivity activity = launch(launcher()).get();
		Button choose = find(activity.getWindow().getDecorView(), Button.class);
		assertEquals("Choose the .iso", choose.getText().toString());
		assertTrue(choose.isFocused());
		assertEquals(PROMPT, text(activity));
	}

	@Test public void choosingTheGameStartsItWithALiveDescriptorAndRemembersIt() throws Exception {
		MainActivity activity = launch(launcher()).get();
		File game = iso("game.iso", "SLUS_218.42", 23);
		pick(activity, Activity.RESULT_OK, game);
		assertTrue(engine().matches("engine start " + activity.getExternalFilesDir(null) + " [0-9]+ null size 47104\n"));
		assertEquals(Uri.fromFile(game).toString(), saved());
		assertNotNull(find(activity.getWindow().getDecorView(), SurfaceView.class));
	}

	@Test public void choosingAnythingElseAsksAgainAndRemembersNothing() throws Exception {
		MainActivity activity = launch(launcher()).get();
		pick(activity, Activity.RESULT_CANCELED, iso("game.iso", "SLUS_218.42", 23));
		assertEquals(PROMPT, text(activity));
		for (File file : new File[] {iso("none.iso", null, 23), iso("short.iso", "SLUS_218.42", 16),
				iso("other.iso", "SLES_444.44", 23)}) {
			pick(activity, Activity.RESULT_OK, file);
			assertEquals(WRONG, text(activity));
		}
		assertNull(saved());
		assertEquals("", engine());
	}

	@Test public void aSavedDiscIsCheckedAgainAtLaunch() throws Exception {
		app.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE).edit()
			.putString("disc", Uri.fromFile(iso("other.iso", "SLES_444.44", 23)).toString()).commit();
		assertEquals(PROMPT, text(launch(launcher()).get()));
		app.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE).edit()
			.putString("disc", Uri.fromFile(iso("game.iso", "SLUS_218.42", 23)).toString()).commit();
		launch(launcher());
		assertTrue(engine().matches("engine start \\S+ [0-9]+ null size 47104\nengine pause false\n"));
	}

	@Test public void discIsoInTheExternalFilesFolderPlaysWithMinusOne() throws Exception {
		iso("disc.iso", "SLUS_218.42", 30).renameTo(new File(app.getExternalFilesDir(null), "disc.iso"));
		MainActivity activity = launch(launcher()).get();
		assertEquals("engine start " + activity.getExternalFilesDir(null) + " -1 null size 61440\nengine pause false\n", engine());
	}
}
