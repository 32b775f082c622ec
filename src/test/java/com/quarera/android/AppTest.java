package com.quarera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quarera.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the tests that run the app: the stand-in server is started on 127.0.0.1 and the app's
 * server setting points at it before Robolectric creates the Application (Quarera).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestQuarera.class)
public abstract class AppTest {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = StubServer.start();
		}
		server.useAsAppServer();
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * AppCompat's TintResources take the JVM's system class loader, which on this host (unlike
	 * a device's) cannot load the framework's progress drawable: they get the app's. For a screen
	 * that shows a ProgressBar, before its views are made.
	 */
	public static void useAppClassLoader(Activity activity) throws ReflectiveOperationException {
		Field classLoader = Resources.class.getDeclaredField("mClassLoader"), inflater = Resources.class.getDeclaredField("mDrawableInflater");
		classLoader.setAccessible(true);
		classLoader.set(activity.getResources(), activity.getClassLoader());
		inflater.setAccessible(true);
		inflater.set(activity.getResources(), null);
	}

	/** Draws the activity's window into target/screens/NAME.png and returns that file. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
		return file;
	}
}
