/*
 * Each test opens a fresh sketch through Harness, mostly via AppletHost with a fixed activity, day
 * and minute, then acts through mouse and key events as a user would. Checks read the strings
 * recorded from the last frame, pixel colours within regions that follow the screen layout, and
 * sketch fields. Expected values are computed inside h.call or h.run, so they come from the same
 * animation-thread state that drew the screen. The @After method closes whatever sketch the test
 * left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PFont;

/** One test for each job of the sketch, run as its users run it. */
public class JobsTest {

	Harness h;
	Harness.Recording s;

	/**
	 * Keeps s pointing at the harness's Recording, so tests reach the sketch's fields directly.
	 */
	void start(String... params) {
		h = Harness.start(params);
		s = h.s;
	}

	@After
	public void stop() {
		// h stays null when a test failed before it opened a sketch.
		if (h != null) {
			h.stop();
		}
	}

	/**
	 * Opaque ARGB values compared exactly against pixels read by find.
	 */
	static int FEMALE_COLOR = 0xfff0555b;
	static int MAINLY_WORKING_COLOR = 0xffc86464;

	String headline() {
		for (Object text : h.shown()) {
			// Accepts either the English or the Japanese headline and returns the first one drawn.
			if (((String) text).contains("Japan,") || ((String) text).startsWith("日本の")) {
				return (String) text;
			}
		}
		throw new AssertionError("no headline");
	}

	/** Minutes since midnight shown by the English headline. */
	int headlineMinutes() {
		// Converts the 12-hour form to minutes: "1:30 pm on" gives 1 * 60 + 30 + 720 = 810, and
		// "12:05 am on" gives 0 + 5 = 5, since 12 % 12 is 0.
		Matcher m = Pattern.compile("(\\d+):(\\d\\d) (am|pm) on").matcher(headline());
		assertTrue(headline(), m.find());
		return Integer.parseInt(m.group(1)) % 12 * 60 + Integer.parseInt(m.group(2))
				+ (m.group(3).equals("pm") ? 720 : 0);
	}

	boolean drawn(int color, int x0, int y0, int x1, int y1) {
		return h.find(color, x0, y0, x1, y1) != null;
	}

	boolean anyDrawn(int[] colors, int x0, int y0, int x1, int y1) {
		for (int i = 0; i < colors.length; i++) {
			if (drawn(colors[i], x0, y0, x1, y1)) {
				return true;
			}
		}
		return false;
	}

	/** The bar list's targets follow the head counts of the level shown. */
	void assertBarsTargetHeadCounts() {
		// Runs on the animation thread, so the list and its eased widths cannot change during the
		// check; each target must be the head count mapped from 0..maximum_participation onto
		// 0..awidth.
		h.run(() -> {
			jstat.ActivitiesGraph bars = s.full_graph;
			for (int i = 0; i < bars.current_activities.size(); i++) {
				jstat.Activity a = (jstat.Activity) bars.current_activities.get(i);
				assertEquals(a.name_e, (int) a.rates()[1], bars.rates[i]);
				assertEquals(a.name_e, s.map(a.rates()[1], 0, bars.maximum_participation,
						0, bars.awidth), bars.row_widths[i].target, 0.01);
			}
		});
	}

