/*
 * Builds an interactive Processing sketch that charts, for each quarter-hour of a weekday,
 * Saturday or Sunday, how many people in Japan take part in each activity of a nested activity
 * tree, split by gender and by usual economic status. setup reads one tab-separated table per day
 * type and status into the five-dimensional activity_rates array. Along the way it builds the
 * Activity tree, the genders, the statuses and a translation dictionary. On every frame, draw
 * rebuilds the shared DataProcessor proc from the selected activity and the shared Calendar now,
 * whose time the first scrollbar drives. The three StreamGraphs, the ActivitiesGraph bar list and
 * the headline all read proc. Clicks are handled inside the drawing code: hit tests set clickable
 * for the cursor, and seizeClick with useableClick lets a held press act only once until
 * mouseReleased.
 */
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Every other type is an inner class of the sketch, so each can read proc, tr, now, the loaded
 * tables and Processing's drawing state directly.
 */
public class jstat extends PApplet {

	// data loading configuration and files
	int[] B001_files = new int[] { 3, 4, 5, 7, 8, 9 };
	/**
	 * A shared tab splitter for the data tables and verb_forms.tsv. Pattern.split drops trailing
	 * empty fields, so a column past the last non-empty cell of a row is absent from the result
	 * rather than empty.
	 */
	Pattern split_on = Pattern.compile("\t");
	/**
	 * Maps keys of the form "Type-EnglishName", for example "Gender-Male", to fixed stream colors.
	 * importColors fills it and StreamGraph.fetchColor reads it.
	 */
	HashMap universal_colors;
	int MINUTES_IN_A_DAY = 1440;

	/**
	 * Instance fields initialize in declaration order, so this depends on B001_files being set
	 * above it. Six status files give six statuses, and that count sizes the status dimension of
	 * every table below.
	 */
	int ECONOMIC_STATUS_COUNT = B001_files.length;
	static int[] ECON_ORDER_MAPPING = new int[] { 2, 3, 1, 4, 0, 5 };
	static int DAY_TYPE_COUNT = 3;
	/**
	 * Ninety-six quarter-hour slots cover one day. timeIndex and the 96 columns from
	 * TIME_START_COLUMN to TIME_FINISH_COLUMN both produce indices in the range 0..95.
	 */
	static int DAILY_SEGMENTS_COUNT = 96;
	static int GENDER_COUNT = 2;
	/**
	 * The number of activity rows in each gender block of a data file, and the size of activities.
	 * An Activity's index is its row offset within the block.
	 */
	static int DATA_ROW_COUNT = 113;

	/**
	 * Zero-based row indices of the first male and the first female activity row. The row just
	 * above each one holds the gender name together with that gender's sample and population
	 * sizes.
	 */
	static int DATA_START_ROW_M = 330;
	static int DATA_START_ROW_F = 446;

	static int TEXT_COLOR = 30;
	static int MALE_INDEX = 0;
	static int FEMALE_INDEX = 1;

	int TEXT_LINK_COLOR = 0xff428392;

	// data indices
	float[][][][][] activity_rates = new float[DAY_TYPE_COUNT][DAILY_SEGMENTS_COUNT][ECONOMIC_STATUS_COUNT][GENDER_COUNT][DATA_ROW_COUNT];
	/**
	 * activity_rates above is indexed [day type][quarter-hour][status][gender][activity row],
	 * which is 3 × 96 × 6 × 2 × 113 = 390,528 floats. This table holds the survey sample size for
	 * each status and gender, and DataProcessor uses it as the weight when it averages rates
	 * across groups.
	 */
	int[][] sample_sizes = new int[ECONOMIC_STATUS_COUNT][GENDER_COUNT];
	/**
	 * Population for each status and gender, already multiplied by 10000 at load time.
	 * DataProcessor uses it to turn an averaged percentage into a head count.
	 */
	int[][] population_sizes = new int[ECONOMIC_STATUS_COUNT][GENDER_COUNT];

	int HORIZ_LINE_WIDTH = 3;

	// elements corresponding to indices above
	UsualEconomicStatus[] economic_statuses = new UsualEconomicStatus[ECONOMIC_STATUS_COUNT];
	Gender[] genders = new Gender[GENDER_COUNT];
	/**
	 * Indexed by row offset. An entry is created the first time its row is read, so later files
	 * only add rates to the existing Activity objects.
	 */
	Activity[] activities = new Activity[DATA_ROW_COUNT];
	/**
	 * The depth-0 activities in file order. Activity.siblings returns this same list object for
	 * top-level items, and ActivitiesGraph relies on that when it compares lists by identity.
	 */
	ArrayList top_level_activities = new ArrayList();
	/**
	 * setup replaces this with a clone of activities once loading is done, and drawBarGraph sorts
	 * that clone.
	 */
	Activity[] sorted_activities = new Activity[DATA_ROW_COUNT];
	Day[] days = new Day[DAY_TYPE_COUNT];

	/**
	 * Keyed by the id column of the data rows. findActivityById looks ids up here when the
	 * activity parameter is given.
	 */
	HashMap activities_by_id = new HashMap();

	/**
	 * Fixed capacity of 30. refreshComparisons resets the count to zero first and then adds at
	 * most four groups per call, so earlier entries are overwritten rather than accumulated.
	 */
	ComparisonGroup[] comparison_groups = new ComparisonGroup[30];
	Activity parent_activity = null;
	int current_comparison_groups;
	/**
	 * -1 means no comparison sentence is shown. Otherwise it is a random index below
	 * current_comparison_groups.
	 */
	int current_comparison_group_index = -1;

	/**
	 * Rebuilt at the start of every frame and after each selection or time change. Activity.rates,
	 * Gender.rates, the comparators and the graphs all read proc.activity and proc.moment, so proc
	 * must be set before any of them run.
	 */
	DataProcessor proc;

	int JAPANESE = 1;
	int ENGLISH = 0;

	int CURRENT_LANGUAGE = ENGLISH;

	/**
	 * This is only the starting value. setup and toggleLanguage reassign it so that English shows
	 * 12-hour times and Japanese shows 24-hour times.
	 */
	boolean ampm = CURRENT_LANGUAGE != JAPANESE;

	Translator tr;

