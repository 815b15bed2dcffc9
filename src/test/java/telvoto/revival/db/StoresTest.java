/*
 * Tests the storage classes against Robolectric's real SQLite. The plan catalogue (TrechDao) is
 * filled with tv and data plans and then queried for distinct providers, "size - Namount" labels
 * and plan codes, and a clear must empty it. Each cache helper must reopen after its stored
 * version has been changed. UserStore must return users in the order they were inserted.
 */
package telvoto.revival.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvoto.revival.plans.QuadRecord;
import telvoto.revival.plans.TrechDao;
import telvoto.revival.plans.TrechDbHelper;
import telvoto.revival.plans.TrechRecord;

/** The plan catalogue's lookups that the billing forms rest on, with the real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * The Robolectric application serves as the Context that every DAO and helper uses to open its
     * database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void planCatalogueGivesDistinctProvidersSizeAmountsAndPlanCodes() {
        TrechDao.insertRecord(context, new TrechRecord("tv", "Compact", "dstv", "dstv-compact", "9000", null));
        TrechDao.insertRecord(context, new TrechRecord("tv", "Family", "dstv", "dstv-family", "4000", null));
        TrechDao.insertRecord(context, new TrechRecord("tv", "Smallie", "gotv", "gotv-smallie", "900", null));
        TrechDao.insertRecord(context, new TrechRecord("data", "1GB", "MTN", "mtn-1gb", "300", null));

        // "dstv" has two plans but appears once. The "data" plan is left out because its type is
        // not "tv".
        assertEquals(Arrays.asList("dstv", "gotv"), TrechDao.findServicesByName(context, "tv"));
        // Each label is the plan's size, " - N", then its amount. For example, "Compact" and
        // "9000" give "Compact - N9000".
        assertEquals(Arrays.asList("Compact - N9000", "Family - N4000"), TrechDao.findSizeAmountByService(context, "dstv"));
        assertEquals(Arrays.asList("mtn-1gb"), TrechDao.findPlansBySizeAndService(context, "1GB", "MTN"));
        // A provider with no plan of that size gives an empty list, not null.
        assertTrue(TrechDao.findPlansBySizeAndService(context, "1GB", "GLO").isEmpty());

        TrechDao.clearTrech(context);
        assertTrue(TrechDao.findServicesByName(context, "tv").isEmpty());
    }

    @Test
    public void everyCacheOpensAgainAfterItsStoredVersionChanged() {
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[]{new ChatDbHelper(context), new ChatThreadDbHelper(context),
                new NotificationDbHelper(context), new PostDbHelper(context), new StatusDbHelper(context), new TimelineDbHelper(context),
                new TopicDbHelper(context), new UsersDbHelper(context), new VipDbHelper(context), new TrechDbHelper(context)}) {
            // Closing between the steps forces getWritableDatabase to reopen and compare the
            // stored version with the helper's own. SQLiteOpenHelper's default downgrade throws,
            // so each helper must handle a stored version 2 and bring the database back to version
            // 1.
            helper.getWritableDatabase().setVersion(2);
            helper.close();
            assertEquals(1, helper.getWritableDatabase().getVersion());
            helper.close();
        }
    }

    @Test
    public void knownUsersComeInTheOrderTheyWereStored() {
        // The ids run 7 then 3, and the names Cara then Abe. Sorting by id or by name would put
        // Abe first, so "Cara", "Abe" shows that the insertion order is kept.
        UserStore.insertUser(context, new QuadRecord("7", "Cara", "", ""));
        UserStore.insertUser(context, new QuadRecord("3", "Abe", "", ""));
        ArrayList<String> names = new ArrayList<>();
        for (QuadRecord user : UserStore.getUsers(context, 1000)) names.add(user.fullname);
        assertEquals(Arrays.asList("Cara", "Abe"), names);
    }
}