	@Test
	public void startShowsTheCurrentActivityAtTokyosTime() {
		// Tokyo's clock is read before the sketch opens, so the headline may differ from it by a
		// few minutes.
		Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		int tokyo_minutes = tokyo.get(Calendar.HOUR_OF_DAY) * 60 + tokyo.get(Calendar.MINUTE);
		start();
		assertEquals(s.ENGLISH, s.tr.language);
		int off = Math.abs(headlineMinutes() - tokyo_minutes);
		// Wraps across midnight: a headline of 1439 minutes against 0 gives off = 1439 and
		// min(1439, 1) = 1, which passes.
		assertTrue(headline(), Math.min(off, 1440 - off) <= 3);
		String[] day = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday",
				"Friday", "Saturday" };
		// DAY_OF_WEEK runs from 1 for Sunday, hence the - 1.
		assertTrue(headline().endsWith(" on " + day[tokyo.get(Calendar.DAY_OF_WEEK) - 1]
				+ " in Japan,"));
		ArrayList shown = h.shown();
		assertTrue(shown.contains("At "));
		// All expected values come from one task, so they share a single frame's state.
		Object[] expected = (Object[]) h.call(() -> {
			float[] rate = s.proc.calculateRate();
			String sentence = null;
			if (s.current_comparison_group_index > -1) {
				sentence = s.comparison_groups[s.current_comparison_group_index].to_s();
				s.textFont(s.nice_font);
				// The comparison sentence is checked only when it fits beside a nine-digit count
				// and a 50-pixel margin within the window width.
				if (s.textWidth("222,222,222 ") + s.textWidth(sentence) + 50 >= s.width) {
					sentence = null;
				}
			}
			// With a zero rate both slots expect the "No one" phrase; otherwise the count and the
			// verb phrase are expected as separate strings.
			return new Object[] {
					rate[0] == 0 ? "No one " + s.activity.verbForm(false)
							: " people " + s.activity.verbForm(true),
					rate[0] == 0 ? "No one " + s.activity.verbForm(false)
							: s.intToStr((int) rate[1]),
					sentence, s.activities_graph.title(), s.timeText(s.now),
					s.full_graph.current_activities };
		});
		assertTrue(shown.contains(expected[0]));
		assertTrue(shown.contains(expected[1]));
		if (expected[2] != null) {
			assertTrue(shown.contains(expected[2]));
		}
		assertTrue(shown.contains(expected[3]));
		assertTrue(shown.contains("Everything"));
		assertTrue(shown.contains("by gender"));
		assertTrue(shown.contains("by economic status"));
		// The time string must be drawn exactly twice.
		assertEquals(2L, shown.stream().filter(expected[4]::equals).count());
		// assertSame: the bar list must hold the activity's siblings list itself, not an equal
		// copy.
		assertSame(s.activity.siblings(), expected[5]);
		for (Object a : s.activity.siblings()) {
			assertTrue(shown.contains(((jstat.Activity) a).name()));
		}
		// The main graph passes with any of its stream colours or the selected-stream colour
		// within y 125..420.
		assertTrue(anyDrawn(s.activities_graph.colors, 0, 125, 980, 420)
				|| drawn(s.SELECTED_STREAM_COLOR, 0, 125, 980, 420));
		assertTrue(anyDrawn(s.gender_graph.colors, 0, 410, 650, 640));
		assertTrue(anyDrawn(s.economic_graph.colors, 0, 560, 650, 790));
	}

	@Test
	public void startWithParameters() {
		// d=7 is Calendar.SATURDAY, and m=810 is 13:30; the headline regex allows 13:28 to 13:31
		// because the time bars are still easing.
		start("lang=ja", "activity=0601", "d=7", "m=810");
		assertEquals(s.JAPANESE, s.tr.language);
		assertFalse(s.ampm);
		assertEquals("0601", s.activity.id);
		assertTrue(headline(), headline().matches("日本の土曜日 13:(2[89]|3[01])、"));
		assertTrue(h.shown().contains("炊事"));
		// Closes the first sketch before opening a second; @After closes the second.
		h.stop();

		start("lang=en", "activity=none");
		assertEquals(s.ENGLISH, s.tr.language);
		// activity=none still leaves an activity selected.
		assertNotNull(s.activity);
		assertTrue(h.shown().contains(" people " + s.activity.verbForm(true))
				|| h.shown().contains("No one " + s.activity.verbForm(false)));
	}

	@Test
	public void draggingATimeBarSetsTheTimeOfEverything() {
		// d=3 is Tuesday and m=600 is 10:00; later tests use the same start.
		start("activity=0401", "d=3", "m=600");
		// Aims 20 pixels to the right of the secondary bar's position, onto its handle.
		int x = (int) s.scrollbar2.spos + 20;
		// along the bottom edge, under the status streams, to the secondary bar's handle
		h.move(5, 788);
		h.move(x, 788);
		h.mouse(processing.event.MouseEvent.PRESS, x, 788);
		h.mouse(processing.event.MouseEvent.DRAG, 327, 788);
		// Gives the eased bars time to settle before the release.
		h.frames(40);
		h.mouse(processing.event.MouseEvent.RELEASE, 327, 788);
		// Dragging the secondary bar to 327 moves the main bar too, and the time becomes noon (720
		// minutes) on the same Tuesday.
		assertEquals(490, s.scrollbar.spos, 1.5);
		assertEquals(327, s.scrollbar2.spos, 1.5);
		assertEquals(720, headlineMinutes(), 3);
		assertTrue(headline().endsWith(" on Tuesday in Japan,"));
		ArrayList shown = h.shown();
		assertTrue(shown.contains(h.call(() -> s.intToStr((int) s.proc.calculateRate()[1]))));
		assertTrue(shown.contains(h.call(() -> s.timeText(s.now))));
		assertBarsTargetHeadCounts();
	}

	@Test
	public void dayCyclesAndRecomputesTheGraphs() {
		start("activity=0401", "d=3", "m=600");
		String[] names = { "Saturday", "Sunday", "Monday" };
		for (int i = 0; i < 3; i++) {
			// The first click hits "Day: Tuesday"; each later click hits the label for the day the
			// previous click reached.
			h.click(i == 0 ? "Day: Tuesday" : "Day: " + names[i - 1]);
			h.frames(2);
			assertTrue(h.shown().contains("Day: " + names[i]));
			// The order Saturday, Sunday, Monday gives day indices 1, 2, 0, which is (i + 1) % 3.
			int day = (i + 1) % 3;
			h.run(() -> {
				assertEquals(day, s.dayIndex(s.now));
				jstat.StreamGraph g = s.activities_graph;
				// 96 quarter-hours per day; every target must be that day's unadjusted value
				// mapped from 0..maxMinForScale onto 0..gheight.
				for (int t = 0; t < 96; t++) {
					for (int k = 0; k < g.comparables.length; k++) {
						assertEquals(s.map(g.daily_values_unadjusted[day][t][k], 0,
								g.maxMinForScale(), 0, g.gheight),
								g.daily_values[t][k].target, 0.01);
					}
				}
			});
		}
	}

	@Test
	public void weeklyMaxSwitchesTheScale() {
		start("activity=0401", "d=3", "m=600");
		// The weekly max starts on, so the scale starts at the maximum across all days.
		assertTrue(s.MAX_ACROSS_DAYS);
		assertEquals(s.activities_graph.maximum_value_unbound_across_days,
				s.activities_graph.maxMinForScale(), 0);
		h.click("Weekly max: ON");
		assertFalse(s.MAX_ACROSS_DAYS);
		assertTrue(h.shown().contains("Weekly max: OFF"));
		h.run(() -> {
			for (jstat.StreamGraph g : new jstat.StreamGraph[] { s.activities_graph,
					s.gender_graph, s.economic_graph }) {
				// With the weekly max off, every graph scales to maximum_value_unbound[0] instead.
				assertEquals(g.maximum_value_unbound[0], g.maxMinForScale(), 0);
			}
			assertTrue(s.activities_graph.maximum_value_unbound[0]
					<= s.activities_graph.maximum_value_unbound_across_days);
		});
		h.click("Weekly max: OFF");
		assertTrue(s.MAX_ACROSS_DAYS);
	}

	@Test
	public void mainStreamGraphShowsTooltipsSelectsAndOpens() {
		start("activity=0401", "d=3", "m=600");
		// The selected stream, Main job, is found by its colour within the main graph.
		int[] main_job = h.find(s.SELECTED_STREAM_COLOR, 300, 130, 900, 420);
		h.move(main_job[0], main_job[1]);
		ArrayList shown = h.shown();
		assertTrue(shown.contains("Main job"));
		assertTrue(shown.contains("(double-click for more)"));
		assertTrue(shown.contains(h.call(() -> "at "
				+ s.activities_graph.mouseToTimeStr())));
		assertTrue(shown.stream().anyMatch(t -> ((String) t).matches("[\\d,]+ people")));
		assertTrue(shown.stream().anyMatch(t -> ((String) t).matches("[\\d,]+ man-hours")));

		// A single click on the selected stream keeps 0401, and the graph shows its children.
		h.click(main_job[0], main_job[1]);
		assertEquals("0401", s.activity.id);
		assertTrue(Arrays.equals(s.actToArray(s.activity.activities),
				s.activities_graph.comparables));

		h.move(2, 100);
		// The third colour of the main graph must belong to Customer service.
		int[] service = h.find(s.activities_graph.colors[2], 300, 130, 900, 420);
		h.click(service[0], service[1]);
		assertEquals("Customer service", s.activity.name_e);
		assertTrue(s.activities_graph.contains(s.activity));
	}

	@Test
	public void bindingsRestrictTheGraphs() {
		start("activity=0401", "d=3", "m=600");
		// Clicking the female patch in the gender graph binds women onto the other two graphs.
		int[] women = h.find(FEMALE_COLOR, 100, 420, 650, 640);
		h.click(women[0], women[1]);
		jstat.Gender female = s.genders[1];
		assertSame(female, s.activities_graph.binding_gender);
		assertSame(female, s.economic_graph.binding_gender);
		assertTrue(h.shown().contains("Work (Women only)"));

		// Then the mainly-working patch in the economic graph adds a second binding without
		// dropping the first.
		int[] working = h.find(MAINLY_WORKING_COLOR, 100, 650, 650, 785);
		h.click(working[0], working[1]);
		jstat.UsualEconomicStatus mainly_working = s.economic_statuses[0];
		assertSame(mainly_working, s.activities_graph.binding_economic_status);
		assertSame(female, s.activities_graph.binding_gender);
		assertSame(mainly_working, s.gender_graph.binding_economic_status);
		assertTrue(h.shown().contains("Work (Mainly working + Women only)"));

		h.move(700, 300);
		assertTrue(s.USE_RELATIVE_MAX);
		// Key 'k' turns binding-relative sizing off, and the scale falls back to the unadjusted
		// maximum across days.
		h.key('k', 75);
		assertFalse(s.USE_RELATIVE_MAX);
		assertEquals(s.activities_graph.maximum_value_unadjusted_across_days,
				s.activities_graph.maxMinForScale(), 0);
		h.click("Binding-relative sizing: OFF");
		assertTrue(s.USE_RELATIVE_MAX);

		// Key 'g' switches the gender binding to men and keeps the status binding.
		h.key('g', 71);
		assertSame(s.genders[0], s.activities_graph.binding_gender);
		assertTrue(h.shown().contains("Work (Mainly working + Men only)"));

		// Removes every binding, and the button itself is no longer drawn.
		h.click("Remove bindings");
		assertNull(s.activities_graph.binding_gender);
		assertNull(s.activities_graph.binding_economic_status);
		assertNull(s.gender_graph.binding_economic_status);
		assertNull(s.economic_graph.binding_gender);
		assertFalse(h.shown().contains("Remove bindings"));

		// After setGender is called outside a click, 'x' still leaves the main graph without a
		// gender binding.
		h.run(() -> s.setGender(s.genders[1]));
		h.key('x', 88);
		assertNull(s.activities_graph.binding_gender);
	}

	@Test
	public void breadcrumbsShowTheLevels() {
		// A depth-3 id gives four crumbs, from "Everything" down to the activity.
		start("activity=04010103", "d=3", "m=600");
		ArrayList shown = h.shown();
		for (String crumb : new String[] { "Everything", "Work", "Main job", "Office work" }) {
			assertTrue(crumb, shown.contains(crumb));
		}
		h.click("Work");
		jstat.Activity work = s.findActivityById("04");
		assertSame(work, s.activity);
		assertTrue(Arrays.equals(s.actToArray(work.activities), s.activities_graph.comparables));
		h.click("Everything");
		// "Everything" leaves proc with no activity and the main graph showing the top level.
		assertNull(s.proc.activity);
		assertTrue(Arrays.equals(s.actToArray(s.top_level_activities),
				s.activities_graph.comparables));
	}

	@Test
	public void barListEasesHoversSelectsAndOpens() {
		start("activity=0401", "d=3", "m=600");
		jstat.ActivitiesGraph bars = s.full_graph;
		h.run(() -> {
			for (int i = 0; i < bars.current_activities.size(); i++) {
				// The 40 frames from start have let every bar reach its target to within a pixel.
				assertEquals(bars.row_widths[i].target, bars.row_widths[i].value, 1);
			}
		});
		assertBarsTargetHeadCounts();
		// Five pixels inside the list's left edge; rows are hit at ypos + 5 for the first and ypos
		// + 35 for the second (0402, Side job).
		int x = bars.xpos + 5;
		h.move(x, bars.ypos + 35);
		ArrayList shown = h.shown();
		assertTrue(shown.contains(h.call(() -> s.tr.get("%0 people",
				s.intToStr((int) s.findActivityById("0402").rates()[1])))));
		// The tooltip's time matches the start time m=600.
		assertTrue(shown.contains("at 10:00 a.m."));
		h.click(x, bars.ypos + 35);
		assertEquals("Side job", s.activity.name_e);

		h.click(x, bars.ypos + 5);
		assertEquals("Main job", s.activity.name_e);
		// A second click on the selected row opens it: its six children replace the list.
		h.click(x, bars.ypos + 5);
		h.frames(2);
		assertSame(s.activity.activities, bars.current_activities);
		assertEquals(6, bars.current_activities.size());
		assertBarsTargetHeadCounts();
	}

	@Test
	public void keysChooseActivitiesAndLanguage() {
		start("activity=0401", "d=3", "m=600");
		h.key(' ', 32);
		assertTrue(s.activities_graph.contains(s.activity));
		// Key 'c' makes proc follow the selected activity.
		h.key('c', 67);
		assertSame(s.activity, s.proc.activity);
		assertTrue(s.activities_graph.contains(s.activity));
		for (int depth = 3; depth >= 0; depth--) {
			// Keys '3' down to '0' (codes 48 + depth) show every activity at that depth, and the
			// first one's parent becomes the selection.
			h.key((char) ('0' + depth), 48 + depth);
			jstat.Activity[] level = s.allActivityAtDepth(depth);
			assertTrue(Arrays.equals(level, s.activities_graph.comparables));
			assertSame(level[0].parent, s.activity);
			if (depth == 2) {
				// At depth 2, 'a' narrows the graph to the selection's siblings.
				h.key('a', 65);
				assertTrue(Arrays.equals(s.actToArray(s.activity.siblings()),
						s.activities_graph.comparables));
			}
		}
		h.key('a', 65);
		// Key '/' toggles the language each time it is pressed.
		h.key('/', 47);
		assertEquals(s.JAPANESE, s.tr.language);
		h.key('/', 47);
		assertEquals(s.ENGLISH, s.tr.language);
	}

	@Test
	public void languageLinkSwitchesEveryString() {
		start("activity=0401", "d=3", "m=810");
		h.click("日本語");
		assertEquals(s.JAPANESE, s.tr.language);
		// Japanese uses the 24-hour form, so 13:30 appears as 13:28 to 13:31 while easing.
		assertTrue(headline(), headline().matches("日本の火曜日 13:(2[89]|3[01])、"));
		ArrayList shown = h.shown();
		for (String text : new String[] { "本業", "副業", "仕事", "男女別", "就業状態別",
				"すべて", "曜日: 火曜日", "週間最大: ON", "English" }) {
			assertTrue(text, shown.contains(text));
		}
		assertTrue(shown.contains(h.call(() -> s.tr.get(" people are %0", "本業"))));
		assertTrue(((String) h.call(() -> s.timeText(s.now))).matches("13:\\d\\d"));
		assertTrue(shown.contains(h.call(() -> s.timeText(s.now))));

		h.click("English");
		assertEquals(s.ENGLISH, s.tr.language);
		assertTrue(headline(), headline().matches("1:(2[89]|3[01]) pm on Tuesday in Japan,"));
		assertTrue(h.shown().contains("Main job"));
		// Back in English, time returns to the 12-hour form with "pm".
		assertTrue(((String) h.call(() -> s.timeText(s.now))).matches("1:\\d\\d pm"));
	}

	ArrayList sentencesAt(String id, int minutes) {
		h.run(() -> {
			s.setActivity(s.findActivityById(id));
			// Maps minutes onto the 0..100 bar range: 1440 / 14.4 = 100, so 607 minutes gives
			// about 42.15.
			s.setScrollbarTargets(minutes / 14.4f);
		});
		// Lets the eased time reach its target before the sentences are read.
		h.frames(40);
		return (ArrayList) h.call(() -> {
			ArrayList sentences = new ArrayList();
			// Only the first current_comparison_groups entries count; later slots of the array are
			// ignored.
			for (int i = 0; i < s.current_comparison_groups; i++) {
				sentences.add(s.comparison_groups[i].to_s());
			}
			return sentences;
		});
	}

	@Test
	public void comparisonSentences() {
		// d=2 is Monday.
		start("activity=0401", "d=2", "m=600");
		// two statuses alone, neither three times the other, and neither gender
		assertEquals(Arrays.asList("and all of them go to school"), sentencesAt("050101", 607));
		assertTrue(sentencesAt("0402", 1207).contains("and none of them are attending school"));
		assertTrue(sentencesAt("04010103", 622)
				.contains("and they overwhelmingly are mainly working"));
		assertTrue(sentencesAt("020201", 397).contains("and all of them are female"));
		ArrayList likely = sentencesAt("060101", 1057);
		float ratio = (Float) h.call(() -> s.genders[1].rates()[1] / s.genders[0].rates()[1]);
		// The expected ratio is truncated, not rounded, to one decimal: 3.47 gives 3 and 34 - 30 =
		// 4, so "3.4x".
		assertTrue(likely.toString(), likely.contains("and women are " + (int) ratio + "."
				+ ((int) (ratio * 10) - (int) ratio * 10) + "x more likely to be doing it"));
		assertTrue(ratio > 3);
	}

	@Test
	public void buildFontWritesTheDictionarysCharacters() throws Exception {
		start("activity=0401", "d=3", "m=600");
		// buildFont writes to this fixed path; the test creates the folder only when it is missing
		// and removes only what it created.
		File folder = new File("/Users/work");
		File vlw = new File(folder, "SansSerif-14.vlw");
		boolean had_folder = folder.exists();
		boolean had_parent = folder.getParentFile().exists();
		if (!had_folder) {
			PrintStream out = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				// Without the folder, buildFont prints a FileNotFoundException to System.out but
				// still returns a font.
				assertNotNull(h.call(() -> s.buildFont("SansSerif", 14)));
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString()
					.contains("FileNotFoundException: /Users/work/SansSerif-14.vlw"));
			assertTrue(folder.mkdirs());
		}
		long before = vlw.length();
		try {
			PFont font = (PFont) h.call(() -> s.buildFont("SansSerif", 14));
			long once = vlw.length() - before;
			assertTrue(once > 0);
			h.call(() -> s.buildFont("SansSerif", 14));
			// Every call appends the same number of bytes to the file, so two calls add twice the
			// first call's amount.
			assertEquals(before + 2 * once, vlw.length());
			String dictionary = s.tr.dictionary.toString();
			// Every glyph of the font must come from the dictionary, and every ASCII character of
			// the dictionary must have a glyph; characters above 127 may be missing.
			for (int i = 0; i < font.getGlyphCount(); i++) {
				assertTrue(dictionary.indexOf(font.getGlyph(i).value) > -1);
			}
			for (char c : dictionary.toCharArray()) {
				assertTrue(c + "", c > 127 || font.getGlyph(c) != null);
			}
		} finally {
			if (!had_folder) {
				vlw.delete();
				folder.delete();
				if (!had_parent) {
					folder.getParentFile().delete();
				}
			}
		}
	}
}
