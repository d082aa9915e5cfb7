/*
 * One sketch is opened for the whole class, at Monday 10:00 with activity 0401, and every test
 * shares it. Tests that read or change sketch state run inside h.run on the animation thread; pure
 * helpers such as timeIndex and intToStr are called directly. Tests that change ampm, the time or
 * proc put them back, or leave state the next frame rebuilds, so later tests still find the start
 * state. The checks fix the rate arithmetic, the loader's reading of the shipped table, time and
 * day indexing, formatting, translation, synonyms and comparison sentences.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, on one running sketch with the shipped data. */
public class RulesTest {

	static Harness h;
	static Harness.Recording s;

	@BeforeClass
	public static void start() {
		h = Harness.start("activity=0401", "d=2", "m=600");
		s = h.s;
	}

	@AfterClass
	public static void stop() {
		h.stop();
	}

	/** Monday at this time. */
	static Calendar monday(int minutes) {
		// Calendar.MONDAY makes dayIndex give 0, the weekday table.
		Calendar c = s.minutesToCal(minutes);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		return c;
	}

	/** Points proc at this activity on Monday at this time, until the next frame. */
	static void at(String id, int minutes) {
		s.proc = s.new DataProcessor(s.findActivityById(id), monday(minutes));
	}

	@Test
	public void calculateRateWeighsGroupsBySampleSize() {
		h.run(() -> {
			jstat.Activity cooking = s.findActivityById("0601");
			Calendar c = monday(18 * 60);
			int k = cooking.index;
			// Indices as used here: day 0, quarter-hour 72 (18:00), economic status 3, gender 0
			// for men and 1 for women, then activity k.
			float men = s.activity_rates[0][72][3][0][k];
			float women = s.activity_rates[0][72][3][1][k];
			assertTrue(men > 0 && women > men);
			int[] sample = s.sample_sizes[3];
			int[] population = s.population_sizes[3];
			float[] rate = s.new DataProcessor(cooking, c).calculateRate(c,
					s.economic_statuses[3]);
			// The rate is the sample-weighted mean of both genders: men 10 and women 30 with
			// samples 100 and 300 give (1000 + 9000) / 400 = 25.
			assertEquals((men * sample[0] + women * sample[1]) / (sample[0] + sample[1]),
					rate[0], 1e-3);
			// The head count is that percentage of the two genders' combined population.
			assertEquals(rate[0] * (population[0] + population[1]) / 100, rate[1], 1);

			// With no activity the rate is 100 percent of everyone, so the count is the total
			// population.
			float[] everyone = s.new DataProcessor(null, c).calculateRate();
			long total = 0;
			for (int[] sizes : s.population_sizes) {
				total += sizes[0] + sizes[1];
			}
			assertEquals(100, everyone[0], 0);
			assertEquals(total, everyone[1], 10);
		});
	}