	/**
	 * The single shared clock, in Tokyo time. DataProcessor stores this reference rather than a
	 * copy, so setting a field of now changes the moment seen by every processor built from it.
	 */
	Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));

	int now_hour = now.get(Calendar.HOUR_OF_DAY);
	int now_minute = now.get(Calendar.MINUTE);
	/**
	 * The quarter-hour slot of the startup time. For example, 14:40 gives 14 × 4 + 40 / 15 = 56 +
	 * 2 = 58.
	 */
	int current_time_index = now_hour * 4 + now_minute / 15;

	/**
	 * Relies on now being initialized above it, because dayIndex reads its day of week.
	 */
	int current_day_index = dayIndex(now);
	/**
	 * One Calendar.DAY_OF_WEEK value per day index. dayIndex maps them back to 0, 1 and 2, and
	 * Tuesday stands in for every weekday.
	 */
	int[] day_calendar_setters = { Calendar.TUESDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	int start_hour = now_hour;
	int start_minute = now_minute;
	int start_day_index = current_day_index;

	/**
	 * A click latch that stays true while no element has used the current press. seizeClick clears
	 * it and mouseReleased sets it again, so a held press triggers at most one action.
	 */
	boolean free_for_meaning = true;
	int minimum_participation = 0;
	/**
	 * Activity.maximumRate writes this field. It starts at Integer.MIN_VALUE so that the first
	 * comparison replaces it.
	 */
	int maximum_participation = Integer.MIN_VALUE;
	/**
	 * Summed only while reading the Saturday tables in loadB001Data, so each status and gender is
	 * counted once. It serves as the scale when no activity is selected.
	 */
	int total_population = 0;

	int WINDOW_HEIGHT = 790;
	int WINDOW_WIDTH = 980;
	int SUN_MOON_SIZE = 50;

	Synonymer former;

	/**
	 * Reset at the top of every frame. Any hit test that finds the mouse over an interactive
	 * element sets it, and setCursor reads it at the end of the frame.
	 */
	boolean clickable = false;

	int HANDLE_HEIGHT = 600;

	PFont small_font;
	PFont tooltip_font;
	PFont bar_graph_font;
	PFont tooltip_bold_font;
	PFont nice_font;
	PFont title_font;
	PFont comparison_font;

	Activity activity;

	HScrollbar scrollbar;
	HScrollbar scrollbar2;

	StreamGraph activities_graph;
	StreamGraph gender_graph;
	StreamGraph economic_graph;

	ActivitiesGraph full_graph;

	Activity default_activity;

	int GRAPH_HEIGHT = 180;
	int GRAPH_LEFT = 0;
	int GRAPH_WIDTH = WINDOW_WIDTH;
	int GRAPH_Y_OFFSET = 260;
	/**
	 * With the defaults this is 260 + 180 + 95 = 535. It is the vertical anchor for the gender and
	 * status graphs, the second scrollbar and the bar list.
	 */
	int SECONDARY_GRAPH_OFFSET = GRAPH_Y_OFFSET + GRAPH_HEIGHT + 95;

	/**
	 * Two thirds of the main graph's size: the height is 180 × 2 / 3 = 120, and the width below is
	 * (int) 653.33 = 653.
	 */
	int SECONDARY_GRAPH_HEIGHT = PApplet.parseInt(PApplet
			.parseFloat(GRAPH_HEIGHT) * 2 / 3);
	int SECONDARY_GRAPH_WIDTH = PApplet.parseInt(PApplet
			.parseFloat(GRAPH_WIDTH) * 2 / 3);

	int SCROLLBAR_Y_OFFSET_FROM_GRAPH = 100;

	int SCROLLBAR_HEIGHT = 1;
	int FULL_GRAPH_HEIGHT = 200;
	/**
	 * The bar list takes the remaining 980 - 653 = 327 pixels. It starts at x 655 and at y 535 -
	 * 92 = 443.
	 */
	int FULL_GRAPH_WIDTH = WINDOW_WIDTH - SECONDARY_GRAPH_WIDTH;
	int FULL_GRAPH_X_OFFSET = SECONDARY_GRAPH_WIDTH + GRAPH_LEFT + 2;
	int FULL_GRAPH_Y_OFFSET = SECONDARY_GRAPH_OFFSET - 92;
	int FULL_GRAPH_ROW_HEIGHT = 20;

	boolean mousePressLocked = false;

	int BACKGROUND_COLOR = 0xffffffff;
	/**
	 * color() runs during field initialization. checkHover compares pixels with this value and
	 * with BACKGROUND_COLOR to tell that the mouse is over empty space.
	 */
	int ALTERNATE_BACKGROUND_COLOR = color(230);

	/**
	 * Loads prebuilt bitmap fonts from the sketch data. bar_graph_font and comparison_font are
	 * aliases of other fonts rather than separate loads.
	 */
	public void loadFonts() {
		tooltip_font = loadFont("HelveticaNeue-10.vlw.gz");
		bar_graph_font = tooltip_font;
		tooltip_bold_font = loadFont("HelveticaNeue-Bold-10.vlw.gz");
		small_font = loadFont("HelveticaNeue-12.vlw.gz");
		nice_font = loadFont("HelveticaNeue-BoldItalic-30.vlw.gz");
		title_font = loadFont("HelveticaNeue-BoldItalic-55.vlw.gz");
		comparison_font = nice_font;
	}

	/**
	 * Creates the Translator before reading any table, because loadB001Data registers every day,
	 * status, gender and activity name with it. It then reads three day types times six status
	 * files, 18 tables in all, and finally builds the color map.
	 */
	public void loadData() {

		tr = new Translator(CURRENT_LANGUAGE, "translations.tsv");

		for (int day_index = 0; day_index < DAY_TYPE_COUNT; day_index++) {
			for (int i = 0; i < B001_files.length; i++) {
				loadB001Data(day_index, i);
			}
		}

		importColors();
	}

	/**
	 * Takes the starting activity from the activity parameter. It falls back to a random activity
	 * when the parameter is absent or its id is unknown. Optional d and m parameters override the
	 * clock: d is a Calendar.DAY_OF_WEEK value and m is minutes after midnight, so m=570 sets
	 * 9:30. proc must exist before refreshComparisons runs, because every comparator reads it.
	 */
	public void initializeActivity() {

		if (param("activity") != null) {
			default_activity = findActivityById(param("activity"));
		}

		if (default_activity == null) {
			default_activity = randomActivity();
		}

		activity = default_activity;

		if (param("d") != null && param("m") != null) {
			int new_day = Integer.parseInt(param("d"));
			int min = Integer.parseInt(param("m"));
			now.set(Calendar.DAY_OF_WEEK, new_day);
			now.set(Calendar.MINUTE, min % 60);
			now.set(Calendar.HOUR_OF_DAY, min / 60);
		}

		proc = new DataProcessor(default_activity, now);
		refreshComparisons();

	}

	/**
	 * Requires proc from initializeActivity. The main stream graph starts with the siblings of
	 * proc.activity, and the secondary graphs read proc while they build. Both scrollbars start
	 * centred by their constructor and are then targeted at the current time, so they ease towards
	 * it over the first frames.
	 */
	public void initializeGraphs() {
		strokeWeight(1);
		stroke(TEXT_COLOR);
		// Spans the full width, with a 305-pixel touch area starting at y 120. Its height argument
		// of 0 makes its ratio exactly 1, so getPos returns the drawn position unchanged.
		scrollbar = new HScrollbar(GRAPH_LEFT, GRAPH_Y_OFFSET - 140,
				WINDOW_WIDTH, 0, 4, 305);

		// A 653-pixel bar at y 425 with a 375-pixel touch area. It follows the first scrollbar
		// through setScrollbarTargets, but the time is read only from the first.
		scrollbar2 = new HScrollbar(GRAPH_LEFT, SECONDARY_GRAPH_OFFSET - 110,
				GRAPH_LEFT + SECONDARY_GRAPH_WIDTH,
				0, 4, 375);

		// Converts the clock to a percentage of the day. For example, 9:30 gives 570 / 1440 × 100
		// ≈ 39.6, which targets x ≈ 388 on the first bar's 980 pixels.
		setScrollbarTargets((now.get(Calendar.HOUR_OF_DAY) * 60 + now
				.get(Calendar.MINUTE))
				/ PApplet.parseFloat(MINUTES_IN_A_DAY)
				* 100);
		full_graph = new ActivitiesGraph(FULL_GRAPH_X_OFFSET,
				FULL_GRAPH_Y_OFFSET, FULL_GRAPH_HEIGHT - 30, FULL_GRAPH_WIDTH,
				FULL_GRAPH_ROW_HEIGHT);

		activities_graph = new StreamGraph(GRAPH_LEFT, GRAPH_Y_OFFSET,
				GRAPH_HEIGHT, GRAPH_WIDTH, "Activity",
				actToArray(proc.activity.siblings()));
		gender_graph = new StreamGraph(GRAPH_LEFT, SECONDARY_GRAPH_OFFSET - 10,
				SECONDARY_GRAPH_HEIGHT, SECONDARY_GRAPH_WIDTH, "Gender",
				genders);

		economic_graph = new StreamGraph(GRAPH_LEFT,
				SECONDARY_GRAPH_OFFSET + GRAPH_HEIGHT / 2 + 50,
				SECONDARY_GRAPH_HEIGHT, SECONDARY_GRAPH_WIDTH,
				"UsualEconomicStatus", economic_statuses);

		updateAllGraphs();
		updateUpdateables();
	}

	/**
	 * The order of steps matters. Data and translations load before the fonts and graphs,
	 * sorted_activities can only be cloned once activities is filled, and initializeActivity must
	 * create proc before initializeGraphs runs. A lang parameter of ja or jp selects Japanese;
	 * anything else, including no parameter, selects English.
	 */
	public void setup() {

		frameRate(20);
		smooth();
		former = new Synonymer();

		if (param("lang") != null
				&& (param("lang").equals("ja") || param("lang").equals("jp"))) {
			CURRENT_LANGUAGE = JAPANESE;
		} else {
			CURRENT_LANGUAGE = ENGLISH;
		}

		ampm = (CURRENT_LANGUAGE == ENGLISH);

		loadData();
		loadFonts();
		sorted_activities = activities.clone();
		background(BACKGROUND_COLOR);
		size(WINDOW_WIDTH, WINDOW_HEIGHT);
		initializeActivity();
		initializeGraphs();
	}

	/**
	 * Keeps both scrollbars on the same time by giving them one percentage, which each maps onto
	 * its own width. A value of 50 lands at x 490 on the first bar and at x 326.5 on the second.
	 */
	public void setScrollbarTargets(float p) {
		scrollbar.setNewPosAsPercentage(p);
		scrollbar2.setNewPosAsPercentage(p);
	}

	public void drawScrollbars() {
		scrollbar.draw();
		scrollbar2.draw();
	}

	/**
	 * Each frame rebuilds proc and reads the time from the first scrollbar. The derived views are
	 * refreshed only when the quarter-hour changed. Hover detection runs after the graphs are
	 * drawn because StreamGraph.checkHover samples the rendered pixel under the mouse. setCursor
	 * runs last so that it sees every hit test of the frame. The scrollbars update after drawing,
	 * so a drag changes the time read on the next frame.
	 */
	public void draw() {

		clickable = false;

		background(BACKGROUND_COLOR);
		proc = new DataProcessor(activity, now);
		fill(ALTERNATE_BACKGROUND_COLOR);
		noStroke();
		rect(0, 0, width, GRAPH_Y_OFFSET - 140);
		// The second shaded band starts at 120 + 535 - 230 = 425, behind the secondary graphs and
		// the key row.
		rect(0, GRAPH_Y_OFFSET - 140 + SECONDARY_GRAPH_OFFSET - 230, width,
				500);

		if (setCurrentTime()) {
			updateUpdateables();
		}

		drawStreamGraphs();

		full_graph.update();
		full_graph.draw();

		drawScrollbars();

		setDisplay();
		drawSignage();
		drawLanguageSelect();

		drawStreamHover();
		full_graph.drawTooltip();
		drawKey();
		scrollbar.update();
		scrollbar2.update();
		setCursor();
	}

	int LANGUAGE_SELECT_Y_OFFSET = 20;
	int LANGUAGE_SELECT_X_OFFSET = WINDOW_WIDTH - 30;

	/**
	 * The label names the language to switch to and is centred on x 950. Its hit box reaches 3
	 * pixels past the text on each side, and from 13 pixels above to 3 pixels below the baseline.
	 */
	public void drawLanguageSelect() {

		String label;
		if (tr.language == JAPANESE) {
			label = "English";
		} else {
			label = "日本語";
		}

		textFont(small_font);
		if (mouseX >= LANGUAGE_SELECT_X_OFFSET - textWidth(label) / 2 - 3
				&& mouseX <= LANGUAGE_SELECT_X_OFFSET + textWidth(label) / 2
						+ 3 && mouseY <= LANGUAGE_SELECT_Y_OFFSET + 3
				&& mouseY >= LANGUAGE_SELECT_Y_OFFSET - 13) {
			fill(TEXT_LINK_COLOR);
			clickable();
			if (mousePressed && useableClick()) {
				seizeClick();
				toggleLanguage();
			}
		}

		text(label, LANGUAGE_SELECT_X_OFFSET - textWidth(label) / 2,
				LANGUAGE_SELECT_Y_OFFSET);
	}

	/**
	 * Any Calendar.DAY_OF_WEEK value not listed gives Friday.
	 */
	public String dayName(Calendar c) {
		String day_name;
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day_name = "Sunday";
		} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			day_name = "Saturday";
		} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			day_name = "Monday";
		} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			day_name = "Tuesday";
		} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			day_name = "Wednesday";
		} else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			day_name = "Thursday";
		} else {
			day_name = "Friday";
		}
		// The English day name is the translation key. Without an entry, the name is shown
		// unchanged.
		return tr.get(day_name);
	}

	int KEY_Y_OFFSET = 415;
	int KEY_X_OFFSET = 10;

	/**
	 * Draws the row of text toggles at y 415: the day, the weekly maximum and, when the main graph
	 * has a binding, relative sizing and remove bindings. Every toggle uses the same vertical hit
	 * box, from 13 pixels above to 2 pixels below the baseline. The underline covers only the
	 * width of the word before the colon.
	 */
	public void drawKey() {

		strokeWeight(1);
		textFont(tooltip_font);
		String day_string = tr.get("Day: %0", dayName(proc.moment));

		if (mouseX >= KEY_X_OFFSET && mouseX <= KEY_X_OFFSET
				+ textWidth(day_string) && mouseY <= KEY_Y_OFFSET + 2
				&& mouseY >= KEY_Y_OFFSET - 13) {
			fill(TEXT_LINK_COLOR);
			stroke(TEXT_LINK_COLOR, 150);
			clickable();
			if (mousePressed && useableClick()) {
				seizeClick();
				toggleDayOfWeek();
			}
		} else {
			fill(TEXT_COLOR);
			stroke(TEXT_COLOR, 100);
		}

		text(day_string, KEY_X_OFFSET, KEY_Y_OFFSET);
		line(KEY_X_OFFSET, KEY_Y_OFFSET + 1,
				KEY_X_OFFSET + textWidth(tr.get("Day")), KEY_Y_OFFSET + 1);

		int max_offset = 10;
		// The second toggle is placed after the width of a fixed sample text rather than the drawn
		// day text, so it stays put as the day name changes. Its hit box uses the width of the OFF
		// text, measured before the label may switch to ON.
		int end_text_x = KEY_X_OFFSET + (int) textWidth("Day: Wednesday")
				+ max_offset;
		String max_text = tr.get("Weekly max: %0", "OFF");

		if (mouseX >= end_text_x
				&& mouseX <= end_text_x + textWidth(max_text)
				&& mouseY <= KEY_Y_OFFSET + 2 && mouseY >= KEY_Y_OFFSET - 13) {

			fill(TEXT_LINK_COLOR);
			stroke(TEXT_LINK_COLOR, 150);

			clickable();
			if (mousePressed && useableClick()) {
				seizeClick();
				toggleDayRelativeOffset();
			}
		} else {
			fill(TEXT_COLOR);
			stroke(TEXT_COLOR, 100);
		}

		if (MAX_ACROSS_DAYS) {
			max_text = tr.get("Weekly max: %0", "ON");
		}

		text(max_text, end_text_x, KEY_Y_OFFSET);
		line(end_text_x, KEY_Y_OFFSET + 1,
				end_text_x + textWidth(tr.get("Weekly max")), KEY_Y_OFFSET + 1);

		// The binding controls start after the widths of both fixed samples plus 20 pixels.
		int binding_controls_offset = (int) textWidth("Day: Wednesday")
				+ (int) textWidth("Weekly max: OFF") + 20;
		if (activities_graph.binding_gender != null
				|| activities_graph.binding_economic_status != null) {
			String binding_text = "Binding-relative sizing: OFF";
			int binding_text_x_offset = KEY_X_OFFSET + binding_controls_offset;

			if (mouseX >= binding_text_x_offset
					&& mouseX <= binding_text_x_offset
							+ textWidth("Binding-relative sizing: OFF")
					&& mouseY <= KEY_Y_OFFSET + 2 && mouseY >= KEY_Y_OFFSET - 13) {

				fill(TEXT_LINK_COLOR);
				stroke(TEXT_LINK_COLOR, 100);

				clickable();
				if (mousePressed && useableClick()) {
					seizeClick();

					toggleRelativeSizing();
				}
			} else {
				fill(TEXT_COLOR);
				stroke(TEXT_COLOR, 100);
			}

			if (USE_RELATIVE_MAX) {
				binding_text = "Binding-relative sizing: ON";
			}

			text(tr.get(binding_text), binding_text_x_offset, KEY_Y_OFFSET);
			line(binding_text_x_offset, KEY_Y_OFFSET + 1, binding_text_x_offset
					+ textWidth(tr.get("Binding-relative sizing")),
					KEY_Y_OFFSET + 1);

			String unbind_text = "Remove bindings";

			// The hit box for Remove bindings begins 5 pixels after the width of the sizing label.
			if (mouseX >= binding_text_x_offset
					+ textWidth("Binding-relative sizing: OFF") + 5
					&& mouseX <= binding_text_x_offset
							+ textWidth("Binding-relative sizing: OFF")
							+ 10 + textWidth(unbind_text) + 5
					&& mouseY <= KEY_Y_OFFSET + 2 && mouseY >= KEY_Y_OFFSET - 13) {
				clickable();
				fill(TEXT_LINK_COLOR);
				stroke(TEXT_LINK_COLOR, 100);
				if (mousePressed && useableClick()) {
					seizeClick();
					removeBindings();
				}
			} else {
				fill(TEXT_COLOR);
				stroke(TEXT_COLOR, 100);
			}

			text(tr.get(unbind_text), binding_text_x_offset
					+ textWidth("Binding relative sizing: OFF") + 10,
					KEY_Y_OFFSET);
			line(binding_text_x_offset
					+ textWidth("Binding relative sizing: OFF") + 10,
					KEY_Y_OFFSET + 1, binding_text_x_offset
							+ textWidth("Binding relative sizing: OFF") + 10
							+ textWidth(tr.get("Remove bindings")),
					KEY_Y_OFFSET + 1);
		}
	}

	public void setCursor() {
		if (clickable) {
			cursor(HAND);
		} else {
			cursor(ARROW);
		}
	}

	/**
	 * Must run after drawStreamGraphs in the frame, because each graph finds its hovered stream by
	 * reading back drawn pixels.
	 */
	public void drawStreamHover() {
		activities_graph.checkHover();
		gender_graph.checkHover();
		economic_graph.checkHover();
	}

	/**
	 * Inclusive on every edge. y_top is the smaller screen y, since y grows downward.
	 */
	public boolean mouseIn(int x_left, int x_right, int y_top, int y_bottom) {
		if (mouseX >= x_left && mouseX <= x_right && mouseY <= y_bottom
				&& mouseY >= y_top) {
			return true;
		}
		return false;
	}

	/**
	 * 260 - 128 = 132. Crumbs sit in the shaded band above the main title.
	 */
	int BREADCRUMB_Y_OFFSET = GRAPH_Y_OFFSET - 128;
	int BREADCRUMB_SPACING = 14;

	// column and row positions in the B001 data files
	static int ACTIVITY_NAME_COLUMN_J = 9;
	/**
	 * Column positions are zero-based indices into a tab-split row. The Japanese activity name
	 * sits at column 9 plus the activity's depth, the English name at column 113 and the id at
	 * column 112.
	 */
	static int ACTIVITY_NAME_COLUMN_E = 113;
	static int ACTIVITY_ID_COLUMN = 112;
	static int GENDER_NAME_COLUMN_J = 8;
	static int GENDER_NAME_COLUMN_E = ACTIVITY_NAME_COLUMN_E;
	/**
	 * Sample and population sizes are read from columns 13 and 14, both in the status summary row
	 * and in each gender header row.
	 */
	static int SAMPLE_SIZE_COLUMN = ACTIVITY_NAME_COLUMN_J + 4;
	static int POPULATION_SIZE_COLUMN = ACTIVITY_NAME_COLUMN_J + 5;
	static int ES_NAME_ROW = 9;
	static int ES_SAMPLE_SIZE_ROW = 213;
	static int DAY_NAME_ROW = 8;
	static int INFO_COLUMN_J = 7;
	static int INFO_COLUMN_E = 113;
	/**
	 * Columns 15 through 110 inclusive hold the 96 quarter-hour rates of an activity row.
	 */
	static int TIME_START_COLUMN = 15;
	static int TIME_FINISH_COLUMN = 110;
	static int DAY_TYPE_NAME_COLUMN_J = 7;
	static int DAY_TYPE_NAME_COLUMN_E = ACTIVITY_NAME_COLUMN_E;
	static int DAY_TYPE_ROW = 7;

	/**
	 * Draws a path from Everything down through at most three ancestors of the level shown, then
	 * the current title as plain text. parent() decides where the path stops. When an activity is
	 * shown among its siblings, the title is its parent's name, and the crumbs end at its
	 * grandparent.
	 */
	public void drawBreadCrumbs() {
		textFont(tooltip_font);
		Activity parent = parent();
		int start_x = GRAPH_LEFT + 5;

		int current_x = drawBreadcrumb(tr.get("Everything"), null, start_x);

		if (parent != null) {
			if (parent.parent != null) {
				if (parent.parent.parent != null) {
					current_x = drawBreadcrumb(null, parent.parent.parent,
							current_x);
				}
				current_x = drawBreadcrumb(null, parent.parent, current_x);
			}

			current_x = drawBreadcrumb(null, parent, current_x);
		}

		// the last crumb is the current title and is not a link
		if (proc.activity != null) {
			drawBreadcrumb(activities_graph.title(), proc.activity, current_x,
					false);
		}

		stroke(TEXT_COLOR);
		fill(TEXT_COLOR);

	}

	public int drawBreadcrumb(String text, Activity activity, int current_x) {
		return drawBreadcrumb(text, activity, current_x, true);
	}

	/**
	 * Returns the x where the next crumb starts, which is the text width plus 14. When text is
	 * null, the activity's translated name is drawn. A non-clickable crumb whose text is
	 * Everything draws nothing and returns current_x unchanged, so the root is not repeated as the
	 * title. Clicking a crumb shows the children of its activity, or the top-level list when the
	 * activity is null.
	 */
	public int drawBreadcrumb(String text, Activity activity, int current_x,
			boolean is_clickable) {
		if (text == null) {
			text = tr.get(activity.name());
		}

		if (!is_clickable && text.equals(tr.get("Everything"))) {
			return current_x;
		}

		if (is_clickable
				&& mouseIn(current_x,
						PApplet.parseInt(current_x + textWidth(text)),
						(BREADCRUMB_Y_OFFSET - 12), (BREADCRUMB_Y_OFFSET + 2))) {
			fill(TEXT_LINK_COLOR);
			stroke(TEXT_LINK_COLOR);
			if (mousePressed && this.useableClick()) {
				seizeClick();
				if (activity == null) {
					setActivities(top_level_activities);
				} else {
					setActivities(activity.activities);
				}
			}
		} else {
			stroke(TEXT_COLOR);
			fill(TEXT_COLOR);
		}

		text(text, current_x, BREADCRUMB_Y_OFFSET);

		if (is_clickable) {
			line(current_x, BREADCRUMB_Y_OFFSET + 1, current_x
					+ textWidth(text), BREADCRUMB_Y_OFFSET + 1);
		}

		// separator arrow
		stroke(TEXT_COLOR);
		// The chevron is drawn about 7 pixels to the left of the crumb, in the gap left by the
		// previous crumb's spacing.
		line(current_x - BREADCRUMB_SPACING / 2 - 2, BREADCRUMB_Y_OFFSET - 1,
				current_x - BREADCRUMB_SPACING / 2 + 1,
				BREADCRUMB_Y_OFFSET - 3);
		line(current_x - BREADCRUMB_SPACING / 2 - 2, BREADCRUMB_Y_OFFSET - 5,
				current_x - BREADCRUMB_SPACING / 2 + 1,
				BREADCRUMB_Y_OFFSET - 3);
		return (int) (current_x + (textWidth(text) + BREADCRUMB_SPACING));
	}

	/**
	 * Draws the main title, the activity name above the secondary graphs and the breadcrumbs. It
	 * then draws a 2-pixel background-colored vertical line at x 653 that separates the secondary
	 * graphs from the bar list.
	 */
	public void drawSignage() {

		fill(TEXT_COLOR);
		textFont(nice_font);
		text(activities_graph.title(), GRAPH_LEFT + 5, GRAPH_Y_OFFSET - 98);

		if (proc.activity != null) {
			text(proc.activity.name(), GRAPH_LEFT + 5,
					SECONDARY_GRAPH_OFFSET - 75);
		} else {
			text(activities_graph.title(), GRAPH_LEFT + 5,
					SECONDARY_GRAPH_OFFSET - 75);
		}

		drawBreadCrumbs();

		strokeWeight(HORIZ_LINE_WIDTH);

		fill(BACKGROUND_COLOR);
		stroke(BACKGROUND_COLOR);
		strokeWeight(2);
		line(GRAPH_LEFT + SECONDARY_GRAPH_WIDTH, SECONDARY_GRAPH_OFFSET - 110,
				GRAPH_LEFT + SECONDARY_GRAPH_WIDTH, height);

		fill(TEXT_COLOR);
		textFont(small_font);
		text(gender_graph.title(), GRAPH_LEFT + 25,
				SECONDARY_GRAPH_OFFSET - 50);
		text(economic_graph.title(), GRAPH_LEFT + 25,
				SECONDARY_GRAPH_OFFSET + GRAPH_HEIGHT / 2);

	}

	/**
	 * Every graph advances its integrators one step before any graph is drawn.
	 */
	public void drawStreamGraphs() {
		activities_graph.update();
		gender_graph.update();
		economic_graph.update();

		activities_graph.draw();
		gender_graph.draw();
		economic_graph.draw();
	}

	/**
	 * Sorts with Activity.compareTo, which recomputes both activities' participant counts at now
	 * on every comparison.
	 */
	public void drawBarGraph() {

		Arrays.sort(sorted_activities);
	}

	/**
	 * Reports a change only when the quarter-hour bucket, the hour or the day value differs.
	 * Moving from 9:31 to 9:44 keeps bucket 2 and returns false; moving from 9:44 to 9:45 returns
	 * true. The fields of now are written either way, but proc is rebuilt only on a change.
	 */
	public boolean setCurrentTime(int new_day_index, int new_hour,
			int new_minute) {
		boolean value_changed = now.get(Calendar.MINUTE) / 15 != new_minute / 15
				|| now.get(Calendar.HOUR_OF_DAY) != new_hour
				|| now.get(Calendar.DAY_OF_WEEK) != new_day_index;
		now.set(Calendar.HOUR_OF_DAY, new_hour);
		now.set(Calendar.MINUTE, new_minute);
		now.set(Calendar.DAY_OF_WEEK, new_day_index);
		if (value_changed) {
			proc = new DataProcessor(activity, now);
		}
		return value_changed;
	}

	/**
	 * Maps the first scrollbar's position across 0..980 pixels onto 0..1440 minutes, so position
	 * 490 gives 720, which is 12:00. The day of the week is kept as it is.
	 */
	public boolean setCurrentTime() {
		int minutes = (int) map((int) scrollbar.getPos(), GRAPH_LEFT,
				GRAPH_WIDTH, 0, MINUTES_IN_A_DAY);
		int hour = minutes / 60;
		int minute = minutes % 60;
		return setCurrentTime(now.get(Calendar.DAY_OF_WEEK), hour, minute);
	}

	public void setActivity(Activity _activity) {
		setActivity(_activity, true);
	}

	/**
	 * Selects one activity and rebuilds proc around it. && binds before ||, so the main graph
	 * switches to the activity's siblings whenever it does not hold the activity, or when a
	 * refresh is asked for while the graph is not showing activities. The secondary graphs, the
	 * comparison sentences and the bar list are refreshed afterwards.
	 */
	public void setActivity(Activity _activity, boolean refresh_comparables) {
		activity = _activity;
		proc = new DataProcessor(activity, now);
		parent_activity = activity.parent;

		if (refresh_comparables && !activities_graph.isActivity()
				|| !activities_graph.contains(_activity)) {
			activities_graph.changeComparable("Activity",
					actToArray(proc.activity.siblings()));
		}

		updateSubgraphs();
		updateUpdateables();
	}

	/**
	 * Binds the main graph to this gender while keeping its status binding, and binds the status
	 * graph to the gender alone. The gender graph itself stays unbound.
	 */
	public void setGender(Gender _gender) {
		activities_graph.changeBinding(_gender,
				activities_graph.binding_economic_status);
		economic_graph.changeBinding(_gender);
	}

	/**
	 * The mirror of setGender. The main graph keeps its gender binding and adds the status, while
	 * the gender graph is bound to the status alone.
	 */
	public void setEconomicStatus(UsualEconomicStatus _ues) {
		activities_graph.changeBinding(activities_graph.binding_gender, _ues);
		gender_graph.changeBinding(_ues);
	}

	/**
	 * Clears the bindings on all three graphs. Each changeBinding already refreshes its graph, and
	 * the secondary graphs are refreshed once more through updateSubgraphs.
	 */
	public void removeBindings() {
		activities_graph.changeBinding(null, null);
		gender_graph.changeBinding(null, null);
		economic_graph.changeBinding(null, null);
		updateSubgraphs();
		updateUpdateables();
	}

	public void setActivities(Activity[] new_activities) {
		setActivities(new_activities, true);
	}

	/**
	 * Shows a whole level. The selection becomes the parent of the first activity, or null at the
	 * top level, which the rest of the code treats as Everything. An empty array changes nothing.
	 */
	public void setActivities(Activity[] new_activities,
			boolean refresh_comparables) {
		if (new_activities.length == 0) {
			return;
		}
		if (new_activities[0].parent != null) {
			activity = new_activities[0].parent;
		} else {
			activity = null;
		}
		proc = new DataProcessor(activity, now);
		if (refresh_comparables) {
			activities_graph.changeComparable("Activity", new_activities);
		}
		updateSubgraphs();
		updateUpdateables();
	}

	/**
	 * The ArrayList overloads cast each element through actToArray, so the lists must hold only
	 * Activity objects.
	 */
	public void setActivities(ArrayList new_activities) {
		setActivities(actToArray(new_activities));
	}

	public void setActivities(ArrayList new_activities,
			boolean refresh_comparables) {
		setActivities(actToArray(new_activities), refresh_comparables);
	}

	public void updateSubgraphs() {
		gender_graph.doRefresh();
		economic_graph.doRefresh();
	}

	public void updateAllGraphs() {
		activities_graph.doRefresh();
		updateSubgraphs();
	}

	/**
	 * Refreshes everything that depends on the time or the selection but not the main graph's
	 * data: the comparison sentences, the two secondary graphs and the bar list.
	 */
	public void updateUpdateables() {
		refreshComparisons();
		updateSubgraphs();
		full_graph.refresh();
	}

	// Calendar.DAY_OF_WEEK
	// 1 => sunday
	// 2 => monday
	// 3 => tuesday, etc.
	public void setDayOfWeek(int new_day) {
		// Keeps the hour and minute of proc.moment and changes only the day. All graphs are
		// rebuilt because their maxima and targets depend on the day type.
		setCurrentTime(new_day, proc.moment.get(Calendar.HOUR_OF_DAY),
				proc.moment.get(Calendar.MINUTE));
		updateAllGraphs();
		updateUpdateables();
	}

	public void toggleDayOfWeek() {
		setDayOfWeek((days[dayIndex(proc.moment)].index + 3) % days.length);
	}

	/**
	 * Flips whether stream heights scale to the peak over all three day types or to the peak of
	 * the current one, as chosen in maxMinForScale. Every graph is then rebuilt.
	 */
	public void toggleDayRelativeOffset() {
		MAX_ACROSS_DAYS = !MAX_ACROSS_DAYS;
		updateAllGraphs();
		updateUpdateables();
	}

	/**
	 * Changes only the Translator's language; CURRENT_LANGUAGE keeps its startup value. ampm
	 * follows so that times switch between 12-hour and 24-hour form.
	 */
	public void toggleLanguage() {

		if (tr.language == JAPANESE) {
			tr.language = ENGLISH;
		} else {
			tr.language = JAPANESE;
		}
		ampm = (tr.language != JAPANESE);
	}

	/**
	 * Key codes follow java.awt.event.KeyEvent: 47 is slash, 32 is space, 67 is C, 88 is X, 71 is
	 * G, 65 is A, 48 to 51 are the digits 0 to 3, and 75 is K. G only swaps an existing gender
	 * binding to the other gender and does nothing when no binding is set.
	 */
	public void keyPressed() {
		if (keyCode == 47) {
			toggleLanguage();
		} else if (keyCode == 32 || this.keyCode == 67) {
			// space or C
			setActivity(randomActivity());
		} else if (keyCode == 88) {
			removeBindings();
		} else if (keyCode == 71) {
			if (activities_graph.binding_gender != null) {
				Gender toggle_gender = genders[0];
				if (toggle_gender == activities_graph.binding_gender) {
					toggle_gender = genders[1];
				}
				setGender(toggle_gender);
			}
		} else if (keyCode == 65 && proc.activity != null) {
			// A
			activities_graph.changeComparable("Activity",
					actToArray(proc.activity.siblings()));
		} else if (keyCode > 47 && keyCode < 52) {
			// 0 to 3: all activities at that depth
			setActivities(allActivityAtDepth(keyCode - 48), true);
		} else if (keyCode == 75) {
			toggleRelativeSizing();
		}
	}

	/**
	 * Casts each element in turn. Its size matches the list, so an empty list gives an empty
	 * array.
	 */
	public Activity[] actToArray(ArrayList arr) {
		Activity[] new_arr = new Activity[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			new_arr[i] = (Activity) arr.get(i);
		}
		return new_arr;
	}

	/**
	 * Collects every activity of that depth in file order across all branches. For example, depth
	 * 2 gives every third-level item.
	 */
	public Activity[] allActivityAtDepth(int depth) {
		ArrayList acts = new ArrayList();
		for (int i = 0; i < activities.length; i++) {
			if (activities[i].depth == depth) {
				acts.add(activities[i]);
			}
		}
		return actToArray(acts);
	}

	public void mouseReleased() {
		free_for_meaning = true;
	}

	public void seizeClick() {
		free_for_meaning = false;
	}

	public void clickable() {
		clickable = true;
	}

	/**
	 * A press counts only while the first scrollbar is not being dragged and no other element has
	 * already taken this press.
	 */
	public boolean useableClick() {
		if (!scrollbar.locked && free_for_meaning) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the activity whose children form the level above the one shown. When the main graph
	 * lists proc.activity among its streams, the shown level is its parent's children, so the
	 * result is its grandparent. Otherwise the shown level is proc.activity's own children, and
	 * the result is its parent. Null stands for the root, Everything.
	 */
	public Activity parent() {
		if (proc.activity == null) {
			return null;
		}
		if (activities_graph.contains(proc.activity)) {
			if (proc.activity.parent != null) {
				return proc.activity.parent.parent;
			}
			return null;
		}
		return proc.activity.parent;
	}

	// builds a font holding only the characters used in the dictionary
	public PFont buildFont(String fontName, int size) {
		// HashMap.toString includes keys, values, braces, "=" and ", ". The character set
		// therefore covers both languages plus that punctuation.
		String dictionary_text = tr.dictionary.toString();
		// Keeps the first occurrence of each character, in order. The set makes each duplicate
		// check a hash lookup instead of a scan.
		StringBuffer no_duplicates = new StringBuffer(dictionary_text.length());
		HashSet chars = new HashSet(dictionary_text.length());
		for (int i = 0; i < dictionary_text.length(); i++) {

			char x = dictionary_text.charAt(i);
			Character x_char = new Character(x);

			if (!chars.contains(x_char)) {
				no_duplicates.append(x);
				chars.add(x_char);
			}
		}

		// With a character array, createFont renders only those glyphs, so the saved font stays
		// small.
		PFont font = createFont(fontName, size, true,
				no_duplicates.toString().toCharArray());

		// Opens the file in append mode. try-with-resources closes the stream even when saving
		// fails, and errors are only printed, so the font is returned either way.
		try (FileOutputStream fo = new FileOutputStream("/Users/work/"
				+ fontName + "-" + size + ".vlw", true)) {

			font.save(fo);
		} catch (FileNotFoundException e) {
			println(e);
		} catch (IOException e) {
			println(e);
		}

		return font;
	}

	/**
	 * USE_RELATIVE_MAX changes which maximum maxMinForScale returns. Every graph is rebuilt so the
	 * new scale takes effect at once.
	 */
	public void toggleRelativeSizing() {
		USE_RELATIVE_MAX = !USE_RELATIVE_MAX;
		activities_graph.doRefresh();
		updateSubgraphs();
		updateUpdateables();
	}

	/**
	 * A horizontal bar list beside the secondary graphs, with one row per activity on the level
	 * shown. Each bar's length is proportional to participants at the current moment. Widths ease
	 * through Integrators: refresh only sets their targets, and update moves them one step each
	 * frame.
	 */
	class ActivitiesGraph {

		int awidth;
		int aheight;
		int xpos;
		int ypos;
		int rheight;
		int rows;
		int rpadding = 10;
		int maximum_participation = 0;
		int bar_height = 12;

		Integer hover_on = null;

		/**
		 * A fixed capacity of 20 rows. The level shown must have at most 20 activities, because
		 * rates and row_widths are indexed by row.
		 */
		Integrator[] row_widths = new Integrator[20];
		int[] rates = new int[20];
		ArrayList current_activities;

		boolean draw_tool_tip = false;

		Activity current_activity;

		/**
		 * rows is how many 30-pixel rows fit: 170 / (20 + 10) = 5. refresh reads
		 * top_level_activities and each activity's maximum, so loading must be finished before
		 * construction.
		 */
		ActivitiesGraph(int _xpos, int _ypos, int _aheight, int _awidth,
				int _rheight) {
			current_activities = top_level_activities;
			awidth = _awidth;
			aheight = _aheight;
			xpos = _xpos;
			ypos = _ypos;
			rheight = _rheight;
			rows = aheight / (rheight + rpadding);
			for (int i = 0; i < row_widths.length; i++) {
				row_widths[i] = new Integrator(0);
			}
			refresh();

			current_activity = null;

		}

		/**
		 * Chooses the level to show from proc and the main graph, matching parent(). Nothing
		 * selected shows the top-level list; a selection the main graph lists shows its siblings;
		 * any other selection shows its children. Clicking a row selects it. Clicking the row that
		 * is already selected drills into its children, or reselects it when it has none. The
		 * method returns straight after either call, so the remaining rows are not drawn with a
		 * list that has just changed.
		 */
		public void draw() {

			textFont(small_font);

			draw_tool_tip = false;
			current_activity = null;

			noStroke();

			ArrayList shown_activities = current_activities;
			if (proc.activity == null) {
				current_activities = top_level_activities;
			} else {
				if (activities_graph.contains(proc.activity)) {
					current_activities = proc.activity.siblings();
				} else {
					current_activities = proc.activity.activities;
				}
			}
			// The widths were targeted for the level shown before; a new level needs its own.
			if (current_activities != shown_activities) {
				// Comparing by identity works because siblings and the children lists are the
				// stored lists themselves, not copies.
				refresh();
			}

			for (int i = 0; i < current_activities.size(); i++) {
				Activity item = (Activity) current_activities.get(i);
				// Rows are 30 pixels apart, so the third row (i = 2) starts 60 pixels below ypos.
				int row_offset = ypos + i * (rheight + rpadding);
				if (over(row_offset) && !mousePressLocked) {
					current_activity = item;
					draw_tool_tip = true;
					clickable();
					textFont(small_font);
					fill(0xfff38630);
					if (mousePressed && useableClick()) {
						seizeClick();
						if (item == proc.activity) {
							println("GO");
							if (item.activities.size() == 0) {
								setActivity(item, true);
								return;
							} else if (item.activities.size() > 0) {
								setActivities(item.activities, true);
								return;
							}
						} else {
							setActivity(item);
						}
					}
				} else {
					fill(0xffaaa9a2);
					if (item == proc.activity) {
						fill(SELECTED_STREAM_COLOR);
					}
				}

				int x_offset = this.xpos;
				int y_offset = row_offset;
				// The Integrator value is fractional and is truncated to whole pixels here.
				int width = (int) row_widths[i].value;

				rect(x_offset, y_offset, width, bar_height);
				fill(TEXT_COLOR);
				text(item.name(), x_offset + 3, y_offset - 3);
			}

		}

		public void update() {
			updateRowWidths();
		}

		/**
		 * The hit area extends 10 pixels above the bar, so it also covers the name text drawn 3
		 * pixels above the bar.
		 */
		public boolean over(int row_offset) {
			if (mouseX >= xpos && mouseX <= xpos + awidth
					&& mouseY <= row_offset + rheight
					&& mouseY >= row_offset - rpadding) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Finds the largest weekly peak of participants among the activities on this level. Bars
		 * are scaled to that peak, so they stay comparable as the time changes. Each maximum()
		 * call scans 3 × 96 moments, so a refresh costs hundreds of rate calculations per
		 * activity.
		 */
		public void setMax() {
			maximum_participation = 0;
			for (int i = 0; i < current_activities.size(); i++) {
				Activity a = (Activity) current_activities.get(i);
				int candidate_maxi = a.maximum();
				if (candidate_maxi > maximum_participation) {
					maximum_participation = candidate_maxi;
				}
			}
		}

		public void refresh() {
			setMax();
			setRowWidths();
		}

		/**
		 * Index 1 of rates() is the participant count. With a maximum of 4,000,000, a rate of
		 * 1,000,000 targets 327 / 4 ≈ 81.75 pixels.
		 */
		public void setRowWidths() {
			for (int i = 0; i < current_activities.size(); i++) {
				Activity item = (Activity) current_activities.get(i);
				float rate = item.rates()[1];
				rates[i] = (int) rate;
				row_widths[i].target(map(rate, 0, maximum_participation, 0,
						awidth));
			}
		}

		/**
		 * Steps only as many integrators as there are rows shown.
		 */
		public void updateRowWidths() {
			for (int i = 0; i < current_activities.size(); i++) {
				row_widths[i].update();
			}
		}

		/**
		 * Runs after every graph is drawn so the tooltip sits on top. The box is as wide as its
		 * widest line plus 5 pixels of padding on each side. It flips to the left of or above the
		 * pointer when it would cross the right or bottom edge; for the 50-pixel box that happens
		 * within 60 pixels of the bottom.
		 */
		public void drawTooltip() {

			Activity item = current_activity;
			if (!draw_tool_tip) {
				return;
			}

			int rectangle_width = 10;
			int rectangle_height = 50;
			int padding = 5;
			int y_offset = 10;
			int x_offset = 10;

			String name = item.name();
			String number = intToStr((int) item.rates()[1]);

			String number_string = tr.get("%0 people", number);
			String time_string = tr.get("at %0",
					minutesToStr(proc.moment.get(Calendar.HOUR_OF_DAY) * 60
							+ proc.moment.get(Calendar.MINUTE)));

			textFont(tooltip_bold_font);
			int name_width = (int) textWidth(name);

			int number_width = (int) textWidth(number_string);
			int time_width = (int) textWidth(time_string);

			if (name_width + padding * 2 > rectangle_width) {
				rectangle_width = name_width + padding * 2;
			}

			if (number_width + padding * 2 > rectangle_width) {
				rectangle_width = number_width + padding * 2;
			}

			if (time_width + padding * 2 > rectangle_width) {
				rectangle_width = time_width + padding * 2;
			}

			textAlign(LEFT);
			fill(255, 230);
			noStroke();

			// draw rectangles
			int rx = mouseX + x_offset;
			int ry = mouseY + y_offset;

			if (mouseY > height - rectangle_height - y_offset) {
				ry = mouseY - y_offset - rectangle_height;
			}

			if (mouseX > width - rectangle_width - x_offset) {
				rx = mouseX - rectangle_width - x_offset;
			}

			rect(rx, ry, rectangle_width, rectangle_height);
			fill(0);

			text(name, rx + padding, ry + padding * 3);
			textFont(tooltip_font);
			text(number_string, rx + padding, ry + padding * 3 + 14);
			text(time_string, rx + padding, ry + padding * 3 + 28);

		}
	}

	// Comparator for the height (participation) of activities for sorting.
	class ActivitiesComparator implements Comparator {
		ActivitiesComparator() {
		}

		/**
		 * Sorts in descending order of participation percent, which is index 0, so sorted arrays
		 * start with the most common activity. The rates come from proc's moment.
		 */
		public int compare(Object o1, Object o2) {

			Activity a1 = (Activity) o1;
			Activity a2 = (Activity) o2;

			float[] a1_rates = a1.rates();
			float[] a2_rates = a2.rates();

			if (a1_rates[0] == a2_rates[0]) {
				return 0;
			} else if (a1_rates[0] > a2_rates[0]) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * One node of the activity tree built while loading. index is the row offset shared with
	 * activity_rates, depth counts levels from 0, and activities holds the children in file order.
	 * Its rate methods build a DataProcessor over the node itself rather than using proc.activity.
	 */
	class Activity implements Comparable {
		String name_e;
		String name_j;

		String id;
		int index;
		int depth;
		ArrayList activities = new ArrayList();
		Activity parent;
		float rate;

		Activity(String _name_e, String _name_j, String _id, int _index,
				int _depth, Activity _parent) {
			name_e = _name_e;
			name_j = _name_j;
			id = _id;
			index = _index;
			depth = _depth;
			parent = _parent;
		}

		public void addActivity(Activity activity) {
			activities.add(activity);
		}

		/**
		 * Depth 0 returns the shared top-level list itself, so ActivitiesGraph's identity check
		 * sees the same list every time.
		 */
		public ArrayList siblings() {
			if (depth == 0) {
				return top_level_activities;
			} else {
				return parent.activities;
			}
		}

		/**
		 * Searches depth-first and prunes any branch whose id is not a prefix of the wanted id. A
		 * search for "0312" descends from a node with id "03" and returns null at once from "04".
		 * The search relies on each child's id starting with its parent's id.
		 */
		public Activity getChildById(String found_id) {
			if (found_id.indexOf(id) != 0) {
				return null;
			}

			if (id.equals(found_id)) {
				return this;
			}

			Activity candidate = null;

			for (int i = 0; i < activities.size(); i++) {
				Activity activity = (Activity) activities.get(i);
				candidate = activity.getChildById(found_id);
				if (candidate != null) {
					return candidate;
				}
			}

			return null;
		}

		// descending order by participation
		public int compareTo(Object o) {

			// Sorts in descending order of participants at the shared clock now, computing both
			// values afresh on each comparison.
			DataProcessor this_processor = new DataProcessor(this, now);
			DataProcessor other_processor = new DataProcessor((Activity) o, now);

			float this_rates = this_processor.calculateRate()[1];
			float other_rates = other_processor.calculateRate()[1];

			if (this_rates == other_rates) {
				return 0;
			} else if (this_rates > other_rates) {
				return -1;
			} else {
				return 1;
			}
		}

		public float[] rates() {
			return rates(proc.moment);
		}

		/**
		 * Returns {percent, participants} over every status and gender at the given moment.
		 */
		public float[] rates(Calendar moment) {
			return new DataProcessor(this, moment).calculateRate();
		}

		public int maximumForDay(int day_index) {
			return maximumForDay(day_index, null, null);
		}

		/**
		 * Scans the 96 quarter-hours of one day type and returns the largest participant count,
		 * truncated to int. The DataProcessor keeps a reference to viewing_moment, so setting its
		 * fields inside the loop changes what each calculateRate call reads. A fresh Tokyo
		 * Calendar is used so the shared now is left untouched. The day comes from
		 * day_calendar_setters, so day_index 0 uses a Tuesday to stand for every weekday.
		 */
		public int maximumForDay(int day_index,
				UsualEconomicStatus ues_filter, Gender gender_filter) {

			Calendar viewing_moment = Calendar.getInstance(TimeZone
					.getTimeZone("Asia/Tokyo"));

			DataProcessor processor = new DataProcessor(this, viewing_moment);

			int maxi = 0;
			viewing_moment.set(Calendar.DAY_OF_WEEK,
					day_calendar_setters[day_index]);

			for (int i = 0; i < 24; i++) {
				viewing_moment.set(Calendar.HOUR_OF_DAY, i);
				for (int j = 0; j < 60; j += 15) {
					viewing_moment.set(Calendar.MINUTE, j);
					float[] rates = processor.calculateRate(ues_filter,
							gender_filter);
					int calculated_maxi = (int) rates[1];
					if (calculated_maxi > maxi) {
						maxi = calculated_maxi;
					}
				}
			}
			return maxi;
		}

		public int maximum() {
			return maximum(null, null);
		}

		public int maximum(Gender filter) {
			return maximum(null, filter);
		}

		public int maximum(UsualEconomicStatus filter) {
			return maximum(filter, null);
		}

		/**
		 * Returns the largest of maximumForDay(i) over every day type in days, which is the peak
		 * of the whole week.
		 */
		public int maximum(UsualEconomicStatus ues_filter, Gender gender_filter) {
			int maximum = 0;
			for (int i = 0; i < days.length; i++) {
				int daily_maximum = maximumForDay(i);
				if (daily_maximum > maximum) {
					maximum = daily_maximum;
				}
			}

			return maximum;
		}

		/**
		 * Works like maximum but on the percentage, over Saturday, Sunday and Tuesday, which
		 * dayIndex maps to the three day types. It also writes the result into the sketch's
		 * maximum_participation field.
		 */
		public float maximumRate() {
			Calendar viewing_moment = Calendar.getInstance(TimeZone
					.getTimeZone("Asia/Tokyo"));

			DataProcessor processor = new DataProcessor(this, viewing_moment);

			maximum_participation = 0;
			int[] calendar_days = new int[] { Calendar.SATURDAY,
					Calendar.SUNDAY, Calendar.TUESDAY };
			for (int i = 0; i < calendar_days.length; i++) {
				viewing_moment.set(Calendar.DAY_OF_WEEK, calendar_days[i]);
				for (int j = 0; j < 24; j++) {
					viewing_moment.set(Calendar.HOUR_OF_DAY, j);
					for (int k = 0; k < 60; k += 15) {
						viewing_moment.set(Calendar.MINUTE, k);
						float[] rates = processor.calculateRate();
						int calculated_maximum = (int) rates[0];
						if (calculated_maximum > maximum_participation) {
							maximum_participation = calculated_maximum;
						}
					}
				}
			}

			return maximum_participation;
		}

		/**
		 * Adds participants / 4 for each of the 96 quarter-hours of proc's day, then divides the
		 * total by 24. With a constant 1,000,000 participants, each step adds 250,000, the sum is
		 * 24,000,000 and the result is 1,000,000. The cast applies before the division by 4, so
		 * each step uses integer division.
		 */
		public int manHours(UsualEconomicStatus ues, Gender gender) {
			Calendar clone = Calendar.getInstance(TimeZone
					.getTimeZone("Asia/Tokyo"));
			clone.set(Calendar.DAY_OF_WEEK, proc.moment
					.get(Calendar.DAY_OF_WEEK));
			DataProcessor clone_proc = new DataProcessor(this, clone);

			int man_hours = 0;
			for (int h = 0; h < 24; h++) {
				clone.set(Calendar.HOUR_OF_DAY, h);
				for (int m = 0; m < 60; m += 15) {
					clone.set(Calendar.MINUTE, m);
					man_hours += (int) clone_proc.calculateRate(ues, gender)[1] / 4;
				}
			}

			return man_hours / 24;
		}

		/**
		 * The English name is the translation key, so it is shown unchanged when no entry exists.
		 */
		public String name() {
			return tr.get(name_e);
		}

		/**
		 * true gives the positive verb form from verb_forms.tsv and false gives the negative one.
		 * A name missing from that file comes back unchanged.
		 */
		public String verbForm(boolean plural) {
			if (plural) {
				return former.positiveVerbForm(name_e);
			} else {
				return former.negativeVerbForm(name_e);
			}
		}
	}

	class AgeGroup {
		int min_age;
		int max_age;
	}

	/**
	 * Holds one candidate sentence for the headline. comparison_type is only, not or
	 * overwhelmingly; object_type says whether the subjects are statuses or genders; to_s builds
	 * the translated text.
	 */
	class ComparisonGroup {
		Object[] subjects;
		Object[] comparison_subjects;
		String comparison_type;
		String object_type;

		/**
		 * Copies exactly subject_count and comparison_count entries, so both counts must be no
		 * larger than their source arrays.
		 */
		ComparisonGroup(String _comparison_type, Object[] subjects,
				int subject_count, Object[] _comparison_subjects,
				int comparison_count) {
			comparison_type = _comparison_type;
			this.subjects = new Object[subject_count];
			for (int i = 0; i < subject_count; i++) {
				this.subjects[i] = subjects[i];
			}

			comparison_subjects = new Object[comparison_count];
			for (int i = 0; i < comparison_count; i++) {
				comparison_subjects[i] = _comparison_subjects[i];
			}
			object_type = "ues";
		}

		/**
		 * For not, it takes the last _count entries in reverse order. Because the list is sorted
		 * by descending percent, the subjects then start from the lowest. Otherwise it takes the
		 * first _count entries. With six statuses and a count of 2, not gives indices 5 and 4.
		 */
		ComparisonGroup(String _comparison_type, Object[] _subjects, int _count) {
			comparison_type = _comparison_type;
			subjects = new Object[_count];
			if (comparison_type.equals("not")) {
				for (int i = 0; i < _count; i++) {
					subjects[i] = _subjects[_subjects.length - i - 1];
				}
			} else {
				for (int i = 0; i < _count; i++) {
					subjects[i] = _subjects[i];
				}
			}
			object_type = "ues";
		}

		/**
		 * Wraps one gender subject and the gender it is compared with. Here object_type comes from
		 * the caller rather than being fixed to ues.
		 */
		ComparisonGroup(String _comparison_type, Object gender_subject,
				Object gender_comparison_subject, String _object_type) {
			comparison_type = _comparison_type;
			subjects = new Object[] { gender_subject };
			comparison_subjects = new Object[] { gender_comparison_subject };
			object_type = _object_type;
		}

		/**
		 * Gender groups give a fixed phrase. Status groups start with a prefix chosen by type and
		 * add a shared gender from commonSex when there is one. They use a shared trait from
		 * compareWith when the first two or three subjects have one; otherwise they list up to
		 * three names joined by or. Any other case returns the type string itself.
		 */
		public String to_s() {

			if (object_type.equals("gender")) {
				Gender sex = (Gender) subjects[0];
				if (comparison_type.equals("only")) {

					return tr.get("and all of them are %0", sex.name()
							.toLowerCase());

				} else if (comparison_type.equals("overwhelmingly")) {

					// A ratio of participant counts. For example, 1,390,000 to 400,000 gives
					// 3.475, with whole part 3 and tenths parseInt(34.75) - 30 = 4. It prints as
					// 3.4x, since both parts are truncated rather than rounded.
					float times_as_likely = sex.rates()[1]
							/ sex.opposite().rates()[1];
					int whole_part = PApplet.parseInt(times_as_likely);
					int tenths_part = PApplet.parseInt(times_as_likely * 10)
							- whole_part * 10;
					return tr.get(
							"and %0 are %1 more likely to be doing it",
							sex.as_noun().toLowerCase(), whole_part + "."
									+ tenths_part + "x");
				}
			}

			if (comparison_type.equals("not")
					|| comparison_type.equals("only")
					|| comparison_type.equals("overwhelmingly")) {
				UsualEconomicStatus ues = (UsualEconomicStatus) subjects[0];

				String verb_form = "are";

				String immediate_format;
				if (comparison_type.equals("not")) {
					immediate_format = "and none of them";
				} else if (comparison_type.equals("overwhelmingly")) {
					immediate_format = "and they overwhelmingly";
				} else {
					immediate_format = "and all of them";
				}

				// commonSex reads each subject's split by gender at the current moment.
				Gender common_sex = commonSex(subjects,
						(comparison_type.equals("not")));
				// Only the first three subjects are used, even if more were stored.
				if (subjects.length > 1) {
					UsualEconomicStatus comparison_ues = (UsualEconomicStatus) subjects[1];
					String comparison_phrase = null;
					if (subjects.length > 2) {
						comparison_phrase = ues
								.compareWith(
										comparison_ues,
										(UsualEconomicStatus) subjects[2]);
					} else {
						comparison_phrase = ues.compareWith(comparison_ues);
					}
					// When the subjects share no trait, the code falls through to listing their
					// names.
					if (comparison_phrase != null) {
						if (common_sex == null) {
							return tr.get(immediate_format + " %0",
									tr.get(comparison_phrase));
						} else {
							return tr.get(immediate_format
									+ " are %0 and %1", common_sex.name()
									.toLowerCase(),
									tr.get(comparison_phrase));
						}
					}
				}

				if (subjects.length > 1) {
					UsualEconomicStatus ues_2 = (UsualEconomicStatus) subjects[1];
					if (subjects.length > 2) {
						UsualEconomicStatus ues_3 = (UsualEconomicStatus) subjects[2];
						if (common_sex == null) {
							return tr.get(immediate_format + " "
									+ verb_form + " %0 or %1 or %2", ues
									.name().toLowerCase(), ues_2.name()
									.toLowerCase(), ues_3.name()
									.toLowerCase());
						} else {
							return tr.get(immediate_format + " " + verb_form
									+ " %0, and %1 or %2 or %3", common_sex
									.name().toLowerCase(), ues
									.name().toLowerCase(), ues_2.name()
									.toLowerCase(), ues_3.name()
									.toLowerCase());
						}
					} else {
						// subjects.length == 2
						if (common_sex == null) {
							return tr.get(immediate_format + " " + verb_form
									+ " %0 or %1", ues.name().toLowerCase(),
									ues_2.name().toLowerCase());
						} else {
							return tr.get(immediate_format + " " + verb_form
									+ " %0, and %1 or %2", common_sex.name()
									.toLowerCase(), ues.name().toLowerCase(),
									ues_2.name().toLowerCase());
						}
					}
				} else {
					if (common_sex == null) {
						return tr.get(immediate_format + " " + verb_form
								+ " %0", ues.name().toLowerCase());
					} else {
						return tr.get(immediate_format + " " + verb_form
								+ " %0 and %1", common_sex.name().toLowerCase(),
								ues.name().toLowerCase());
					}
				}
			}
			return comparison_type;
		}
	}

	/**
	 * Rebuilds the candidate sentences from scratch for the current moment and selection, then
	 * picks one at random. The statuses are copied and ranked by descending percent, so
	 * economic_statuses keeps its order.
	 */
	public void refreshComparisons() {
		current_comparison_groups = 0;
		int not_taking_part_count = 0;
		int taking_part_count = 0;
		UsualEconomicStatus[] comparisons_list = economic_statuses.clone();

		UESRatesComparator comparator = new UESRatesComparator();
		GenderRatesThresholdComparator threshold_comparator = new GenderRatesThresholdComparator();
		UESRatesThresholdComparator ues_threshold_comparator = new UESRatesThresholdComparator();

		Arrays.sort(comparisons_list, comparator);

		// Percents of 30, 8 and 5 make the first pair qualify (30 > 24) and give a group of one.
		// Percents of 30, 20 and 4 fail the first pair (30 < 60) and pass the second (20 > 12),
		// giving the top two. A lower neighbour at zero percent does not qualify, and at most one
		// group is added here.
		for (int i = 0; i < 2; i++) {
			if (ues_threshold_comparator.compare(comparisons_list[i],
					comparisons_list[i + 1]) == 1
					&& comparisons_list[i + 1].rates()[0] > 0) {
				comparison_groups[current_comparison_groups] = new ComparisonGroup(
						"overwhelmingly", comparisons_list, i + 1);
				current_comparison_groups++;
				break;
			}
		}

		// Counts the statuses at zero percent against those above zero.
		for (int i = 0; i < comparisons_list.length; i++) {
			if (comparisons_list[i].rates()[0] == 0) {
				not_taking_part_count++;
			} else {
				taking_part_count++;
			}
		}

		// Adds an only group when one or two statuses take part. Since the list is sorted in
		// descending order, those statuses are its first entries.
		if (taking_part_count > 0 && taking_part_count < 3) {
			comparison_groups[current_comparison_groups] = new ComparisonGroup(
					"only", comparisons_list, taking_part_count);
			current_comparison_groups++;
		}

		// Adds a not group when one or two statuses are at zero, taken from the end of the list.
		if (not_taking_part_count > 0 && not_taking_part_count < 3) {
			comparison_groups[current_comparison_groups] = new ComparisonGroup(
					"not", comparisons_list, not_taking_part_count);
			current_comparison_groups++;
		}

		// genders[0] is male and genders[1] is female, as set in loadB001Data. If exactly one
		// gender takes part, the result is an only group. If both take part, an overwhelmingly
		// group is added when one has more than three times the other's percent. Both at zero adds
		// nothing.
		if (genders[0].rates()[0] == 0 && genders[1].rates()[0] > 0) {
			comparison_groups[current_comparison_groups] = new ComparisonGroup(
					"only", genders[1], genders[0], "gender");
			current_comparison_groups++;
		} else if (genders[1].rates()[0] == 0 && genders[0].rates()[0] > 0) {
			comparison_groups[current_comparison_groups] = new ComparisonGroup(
					"only", genders[0], genders[1], "gender");
			current_comparison_groups++;
		} else if (genders[0].rates()[0] > 0 && genders[1].rates()[0] > 0) {
			switch (threshold_comparator.compare(genders[0], genders[1])) {
			case (1):
				comparison_groups[current_comparison_groups] = new ComparisonGroup(
						"overwhelmingly", genders[0], genders[1], "gender");
				current_comparison_groups++;
				break;
			case (-1):
				comparison_groups[current_comparison_groups] = new ComparisonGroup(
						"overwhelmingly", genders[1], genders[0], "gender");
				current_comparison_groups++;
				break;
			default:
				break;
			}
		}

		setRandomComparisonGroup();
	}

	/**
	 * random(n) returns a float in [0, n), so the truncated index lies in 0..n-1.
	 */
	public void setRandomComparisonGroup() {
		if (current_comparison_groups > 0) {
			current_comparison_group_index = PApplet
					.parseInt(random(current_comparison_groups));
		} else {
			current_comparison_group_index = -1;
		}
	}

	/**
	 * Sorts in descending order of percent, using proc's moment and activity.
	 */
	class UESRatesComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			float[] a_1 = proc
					.calculateRate((UsualEconomicStatus) o1);
			float[] a_2 = proc
					.calculateRate((UsualEconomicStatus) o2);

			if (a_1[0] == a_2[0]) {
				return 0;
			} else if (a_1[0] > a_2[0]) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Returns 1 when the first percent exceeds three times the second, -1 for the reverse, and 0
	 * otherwise. For example, 12 against 3 gives 1 (12 > 9) and 8 against 3 gives 0.
	 * refreshComparisons calls it directly rather than sorting with it.
	 */
	class UESRatesThresholdComparator implements Comparator {
		float threshold = 3;

		public int compare(Object o1, Object o2) {
			float[] a_1 = proc
					.calculateRate((UsualEconomicStatus) o1);
			float[] a_2 = proc
					.calculateRate((UsualEconomicStatus) o2);

			if (a_1[0] > a_2[0] * threshold) {
				return 1;
			} else if (a_2[0] > a_1[0] * threshold) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	class GenderRatesThresholdComparator implements Comparator {
		float threshold = 3;
		UsualEconomicStatus[] ueses_filter;

		/**
		 * The status filter restricts both genders' percentages to those statuses. The no-argument
		 * form uses every status.
		 */
		GenderRatesThresholdComparator(UsualEconomicStatus[] _ueses_filter) {
			ueses_filter = _ueses_filter;
		}

		GenderRatesThresholdComparator(UsualEconomicStatus ues_filter) {
			ueses_filter = new UsualEconomicStatus[] { ues_filter };
		}

		GenderRatesThresholdComparator() {
			ueses_filter = economic_statuses;
		}

		/**
		 * For example, 9% male against 2% female gives 1 (9 > 6). The percentages are computed
		 * over the filter statuses at proc's moment.
		 */
		public int compare(Object o1, Object o2) {
			float[] a_1 = proc.calculateRate(ueses_filter,
					(Gender) o1);
			float[] a_2 = proc.calculateRate(ueses_filter,
					(Gender) o2);

			if (a_1[0] > a_2[0] * threshold) {
				// a_1 is more than threshold times as likely as a_2
				// to be doing that activity
				return 1;
			} else if (a_2[0] > a_1[0] * threshold) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Pairs an activity with a moment and answers rate queries against the loaded tables. It
	 * stores the Calendar reference, so later changes to that Calendar's fields are seen by every
	 * following call. The many overloads only fill in defaults: a null status or gender means all
	 * of them.
	 */
	class DataProcessor {

		Calendar moment;
		Activity activity;

		public DataProcessor(Activity _activity, Calendar _moment) {
			activity = _activity;
			moment = _moment;
		}

		// returns { participation rate in percent, number of participants }
		// for the activity at the given moment, restricted to the given
		// economic statuses and genders.
		public float[] calculateRate(Calendar calculate_moment,
				UsualEconomicStatus[] ues, Gender[] gender) {
			// The moment picks the day type and the quarter-hour, so Saturday at 13:47 reads slice
			// [1][55].
			int time_index = timeIndex(calculate_moment);
			int day_index = dayIndex(calculate_moment);
			float rate = 0;
			int total_sample_size = 0;
			// A local sum of the populations of the selected groups, separate from the sketch-wide
			// total_population field.
			int total_population = 0;
			for (int i = 0; i < ues.length; i++) {
				for (int j = 0; j < gender.length; j++) {
					float rate_current_group;
					int current_sample_size;
					if (activity != null) {

						// The cell read is activity_rates[day][slot][status][gender][row].
						// Averaging groups at 10% with sample 100 and 40% with sample 300 gives
						// (10 × 100 + 40 × 300) / 400 = 32.5%, weighted by sample size rather than
						// by population.
						rate_current_group = activity_rates[day_index][time_index][ues[i].index][gender[j].index][activity.index];
						current_sample_size = sample_sizes[ues[i].index][gender[j].index];

						// running average weighted by sample size
						rate = (rate * total_sample_size + rate_current_group
								* current_sample_size)
								/ (current_sample_size + total_sample_size);

					} else {
						rate_current_group = (float) population_sizes[ues[i].index][gender[j].index]
								/ (float) jstat.this.total_population;
						current_sample_size = population_sizes[ues[i].index][gender[j].index];

						// With no activity selected, the rate is fixed at 100, so the second
						// result is the summed population of the chosen groups.
						rate = 100;
					}
					total_sample_size += current_sample_size;
					total_population += population_sizes[ues[i].index][gender[j].index];

				}
			}

			// Converts the percentage into people; for example, 32.5% of 2,000,000 gives 650,000.
			return new float[] { rate, rate * total_population / 100 };
		}

		/**
		 * Null expands to every status, which is how the overloads express "no filter".
		 */
		public UsualEconomicStatus[] uesToArr(UsualEconomicStatus ues) {
			if (ues == null) {
				return economic_statuses;
			} else {
				return new UsualEconomicStatus[] { ues };
			}
		}

		public Gender[] gToArr(Gender gender) {
			if (gender == null) {
				return genders;
			} else {
				return new Gender[] { gender };
			}
		}

		public float[] calculateRate() {
			return calculateRate(economic_statuses, genders);
		}

		public float[] calculateRate(Calendar c, UsualEconomicStatus ues,
				Gender gender) {
			return calculateRate(c, uesToArr(ues), gToArr(gender));
		}

		public float[] calculateRate(Calendar c, UsualEconomicStatus ues) {
			return calculateRate(c, uesToArr(ues), genders);
		}

		public float[] calculateRate(Calendar c, Gender gender) {
			return calculateRate(c, economic_statuses, gToArr(gender));
		}

		public float[] calculateRate(Calendar c) {
			return calculateRate(c, economic_statuses, genders);
		}

		public float[] calculateRate(UsualEconomicStatus[] ues, Gender[] gender) {
			return calculateRate(moment, ues, gender);
		}

		public float[] calculateRate(UsualEconomicStatus[] ues, Gender gender) {
			return calculateRate(ues, gToArr(gender));
		}

		public float[] calculateRate(UsualEconomicStatus[] ues) {
			return calculateRate(ues, genders);
		}

		public float[] calculateRate(UsualEconomicStatus ues) {
			return calculateRate(uesToArr(ues), genders);
		}

		public float[] calculateRate(UsualEconomicStatus ues, Gender gender) {
			return calculateRate(uesToArr(ues), gToArr(gender));
		}

		public float[] calculateRate(Gender gender) {
			return calculateRate(economic_statuses, gToArr(gender));
		}
	}

	/**
	 * index is the day-type index 0..2 used as the first dimension of activity_rates.
	 */
	class Day {
		String name_e;
		String name_j;
		int index;

		Day(String _name_e, String _name_j, int _index) {
			name_e = _name_e;
			name_j = _name_j;
			index = _index;
		}
	}

	class Gender {
		String name_e;
		String name_j;
		int index;

		Gender(String _name_e, String _name_j, int _index) {
			name_e = _name_e;
			name_j = _name_j;
			index = _index;
		}

		/**
		 * Uses proc's activity and moment, restricted to this gender over every status.
		 */
		public float[] rates() {
			return proc.calculateRate(this);
		}

		/**
		 * There are two genders, so the other one is the remaining index.
		 */
		public Gender opposite() {
			if (index == 0) {
				return genders[1];
			} else {
				return genders[0];
			}
		}

		public String name() {
			return tr.get(name_e);
		}

		public String as_noun() {
			return as_noun(false);
		}

		/**
		 * true returns the lowercase keys "women" or "men", and false returns the capitalised
		 * ones, each translated.
		 */
		public String as_noun(boolean upcase_only) {
			if (upcase_only) {
				if (name_e.equals("Female")) {
					return tr.get("women");
				} else {
					return tr.get("men");
				}
			} else {
				if (name_e.equals("Female")) {
					return tr.get("Women");
				} else {
					return tr.get("Men");
				}
			}
		}
	}

	/**
	 * A draggable time cursor. spos is the drawn position and newspos the target. Each update
	 * moves spos a fraction of the gap, so both programmatic jumps and drags glide. While it is
	 * dragged, it writes its position as a percentage to both scrollbars.
	 */
	class HScrollbar {
		int swidth;
		int sheight;
		int xpos;
		int ypos;
		float spos;
		float newspos;
		int sposMin;
		int sposMax;
		int loose;
		boolean over;
		int touchable_area;
		boolean locked;
		float ratio;
		int down = 5;
		int arrowHeight = 20;
		int arrowWidth = 15;

		int s_top;
		int s_left;
		int s_bottom;
		int s_right;

		/**
		 * Starts centred: with xpos 0, width 980 and height 0, spos is 490. ypos is shifted up by
		 * half the height, and the handle may move between xpos and xpos + width - height.
		 */
		HScrollbar(int xp, int yp, int sw, int sh, int l, int _touchable_area) {
			swidth = sw;
			sheight = sh;
			int widthtoheight = sw - sh;
			ratio = (float) sw / (float) widthtoheight;
			xpos = xp;
			ypos = yp - sheight / 2;
			spos = xpos + swidth / 2 - sheight / 2;
			newspos = spos;
			sposMin = xpos;
			sposMax = xpos + swidth - sheight;
			loose = l;
			touchable_area = _touchable_area;
		}

		/**
		 * Hover registers only while a press is usable, so a press already taken by another
		 * element cannot start a drag. A press while hovering locks the bar and sets
		 * mousePressLocked, which makes ActivitiesGraph ignore hover. Releasing the mouse unlocks
		 * both.
		 */
		public void update() {
			if (over() && useableClick()) {
				clickable();
				over = true;
			} else {
				over = false;
			}
			if (mousePressed && over) {
				seizeClick();
				mousePressLocked = true;
				locked = true;
			}
			if (!mousePressed) {
				mousePressLocked = false;
				locked = false;
			}
			if (locked) {
				// Keeps the handle within its range. The position is sent as a percentage to both
				// scrollbars, so the other one follows.
				newspos = constrain(mouseX - sheight / 2, sposMin, sposMax);
				setScrollbarTargets(map(newspos, xpos, xpos + swidth, 0, 100));
			}
			// With loose 4, a move from 100 towards 500 goes to 200, then 275, then about 331.
			// Movement stops once the gap is one pixel or less.
			if (abs(newspos - spos) > 1) {
				spos = spos + (newspos - spos) / loose;
			}
		}

		/**
		 * An int version of Processing's constrain; the handle position is kept in whole pixels.
		 */
		public int constrain(int val, int minv, int maxv) {
			return min(max(val, minv), maxv);
		}

		/**
		 * Maps 0..100 onto xpos..xpos + width; 25 on the 653-pixel bar gives 163.25.
		 */
		public void setNewPosAsPercentage(float new_pos) {
			newspos = map(new_pos, 0, 100, xpos, xpos + swidth);
		}

		public void setNewPos(int new_pos) {
			newspos = new_pos;
		}

		public boolean over() {
			if (mouseX > xpos && mouseX < xpos + swidth && mouseY > ypos
					&& mouseY < ypos + touchable_area) {
				return true;
			} else {
				return false;
			}
		}

		public void draw() {
			fill(255);
			stroke(0);
			strokeWeight(1.0f);
			drawLine((int) spos + sheight / 2);
		}

		/**
		 * With height 0 the ratio is 1, so this returns spos itself.
		 */
		public float getPos() {
			// Convert spos to be values between
			// 0 and the total width of the scrollbar
			return spos * ratio;
		}

		public void drawArrow(int x, int y) {
			stroke(100);
			line(x, y + down, x, y + arrowHeight + down);
			line(x, y + down, x + arrowWidth / 3, y + down + arrowWidth / 2);
			line(x, y + down, x - arrowWidth / 3, y + down + arrowWidth / 2);
		}

		/**
		 * Draws a vertical rule the full height of the touch area, with a 50 × 14 box at its foot.
		 * The box shows proc's time, so the label shows the time as of this frame's processor.
		 */
		public void drawLine(int x) {
			int rect_width = 50;
			int rect_height = 14;
			noStroke();
			fill(100, 50);
			rect(x, ypos + touchable_area - rect_height, rect_width,
					rect_height);
			stroke(50, 50);
			line(x, ypos, x, ypos + touchable_area);
			line(x, ypos + touchable_area - rect_height, x + rect_width, ypos
					+ touchable_area - rect_height);
			line(x + rect_width, ypos + touchable_area, x + rect_width, ypos
					+ touchable_area - rect_height);

			textFont(tooltip_font);
			fill(TEXT_COLOR);
			text(timeText(proc.moment), x + 4, ypos + touchable_area - 3);
		}
	}

	/**
	 * A spring-like smoother. Each update adds attraction times the distance to the target as
	 * force, then damps the velocity.
	 */
	class Integrator {
		final float DAMPING = 0.5f;
		// attraction strength to target position
		final float ATTRACTION = 0.2f;

		// current state
		float value;
		float vel;
		float accel;
		float force;

		// setup coefficients
		float mass = 1;
		float damping = DAMPING;
		float attraction = ATTRACTION;

		// target position if "targeting" is true
		boolean targeting;
		float target;

		/**
		 * Constructs a new Integrator instance. Please note that Integrator
		 * instances DO NOT automatically register themselves for "pre" update.
		 * 
		 */
		Integrator() {
		}

		/**
		 * Constructs a new Integrator instance. Please note that Integrator
		 * instances DO NOT automatically register themselves for "pre" update.
		 * 
		 * @param value
		 *            initial state/position
		 */
		Integrator(float value) {
			this.value = value;
		}

		/**
		 * Constructs a new Integrator instance. Please note that Integrator
		 * instances DO NOT automatically register themselves for "pre" update.
		 * 
		 * @param value
		 *            initial state/value
		 * @param dampening
		 *            fading coefficient
		 * @param attraction
		 *            attraction strength
		 */
		Integrator(float value, float dampening, float attraction) {
			this.value = value;
			this.damping = dampening;
			this.attraction = attraction;
		}

		/**
		 * @param value
		 *            new state/position
		 */
		public void set(float value) {
			this.value = value;
		}

		/**
		 * Updates the internal state of the Integrator based on the current
		 * behaviour settings.
		 * 
		 */
		public void update() {
			// With value 0, target 100 and the defaults, the first step gives force 20, velocity
			// (0 + 20) × 0.5 = 10 and value 10. The next step gives force 18, velocity (10 + 18) ×
			// 0.5 = 14 and value 24. Force is reset every step, so only targeting adds to it.
			if (targeting)
				force += attraction * (target - value);
			accel = force / mass;
			vel = (vel + accel) * damping;
			value += vel;
			force = 0;
		}

		/**
		 * Configures the Integrator to move towards the given target location.
		 * 
		 * @param target
		 *            target position
		 */
		public void target(float target) {
			targeting = true;
			this.target = target;
		}

		/**
		 * Clears the target position. The integrator will still move towards
		 * the last set position, but no new position can be set until
		 * "target(float)" is called again.
		 */
		public void noTarget() {
			targeting = false;
		}
	}

	// last activity seen at each depth while loading, used to find parents
	Activity[] past_activities = new Activity[4];

	/**
	 * Reads one status table for one day type, named by the day index and the status number from
	 * B001_files; for example, B001_0_3.csv.gz for day type 0 and the first status. The first file
	 * of a day type names the day, and the very first file names both genders. Every file sets its
	 * status's name, sample and population, then passes its 113 male and 113 female rows to
	 * loadB001ActivityDataRow.
	 */
	public void loadB001Data(int day_index, int file_index) {

		String[] csvJStat = loadStrings("B001_" + day_index + "_"
				+ B001_files[file_index] + ".csv.gz");

		if (days[day_index] == null) {

			// DAY_TYPE_ROW is used directly as a zero-based row index, while ES_NAME_ROW is
			// reduced by one first.
			String day_name_j = split_on.split(csvJStat[DAY_TYPE_ROW])[DAY_TYPE_NAME_COLUMN_J];
			String day_name_e = split_on.split(csvJStat[DAY_TYPE_ROW])[DAY_TYPE_NAME_COLUMN_E];
			days[day_index] = new Day(day_name_e, day_name_j, day_index);
			tr.add(day_name_e, day_name_j);

		}

		String economic_status_name_e = split_on
				.split(csvJStat[(ES_NAME_ROW - 1)])[INFO_COLUMN_E];
		String economic_status_name_j = split_on
				.split(csvJStat[(ES_NAME_ROW - 1)])[INFO_COLUMN_J];

		String sample_string = split_on
				.split(csvJStat[ES_SAMPLE_SIZE_ROW])[SAMPLE_SIZE_COLUMN];
		String population_string = split_on
				.split(csvJStat[ES_SAMPLE_SIZE_ROW])[POPULATION_SIZE_COLUMN];

		// Each day type rebuilds this status object at the same index, so the object from the last
		// day type read is the one kept.
		economic_statuses[file_index] = new UsualEconomicStatus(
				economic_status_name_e, economic_status_name_j, sample_string,
				population_string, B001_files[file_index], file_index);

		tr.add(economic_status_name_e, economic_status_name_j);

		if (genders[0] == null) {
			String gender_name_j_m = split_on
					.split(csvJStat[DATA_START_ROW_M - 1])[GENDER_NAME_COLUMN_J];
			String gender_name_e_m = split_on
					.split(csvJStat[DATA_START_ROW_M - 1])[GENDER_NAME_COLUMN_E];
			String gender_name_j_f = split_on
					.split(csvJStat[DATA_START_ROW_F - 1])[GENDER_NAME_COLUMN_J];
			String gender_name_e_f = split_on
					.split(csvJStat[DATA_START_ROW_F - 1])[GENDER_NAME_COLUMN_E];
			genders[MALE_INDEX] = new Gender(gender_name_e_m, gender_name_j_m,
					MALE_INDEX);
			genders[FEMALE_INDEX] = new Gender(gender_name_e_f, gender_name_j_f,
					FEMALE_INDEX);
			tr.add(gender_name_e_m, gender_name_j_m);
			tr.add(gender_name_e_f, gender_name_j_f);

		}

		// ("Sample" and "Population" columns.)
		String sample_size_m = split_on.split(csvJStat[DATA_START_ROW_M - 1])[SAMPLE_SIZE_COLUMN];
		String population_size_m = split_on.split(csvJStat[DATA_START_ROW_M - 1])[POPULATION_SIZE_COLUMN];
		String sample_size_f = split_on.split(csvJStat[DATA_START_ROW_F - 1])[SAMPLE_SIZE_COLUMN];
		String population_size_f = split_on.split(csvJStat[DATA_START_ROW_F - 1])[POPULATION_SIZE_COLUMN];

		sample_sizes[file_index][MALE_INDEX] = toInt(sample_size_m);
		// Population is multiplied by 10000 on load, so 1,234 in the file becomes 12,340,000.
		population_sizes[file_index][MALE_INDEX] = toInt(population_size_m) * 10000;
		sample_sizes[file_index][FEMALE_INDEX] = toInt(sample_size_f);
		population_sizes[file_index][FEMALE_INDEX] = toInt(population_size_f) * 10000;

		// add each status' population only once, from a single day type
		if (day_index == 1) {
			total_population += population_sizes[file_index][MALE_INDEX]
					+ population_sizes[file_index][FEMALE_INDEX];
		}

		// Rows 330 through 442 give activity offsets 0..112. Female rows 446 through 558 map onto
		// the same offsets.
		for (int m_row_index = DATA_START_ROW_M; m_row_index < DATA_START_ROW_M
				+ DATA_ROW_COUNT; m_row_index++) {
			loadB001ActivityDataRow(csvJStat[m_row_index], days[day_index],
					economic_statuses[file_index], genders[MALE_INDEX],
					m_row_index - DATA_START_ROW_M);
		}

		for (int f_row_index = DATA_START_ROW_F; f_row_index < DATA_START_ROW_F
				+ DATA_ROW_COUNT; f_row_index++) {
			loadB001ActivityDataRow(csvJStat[f_row_index], days[day_index],
					economic_statuses[file_index], genders[FEMALE_INDEX],
					f_row_index - DATA_START_ROW_F);
		}

	}

	/**
	 * Creates the Activity for a row offset the first time it is seen and links it into the tree.
	 * It then stores this row's 96 rates for the given day, status and gender.
	 */
	public void loadB001ActivityDataRow(String activity_data_row, Day day,
			UsualEconomicStatus us_econ_status, Gender gender, int data_row_count) {

		String[] activity_data = activity_data_row.split("\t");

		if (activities[data_row_count] == null) {

			String activity_name_e = activity_data[ACTIVITY_NAME_COLUMN_E];
			String activity_id = activity_data[ACTIVITY_ID_COLUMN];
			String activity_name_j = "";
			int name_column_index = ACTIVITY_NAME_COLUMN_J;
			// the Japanese name is shifted right by the activity's depth
			while (activity_name_j.length() == 0) {
				activity_name_j = activity_data[name_column_index];
				name_column_index++;
			}

			// The loop stops one column past the name, so a name found in column 11 gives 12 - 9 -
			// 1 = 2.
			int activity_depth = (name_column_index - ACTIVITY_NAME_COLUMN_J - 1);

			Activity parent = null;
			if (activity_depth > 0) {
				// The parent is the most recent activity one level up. This relies on rows listing
				// each item after its parent and before that parent's next sibling.
				parent = past_activities[activity_depth - 1];
			}

			Activity activity = new Activity(activity_name_e, activity_name_j,
					activity_id, data_row_count, activity_depth,
					parent);

			tr.add(activity_name_e, activity_name_j);

			if (parent != null) {
				parent.addActivity(activity);
			} else {
				top_level_activities.add(activity);
			}

			// past_activities has four slots, so depth may only be 0 to 3.
			past_activities[activity_depth] = activity;

			activities[data_row_count] = activity;
			activities_by_id.put(activity.id, activity);
		}
		loadB001TimeData(activity_data, day, us_econ_status, gender,
				activities[data_row_count]);
	}

	public void loadB001TimeData(String[] time_data, Day day,
			UsualEconomicStatus us_econ_status, Gender gender, Activity activity) {

		// Column 15 goes to slot 0 and column 110 goes to slot 95.
		for (int i = TIME_START_COLUMN; i <= TIME_FINISH_COLUMN; i++) {

			int index = i - TIME_START_COLUMN;
			float value = toFloat(time_data[i]);
			activity_rates[day.index][index][us_econ_status.index][gender.index][activity.index] = value;
		}
	}

	/**
	 * Strips thousands separators and spaces, so " 1,234 " gives 1234.
	 */
	public int toInt(String num_string) {
		return PApplet.parseInt(num_string.replace(",", "").replace(" ", ""));
	}

	/**
	 * Every hyphen becomes 0, so a lone "-" reads as 0.
	 */
	public float toFloat(String num_string) {
		// missing values are written as "-"
		float num = Float.parseFloat(num_string.replace(",", "")
				.replace(" ", "").replace("-", "0"));
		return num;
	}

	public int timeIndex(Calendar when) {
		return timeIndex(when.get(Calendar.HOUR_OF_DAY),
				when.get(Calendar.MINUTE));
	}

	/**
	 * The result lies in 0..95; for example, 23:59 gives 92 + 3 = 95.
	 */
	public int timeIndex(int hour, int minute) {
		int result = hour * 4 + minute / 15;
		return result;
	}

	// weekdays are 0, Saturday is 1, Sunday is 2
	public int dayIndex(Calendar when) {
		// Any value other than Saturday or Sunday gives 0, which matches day_calendar_setters
		// using Tuesday for index 0.
		if (when.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			return 1;
		} else if (when.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			return 2;
		}
		// all weekdays have the same value in the stats
		return 0;
	}

	public Activity randomActivity() {
		// random returns a float below activities.length, so the index lies in 0..112.
		int random_index = (int) random(activities.length);
		return activities[random_index];
	}

	public Activity findActivityById(String id) {
		return (Activity) activities_by_id.get(id);
	}

	// inserts thousands separators
	public String intToStr(int x) {
		// Inserts a comma before each group of three digits counted from the end, so 1234567 gives
		// 1,234,567. \B stops a comma from being placed before the first digit or after a minus
		// sign.
		return String.valueOf(x).replaceAll("(?=\\B(?:\\d\\d\\d)++$)", ",");
	}

	public int now_hour() {
		return now.get(Calendar.HOUR_OF_DAY);
	}

	public int now_min() {
		return now.get(Calendar.MINUTE);
	}

	/**
	 * The keys pair a StreamGraph comparable_type with an English name, as built in fetchColor.
	 * Names without an entry get generated shades.
	 */
	public void importColors() {
		universal_colors = new HashMap();

		universal_colors.put("Gender-Male", 0xff1d89ca);

		universal_colors.put("Gender-Female", 0xfff0555b);

		universal_colors
				.put("UsualEconomicStatus-Attending school", color(100, 200, 100));

		universal_colors.put(
				"UsualEconomicStatus-Working besides mainly attending school",
				color(200, 200, 100));

		universal_colors.put("UsualEconomicStatus-Mainly working",
				color(200, 100, 100));

		universal_colors.put(
				"UsualEconomicStatus-Working besides mainly doing housework",
				color(200, 100, 200));

		universal_colors
				.put("UsualEconomicStatus-Doing housework", color(100, 100, 200));

		universal_colors.put("UsualEconomicStatus-Other", color(100, 100, 100));

	}

	/**
	 * In 12-hour form, 0 gives 12:00 a.m., 720 gives 12:00 p.m. and 780 gives 1:00 p.m. In 24-hour
	 * form, 545 gives 9:05, with no leading zero on the hour.
	 */
	public String minutesToStr(int minutes) {
		int hours = minutes / 60;
		String string_minutes = (minutes % 60) + "";
		if (string_minutes.length() < 2) {
			string_minutes = "0" + string_minutes;
		}
		if (ampm) {
			if (hours == 12) {
				return "12:" + string_minutes + " p.m.";
			} else if (hours > 11) {
				return (hours - 12) + ":" + string_minutes + " p.m.";
			} else {
				return (hours == 0 ? 12 : hours) + ":" + string_minutes + " a.m.";
			}
		} else {
			return hours + ":" + string_minutes;
		}
	}

	/**
	 * Uses today's date and sets only the hour and minute, so the day of week stays today's.
	 */
	public Calendar minutesToCal(int minutes) {
		Calendar converted = Calendar
				.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		converted.set(Calendar.HOUR_OF_DAY, minutes / 60);
		converted.set(Calendar.MINUTE, minutes % 60);
		return converted;
	}

	/**
	 * In 12-hour form, 0:05 prints as 12:05 am. In 24-hour form the hour is padded, so 9:05
	 * becomes 09:05.
	 */
	public String timeText(Calendar when) {
		String number_string_minutes = when.get(Calendar.MINUTE) + "";
		if (when.get(Calendar.MINUTE) < 10) {
			number_string_minutes = "0" + number_string_minutes;
		}
		if (ampm) {
			int hourly = when.get(Calendar.HOUR);
			if (hourly == 0) {
				hourly = 12;
			}
			String returned_date = hourly + ":" + number_string_minutes + " ";
			if (when.get(Calendar.AM_PM) == 0) {
				returned_date += "am";
			} else {
				returned_date += "pm";
			}
			return returned_date;
		} else {
			int hourly = when.get(Calendar.HOUR_OF_DAY);
			String returned_date = hourly + ":" + number_string_minutes;
			if (when.get(Calendar.HOUR_OF_DAY) < 10) {
				returned_date = "0" + returned_date;
			}
			return returned_date;
		}
	}

	int DISPLAY_Y_OFFSET = 45;
	int SECONDAY_TEXT_OFFSET = 32;

	/**
	 * Draws the headline: the time and day, then the participant count with its verb phrase, then
	 * one comparison sentence. With nothing selected it describes default_activity instead.
	 * English uses the verb forms from verb_forms.tsv, while Japanese puts the activity name into
	 * a translated template.
	 */
	public void setDisplay() {

		DataProcessor display_proc = proc;

		if (proc.activity == null) {
			display_proc = new DataProcessor(default_activity, proc.moment);
		}

		float[] rate = display_proc.calculateRate();

		textFont(title_font);
		String number_string_minutes = now.get(Calendar.MINUTE) + "";
		if (now.get(Calendar.MINUTE) < 10) {
			number_string_minutes = "0" + number_string_minutes;
		}
		String returned_date;
		// fixed-width sample used to right-align the time
		String trans_text;
		if (ampm) {
			int hourly = now.get(Calendar.HOUR);
			if (hourly == 0) {
				hourly = 12;
			}
			returned_date = hourly + ":" + number_string_minutes + " ";
			if (now.get(Calendar.AM_PM) == 0) {
				returned_date += "am";
			} else {
				returned_date += "pm";
			}
			trans_text = "12:12 pm";
		} else {
			int hourly = now.get(Calendar.HOUR_OF_DAY);
			returned_date = hourly + ":" + number_string_minutes;
			if (now.get(Calendar.HOUR_OF_DAY) < 10) {
				returned_date = "0" + returned_date;
			}
			trans_text = "12:22";
		}

		String day_name = dayName(this.proc.moment);
		fill(TEXT_COLOR);
		String at_text = "";
		if (tr.language == ENGLISH) {
			textAlign(LEFT);
			at_text = "At ";
			text(at_text, 5, DISPLAY_Y_OFFSET);
		}
		textAlign(RIGHT);
		// The time is right-aligned to the width that a fixed sample would take. That keeps the
		// end of the phrase from shifting as the digits change.
		text(tr.get("%0 on %1 in Japan,", returned_date, day_name),
				textWidth(at_text
						+ tr.get("%0 on %1 in Japan,", trans_text, day_name)),
				DISPLAY_Y_OFFSET);

		textFont(nice_font);
		textAlign(RIGHT);
		if (rate[0] == 0) {
			textAlign(LEFT);

			if (tr.language == ENGLISH) {
				text(tr.get("No one %0", display_proc.activity
						.verbForm(false)), textWidth(" 222,222,222 "),
						DISPLAY_Y_OFFSET + SECONDAY_TEXT_OFFSET);
			} else {
				text(tr.get("No one is %0", display_proc.activity.name()),
						textWidth(" 222,222,222 "), DISPLAY_Y_OFFSET
								+ SECONDAY_TEXT_OFFSET);
			}
		} else {
			// The count is right-aligned at x 185, and the phrase starts at the width of a
			// nine-digit sample.
			text(intToStr(PApplet.parseInt(rate[1])), 185, DISPLAY_Y_OFFSET
					+ SECONDAY_TEXT_OFFSET);
			textAlign(LEFT);
			if (tr.language == ENGLISH) {
				text(tr.get(" people %0", display_proc.activity
						.verbForm(true)), textWidth(" 222,222,222 "),
						DISPLAY_Y_OFFSET + SECONDAY_TEXT_OFFSET);
			} else {
				text(tr.get(" people are %0", display_proc.activity.name()),
						textWidth(" 222,222,222 "), DISPLAY_Y_OFFSET
								+ SECONDAY_TEXT_OFFSET);
			}
		}
		if (current_comparison_group_index > -1) {

			String comparison_string = comparison_groups[current_comparison_group_index]
					.to_s();
			int comparison_group_index_offset = 0;
			// try a few other comparisons if this one doesn't fit
			while (textWidth("222,222,222 ") + textWidth(comparison_string)
					+ 50 > width) {

				// Picks again at most four times. setRandomComparisonGroup changes the shared
				// index, so a choice that fits is kept for later frames. A sentence that still
				// does not fit is not drawn.
				if (comparison_group_index_offset > 3) {
					break;
				}

				setRandomComparisonGroup();
				comparison_string = comparison_groups[current_comparison_group_index]
						.to_s();
				comparison_group_index_offset++;
			}
			if (textWidth("222,222,222 ") + textWidth(comparison_string) + 50 < width) {
				text(comparison_string, textWidth(" 222,222,222 "),
						DISPLAY_Y_OFFSET + SECONDAY_TEXT_OFFSET + 30);
			}
		}

	}

	/**
	 * The fill for the selected stream. checkHover also accepts this color as a hit on the
	 * selected index.
	 */
	int SELECTED_STREAM_COLOR = 0xfff7a05b;

	// this is a global flag for whether the cap should move when using the
	// binding feature of restricting gender or economic status.
	boolean USE_RELATIVE_MAX = true;
	/**
	 * When true, heights scale to the peak over all three day types, so they compare across days.
	 * drawKey toggles it.
	 */
	boolean MAX_ACROSS_DAYS = true;

	/**
	 * The outline color of the hovered stream. checkHover keeps the current hover when the pixel
	 * under the mouse has this color.
	 */
	int STREAM_HIGHLIGHT_OUTLINE_COLOR = 0xff333333;

	/**
	 * A stacked stream graph of participants over the 96 quarter-hours. Comparables are
	 * activities, genders or statuses, and bindings restrict the counts to one gender and/or one
	 * status. refreshDailyValues fills the per-day tables and sets the integrator targets, update
	 * eases them a step, and draw stacks them from a centred baseline.
	 */
	class StreamGraph {

		int minimum_value = 0;
		float maximum_value = Integer.MIN_VALUE; // set from the daily values.
		/**
		 * The peak stacked total for each day type with bindings applied; the next field holds the
		 * same with bindings ignored. maxMinForScale picks among these and their across-day
		 * maxima.
		 */
		float[] maximum_value_unadjusted = { Integer.MIN_VALUE,
				Integer.MIN_VALUE, Integer.MIN_VALUE };
		float[] maximum_value_unbound = { Integer.MIN_VALUE, Integer.MIN_VALUE,
				Integer.MIN_VALUE };
		float maximum_value_unadjusted_across_days = Integer.MIN_VALUE;
		float maximum_value_unbound_across_days = Integer.MIN_VALUE;
		int[] man_hours; // man-hours for each comparable item

		/**
		 * Indexed [day type][quarter-hour][comparable]. The unadjusted table respects the
		 * bindings, and the unbound table ignores them.
		 */
		float[][][] daily_values_unadjusted;
		float[][][] daily_values_unbound;

		/**
		 * Current heights in pixels, indexed [quarter-hour][comparable], easing toward the targets
		 * set by refreshDailyValues.
		 */
		Integrator[][] daily_values;

		int gheight; // graph height.
		int gwidth;
		int xpos;
		int ypos;
		/**
		 * Stacked boundaries indexed [layer edge][quarter-hour]. Row 0 is the baseline, and row
		 * j+1 is the top of comparable j.
		 */
		int g[][]; // g values
		String comparable_type; // Activity, Gender, UsualEconomicStatus
		Object[] comparables;
		int[] colors;
		Gender binding_gender;
		UsualEconomicStatus binding_economic_status;
		int current_hover;

		StreamGraph(int _xpos, int _ypos, int _gheight, int _gwidth,
				String _comparable_type, Object[] _comparables) {
			performSetup(_xpos, _ypos, _gheight, _gwidth, _comparable_type,
					_comparables, null, null);
		}

		StreamGraph(int _xpos, int _ypos, int _gheight, int _gwidth,
				String _comparable_type, Object[] _comparables, Gender _gender) {
			performSetup(_xpos, _ypos, _gheight, _gwidth, _comparable_type,
					_comparables, _gender, null);
		}

		StreamGraph(int _xpos, int _ypos, int _gheight, int _gwidth,
				String _comparable_type, Object[] _comparables,
				UsualEconomicStatus _economic_status) {
			performSetup(_xpos, _ypos, _gheight, _gwidth, _comparable_type,
					_comparables, null, _economic_status);
		}

		StreamGraph(int _xpos, int _ypos, int _gheight, int _gwidth,
				String _comparable_type, Object[] _comparables, Gender _gender,
				UsualEconomicStatus _economic_status) {
			performSetup(_xpos, _ypos, _gheight, _gwidth, _comparable_type,
					_comparables, _gender, _economic_status);
		}

		/**
		 * Order matters: colors come first, then the arrays sized to the comparables, then one
		 * easing step, and last the data fill that sets the targets.
		 */
		public void performSetup(int _xpos, int _ypos, int _gheight,
				int _gwidth, String _comparable_type, Object[] _comparables,
				Gender _gender, UsualEconomicStatus _economic_status) {
			xpos = _xpos;
			ypos = _ypos;
			gheight = _gheight;
			gwidth = _gwidth;
			comparables = _comparables;
			comparable_type = _comparable_type;
			binding_gender = _gender;
			binding_economic_status = _economic_status;
			updateColors();
			current_hover = -1;
			initializeValueThings();
			update();
			refreshDailyValues();
		}

		public void updateColors() {
			colors = new int[comparables.length];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = fetchColor(comparables[i], i);
			}
		}

		/**
		 * Looks up a fixed color by type and English name. Otherwise it generates a shade of hue
		 * 191: with four comparables, index 2 gets saturation map(2,0,4,20,80) = 50 and brightness
		 * map(2,0,4,110,40) = 75. Color mode is restored to RGB so later color calls are
		 * unaffected. Colors must differ between streams for pixel-based hover to tell them apart.
		 */
		public int fetchColor(Object object, int i) {
			Integer stream_color = (Integer) universal_colors.get(comparable_type + "-"
					+ getName(object, true));
			if (stream_color == null) {
				// shades of one hue when no fixed color is defined
				colorMode(HSB, 360, 100, 100);
				stream_color = color(191, map(i, 0, comparables.length, 20, 80), map(i,
						0, comparables.length, 110, 40));
				colorMode(RGB, 255, 255, 255);
			}
			return stream_color;
		}

		/**
		 * Allocates only when there are no arrays yet or the new comparables outnumber the current
		 * capacity. Otherwise it keeps the existing integrators, so heights glide from the old
		 * streams to the new ones. After an allocation, every height starts at 0.
		 */
		public void initializeValueThings() {
			if (daily_values == null) {
				daily_values = new Integrator[DAILY_SEGMENTS_COUNT][comparables.length];
				daily_values_unadjusted = new float[DAY_TYPE_COUNT][DAILY_SEGMENTS_COUNT][comparables.length];
				daily_values_unbound = new float[DAY_TYPE_COUNT][DAILY_SEGMENTS_COUNT][comparables.length];
				man_hours = new int[comparables.length];
				for (int i = 0; i < comparables.length; i++) {
					man_hours[i] = 0;
				}
			} else if (daily_values[0].length < comparables.length) {
				daily_values = new Integrator[DAILY_SEGMENTS_COUNT][comparables.length];
				daily_values_unadjusted = new float[DAY_TYPE_COUNT][DAILY_SEGMENTS_COUNT][comparables.length];
				daily_values_unbound = new float[DAY_TYPE_COUNT][DAILY_SEGMENTS_COUNT][comparables.length];
				man_hours = new int[comparables.length];
				for (int i = 0; i < comparables.length; i++) {
					man_hours[i] = 0;
				}

			} else {
				return;
			}

			g = new int[comparables.length + 1][daily_values.length];
			for (int i = 0; i < daily_values.length; i++) {
				for (int j = 0; j < daily_values[i].length; j++) {
					daily_values[i][j] = new Integrator(0);
					g[j][i] = 0;
				}
			}

			for (int i = 0; i < days.length; i++) {
				for (int j = 0; j < daily_values.length; j++) {
					for (int k = 0; k < daily_values[j].length; k++) {
						daily_values_unadjusted[i][j][k] = 0;
						daily_values_unbound[i][j][k] = 0;
					}
				}
			}

		}

		public void changeComparable(String type, Object[] _comparables) {
			comparables = _comparables;
			comparable_type = type;
			doRefresh();
		}

		/**
		 * update runs before refreshDailyValues, which calls update again itself. Colors are
		 * recomputed after the data so that they match a changed set of comparables.
		 */
		public void doRefresh() {
			initializeValueThings();
			update();
			refreshDailyValues();
			updateColors();
			current_hover = -1;
		}

		public void changeBinding(Gender _gender,
				UsualEconomicStatus _economic_status) {
			binding_gender = _gender;
			binding_economic_status = _economic_status;
			doRefresh();
		}

		public void changeBinding(UsualEconomicStatus _economic_status) {
			changeBinding(null, _economic_status);
		}

		public void changeBinding(Gender _gender) {
			changeBinding(_gender, null);
		}

		/**
		 * For activities, it takes the peak of the summed stack per day type; two streams peaking
		 * together at 3,000,000 and 1,000,000 give 4,000,000. For genders and statuses, it asks
		 * the selected activity for its peak under the bindings. The across-days value is the
		 * largest of the three.
		 */
		public void setMaxMinUnadjusted() {
			if (comparable_type.equals("Activity")) {
				for (int i = 0; i < days.length; i++) {
					maximum_value_unadjusted[i] = 0;
					for (int j = 0; j < daily_values.length; j++) {
						int daily_sum = 0;
						for (int k = 0; k < comparables.length; k++) {
							daily_sum += daily_values_unadjusted[i][j][k];
						}
						if (daily_sum > maximum_value_unadjusted[i]) {
							maximum_value_unadjusted[i] = daily_sum;
						}
					}
				}
				maximum_value_unadjusted_across_days = maximum_value_unadjusted[0];
				if (maximum_value_unadjusted_across_days < maximum_value_unadjusted[1]) {
					maximum_value_unadjusted_across_days = maximum_value_unadjusted[1];
				}
				if (maximum_value_unadjusted_across_days < maximum_value_unadjusted[2]) {
					maximum_value_unadjusted_across_days = maximum_value_unadjusted[2];
				}
			} else {
				maximum_value_unadjusted = new float[] {
						fetchMax(proc.activity, binding_economic_status,
								binding_gender, 0),
						fetchMax(proc.activity, binding_economic_status,
								binding_gender, 1),
						fetchMax(proc.activity, binding_economic_status,
								binding_gender, 2) };

				maximum_value_unadjusted_across_days = maximum_value_unadjusted[0];
				if (maximum_value_unadjusted_across_days < maximum_value_unadjusted[1]) {
					maximum_value_unadjusted_across_days = maximum_value_unadjusted[1];
				}
				if (maximum_value_unadjusted_across_days < maximum_value_unadjusted[2]) {
					maximum_value_unadjusted_across_days = maximum_value_unadjusted[2];
				}
			}

		}

		// like setMaxMinUnadjusted, but ignoring the bindings
		public void setMaxMinUnbound() {

			if (comparable_type.equals("Activity")) {
				for (int i = 0; i < days.length; i++) {
					maximum_value_unbound[i] = 0;
					for (int j = 0; j < daily_values.length; j++) {
						int daily_sum = 0;
						for (int k = 0; k < comparables.length; k++) {
							daily_sum += daily_values_unbound[i][j][k];
						}
						if (daily_sum > maximum_value_unbound[i]) {
							maximum_value_unbound[i] = daily_sum;
						}
					}
				}
				maximum_value_unbound_across_days = maximum_value_unbound[0];
				if (maximum_value_unbound_across_days < maximum_value_unbound[1]) {
					maximum_value_unbound_across_days = maximum_value_unbound[1];
				}
				if (maximum_value_unbound_across_days < maximum_value_unbound[2]) {
					maximum_value_unbound_across_days = maximum_value_unbound[2];
				}
			} else {
				maximum_value_unbound = new float[] {
						fetchMax(proc.activity, 0),
						fetchMax(proc.activity, 1),
						fetchMax(proc.activity, 2) };

				maximum_value_unbound_across_days = maximum_value_unbound[0];
				if (maximum_value_unbound_across_days < maximum_value_unbound[1]) {
					maximum_value_unbound_across_days = maximum_value_unbound[1];
				}
				if (maximum_value_unbound_across_days < maximum_value_unbound[2]) {
					maximum_value_unbound_across_days = maximum_value_unbound[2];
				}

			}
		}

		/**
		 * For activities it sums the current eased heights per slot. Otherwise it takes the
		 * selected activity's weekly peak.
		 */
		public void setMaxMin() {
			if (comparable_type.equals("Activity")) {
				maximum_value = 0;
				for (int i = 0; i < daily_values.length; i++) {
					int daily_sum = 0;
					for (int j = 0; j < comparables.length; j++) {
						daily_sum += daily_values[i][j].value;
					}
					if (daily_sum > maximum_value) {
						maximum_value = daily_sum;
					}
				}
			} else {
				maximum_value = fetchMax(proc.activity);
			}
		}

		/**
		 * With no activity selected, the scale is the total population. The peak comes from
		 * proc.activity; the activity argument is only tested for null.
		 */
		public float fetchMax(Activity activity, UsualEconomicStatus ues,
				Gender gender, int day_index) {
			if (activity != null) {
				return proc.activity.maximumForDay(day_index, ues, gender);
			} else {
				return total_population;
			}
		}

		public float fetchMax(Activity activity, int day_index) {
			return fetchMax(activity, null, null, day_index);
		}

		public float fetchMax(Activity activity) {
			return fetchMax(activity, null, null);
		}

		public float fetchMax(Activity a, UsualEconomicStatus ues, Gender g) {
			if (a != null) {
				return proc.activity.maximum(ues, g);
			} else {
				return total_population;
			}
		}

		// baseline of the stream graph: centres the stacked layers
		public int g0(int time_index) {
			// Each layer is weighted by n - i, the number of layers from it to the top, and the
			// total is divided by n + 1. Two layers at 30 and 60 give (2 × 30 + 1 × 60) / 3 = 40,
			// a baseline of -40, and edges at -40, -10 and 50 around ypos.
			float total = 0;
			for (int i = 0; i < comparables.length; i++) {
				total += (comparables.length - (i + 1) + 1)
						* daily_values[time_index][i].value;
			}
			return PApplet.parseInt((-1.0f * total)
					/ PApplet.parseFloat(comparables.length + 1));
		}

		/**
		 * First draws the tooltip and handles a click for the stream found on an earlier frame,
		 * then updates the hover from the pixel under the mouse. A click on an activity stream
		 * drills into its children or selects it. A click on a gender or status stream binds the
		 * other graphs.
		 */
		public void checkHover() {

			int rectangle_width = 10;
			int rectangle_height = 62;
			int padding = 5;
			int y_offset = 10;
			int x_offset = 10;

			if (current_hover != -1) {

				clickable();

				String name = getName(comparables[current_hover]);
				String number = intToStr(PApplet
						.parseInt(fetchRate(minutesToCal(mouseToMin()),
								current_hover)));

				String number_string = tr.get("%0 people", number);
				String time_string = tr.get("at %0", mouseToTimeStr());
				String learn_more = "";

				if (hasChildren(comparables[current_hover])) {
					learn_more += tr.get("(double-click for more)");
					rectangle_height += 20;
				}

				String man_hour_string = tr.get("%0 man-hours",
						intToStr(man_hours[current_hover]));

				textFont(tooltip_bold_font);
				int name_width = (int) textWidth(name);

				int number_width = (int) textWidth(number_string);
				int more_width = (int) textWidth(learn_more);
				int man_hours_width = (int) textWidth(man_hour_string);
				int time_width = (int) textWidth(time_string);

				if (name_width + padding * 2 > rectangle_width) {
					rectangle_width = name_width + padding * 2;
				}

				if (number_width + padding * 2 > rectangle_width) {
					rectangle_width = number_width + padding * 2;
				}

				if (more_width + padding * 2 > rectangle_width) {
					rectangle_width = more_width + padding * 2;
				}

				if (man_hours_width + padding * 2 > rectangle_width) {
					rectangle_width = man_hours_width + padding * 2;
				}

				if (time_width + padding * 2 > rectangle_width) {
					rectangle_width = time_width + padding * 2;
				}

				textAlign(LEFT);
				fill(255, 200);
				noStroke();

				// draw rectangles
				int rx = mouseX + x_offset;
				int ry = mouseY + y_offset;

				// When the mouse is above the graph's baseline, the box opens upward so it does
				// not cover the pointer.
				if (mouseY < ypos) {
					ry = mouseY - y_offset - rectangle_height;
				}

				if (mouseX > width - rectangle_width - x_offset) {
					rx = mouseX - rectangle_width - x_offset;
				}

				rect(rx, ry, rectangle_width, rectangle_height);
				fill(0);

				text(name, rx + padding, ry + padding * 3);
				textFont(tooltip_font);
				text(number_string, rx + padding, ry + padding * 3 + 14);
				text(time_string, rx + padding, ry + padding * 3 + 28);
				text(man_hour_string, rx + padding, ry + padding * 3 + 42);
				text(learn_more, rx + padding, ry + padding * 3 + 56);

				if (mousePressed && useableClick()) {
					seizeClick();
					if (comparable_type.equals("Activity")) {
						Activity selected_activity = (Activity) comparables[current_hover];
						if (selected_activity.activities.size() == 0) {
							setActivity(selected_activity,
									(current_hover == currentSelected()));
							return;
						} else if (selected_activity.activities.size() > 0) {
							setActivities(selected_activity.activities,
									(current_hover == currentSelected()));
							return;
						}
					} else if (comparable_type.equals("Gender")) {
						setGender((Gender) comparables[current_hover]);
					} else if (comparable_type.equals("UsualEconomicStatus")) {
						setEconomicStatus((UsualEconomicStatus) comparables[current_hover]);
					}
				}
			}

			int currently_selected = currentSelected();

			// find the hovered stream by the pixel color under the mouse
			if (mouseX >= xpos && mouseX <= xpos + gwidth && mouseY >= ypos
					- gheight && mouseY <= ypos + gheight) {

				// get reads the drawn frame, so this must run after the graph is drawn. If several
				// streams share a color, the last index wins.
				int color_at = get(mouseX, mouseY);

				if (color_at == STREAM_HIGHLIGHT_OUTLINE_COLOR) {
					return;
				}

				if (color_at == BACKGROUND_COLOR
						|| color_at == ALTERNATE_BACKGROUND_COLOR) {
					current_hover = -1;
				}
				for (int i = 0; i < colors.length; i++) {
					if (color_at == colors[i]
							|| (i == currently_selected && color_at == SELECTED_STREAM_COLOR)) {
						current_hover = i;
					}
				}
			}

		}

		public String mouseToTimeStr() {
			return minutesToStr(mouseToMin());
		}

		/**
		 * Uses mouseX measured from the window's left edge; every graph here starts at x 0. mouseX
		 * 326 on the 653-pixel graph gives about 718 minutes, which is 11:58 a.m.
		 */
		public int mouseToMin() {
			return (int) map(mouseX, 0, gwidth, 0, MINUTES_IN_A_DAY);
		}

		public void update() {
			updateColors();
			updateInterpolators();
		}

		/**
		 * Gives the index of the selected activity among the comparables, matched by row index. It
		 * returns -1 for other types or when nothing is selected.
		 */
		public int currentSelected() {

			if (comparable_type == "Activity") {
				if (proc.activity == null) {
					return -1;
				}
				for (int i = 0; i < comparables.length; i++) {
					if (fetchIndex(comparables[i]) == proc.activity.index) {
						return i;

					}

				}
			}
			return -1;
		}

		/**
		 * Each column starts at g0 and adds the truncated heights in turn, so the last row is the
		 * top of the whole stack.
		 */
		public void setGValues() {
			for (int i = 0; i < g[0].length; i++) {
				g[0][i] = g0(i);
				for (int j = 0; j < comparables.length; j++) {
					g[j + 1][i] = g[j][i] + (int) (daily_values[i][j].value);
				}
			}
		}

		/**
		 * Draws the streams that are neither selected nor hovered first, then the selected one in
		 * its highlight color, and the outlined hovered one last. The highlights therefore sit on
		 * top.
		 */
		public void drawGValues() {

			int selected = currentSelected();

			noStroke();

			for (int i = 0; i < comparables.length; i++) {
				if (current_hover != i && selected != i) {
					drawShape(i);
				}
			}

			if (selected != -1 && selected != current_hover) {
				beginShape();
				noStroke();
				fill(colors[selected]);
				fill(SELECTED_STREAM_COLOR);
				drawVerticesRTL(selected);
				drawVerticesLTR(selected);
				endShape();
			}

			if (current_hover != -1) {
				beginShape();
				strokeWeight(2);
				stroke(STREAM_HIGHLIGHT_OUTLINE_COLOR);

				if (selected == current_hover) {
					fill(SELECTED_STREAM_COLOR);
				} else {
					fill(colors[current_hover]);
				}
				drawVerticesRTL(current_hover);
				drawVerticesLTR(current_hover);
				endShape();
			}

		}

		public void draw() {
			setGValues();
			drawGValues();
		}

		/**
		 * For activities, the title is Everything when nothing is selected. It is the parent's
		 * name when the selection is one of the streams, and the selection's own name when its
		 * children are shown. A binding adds a suffix such as " (Women only)".
		 */
		public String title() {
			String title = "";
			if (isActivity()) {
				if (proc.activity == null) {
					title = tr.get("Everything");
				} else if (contains(proc.activity)) {
					if (proc.activity.parent != null) {
						title = proc.activity.parent.name();
					} else {
						title = tr.get("Everything");
					}
				} else {
					title = proc.activity.name();
				}
			}

			if (isGender()) {
				title = tr.get("by gender");
			}

			if (isEconomic()) {
				title = tr.get("by economic status");
			}

			if (binding_gender != null
					&& binding_economic_status != null) {
				title += " (" + binding_economic_status.name() + " + "
						+ binding_gender.as_noun() + " " + tr.get("only") + ")";
			} else if (binding_gender != null) {
				title += " (" + binding_gender.as_noun() + " " + tr.get("only")
						+ ")";
			} else if (binding_economic_status != null) {
				title += " (" + binding_economic_status.name() + " "
						+ tr.get("only") + ")";
			}

			return title;
		}

		public String signageText() {
			String title = "";
			if (isActivity()) {
				if (proc.activity.activities.size() > 0) {
					title = proc.activity.name_e;
				} else {
					title = proc.activity.parent.name_e;
				}
			} else if (isGender()) {
				title = proc.activity.name_e + " by gender";
			} else if (isEconomic()) {
				title = proc.activity.name_e + " by economic status";
			}
			return title;
		}

		/**
		 * Draws one stream as a closed outline in its own color, with no stroke.
		 */
		public void drawShape(int shape_index) {

			fill(colors[shape_index]);

			beginShape();
			stroke(colors[shape_index]);
			noStroke();
			fill(colors[shape_index]);
			drawVerticesRTL(shape_index);
			drawVerticesLTR(shape_index);
			endShape();
			stroke(244, 5, 133);
		}

		/**
		 * Draws the stream in separate pieces, one for each run of quarter-hours where its
		 * thickness is non-zero. Each piece is extended by one slot on either side so it tapers to
		 * zero.
		 */
		public void drawBidirectionalVertices(int shape_index, int x1, int x2) {
			int last_time_index;
			for (int i = 0; i < daily_values.length; i = last_time_index + 1) {

				int start_time_index = i;

				while (start_time_index < daily_values.length
						&& (g[shape_index + 1][start_time_index] == g[shape_index][start_time_index])) {
					start_time_index++;
				}

				if (start_time_index > 0) {
					start_time_index--;
				}

				last_time_index = start_time_index + 1;

				while (last_time_index < daily_values.length
						&& g[shape_index + 1][last_time_index] != g[shape_index][last_time_index]) {
					last_time_index++;
				}

				if (last_time_index >= daily_values.length) {
					last_time_index = daily_values.length - 1;
				}

				beginShape();
				drawVertices(shape_index + 1, start_time_index, last_time_index);

				drawVertices(shape_index, last_time_index, start_time_index);

				endShape();

			}

		}

		/**
		 * Walks from start to last in either direction; a reversed range is swapped and iterated
		 * backward. The final vertex is doubled so the curve reaches it.
		 */
		public void drawVertices(int line_index, int start_time_index,
				int last_time_index) {
			boolean ascending = true;
			if (last_time_index < start_time_index) {
				int tmp = last_time_index;
				last_time_index = start_time_index;
				start_time_index = tmp;
				ascending = false;
			}

			for (int i = start_time_index; i <= last_time_index; i++) {

				int index = i;
				if (ascending == false) {
					index = (last_time_index - (i - start_time_index));
				}

				int x = PApplet.parseInt(map(index, 0, daily_values.length - 1, xpos,
						xpos + gwidth));
				int y = ypos - g[line_index][index];

				curveVertex(x, y);

				if (i == last_time_index) {
					curveVertex(x, y);
				}

			}
		}

		/**
		 * A shape traces its lower edge from right to left, then its upper edge from left to
		 * right, which closes the outline.
		 */
		public void drawVerticesLTR(int shape_index) {
			drawVertices(shape_index + 1, true);
		}

		public void drawVerticesRTL(int shape_index) {
			drawVertices(shape_index, false);
		}

		public void drawVertices(int shape_index, boolean ltr) {

			for (int i = 0; i < daily_values.length; i++) {
				int index = i;
				if (ltr == false) {
					index = daily_values.length - i - 1;
				}

				int x = PApplet.parseInt(map(index, 0, daily_values.length - 1, xpos,
						xpos + gwidth));
				int y = ypos - g[shape_index][index];

				// The upper edge is raised one pixel where it is non-zero, so neighbouring streams
				// overlap without a gap.
				if (ltr == true && g[shape_index][index] != 0) {
					y -= 1;
				}

				curveVertex(x, y);
				// curve endpoints need a doubled vertex
				if (index == 0 || index == daily_values.length - 1) {
					curveVertex(x, y);
				}
			}
		}

		/**
		 * Fills the per-day tables for all three day types, with and without bindings, so maxima
		 * across days are available. That takes 3 × 96 × n × 2 rate calls plus the man-hours. It
		 * then targets the heights for the current day type, scaled so the chosen maximum maps to
		 * gheight; 1,000,000 against a maximum of 4,000,000 on a 180-pixel graph targets 45
		 * pixels.
		 */
		public void refreshDailyValues() {

			update();

			Calendar moment = Calendar.getInstance(TimeZone
					.getTimeZone("Asia/Tokyo"));

			for (int i = 0; i < comparables.length; i++) {

				man_hours[i] = fetchManHours(comparables[i]);
			}

			for (int i = 0; i < days.length; i++) {

				moment.set(Calendar.DAY_OF_WEEK, day_calendar_setters[i]);

				for (int j = 0; j < 24; j++) {
					moment.set(Calendar.HOUR_OF_DAY, j);
					for (int k = 0; k < 60; k += 15) {
						moment.set(Calendar.MINUTE, k);
						int time_index = j * 4 + (k / 15);
						for (int l = 0; l < comparables.length; l++) {
							daily_values_unadjusted[days[i].index][time_index][l] = fetchRate(
									moment, comparables[l]);
							daily_values_unbound[days[i].index][time_index][l] = fetchRate(
									moment, comparables[l], true);
						}
					}
				}
			}

			setMaxMinUnadjusted();
			setMaxMinUnbound();

			for (int i = 0; i < 24; i++) {
				moment.set(Calendar.HOUR_OF_DAY, i);
				for (int j = 0; j < 60; j += 15) {
					moment.set(Calendar.MINUTE, j);
					int time_index = i * 4 + (j / 15);
					for (int k = 0; k < comparables.length; k++) {

						float this_day_unadjusted_value = daily_values_unadjusted[dayIndex(proc.moment)][time_index][k];

						float new_activity_value = map(
								this_day_unadjusted_value, minimum_value,
								maxMinForScale(), 0, gheight);
						daily_values[time_index][k].target(new_activity_value);
					}
				}
			}

			setMaxMin();
		}

		/**
		 * Four cases from two flags: bindings ignored or applied, crossed with the peak over all
		 * day types or the current one.
		 */
		public float maxMinForScale() {
			if (USE_RELATIVE_MAX) {
				if (MAX_ACROSS_DAYS) {
					return maximum_value_unbound_across_days;
				} else {
					return maximum_value_unbound[dayIndex(proc.moment)];
				}
			}
			if (MAX_ACROSS_DAYS) {
				return maximum_value_unadjusted_across_days;
			} else {
				return maximum_value_unadjusted[dayIndex(proc.moment)];
			}
		}

		public String fetchName(Object object) {
			if (comparable_type.equals("UsualEconomicStatus")) {
				UsualEconomicStatus ues = (UsualEconomicStatus) object;
				return ues.name_e;
			} else if (comparable_type.equals("Gender")) {
				Gender gender = (Gender) object;
				return gender.name_e;
			} else if (comparable_type.equals("Activity")) {
				Activity activity = (Activity) object;
				return activity.name_e;
			}
			return "???";
		}

		/**
		 * Reads the cached table that respects the bindings, at the moment's quarter-hour, but
		 * always on the day type of proc.moment.
		 */
		public float fetchRate(Calendar moment, int activity_index) {
			int time_index = moment.get(Calendar.HOUR_OF_DAY) * 4 + moment.get(Calendar.MINUTE) / 15;
			return daily_values_unadjusted[dayIndex(proc.moment)][time_index][activity_index];
		}

		// unbound ignores the gender and economic status bindings
		public float fetchRate(Calendar moment, Object object, boolean unbound) {
			// For gender and status streams, both tables receive the bound values. Only activity
			// streams honour the unbound flag.
			if (comparable_type.equals("UsualEconomicStatus")) {
				UsualEconomicStatus ues = (UsualEconomicStatus) object;
				return proc.calculateRate(moment, ues, binding_gender)[1];
			} else if (comparable_type.equals("Gender")) {
				Gender gender = (Gender) object;
				return proc.calculateRate(moment, binding_economic_status,
						gender)[1];
			} else if (comparable_type.equals("Activity")) {
				Activity activity = (Activity) object;

				DataProcessor internal_proc = new DataProcessor(activity,
						moment);
				if (unbound) {
					return internal_proc.calculateRate()[1];
				}
				return internal_proc.calculateRate(binding_economic_status,
						binding_gender)[1];
			} else {
				return 0;
			}

		}

		/**
		 * Gender and status streams report the selected activity's figure for each group; activity
		 * streams report each activity's own figure. Both apply the bindings.
		 */
		public int fetchManHours(Object object) {
			if (proc.activity != null
					&& comparable_type.equals("UsualEconomicStatus")) {
				return proc.activity.manHours(
						(UsualEconomicStatus) object, binding_gender);
			} else if (proc.activity != null
					&& comparable_type.equals("Gender")) {
				return proc.activity.manHours(
						binding_economic_status, (Gender) object);
			} else if (comparable_type.equals("Activity")) {
				Activity activity = (Activity) object;
				return activity.manHours(binding_economic_status,
						binding_gender);
			} else {
				return 0;
			}
		}

		public float fetchRate(Calendar calendar, Object object) {
			return fetchRate(calendar, object, false);
		}

		public String getName(Object object) {
			return getName(object, false);
		}

		/**
		 * English names are the keys for color lookups, while translated names are the ones shown.
		 */
		public String getName(Object object, boolean return_english) {
			if (comparable_type.equals("UsualEconomicStatus")) {
				UsualEconomicStatus ues = (UsualEconomicStatus) object;
				if (return_english) {
					return ues.name_e;
				} else {
					return tr.get(ues.name_e);
				}
			} else if (comparable_type.equals("Gender")) {
				Gender gender = (Gender) object;
				if (return_english) {
					return gender.name_e;
				} else {
					return tr.get(gender.name_e);
				}
			} else if (comparable_type.equals("Activity")) {
				Activity activity = (Activity) object;
				if (return_english) {
					return activity.name_e;
				} else {
					return tr.get(activity.name_e);
				}
			} else {
				return null;
			}
		}

		/**
		 * Only activity streams can have children, so any other type returns false without
		 * casting.
		 */
		public boolean hasChildren(Object activity) {

			if (!isActivity()) {
				return false;
			}

			if (((Activity) activity).activities.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		public int fetchIndex(Object val) {
			if (comparable_type.equals("UsualEconomicStatus")) {
				UsualEconomicStatus ues = (UsualEconomicStatus) val;
				return ues.index;
			} else if (comparable_type.equals("Gender")) {
				Gender gender = (Gender) val;
				return gender.index;
			} else if (comparable_type.equals("Activity")) {
				Activity activity = (Activity) val;
				return activity.index;
			}
			return -1;
		}

		public void updateInterpolators() {
			for (int i = 0; i < daily_values.length; i++) {
				for (int j = 0; j < comparables.length; j++) {
					daily_values[i][j].update();
				}
			}
		}

		/**
		 * Compares by identity, which works because every Activity is created once and shared.
		 */
		public boolean contains(Activity val) {
			for (int i = 0; i < comparables.length; i++) {
				if (comparables[i] == val) {
					return true;
				}
			}
			return false;
		}

		public boolean isActivity() {
			return comparable_type.equals("Activity");
		}

		public boolean isGender() {
			return comparable_type.equals("Gender");
		}

		public boolean isEconomic() {
			return comparable_type.equals("UsualEconomicStatus");
		}
	}

	int NORMAL_FORM = 0;
	int VERB_FORM_POSITIVE_ENGLISH = 1;
	int VERB_FORM_NEGATIVE_ENGLISH = 2;

	/**
	 * Maps an English activity name to its positive and negative verb phrases read from
	 * verb_forms.tsv. A row whose form columns are empty gets "are X" and "is X" as its forms.
	 */
	class Synonymer {

		HashMap phrase_forms = new HashMap();

		Synonymer() {

			String[] verb_forms = loadStrings("verb_forms.tsv");

			for (int i = 0; i < verb_forms.length; i++) {
				String[] word_forms = split_on.split(verb_forms[i]);
				// Pattern.split drops trailing empty fields, so a line holding only the first
				// column has length 1 and is skipped, and one with an empty negative form has
				// length 2 and gets it back.
				if (word_forms.length > 1 && word_forms[0].length() > 0) {
					if (word_forms.length == 2) {
						word_forms = append(word_forms, "");
					}
					// fallbacks for missing forms
					if (word_forms[VERB_FORM_POSITIVE_ENGLISH].length() == 0) {
						word_forms[VERB_FORM_POSITIVE_ENGLISH] = "are "
								+ word_forms[NORMAL_FORM];
					}
					if (word_forms[VERB_FORM_NEGATIVE_ENGLISH].length() == 0) {
						word_forms[VERB_FORM_NEGATIVE_ENGLISH] = "is "
								+ word_forms[NORMAL_FORM];
					}
					String[] forms = new String[] { word_forms[NORMAL_FORM],
							word_forms[VERB_FORM_POSITIVE_ENGLISH],
							word_forms[VERB_FORM_NEGATIVE_ENGLISH] };
					phrase_forms.put(word_forms[NORMAL_FORM], forms);
				}
			}

		}

		/**
		 * Forms are looked up by the exact English name. An unknown name comes back as it is.
		 */
		public String positiveVerbForm(String word) {
			String[] forms = (String[]) phrase_forms.get(word);

			if (forms == null) {
				return word;
			}

			return forms[VERB_FORM_POSITIVE_ENGLISH];
		}

		public String negativeVerbForm(String word) {
			String[] forms = (String[]) phrase_forms.get(word);
			if (forms == null || forms[VERB_FORM_NEGATIVE_ENGLISH] == null) {
				return word;
			}
			return forms[VERB_FORM_NEGATIVE_ENGLISH];
		}
	}

	/**
	 * An English-to-Japanese dictionary loaded from a two-column TSV and extended with names from
	 * the data tables. get returns its input untouched in English mode or when no entry exists.
	 */
	class Translator {

		HashMap dictionary = new HashMap();
		int language;
		Pattern splitter = Pattern.compile("\t");

		Translator(int _language, String filepath) {
			language = _language;
			String[] file_rows = loadStrings(filepath);
			for (int i = 0; i < file_rows.length; i++) {
				String[] columns = splitter.split(file_rows[i]);
				// Rows with an empty first column are skipped; Pattern.split on an empty line
				// gives one empty field.
				if (!columns[0].equals("")) {
					dictionary.put(columns[0], columns[1]);

				}
			}
		}

		public String get(String original) {
			if (language == ENGLISH) {
				return original;
			}

			String found = (String) dictionary.get(original);

			if (found == null) {
				return original;
			}
			return found;
		}

		/**
		 * Translates first, then fills in %0, so a translation must keep the placeholder.
		 * replaceFirst reads $ and backslash in the argument as replacement syntax. tr.get("%0
		 * people", "1,234") gives "1,234 people".
		 */
		public String get(String original, String arg_0) {
			return get(original).replaceFirst("%0", arg_0);
		}

		public String get(String original, String arg_0, String arg_1) {
			return get(original, arg_0).replaceFirst("%1", arg_1);
		}

		public String get(String original, String arg_0, String arg_1,
				String arg_2) {
			return get(original, arg_0, arg_1).replaceFirst("%2", arg_2);
		}

		public String get(String original, String arg_0, String arg_1,
				String arg_2, String arg_3) {
			return get(original, arg_0, arg_1, arg_2).replaceFirst("%3", arg_3);
		}

		/**
		 * Overwrites any entry from the file with the same key. loadData reads the tables after
		 * the file, so names from the data take precedence.
		 */
		public void add(String english, String translation) {
			dictionary.put(english, translation);
		}
	}

	/**
	 * A status parsed from a table header. The flags come from substrings of the English name:
	 * Working besides mainly attending school sets is_working, has_part_time_job and is_schooling,
	 * while Doing housework sets only does_housework.
	 */
	public class UsualEconomicStatus {
		String name_e;
		String name_j;
		int sample_size;
		int population_size;
		int id;
		int index;
		boolean is_working;
		boolean is_schooling;
		boolean does_housework;
		boolean has_part_time_job;

		UsualEconomicStatus(String _name_e, String _name_j,
				String _sample_size, String _population_size, int _id, int _index) {
			name_e = _name_e;
			name_j = _name_j;
			sample_size = parseInt(_sample_size.replace(",", "").replace(" ",
					""));
			// Uses the same × 10000 scale as the population sizes in loadB001Data.
			population_size = parseInt(_population_size.replace(",", "")
					.replace(" ", "")) * 10000;
			id = _id;
			index = _index;

			is_working = (name_e.indexOf("orking") > -1);
			has_part_time_job = (name_e.indexOf("besides") > -1);
			is_schooling = (name_e.indexOf("school") > -1);
			does_housework = (name_e.indexOf("housework") > -1);

		}

		public float[] rates() {
			return proc.calculateRate(this);
		}

		public float[] rates(Gender g) {
			return proc.calculateRate(this, g);
		}

		/**
		 * Returns the first trait both statuses share, checked in the order shown. Two statuses
		 * that are both without work give "don't have jobs", and the result is null when nothing
		 * matches.
		 */
		public String compareWith(UsualEconomicStatus ues) {
			if (has_part_time_job && ues.has_part_time_job == true) {
				return "have part-time jobs";
			} else if (is_working && ues.is_working) {
				return "have jobs";
			} else if (is_schooling && ues.is_schooling) {
				return "go to school";
			} else if (does_housework && ues.does_housework) {
				return "do housework";
			} else if (is_working == false && ues.is_working == false) {
				return "don't have jobs";
			}
			return null;
		}

		/**
		 * The three-way form returns a trait only when all three statuses share it, using the same
		 * order.
		 */
		public String compareWith(UsualEconomicStatus ues,
				UsualEconomicStatus ues_last) {
			if (has_part_time_job && ues.has_part_time_job == true
					&& ues_last.has_part_time_job == true) {
				return "have part-time jobs";
			} else if (is_working && ues.is_working && ues_last.is_working) {
				return "have jobs";
			} else if (is_schooling && ues.is_schooling && ues_last.is_schooling) {
				return "go to school";
			} else if (does_housework && ues.does_housework
					&& ues_last.does_housework) {
				return "do housework";
			} else if (is_working == false && ues.is_working == false
					&& ues_last.is_working == false) {
				return "don't have jobs";
			}
			return null;
		}

		public String name() {
			return tr.get(name_e);
		}
	}

	// returns the gender shared by all listed economic statuses, or null
	public Gender commonSex(Object[] list, boolean not) {
		UsualEconomicStatus[] ueses_list = new UsualEconomicStatus[list.length];

		// An empty list gives null.
		if (ueses_list.length == 0) {
			return null;
		}

		for (int i = 0; i < list.length; i++) {
			ueses_list[i] = (UsualEconomicStatus) list[i];
		}

		// For not lists: if the first status has male participants and no other status has female
		// ones, male is returned. The mirror case returns female, and a first status with no
		// participants of either gender gives null.
		if (not) {
			if (ueses_list[0].rates(genders[0])[0] > 0) {
				for (int i = 1; i < ueses_list.length; i++) {
					if (ueses_list[i].rates(genders[1])[0] > 0) {
						return null;
					}
				}
				return genders[0];
			}
			if (ueses_list[0].rates(genders[1])[0] > 0) {
				for (int i = 1; i < ueses_list.length; i++) {
					if (ueses_list[i].rates(genders[0])[0] > 0) {
						return null;
					}
				}
				return genders[1];
			}
		} else if (ueses_list[0].rates(genders[0])[0] == 0) {
			for (int i = 1; i < ueses_list.length; i++) {
				if (ueses_list[i].rates(genders[1])[0] == 0) {
					return null;
				}
			}
			return genders[1];
		} else if (ueses_list[0].rates(genders[1])[0] == 0) {
			for (int i = 1; i < ueses_list.length; i++) {
				if (ueses_list[i].rates(genders[0])[0] == 0) {
					return null;
				}
			}
			return genders[0];
		}

		return null;
	}

	public static void main(String[] args) {
		// Launches the sketch by class name; Processing then calls setup once and draw on every
		// frame.
		PApplet.main(new String[] { "jstat" });
	}

}
