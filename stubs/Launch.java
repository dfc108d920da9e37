/*
 * The start. Robolectric stands in for the phone, and this does the phone's part and no more: it
 * launches the activity named by the app's launcher intent, as the home screen does, and prints what
 * the screen shows. Given -Ddisc=PATH, it presses the button shown, answers the document picker
 * with that file as the system picker does, and prints the screen again. Each shown SurfaceView gets
 * its surface reported, as the system does once the view is on screen. The engine stand-in prints
 * what the engine receives. Not part of the test suite: mvn -q test -Dtest=Launch [-Ddisc=PATH].
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	private Button button;

	@Test public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity app = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
			.asSubclass(Activity.class), launcher).setup().windowFocusChanged(true).get();
		show(app.getWindow().getDecorView());
		String disc = System.getProperty("disc");
		if (disc == null || button == null) return;
		System.out.println("> press \"" + button.getText() + "\", pick " + disc);
		button.performClick();
		ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
		shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(disc)))
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		show(app.getWindow().getDecorView());
	}

	private void show(View view) {
		if (view instanceof ViewGroup group)
			for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i));
		if (view instanceof Button b) System.out.println("[" + (button = b).getText() + "]" + (b.isFocused() ? " (focused)" : ""));
		else if (view instanceof TextView text) System.out.println(text.getText());
		else if (view instanceof SurfaceView surface) {
			SurfaceHolder holder = surface.getHolder();
			Rect frame = holder.getSurfaceFrame();
			System.out.println("game surface " + frame.width() + "x" + frame.height());
			for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, frame.width(), frame.height());
			}
		}
	}
}