	@Test
	public void loaderReadsTheTableAsWritten() throws Exception {
		// Reads the shipped gzip resource directly, as tab-separated UTF-8 lines.
		BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				getClass().getResourceAsStream("/data/B001_0_3.csv.gz")), "UTF-8"));
		ArrayList lines = new ArrayList();
		for (String line; (line = in.readLine()) != null;) {
			lines.add(line.split("\t"));
		}
		// Row 329 holds the men's sample and population; rows 330 to 442 hold the 113 activities
		// in the sketch's order.
		String[] men = (String[]) lines.get(329);
		assertEquals(Integer.parseInt(men[13].replace(",", "")), s.sample_sizes[0][0]);
		// The table gives population in units of 10,000.
		assertEquals(Integer.parseInt(men[14].replace(",", "")) * 10000,
				s.population_sizes[0][0]);
		int none = 0;
		for (int k = 0; k < 113; k++) {
			String[] row = (String[]) lines.get(330 + k);
			jstat.Activity a = s.activities[k];
			assertEquals(row[112], a.id);
			assertEquals(row[113], a.name_e);
			// The Japanese name sits in column 9 + depth, with empty columns before it.
			assertEquals(row[9 + a.depth], a.name_j);
			for (int column = 9; column < 9 + a.depth; column++) {
				assertEquals("", row[column]);
			}
			if (a.depth == 0) {
				assertTrue(s.top_level_activities.contains(a));
			} else {
				assertEquals(a.depth - 1, a.parent.depth);
				assertTrue(a.id.startsWith(a.parent.id));
				assertTrue(a.parent.activities.contains(a));
			}
			for (int t = 0; t < 96; t++) {
				String cell = row[15 + t];
				// A "-" cell loads as 0; the table must contain at least one.
				none += cell.equals("-") ? 1 : 0;
				assertEquals(cell.equals("-") ? 0 : Float.parseFloat(cell),
						s.activity_rates[0][t][0][0][k], 0);
			}
		}
		assertTrue(none > 0);
		assertEquals(3, s.findActivityById("04010103").depth);
	}

	@Test
	public void timeAndDayIndices() {
		// Each hour has four quarter-hours: 13:40 gives 13 * 4 + 40 / 15 = 54, and 0:14 still
		// falls in quarter 0.
		assertEquals(54, s.timeIndex(13, 40));
		assertEquals(95, s.timeIndex(23, 59));
		assertEquals(0, s.timeIndex(0, 14));
		assertEquals(1, s.timeIndex(0, 15));
		assertEquals(72, s.timeIndex(monday(18 * 60 + 14)));
		// By DAY_OF_WEEK from Sunday: Saturday gives 1, Sunday 2, and weekdays 0.
		int[] day_index = { 2, 0, 0, 0, 0, 0, 1 };
		for (int day = 1; day <= 7; day++) {
			Calendar c = monday(0);
			c.set(Calendar.DAY_OF_WEEK, day);
			assertEquals(day_index[day - 1], s.dayIndex(c));
		}
	}

	@Test
	public void timesInBothForms() {
		h.run(() -> {
			// The shared sketch gets its own setting back, even when an assertion fails.
			boolean ampm = s.ampm;
			try {
				s.ampm = true;
				// minutesToStr writes "p.m." with dots, timeText writes "pm", and noon counts as
				// p.m.
				assertEquals("1:00 p.m.", s.minutesToStr(780));
				assertEquals("9:05 a.m.", s.minutesToStr(545));
				assertEquals("12:00 p.m.", s.minutesToStr(720));
				assertEquals("12:05 am", s.timeText(monday(5)));
				assertEquals("1:30 pm", s.timeText(monday(810)));
				assertEquals("12:00 pm", s.timeText(monday(720)));
				s.ampm = false;
				assertEquals("9:05", s.minutesToStr(545));
				assertEquals("13:00", s.minutesToStr(780));
				// In 24-hour form timeText pads the hour to two digits; minutesToStr does not.
				assertEquals("09:05", s.timeText(monday(545)));
				assertEquals("13:30", s.timeText(monday(810)));
			} finally {
				s.ampm = ampm;
			}
		});
	}

	@Test
	public void intToStrGroupsThousands() {
		assertEquals("1,234,567", s.intToStr(1234567));
		assertEquals("100,000", s.intToStr(100000));
		assertEquals("1,000", s.intToStr(1000));
		assertEquals("123", s.intToStr(123));
		assertEquals("0", s.intToStr(0));
	}

	@Test
	public void translatorFillsPlaceholdersAndFallsBack() {
		// A separate Translator, so add() below never changes the sketch's own.
		jstat.Translator tr = s.new Translator(s.JAPANESE, "translations.tsv");
		assertEquals("曜日: 月曜日", tr.get("Day: %0", tr.get("Monday")));
		assertEquals("全員がaで、bかcかdです",
				tr.get("and all of them are %0, and %1 or %2 or %3", "a", "b", "c", "d"));
		// A key missing from the file comes back unchanged.
		assertEquals("not in the file", tr.get("not in the file"));
		tr.add("Sleep", "眠り");
		assertEquals("眠り", tr.get("Sleep"));
		tr.language = s.ENGLISH;
		// English skips the dictionary, even for added entries, but still fills placeholders.
		assertEquals("Day: Monday", tr.get("Day: %0", "Monday"));
		assertEquals("Sleep", tr.get("Sleep"));
	}

	@Test
	public void synonymerFallsBack() {
		// loadStrings is overridden to feed these lines: an empty or missing second field gives
		// "are" plus the name, an empty or missing third field gives "is" plus the name, and a
		// line with no tab gives the bare name for both.
		jstat.Synonymer former = new jstat() {
			public String[] loadStrings(String filename) {
				return new String[] { "Nap\t\tis napping", "Run\tare running\t\tx", "Solo",
						"Walk\tare walking\t" };
			}
		}.new Synonymer();
		assertEquals("are Nap", former.positiveVerbForm("Nap"));
		assertEquals("is napping", former.negativeVerbForm("Nap"));
		assertEquals("are running", former.positiveVerbForm("Run"));
		assertEquals("is Run", former.negativeVerbForm("Run"));
		assertEquals("is Walk", former.negativeVerbForm("Walk"));
		assertEquals("Solo", former.positiveVerbForm("Solo"));
		assertEquals("Solo", former.negativeVerbForm("Solo"));
		// The sketch's own synonym file supplies the forms for Sleep.
		assertEquals("are sleeping", s.former.positiveVerbForm("Sleep"));
		assertEquals("is sleeping", s.former.negativeVerbForm("Sleep"));
	}

	@Test
	public void setCurrentTimeReportsOnlyANewQuarterHourHourOrDay() {
		h.run(() -> {
			s.setCurrentTime(2, 13, 31);
			// 13:44 is still in the quarter that starts at 13:30, so false, yet the minute is
			// stored.
			assertFalse(s.setCurrentTime(2, 13, 44));
			assertEquals(44, s.now.get(Calendar.MINUTE));
			// A new quarter, a new hour and a new day each give true.
			assertTrue(s.setCurrentTime(2, 13, 45));
			assertTrue(s.setCurrentTime(2, 14, 45));
			assertTrue(s.setCurrentTime(3, 14, 45));
			assertSame(s.now, s.proc.moment);
			// Puts Monday 10:00 back for the other tests.
			s.setCurrentTime(2, 10, 0);
		});
	}

	@Test
	public void comparisonGroupsAndTheirSentences() {
		h.run(() -> {
			jstat.UsualEconomicStatus[] st = s.economic_statuses;
			at("020201", 397);
			// At 6:37 activity 020201 has only women, whichever flag is passed.
			assertSame(s.genders[1], s.commonSex(st, false));
			assertSame(s.genders[1], s.commonSex(st, true));
			assertEquals("and all of them are female and have part-time jobs",
					s.new ComparisonGroup("only", new Object[] { st[1], st[2] }, 2).to_s());
			assertEquals("and all of them are female, and mainly working or doing housework",
					s.new ComparisonGroup("only", new Object[] { st[0], st[3] }, 2).to_s());
			at("020202", 397);
			assertSame(s.genders[0], s.commonSex(st, false));
			assertSame(s.genders[0], s.commonSex(st, true));

			at("060101", 1057);
			assertNull(s.commonSex(st, false));
			assertEquals("and they overwhelmingly are mainly working or doing housework"
					+ " or attending school", s.new ComparisonGroup("overwhelmingly",
					new Object[] { st[0], st[3], st[4] }, 3).to_s());
			assertEquals("and all of them have jobs", s.new ComparisonGroup("only",
					new Object[] { st[0], st[1], st[2] }, 3).to_s());
			// For "not" with all six statuses and 2, the subjects are st[5] then st[4].
			assertArrayEquals(new Object[] { st[5], st[4] },
					s.new ComparisonGroup("not", st, 2).subjects);
			// An unrecognised kind gives just the word itself.
			assertEquals("sometimes", s.new ComparisonGroup("sometimes", st, 1).to_s());
		});
	}

	@Test
	public void compareWithFindsASharedTrait() {
		jstat.UsualEconomicStatus[] st = s.economic_statuses;
		// 0 mainly working, 1 besides housework, 2 besides school, 3 housework, 4 school, 5 other
		assertEquals("have part-time jobs", st[1].compareWith(st[2]));
		assertEquals("have jobs", st[0].compareWith(st[1]));
		assertEquals("go to school", st[4].compareWith(st[2]));
		assertEquals("do housework", st[3].compareWith(st[1]));
		assertEquals("don't have jobs", st[4].compareWith(st[5]));
		// Two statuses with no trait in common give null.
		assertNull(st[0].compareWith(st[4]));
		// With two others, the trait must be shared by all three.
		assertEquals("have jobs", st[1].compareWith(st[2], st[0]));
		assertEquals("don't have jobs", st[3].compareWith(st[4], st[5]));
		assertNull(st[0].compareWith(st[1], st[3]));
	}
}
