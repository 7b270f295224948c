/*
 * Tests CloudParseController's saving and loading of per-profile game data in the CrushGameData
 * class. Each test checks the game callbacks and also reads the stored rows back with ParseQuery.
 * The cases cover a lower level that does not lower the stored maximum, a Facebook account added
 * to a record, saves queued while offline, and saves refused by the server.
 */
package com.alnevia.crush.cloud;

import static org.cocos2dx.cpp.NativeGame.await;
import static org.junit.Assert.assertEquals;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveEventuallyNetwork;

import java.util.List;
import java.util.UUID;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Through the real parse-server of server/, which keeps its rows: each test takes fresh profile ids. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own UUID-based
	 * profile.
	 */
	private final String profile = "p-" + UUID.randomUUID();

	@Before
	public void startApp() {
		NativeGame.start(null);
	}

	private List<ParseObject> records(String profileId) throws ParseException {
		// Reads rows straight from the server by fb_profileid, without going through the
		// controller.
		return ParseQuery.getQuery("CrushGameData").whereEqualTo("fb_profileid", profileId).find();
	}

	@Test
	public void savedProgressLoadsBackWithVersionAndPlatform() throws ParseException {
		// Saves level 12 and JSON data with an empty last argument; the load callback returns the
		// profile, the level and the data, in that order.
		CloudParseController.saveUserGameData(profile, 12, "{\"coins\":5}", "");
		await("callBackUserDataSaveSuccess");
		CloudParseController.getUserGameData(profile);
		assertEquals("callBackUserDataGetSuccess " + profile + " 12 {\"coins\":5}", await("callBackUserDataGetSuccess"));

		ParseObject record = records(profile).get(0);
		// The record carries values the test never passed: game version "1" and platform
		// "Android".
		assertEquals("1", record.getString("game_version"));
		assertEquals("Android", record.getString("game_platform"));
	}

	@Test
	public void lowerMaxLevelKeepsHigherPassedMissionButStoresNewData() {
		CloudParseController.saveUserGameData(profile, 30, "{\"a\":1}", "");
		await("callBackUserDataSaveSuccess");
		// Saving level 25 after 30: the loaded record keeps 30 but carries the newer data {"b":2}.
		CloudParseController.saveUserGameData(profile, 25, "{\"b\":2}", "");
		await("callBackUserDataSaveSuccess");
		CloudParseController.getUserGameData(profile);
		assertEquals("callBackUserDataGetSuccess " + profile + " 30 {\"b\":2}", await("callBackUserDataGetSuccess"));
	}

	@Test
	public void loadOfProfileWithoutRecordFails() {
		CloudParseController.getUserGameData(profile);
		assertEquals("callBackUserDataGetFail " + profile + " get no Gamedata for userid=" + profile,
				await("callBackUserDataGetFail"));
	}

	@Test
	public void facebookAccountGoesOnTheRecordOrStartsOne() throws ParseException {
		CloudParseController.saveUserGameData(profile, 3, "{}", "");
		await("callBackUserDataSaveSuccess");
		// On an existing record the account is added to that one row and pass_max_mission stays 3;
		// for a profile without a record, a new row is made.
		CloudParseController.saveUserFBAccountData(profile, "ann@fb");
		await("callBackUserDataSaveSuccess");
		List<ParseObject> existing = records(profile);
		assertEquals(1, existing.size());
		assertEquals("ann@fb", existing.get(0).getString("fb_account"));
		assertEquals(3, existing.get(0).getInt("pass_max_mission"));

		String newProfile = profile + "-new";
		CloudParseController.saveUserFBAccountData(newProfile, "bob@fb");
		await("callBackUserDataSaveSuccess");
		assertEquals("bob@fb", records(newProfile).get(0).getString("fb_account"));
	}

	@Test
	public void savesQueuedOfflineForNewProfileAllReachItsOneRecord() throws Exception {
		// While disconnected, saves go into SaveEventuallyNetwork's queue; awaitQueued waits until
		// each save is queued before the next call, so the three are queued in order.
		SaveEventuallyNetwork.setConnected(false);
		try {
			CloudParseController.saveUserGameData(profile, 4, "{\"a\":1}", "");
			awaitQueued(1);
			CloudParseController.saveUserGameData(profile, 6, "{\"b\":2}", "");
			awaitQueued(2);
			CloudParseController.saveUserFBAccountData(profile, "ann@fb");
			awaitQueued(3);
		} finally {
			SaveEventuallyNetwork.setConnected(true);
		}
		// After reconnecting, one save callback is expected for each queued save.
		for (int i = 0; i < 3; i++) {
			await("callBackUserDataSaveSuccess");
		}
		List<ParseObject> existing = records(profile);
		// All three saves reach a single record, which holds the later level 6, the later data and
		// the account.
		assertEquals(1, existing.size());
		assertEquals(6, existing.get(0).getInt("pass_max_mission"));
		assertEquals("{\"b\":2}", existing.get(0).getString("crush_game_data"));
		assertEquals("ann@fb", existing.get(0).getString("fb_account"));
	}

	private static void awaitQueued(int count) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 seconds, then asserts the exact count, so a
		// missing or extra queued save fails the test.
		for (int i = 0; i < 500 && SaveEventuallyNetwork.pendingCount() < count; i++) {
			Thread.sleep(20);
		}
		assertEquals(count, SaveEventuallyNetwork.pendingCount());
	}

	@Test
	public void savesThatTheServerRefusesReportFailure() throws ParseException {
		// The row gets an ACL with public read access only, so both kinds of save on this profile
		// are expected to report failure.
		ParseObject readOnly = new ParseObject("CrushGameData");
		readOnly.put("fb_profileid", profile);
		ParseACL acl = new ParseACL();
		acl.setPublicReadAccess(true);
		readOnly.setACL(acl);
		readOnly.save();

		CloudParseController.saveUserGameData(profile, 5, "{}", "");
		await("callBackUserDataSaveFail");
		CloudParseController.saveUserFBAccountData(profile, "ann@fb");
		await("callBackUserDataSaveFail");
	}
}
