package telvoto.revival.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvoto.revival.plans.FullRecord;
import telvoto.revival.plans.NewsItem;
import telvoto.revival.plans.NotificationItem;
import telvoto.revival.plans.QuadRecord;
import telvoto.revival.plans.TrechDao;
import telvoto.revival.plans.TrechRecord;
import telvoto.revival.plans.UploadFile;
import telvoto.revival.plans.UploadJob;

/** The rules the local SQLite caches rest on, with the real SQLite. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void planCatalogueGivesDistinctProvidersSizeAmountsAndPlanCodes() {
        TrechDao.insertRecord(context, new TrechRecord("tv", "Compact", "dstv", "dstv-compact", "9000", null));
        TrechDao.insertRecord(context, new TrechRecord("tv", "Family", "dstv", "dstv-family", "4000", null));
        TrechDao.insertRecord(context, new TrechRecord("tv", "Smallie", "gotv", "gotv-smallie", "900", null));
        TrechDao.insertRecord(context, new TrechRecord("data", "1GB", "MTN", "mtn-1gb", "300", null));

        assertEquals(Arrays.asList("dstv", "gotv"), TrechDao.findServicesByName(context, "tv"));
        assertEquals(Arrays.asList("Compact - N9000", "Family - N4000"), TrechDao.findSizeAmountByService(context, "dstv"));
        assertEquals(Arrays.asList("mtn-1gb"), TrechDao.findPlansBySizeAndService(context, "1GB", "MTN"));
        assertTrue(TrechDao.findPlansBySizeAndService(context, "1GB", "GLO").isEmpty());

        TrechDao.clearTrech(context);
        assertTrue(TrechDao.findServicesByName(context, "tv").isEmpty());
    }

    @Test
    public void timelineIsUpdatedByRefAndListedNewestFirstWithItsPictures() {
        TimelineStore.insertTimeline(context, post("1/7", 1000L, "first"));
        TimelineStore.insertTimeline(context, post("2/7", 2000L, "second"));
        StatusDao.insertStatus(context, new UploadFile("2/7", "7", "https://x/a.jpg", 2000L));

        assertTrue(TimelineStore.existsInTimeline(context, "2/7"));
        TimelineStore.updateTimeline(context, post("2/7", 2000L, "edited"), "2/7");

        List<UploadJob> recent = TimelineStore.getRecentTimeline(context, 1);
        assertEquals(1, recent.size());
        assertEquals("edited", recent.get(0).userId);
        assertEquals("https://x/a.jpg", recent.get(0).getFiles().get(0).getMimeType());
        assertEquals("first", TimelineStore.getTimeline(context).get(0).userId);

        TimelineStore.deleteTimelineByRef(context, "2/7");
        assertFalse(TimelineStore.existsInTimeline(context, "2/7"));
        assertEquals(1, TimelineStore.getTimeline(context).size());
    }

    @Test
    public void notificationsAreNewestFirstAndDeletedByIdOrAll() {
        NotificationDao.insertNotification(context, new NotificationItem("a", "follow", "3", "followed you", "Ann"));
        NotificationDao.insertNotification(context, new NotificationItem("b", "chat", "4", "hello", "Ben"));

        ArrayList<NotificationItem> all = NotificationDao.loadNotifications(context);
        assertEquals("b", all.get(0).id);
        assertEquals("followed you", all.get(1).message);

        NotificationDao.deleteById(context, "b");
        assertEquals(1, NotificationDao.loadNotifications(context).size());
        NotificationDao.deleteAll(context);
        assertTrue(NotificationDao.loadNotifications(context).isEmpty());
    }

    @Test
    public void conversationHoldsBothDirectionsAndIsDeletedAsOne() {
        ChatThreadDao.insertMessage(context, new FullRecord("k1", "5", "hi", "100", "6", "text"));
        ChatThreadDao.insertMessage(context, new FullRecord("k2", "6", "hey", "200", "5", "text"));
        ChatThreadDao.insertMessage(context, new FullRecord("k3", "6", "other", "300", "9", "text"));

        ArrayList<FullRecord> thread = ChatThreadDao.loadMessages(context, "5", "6");
        assertEquals(2, thread.size());
        assertEquals("hi", thread.get(0).getService());
        assertEquals("text", thread.get(1).getAmount());
        assertTrue(ChatThreadDao.existsByToken(context, "k2"));

        ChatThreadDao.deleteConversation(context, "5", "6");
        assertTrue(ChatThreadDao.loadMessages(context, "5", "6").isEmpty());
        assertEquals(1, ChatThreadDao.loadMessages(context, "6", "9").size());
    }

    @Test
    public void postsAreReadByTagAndSearchedByAuthorAmongSearchRowsOnly() {
        PostDao.insertPost(context, news("message", "Grace", "John Paul"));
        PostDao.insertPost(context, news("search", "Faith", "John Paul"));
        PostDao.insertPost(context, news("search", "Hope", "Mary"));

        assertEquals(1, PostDao.loadPostsById(context, "message", 30).size());
        ArrayList<NewsItem> found = PostDao.searchPostsByAuthor(context, "Paul");
        assertEquals(1, found.size());
        assertEquals("Faith", found.get(0).title);
    }

    @Test
    public void usersAreFoundAndUpdatedById() {
        UserStore.insertUser(context, new QuadRecord("8", "Ann Lee", "avatar.jpg", "Hi"));
        assertTrue(UserStore.existsUser(context, "8"));
        assertFalse(UserStore.existsUser(context, "9"));

        UserStore.updateUser(context, new QuadRecord("8", "Ann Obi", "avatar.jpg", "Blessed"), "8");
        List<QuadRecord> users = UserStore.getUsersById(context, "8");
        assertEquals(1, users.size());
        assertEquals("Ann Obi", users.get(0).service);
    }

    private static UploadJob post(String ref, long time, String caption) {
        return new UploadJob("7", 1, ref, "", caption, "", time, "Ann Lee", "", "true", "0", "0", "0", null);
    }

    private static NewsItem news(String tag, String title, String author) {
        return new NewsItem(tag, title, "", author, "body", "1700000000", "", "0");
    }
}
