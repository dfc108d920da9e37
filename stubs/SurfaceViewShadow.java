/*
 * Fills what Robolectric's SurfaceView lacks: its holder ignores the fixed size and has no Surface.
 * Here the holder keeps the fixed size as its surface frame and hands out a live Surface, as a
 * phone's does once the view is on screen. Registered for every run in robolectric.properties.
 */
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation @Override protected SurfaceHolder getHolder() { return holder; }

	static class Holder extends FakeSurfaceHolder {
		private final Rect frame = new Rect();
		private Surface surface;

		@Override public void setFixedSize(int width, int height) { frame.set(0, 0, width, height); }
		@Override public Rect getSurfaceFrame() { return new Rect(frame); }
		@Override public Surface getSurface() {
			if (surface == null) surface = new Surface(new SurfaceTexture(false));
			return surface;
		}
	}
}
