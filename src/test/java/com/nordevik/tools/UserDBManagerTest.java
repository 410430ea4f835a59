/*
 * Exercises UserDBManager's saved-account table: answers on an empty table, add, replace on
 * re-add, update, delete and list order. setUp runs TestGame.initSdk before taking the singleton,
 * and each test starts with an empty table, as the first test asserts. Lists are sorted with
 * HYGameUserInfo's own order, which puts the latest-added account first; the short sleeps keep add
 * times apart.
 */
package com.nordevik.tools;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.nordevik.sdk.TestGame;
import com.nordevik.utils.HYGameUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDBManagerTest {
    private UserDBManager db;

    @Before
    public void setUp() {
        TestGame.initSdk();
        db = UserDBManager.getInstance();
    }

    /**
     * Sorts in place by HYGameUserInfo's natural order and returns the same list.
     */
    private List<HYGameUserInfo> sorted(List<HYGameUserInfo> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void listsAreNullUntilAnAccountIsSavedAndSearchStandsOnIt() {
        assertTrue(db.checkTableIsEmpty());
        // An empty table gives null, not an empty list, from both list calls and the search.
        assertNull(db.getAllNormalUserInfo());
        assertNull(db.getAllUserInfo());
        assertNull(db.searchNormalUserInfoByUserName("alice"));

        db.addNormalUserInfo("alice", "p1", "0", "1", "0", "1");
        assertFalse(db.checkTableIsEmpty());
        // The database file is created under files/sjsdk/sjsdk.db.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sjsdk/sjsdk.db").exists());
        Cursor c = db.searchNormalUserInfoByUserName("alice");
        assertEquals("p1", c.getString(c.getColumnIndex("password")));
        // The tourist lookup does not find a normal account.
        assertNull(db.searchTouristUserInfoByUserName("alice"));
        HYGameUserInfo alice = db.getAllUserInfo().get(0);
        // The four flag arguments given to the add come back through isBind, isSMRZSuccess,
        // isTourist and isPhone.
        assertTrue(alice.isBind() && alice.isSMRZSuccess() && !alice.isTourist() && !alice.isPhone());
    }

    @Test
    public void addingAnAccountAgainReplacesItAndPutsItFirst() throws Exception {
        db.addNormalUserInfo("alice", "p1", "0", "1", "0", "0");
        Thread.sleep(5);
        db.addNormalUserInfo("bob", "p2", "0", "1", "0", "0");
        Thread.sleep(5);
        // Re-adding a name replaces its row (two rows, not three) with password "0" and makes it
        // the newest.
        db.addNormalUserInfo("alice", "0", "0", "1", "0", "0");
        List<HYGameUserInfo> list = sorted(db.getAllNormalUserInfo());
        assertEquals(2, list.size());
        assertEquals("alice", list.get(0).getUsername());
        assertEquals("0", list.get(0).getPassword());
        assertEquals("bob", list.get(1).getUsername());
    }

    @Test
    public void updateKeepsTheLoginTimeAndDeleteRemovesEitherKind() throws Exception {
        db.addNormalUserInfo("alice", "p1", "0", "1", "0", "0");
        Thread.sleep(5);
        db.addTouristUserInfo("guest", "p3", "1", "0", "0", "0");
        // The update changes the password and phone flag but not the add time, so guest, added
        // later, stays first.
        db.updateNormalUserInfo("alice", "0", "0", "1", "1", "1");
        List<HYGameUserInfo> all = sorted(db.getAllUserInfo());
        assertEquals("guest", all.get(0).getUsername());
        assertTrue(all.get(0).isTourist());
        assertEquals("0", all.get(1).getPassword());
        assertTrue(all.get(1).isPhone());
        // The normal list leaves the tourist out.
        assertEquals(1, db.getAllNormalUserInfo().size());

        db.deleteTouristUserInfo("guest");
        assertEquals(1, db.getAllUserInfo().size());
        db.deleteUserInfo("alice");
        // Deleting the last row brings back the null answer.
        assertNull(db.getAllUserInfo());
    }
}
