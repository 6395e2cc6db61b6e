package com.talrifen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrifen.view.TalrifenLayout;

import com.talrifen.util.ThreadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: one Robolectric configuration for all (the engine stand-in belongs to one
 * class loader), the process-wide singletons cleared before each test as in a new process, and
 * the engine stand-in's lines read from System.out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {
	private static final String[] SINGLETONS = {
		"com.talrifen.TalrifenResourceManager", "com.talrifen.TalrifenActivity",
		"com.talrifen.plugin.TalrifenPluginManager", "com.talrifen.view.TalrifenWindowManager",
		"com.talrifen.common.SystemManager", "com.talrifen.timer.TimerManager",
		"com.talrifen.permission.TalrifenPermissnionManager", "com.talrifen.deviceAPI.FileDownload",
		"com.talrifen.deviceAPI.FileUpload", "com.talrifen.notification.TalrifenNotificationManager",
		"com.talrifen.notification.XPushHandler", "com.talrifen.util.ScreenOrientationListener",
		"com.talrifen.util.TalrifenApplicationScroll", "com.talrifen.input.KeypadManager",
		"com.talrifen.util.FirstExecution"};

	private PrintStream original;
	private ByteArrayOutputStream out;

	@Before
	public void clearSingletonsAndCapture() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The update manager cannot be cleared; its listeners (each earlier launcher's download) can.
		TalrifenUpdateManager.getInstance().getUpdateStateListeners().clear();
		ThreadUtils.setUiThread(Looper.getMainLooper().getThread(), new Handler(Looper.getMainLooper()));
		original = System.out;
		out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(original);
		original.print(out.toString());
	}

	/** The engine stand-in's lines so far, without the "[engine] " mark. */
	protected List<String> engine() {
		List<String> lines = new ArrayList<String>();
		for (String line : out.toString().split("\n")) {
			if (line.startsWith("[engine] ")) {
				lines.add(line.substring(9));
			}
		}
		return lines;
	}

	/** The engine lines that start with the given text. */
	protected List<String> engine(String prefix) {
		List<String> lines = new ArrayList<String>();
		for (String line : engine()) {
			if (line.startsWith(prefix)) {
				lines.add(line);
			}
		}
		return lines;
	}

	protected void clearEngine() {
		out.reset();
	}

	protected ActivityController<TalrifenActivity> runtime;

	/** Starts TalrifenActivity as the launcher does and returns its TalrifenLayout. */
	protected TalrifenLayout startRuntime() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalrifenActivity.class);
		runtime = Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
		return layout();
	}

	protected TalrifenLayout layout() {
		return (TalrifenLayout) runtime.get().findViewById(TalrifenResourceManager.getInstance().getResourceID(4, "id"));
	}

	/** Lets the main looper's clock run for ms milliseconds. */
	protected void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper and lets other threads work until the condition holds, five seconds at most. */
	protected boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			idle(20);
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Waits for an engine line that starts with the prefix and returns it. */
	protected String awaitEngine(String prefix) throws InterruptedException {
		waitFor(() -> !engine(prefix).isEmpty());
		List<String> lines = engine(prefix);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** The first view of the type (with the text, when one is given) under root. */
	protected static <T extends View> T find(View root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
