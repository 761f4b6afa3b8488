package com.valdafen.autoresponder.scheduler.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdafen.autoresponder.MyDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BirthdayFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void getBirthdayCalendarReadsBackStoredDateAndTime() {
		// As BirthdayAdd.getBirtdayString writes March 5 1990, 07:30:00
		Calendar date = BirthdayFragment.getBirthdayCalendar("3/5/1990/7/30/0", false);
		Calendar time = BirthdayFragment.getBirthdayCalendar("3/5/1990/7/30/0", true);
		assertEquals(1990, date.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
		assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, time.get(Calendar.MINUTE));
		// FacebookActivity30's zero-padded form
		assertEquals(14, BirthdayFragment.getBirthdayCalendar("03/14/1900/07/00/00", false).get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void checkBirthdayOKNeedsNumberAndMessage() {
		MyDatabase db = new MyDatabase(app);
		db.insertBirthday(0, "Ann", "3/5/1990/7/30/0", "", "Happy birthday!", 0);
		db.insertBirthday(0, "Bob", "3/5/1990/7/30/0", "5551234", "Happy birthday!", 0);
		db.close();
		assertFalse(BirthdayFragment.checkBirthdayOK(app, 1));
		assertTrue(BirthdayFragment.checkBirthdayOK(app, 2));
	}
}
