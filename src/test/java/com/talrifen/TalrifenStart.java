package com.talrifen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talrifen.view.TalrifenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The start command (README): starts the program under Robolectric as Android does (the launcher
 * installs the app's files, then starts TalrifenActivity with its intent), then plays
 * the engine's part from a file of calls (-Dcalls=FILE), one TalrifenLayout method and its
 * arguments per line, and prints what each returns. The engine stand-in prints its own lines.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class TalrifenStart {

	@Test
	public void start() throws Exception {
		TalrifenUpdatorActivity launcher = Robolectric.buildActivity(TalrifenUpdatorActivity.class).setup().get();
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			idle();
			intent = shadowOf(launcher).getNextStartedActivity();
		}
		if (intent == null) {
			System.out.println("[start] the launcher started nothing");
			return;
		}
		System.out.println("[start] the launcher installed the app into " + TalrifenResourceManager.getInstance().getAppPath()
				+ " and started " + intent.getComponent().getClassName());
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class, intent).setup().get();
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(
				TalrifenResourceManager.getInstance().getResourceID(4, "id"));
		idle();

		String calls = System.getProperty("calls");
		if (calls == null) {
			return;
		}
		BufferedReader reader = new BufferedReader(new FileReader(calls));
		for (String line; (line = reader.readLine()) != null; ) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			System.out.println("[start] " + line);
			try {
				System.out.println("[start] -> " + call(layout, line));
			} catch (Exception e) {
				System.out.println("[start] -> failed: " + (e.getCause() != null ? e.getCause() : e));
			}
			idle();
		}
		reader.close();
	}

	/** Lets half a second pass on the main looper's clock and for the plugin worker. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** "name a b c": a one-String method gets the whole rest; otherwise words, the last one taking what is left. */
	private static Object call(TalrifenLayout layout, String line) throws Exception {
		String[] head = line.split("\\s+", 2);
		String rest = head.length > 1 ? head[1] : "";
		for (Method m : TalrifenLayout.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(head[0]) || !convertible(types)) {
				continue;
			}
			String[] words = types.length <= 1 ? new String[] {rest} : rest.split("\\s+", types.length);
			if (types.length > 0 && words.length != types.length) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				args[i] = convert(types[i], words[i]);
			}
			return m.invoke(layout, args);
		}
		throw new NoSuchMethodException(head[0]);
	}

	private static boolean convertible(Class<?>[] types) {
		for (Class<?> t : types) {
			if (!t.isPrimitive() && t != String.class) {
				return false;
			}
		}
		return true;
	}

	private static Object convert(Class<?> type, String word) {
		if (type == long.class) return Long.parseLong(word);
		if (type == int.class) return Integer.parseInt(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		if (type == double.class) return Double.parseDouble(word);
		if (type == float.class) return Float.parseFloat(word);
		return word;
	}
}
