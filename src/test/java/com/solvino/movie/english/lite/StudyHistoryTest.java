/*
 * Seeds two days of study time, opens the study history screen through TabRoot's link intent, and
 * checks its rows. Today gets 45 minutes from two updateStudyTime calls. A 2-hour row for the 15th
 * of last month goes straight into the study table. rows flattens each list row to its date, bold
 * marker, time text and bar width, so the tests can match whole lists with regular expressions for
 * the all-days view and for the month view with its previous and next buttons.
 */
package com.solvino.movie.english.lite;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.view.View;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The study history, opened from TabRoot's link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi") // bars are at most 360 - 120 = 240 px wide
public class StudyHistoryTest {
	static final String EMPTY = "\\d{4}-\\d\\d-\\d\\d 00:00s 0\\|"; // a day without study
	/**
	 * Dates are yyyy-MM-dd, taken from the device clock at setup.
	 */
	String today, lastMonth15;
	StudyHistoryActivity history;

	@Before
	public void seedAndOpen() {
		StartTest.reset();
		Host.setUp(Host.MEDIA, true);
		TabRoot root = Host.startTabRoot();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		today = day.format(cal.getTime());
		// Setting the day to 15 before stepping back a month keeps the date valid in every month,
		// even when today is the 31st.
		cal.set(Calendar.DAY_OF_MONTH, 15);
		cal.add(Calendar.MONTH, -1);
		lastMonth15 = day.format(cal.getTime());
		Comm.updateStudyTime("/m/a.mp4", 1800000);
		Comm.updateStudyTime("/m/a.mp4", 900000); // today 45 min
		// 7200000 ms is 2 hours, bound as parameters to the study table's path, day and time.
		Comm.db.execSQL("INSERT INTO study (path, day, time) VALUES (?, ?, ?)", new Object[] { "/m/b.mp4", lastMonth15, 7200000 });
		root.findViewById(R.id.tvGoStudyHistory).performClick();
		// The intent the link started is built into the activity, so the screen is opened exactly
		// as the link requests.
		history = (StudyHistoryActivity) Robolectric.buildActivity(StudyHistoryActivity.class, SettingsTest.next()).setup().get();
		ShadowLooper.idleMainLooper();
	}

	String text(int id) {
		return ((TextView) history.findViewById(id)).getText().toString();
	}

	/** "date time bar-width|" per row, the date followed by "*" when bold. */
	String rows() {
		ListView list = (ListView) history.findViewById(R.id.list);
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView date = (TextView) row.findViewById(R.id.tvDate);
			// subSequence(0, 10) keeps only the yyyy-MM-dd part. Bold is detected by identity with
			// Typeface.DEFAULT_BOLD.
			s += date.getText().subSequence(0, 10) + (date.getTypeface() == Typeface.DEFAULT_BOLD ? "*" : "") + " "
					+ ((TextView) row.findViewById(R.id.tvTime)).getText() + " " + row.findViewById(R.id.graph).getLayoutParams().width + "|";
		}
		return s;
	}

	@Test
	public void allDaysNewestFirstWithSpanTotalAndBars() {
		// The all-days view marks today bold. Bars scale to the largest day, 2 h at 240 px, so 45
		// min gives 45/120 × 240 = 90 px.
		assertEquals(today + "* 45:00s 90|" + lastMonth15 + " 2:00:00s 240|", rows());
		assertTrue(text(R.id.tvDateOrMonth).matches(lastMonth15 + "\\(\\w+\\) ~ " + today + "\\(\\w+\\)"));
		assertEquals("2:45:00", text(R.id.tvTotalStudyTime));
	}

	@Test
	public void monthShowsEveryDayAndStepsBetweenMonths() {
		((Spinner) history.findViewById(R.id.spinerViewType)).setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(today.substring(0, 7) + " 45:00", text(R.id.tvDateOrMonth) + " " + text(R.id.tvTotalStudyTime));
		// With the hour scale, 45 min gives 45/60 × 240 = 180 px.
		assertTrue(rows(), rows().matches("(" + EMPTY + ")*" + today + "\\* 45:00s 180\\|(" + EMPTY + ")*")); // scale: an hour at least
		// One row for each day of the current month.
		assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), rows().split("\\|").length);

		history.findViewById(R.id.btnPre).performClick();
		assertEquals(lastMonth15.substring(0, 7) + " 2:00:00", text(R.id.tvDateOrMonth) + " " + text(R.id.tvTotalStudyTime));
		// Rows run newest first. The days after the 15th come first, 13 to 16 depending on the
		// month's length, then the 15th itself, then exactly 14 earlier days.
		assertTrue(rows(), rows().matches("(" + EMPTY + "){13,16}" + lastMonth15 + " 2:00:00s 240\\|(" + EMPTY + "){14}"));

		history.findViewById(R.id.btnPre).performClick();
		// Two months back holds no study: 28 to 31 empty rows and a total of 00:00.
		assertEquals("00:00", text(R.id.tvTotalStudyTime));
		assertTrue(rows(), rows().matches("(" + EMPTY + "){28,31}"));
		history.findViewById(R.id.btnNext).performClick();
		// btnNext steps forward one month, back to last month.
		assertEquals(lastMonth15.substring(0, 7), text(R.id.tvDateOrMonth));
	}
}
