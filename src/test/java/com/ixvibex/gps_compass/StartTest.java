/*
 * Robolectric tests of the app's start. One checks that resource IDs in both R classes name the
 * same entries in the runtime resource table, using the list of resources parsed from res/ to
 * choose which fields to check. The others start NavigActivity, follow the manual dialog into the
 * manual screen, and read the manual table from the database.
 */
package com.ixvibex.gps_compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.ixvibex.gps_compass.db.DBData;
import com.ixvibex.gps_compass.navig.NavigActivity;
import com.ixvibex.gps_compass.navig.NavigView;
import com.ixvibex.gps_compass.utils.Man;
import com.ixvibex.gps_compass_basic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Every resource that res/ defines, as type/name. */
	static Set<String> defined() throws Exception {
		Set<String> names = new HashSet<>();
		// The path is relative to the working directory of the test run.
		for (File dir : new File("res").listFiles()) {
			for (File f : dir.listFiles()) {
				if (!dir.getName().equals("values")) {
					// Outside values/, the file name up to its first dot is the resource name:
					// drawable/icon.png gives drawable/icon.
					names.add(dir.getName() + "/" + f.getName().replaceFirst("\\..*", ""));
				} else if (!f.getName().equals("public.xml")) {
					// Inside values/, entries are parsed by pattern; string-array and item
					// type="id" are renamed to array and id to match the names of the R inner
					// classes.
					Matcher m = Pattern.compile("<(string-array|string|dimen|style|item type=\"id\")\\s+name=\"(\\w+)\"")
							.matcher(new String(Files.readAllBytes(f.toPath())));
					while (m.find())
						names.add(m.group(1).replaceAll("string-array", "array").replaceAll("item type=\"id\"", "id") + "/" + m.group(2));
				}
			}
		}
		return names;
	}

	@Test
	public void bothCheckedInRClassesMatchTheResourceTable() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Set<String> defined = defined();
		int checked = 0;
		for (Class<?> r : new Class<?>[] { R.class, com.ixvibex.navlib.R.class }) {
			for (Class<?> type : r.getClasses()) {
				for (Field f : type.getFields()) {
					String name = type.getSimpleName() + "/" + f.getName();
					// Fields with no entry in res/ are skipped, so only resources defined here are
					// compared.
					if (!defined.contains(name))
						continue;
					// getResourceName answers package:type/name, so both the ID and its type must
					// agree.
					assertEquals(pkg + ":" + name, res.getResourceName(f.getInt(null)));
					checked++;
				}
			}
		}
		// Keeps the test from passing when res/ is not found or the parse matches almost nothing.
		assertTrue(checked > 300);
	}

	@Test
	public void startShowsTheMainScreenAndOffersTheManual() {
		NavigActivity activity = Robolectric.buildActivity(NavigActivity.class).setup().get();

		assertNotNull(DBData.getInstance());
		assertTrue(activity.findViewById(R.id.navig) instanceof NavigView);
		assertNotNull(activity.findViewById(R.id.navig_button));
		assertNotNull(activity.findViewById(R.id.timer_button));
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
		assertEquals(6, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
		// the compass basic variant shows the ad stand-in
		assertEquals("Ad", ((AdView) activity.findViewById(R.id.adView)).getText().toString());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.see_manual), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the main looper, so it must be idled before the next
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Man.class.getName(), intent.getComponent().getClassName());

		Man man = Robolectric.buildActivity(Man.class, intent).setup().get();
		ListView pages = man.getListView();
		assertEquals(15, pages.getAdapter().getCount());
		TextView first = (TextView) pages.getAdapter().getView(0, null, pages).findViewById(R.id.man_text);
		assertEquals(activity.getString(R.string.man_bc_intro), first.getText().toString());
	}

	@Test
	public void theDatabaseHoldsTheManualOfTheCompassVariant() {
		Cursor c = DBData.getInstance().getReadableDatabase().query("manual", new String[] { "manual_text" },
				"manual_page = ?", new String[] { "1" }, null, null, null);
		assertTrue(c.moveToFirst());
		// The manual_text column holds the string resource ID, not the text itself.
		assertEquals(R.string.man_bc_intro, c.getInt(0));
		c.close();
	}
}
