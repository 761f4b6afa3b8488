/*
 * Robolectric tests for BirthdayFragment's static helpers and FacebookActivity30's import.
 * getBirthdayCalendar parses the slash-separated month/day/year/hour/minute/second text, and
 * checkBirthdayOK reads a stored birthday row. For the import, facebookTaskThread sends AsyncTask
 * work to one daemon thread, so a test can shut the executor down and wait for the activity's task
 * to finish. ShadowRequest answers the Graph batch in-process through reflection, with no network.
 */
package com.valdafen.autoresponder.scheduler.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.valdafen.autoresponder.FacebookActivity30;
import com.valdafen.autoresponder.MyDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
		// Without the time flag the hour is zeroed, while the flagged call keeps 07:30.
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
		// Row 1 has an empty number, so it fails even though it has a message.
		assertFalse(BirthdayFragment.checkBirthdayOK(app, 1));
		assertTrue(BirthdayFragment.checkBirthdayOK(app, 2));
	}

	/** Answers the Facebook import's batch with a "me" object that has no friends property. */
	@Implements(Request.class)
	public static class ShadowRequest {
		@Implementation
		protected static List<Response> executeBatchAndWait(RequestBatch batch) throws Exception {
			// Response's constructor is not public, so reflection opens it.
			Constructor<Response> c = Response.class.getDeclaredConstructor(Request.class, HttpURLConnection.class,
					String.class, GraphObject.class, boolean.class);
			c.setAccessible(true);
			// The one answer goes to the batch's first request and holds only an id, with no
			// friends.
			List<Response> answer = Collections.singletonList(c.newInstance(batch.get(0), null, "{\"id\":\"1\"}",
					GraphObject.Factory.create(new JSONObject("{\"id\":\"1\"}")), false));
			// runCallbacks is private; invoking it lets the request callbacks run as they would
			// after a real batch.
			Method run = Request.class.getDeclaredMethod("runCallbacks", RequestBatch.class, List.class);
			run.setAccessible(true);
			run.invoke(null, batch, answer);
			return answer;
		}
	}

	/** Runs FacebookActivity30 with its request task on a thread of its own, which the test can wait for. */
	private ExecutorService facebookTaskThread() {
		ExecutorService e = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			// A daemon thread cannot keep the test JVM alive if a task hangs.
			t.setDaemon(true);
			return t;
		});
		// From here on AsyncTask work runs on this executor instead of Robolectric's paused one.
		ShadowPausedAsyncTask.overrideExecutor(e);
		return e;
	}

	@Test
	public void facebookImportTaskEndsWhenTheScreenIsLeftBeforeLogin() throws Exception {
		ExecutorService task = facebookTaskThread();
		Session.setActiveSession(null);
		// No session is active, and the activity goes all the way through destroy; the task must
		// still end within five seconds of shutdown.
		Robolectric.buildActivity(FacebookActivity30.class).setup().pause().stop().destroy();
		task.shutdown();
		assertTrue(task.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	@Config(shadows = ShadowRequest.class)
	public void facebookImportWithoutFriendsClosesProgressAndScreen() throws Exception {
		ExecutorService task = facebookTaskThread();
		// The stand-in answers at once, so the task waits until onCreate has shown the progress dialog.
		CountDownLatch shown = new CountDownLatch(1);
		// The executor has one thread, so this blocking job runs first and the activity's task
		// queues behind it until the latch opens.
		task.execute(() -> {
			try {
				shown.await();
			} catch (InterruptedException e) {
			}
		});
		Session session = new Session.Builder(app).setApplicationId("1").build();
		// An open session with a token lets the activity go straight to the friends request.
		session.open(AccessToken.createFromExistingAccessToken("token", null, null, null, null), null);
		Session.setActiveSession(session);
		FacebookActivity30 a = Robolectric.buildActivity(FacebookActivity30.class).setup().get();
		shown.countDown();
		task.shutdown();
		assertTrue(task.awaitTermination(5, TimeUnit.SECONDS));
		// Idling runs the task's result handling, posted to the main looper, which dismisses the
		// progress dialog and finishes the activity.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(a.isFinishing());
	}
}
