/*
 * Fills a piece of the phone that Robolectric lacks: ParcelFileDescriptor.detachFd, which fails
 * there on Java 17. As on a phone, it returns the live raw descriptor, and the ParcelFileDescriptor
 * no longer owns it, so closing it (or the collector) leaves the descriptor open for the engine.
 * Registered for every run in robolectric.properties.
 */
import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ParcelFileDescriptor.class)
public class DetachFdShadow extends ShadowParcelFileDescriptor {
	@RealObject private ParcelFileDescriptor real;

	@Implementation protected int detachFd() {
		int fd = getFd();
		// FileDescriptor.set(-1) also drops the cleaner that would close the number.
		ReflectionHelpers.callInstanceMethod(getFileDescriptor(), "set", ClassParameter.from(int.class, -1));
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
		return fd;
	}
}
