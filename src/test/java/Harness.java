/*
 * Runs test work on the sketch's animation thread and hands back its result: call() queues a
 * FutureTask and blocks until pre(), registered with the sketch, runs it before the next draw().
 * Recording collects each frame's text() calls, and pre() moves them into shown, so every query
 * reads the last finished frame. Input helpers post events and then wait out a few frames, so the
 * sketch has taken the event before the test looks.
 */
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs one sketch under the display and does the test's work on its animation thread, in the
 * "pre" step before each draw(), so that the test and the frames never touch the graphs at once.
 * Mouse and keys reach the sketch as events, which it takes after each draw().
 */
public class Harness {

	/** The sketch, keeping the strings that each frame draws and where. */
	public static class Recording extends jstat {
		/**
		 * Filled during the draw() in progress; pre() moves it to shown and starts a new list.
		 */
		ArrayList drawing = new ArrayList();
		ArrayList shown = new ArrayList();

		public void text(String str, float x, float y) {
			// Stored as boxed Floats, which at() casts back.
			drawing.add(new Object[] { str, x, y });
			super.text(str, x, y);
		}
	}

	final Recording s = new Recording();
	final LinkedBlockingQueue tasks = new LinkedBlockingQueue();
	int mouse_x = 0;
	int mouse_y = 0;

	/** Opens the sketch as jstat.main does, or through the applet host with parameters. */
	static Harness start(String... params) {
		Harness h = new Harness();
		// Registered before the sketch starts, so even the first frame runs queued tasks.
		h.s.registerMethod("pre", h);
		if (params.length == 0) {
			PApplet.runSketch(new String[] { "jstat" }, h.s);
		} else {
			AppletHost.open(h.s, params);
		}
		// setup, then the time bars ease to the start time
		h.frames(40);
		return h;
	}

	public void pre() {
		// Swapped before any task runs, so tasks always see the frame that was just drawn.
		s.shown = s.drawing;
		s.drawing = new ArrayList();
		// only the tasks already waiting: one posted meanwhile waits for the next frame
		ArrayList waiting = new ArrayList();
		tasks.drainTo(waiting);
		for (Object task : waiting) {
			((FutureTask) task).run();
		}
	}

	Object call(Callable c) {
		FutureTask task = new FutureTask(c);
		tasks.add(task);
		try {
			// A sketch that stops drawing fails the test after 90 seconds instead of hanging it.
			return task.get(90, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Rethrows the task's own failure, so an AssertionError inside a task shows its real
			// cause.
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void run(Runnable r) {
		call(() -> {
			r.run();
			return null;
		});
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each empty task returns only after a frame's pre() has run it, so n of them span at
			// least n frames.
			run(() -> {
			});
		}
	}

	void key(char key, int code) {
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(),
				KeyEvent.PRESS, 0, key, code));
		frames(3);
	}

	void mouse(int action, int x, int y) {
		s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action,
				0, x, y, PApplet.LEFT, 1));
		frames(3);
	}

	/** Moves the mouse as a hand does, a few pixels each frame. */
	void move(int x, int y) {
		// One step per 12 pixels of the longer axis, plus one: from (0,0) to (100,30) gives 100 /
		// 12 + 1 = 9 steps of about 11 pixels.
		int steps = Math.max(Math.abs(x - mouse_x), Math.abs(y - mouse_y)) / 12 + 1;
		for (int i = 1; i <= steps; i++) {
			s.postEvent(new MouseEvent(null, System.currentTimeMillis(),
					MouseEvent.MOVE, 0, mouse_x + (x - mouse_x) * i / steps,
					mouse_y + (y - mouse_y) * i / steps, PApplet.LEFT, 0));
			frames(1);
		}
		mouse_x = x;
		mouse_y = y;
		frames(3);
	}

	void click(int x, int y) {
		move(x, y);
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
	}

	/** Clicks a string drawn in the last frame, coming from just below it. */
	void click(String text) {
		float[] at = at(text);
		// Approaches from 8 pixels below the y given to text(), then clicks 4 pixels above it.
		move((int) at[0] + 3, (int) at[1] + 8);
		click((int) at[0] + 3, (int) at[1] - 4);
	}

	ArrayList shown() {
		return (ArrayList) call(() -> {
			ArrayList strings = new ArrayList();
			for (Object drawn : s.shown) {
				strings.add(((Object[]) drawn)[0]);
			}
			return strings;
		});
	}

	/** Where the last frame drew this string. */
	float[] at(String text) {
		return (float[]) call(() -> {
			for (Object drawn : s.shown) {
				Object[] d = (Object[]) drawn;
				if (d[0].equals(text)) {
					return new float[] { (Float) d[1], (Float) d[2] };
				}
			}
			throw new AssertionError("not shown: " + text);
		});
	}

	/** A point of the last frame inside a patch of this colour, or null. */
	int[] find(int color, int x0, int y0, int x1, int y1) {
		return (int[]) call(() -> {
			for (int y = y0; y < y1; y += 2) {
				for (int x = x0; x < x1; x += 2) {
					// The colour must also hold 3 pixels out in each direction, so a lone edge
					// pixel never counts; the scan steps 2 pixels at a time.
					if (s.get(x, y) == color && s.get(x - 3, y) == color
							&& s.get(x + 3, y) == color && s.get(x, y - 3) == color
							&& s.get(x, y + 3) == color) {
						return new int[] { x, y };
					}
				}
			}
			return null;
		});
	}

	/** Ends the sketch without System.exit, which would end the test run too. */
	void stop() {
		// noLoop runs on the animation thread, so disposal waits until the frame in progress has
		// finished.
		run(() -> s.noLoop());
		s.dispose();
		s.frame.dispose();
	}
}
