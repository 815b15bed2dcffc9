/*
 * Builds the home screen from three feeds: a post timeline fetched over HTTP from the timeline
 * endpoint, a chat contact list kept live by a Firebase Realtime Database listener on the
 * signed-in user's Chat node, and an ad banner read once from the ads node. Network fetches run on
 * background threads and pass the JSON reply to the UI thread. There it is parsed into in-memory
 * lists and mirrored into local stores, so cached rows can be shown before the network answers.
 * The shared active flag gates timeline and banner updates; it is set in onCreateView, onResume
 * and on a status broadcast, and cleared in onPause, onStop and onDestroy. onCreateView must run
 * first, because it builds the views and adapters the other methods touch; the chat listener is
 * attached in onResume and detached in onPause, onStop and onDestroy.
 */
package telvoto.revival.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.ChatActivity;
import telvoto.revival.ContactsActivity;
import telvoto.revival.ExpandableHeightGridView;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.SearchResultsActivity;
import telvoto.revival.ShareStatusActivity;
import telvoto.revival.adapter.SearchResultsAdapter;
import telvoto.revival.adapter.StatusAdapter2;
import telvoto.revival.adapter.UserListAdapter;
import telvoto.revival.db.ChatDao;
import telvoto.revival.db.PostDao;
import telvoto.revival.db.StatusDao;
import telvoto.revival.db.TimelineStore;
import telvoto.revival.db.UserStore;
import telvoto.revival.db.VipStore;
import telvoto.revival.plans.ChatContact;
import telvoto.revival.plans.LabeledCount;
import telvoto.revival.plans.NewsItem;
import telvoto.revival.plans.PartialRecord;
import telvoto.revival.plans.QuadRecord;
import telvoto.revival.plans.UploadFile;
import telvoto.revival.plans.UploadJob;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements Serializable {
    /**
     * Query for the last 100 entries under Chat/<userId>, ordered by timestamp; kept in a field so
     * removeChatListener can detach the same listener later.
     */
    private Query chatQuery;

    /**
     * Set in listenChatMessages and reset to null once it has been removed from chatQuery.
     */
    private ValueEventListener chatListener;

    /**
     * Replaced in onCreateView, in onResume and on every chat snapshot; each instance wraps the
     * same chatMessages list.
     */
    private UserListAdapter chatAdapter;

    /**
     * Backs the grid; it starts empty, is filled from the cached vipUsers, and is replaced by the
     * server's "vip" section once a reply parses.
     */
    SearchResultsAdapter vipAdapter;

    /**
     * Child key used for the Firebase Chat and Users paths, read from the "userid" entry of the
     * "firm" preferences.
     */
    private String userId;

    /**
     * Sent to the server as the userid form field and used to build the avatar address; the value
     * "1" also stops admin ads from opening a chat.
     */
    private String currentUserId;

    ImageView avatarImage;

    TextView fullnameView;

    StatusAdapter2 statusAdapter;

    private RecyclerView statusRecycler;

    private RelativeLayout selfStatusLayout;

    /**
     * Holds the last line of the most recent timeline reply from either fetch method; a reply
     * equal to "empty" is never parsed.
     */
    String timelineJson = "";

    /**
     * While false, parsed timelines do not touch the adapter or buttons, and ad snapshots add
     * nothing to the banner.
     */
    boolean active = true;

    /**
     * Cached VIP rows loaded in onCreateView; whether it is empty decides, in parseAllSections,
     * between inserting and updating VipStore rows.
     */
    ArrayList<PartialRecord> vipUsers;

    /**
     * A single final list that every chat adapter instance wraps; it is cleared and refilled on
     * each snapshot, so the adapters see the same contents.
     */
    private final List<ChatContact> chatMessages = new ArrayList<>();

    RecyclerView chatRecycler;

    private ViewPager bannerPager;

    private BannerAdapter bannerAdapter;

    private LinearLayout dotsLayout;

    /**
     * Rebuilt on every showDots call, with one bullet per ad.
     */
    private TextView[] dots;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it lives exactly as long as
     * the view.
     */
    private BroadcastReceiver statusReceiver;

    /**
     * The number of timeline items shown when more were requested; it is sent as the "id" form
     * field of the paging request.
     */
    String offset = "0";

    /**
     * The server's total post count, taken from the "posts" field of the last parsed timeline
     * entry. It stays empty until the first reply arrives.
     */
    String postCount = "";

    /**
     * The number of ads in the last ads snapshot that produced any.
     */
    int adsCount;

    /**
     * Starts with up to 20 cached rows. A full fetch clears it and refills it; a paging fetch
     * appends to its end.
     */
    private ArrayList<UploadJob> timelineItems = new ArrayList<>();

    LinearLayout chatLayout, timelineLayout;

    ArrayList<LabeledCount> adsList;

    CardView adsCard;

    ProgressBar progressBar;

    /**
     * Visible when the server reports more posts than are shown, when the device is offline, or
     * after a failed paging request, so the user can ask again.
     */
    Button reloadButton;

    /**
     * Pages one image per entry of ads. The list is public, so the ads listener in onCreateView
     * edits it directly and then notifies the adapter.
     */
    public class BannerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public ArrayList<LabeledCount> ads;

        public BannerAdapter(ArrayList<LabeledCount> ads) {
            this.ads = ads;
        }

        @Override
        public int getCount() {
            // An empty ads list gives a pager with no pages.
            return ads.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the inflated view itself as the page key, so the page check
            // is a plain identity test.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem added for this position.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The inflater is taken from the host activity each time a page is built.
            inflater = (LayoutInflater) HomeFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(telvoto.revival.R.layout.ads_image, container, false);
            ImageView newsImage = view.findViewById(telvoto.revival.R.id.news_image);
            // The unit value is used as the image source for this page.
            Glide.with(HomeFragment.this.getActivity())
                    .load(ads.get(position).unit)
                    .into(newsImage);
            newsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click routing: a label containing "http" opens in a viewer through
                    // ACTION_VIEW. A label containing "admin" opens a chat with user "2" and a
                    // prefilled post, unless the current user is "1". Any other label does
                    // nothing.
                    if(ads.get(position).label.contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ads.get(position).label));
                        HomeFragment.this.getActivity().startActivity(intent);
                    } else if(ads.get(position).label.contains("admin") && !currentUserId.equals("1")) {
                        Intent intent = new Intent(HomeFragment.this.getActivity(), ChatActivity.class);
                        intent.putExtra("userid", "2");
                        intent.putExtra("post","How can i place ads on Church App?");
                        HomeFragment.this.getActivity().startActivity(intent);
                    }
                }
            });
            container.addView(view);
            // ViewPager also builds the page next to the current one, so page 1 is created once
            // there are two or more ads; the dots are then redrawn with the first one highlighted.
            if (position == 1)
                showDots(0);
            return view;
        }

    }

    // viewpager change listener
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            // Redraws the dots so that the selected page's bullet is the highlighted one.
            showDots(position);
        }
    };

    /**
     * Rebuilds the page indicator as one gray bullet per ad, then colors bullet i. For example,
     * with 3 ads and i = 2 it draws three gray bullets and darkens the third. i must be below the
     * ad count whenever there are ads.
     */
    private void showDots(int i) {
        dots = new TextView[bannerAdapter.ads.size()];

        // Clears the old bullets first, so repeated calls don't stack extra rows of dots.
        dotsLayout.removeAllViews();
        for (int i2 = 0; i2 < dots.length; i2++) {
            dots[i2] = new TextView(getActivity());
            dots[i2].setText(Html.fromHtml("&#8226;"));
            dots[i2].setTextSize(55);
            dots[i2].setTextColor(getResources().getColor(R.color.colorGray));
            dotsLayout.addView(dots[i2]);
        }

        // With no ads there is nothing to highlight, so index 0 is not used.
        if (dots.length > 0)
            dots[i].setTextColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Parses a full reply with three sections: timeline, vip and search. Each section has its own
     * try block, so a missing or broken section does not stop the others. Inside a section, each
     * entry has its own try, so a bad entry is skipped and the rest still load.
     */
    private void parseAllSections(final String json) {
        // A full fetch replaces the list from the start; parseTimeline, used for paging, appends
        // to it instead.
        timelineItems.clear();
        statusAdapter.statuses.clear();

        // Caps the local cache: once it holds more than 100 timeline rows, for example 101, both
        // the timeline and status tables are emptied and rebuilt from this reply.
        if (TimelineStore.getTimeline(getActivity()).size() > 100) {
            TimelineStore.clearTimeline(getActivity());

            StatusDao.deleteAll(getActivity());
        }

        // ---- Section 1: TIMELINE ----
        try {
            JSONObject object = new JSONObject(json);
            JSONArray timelineArray = object.getJSONArray("timeline");

            for (int i = 0; i < timelineArray.length(); i++) {
                try {
                    JSONObject post = timelineArray.getJSONObject(i);
                    final String user = post.getString("userid");
                    final String total = post.getString("count");
                    final String id = post.getString("ref");
                    final String url = post.getString("url");
                    final String caption = post.getString("caption");
                    final String thumbnail = post.getString("thumbnail");
                    final String time = post.getString("timestamp");
                    final String youtube = post.getString("youtube");
                    final String approved = post.getString("approved");
                    final String fullname = post.getString("fullname");
                    final String liked = post.getString("liked");
                    final String likeCount = post.getString("likes");
                    final String commentCount = post.getString("comments");
                    // Every entry overwrites postCount, so the value from the last entry is the
                    // one that remains.
                    postCount = post.getString("posts");
                    // The status field is a string that holds its own JSON array. It is parsed
                    // separately, so a malformed list leaves files empty but the post is still
                    // kept.
                    String status = post.getString("status");

                    ArrayList<UploadFile> files = new ArrayList<>();

                    try {
                        JSONArray array = new JSONArray(status);
                        for (int f = 0; f < array.length(); f++) {
                            try {
                                JSONObject data = array.getJSONObject(f);
                                final String userID = data.getString("userid");
                                final String statusTime = data.getString("time");
                                final String statusUrl = data.getString("url");

                                // The in-memory copy always gets the file, but the database insert
                                // runs only while fewer statuses are stored for this ref than
                                // count. For example, with count "2" and one stored row, one more
                                // is inserted; with two stored, nothing is added. Repeated fetches
                                // therefore do not grow the table past count.
                                files.add(new UploadFile(id, userID, statusUrl, Long.valueOf(statusTime)));

                                if (StatusDao.loadStatuses(getActivity(), id).size() < Integer.parseInt(total)) {
                                    try {
                                        StatusDao.insertStatus(getActivity(), new UploadFile(id, userID, statusUrl, Long.valueOf(statusTime)));
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // Upserts by ref. The stored row carries null files because the files live
                        // in StatusDao; only the in-memory item below keeps them.
                        if (TimelineStore.existsInTimeline(getActivity(), id))
                            TimelineStore.updateTimeline(getActivity(), new UploadJob(user, Integer.parseInt(total),
                                    id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                    youtube, approved, liked, likeCount, commentCount, null), id);
                        else
                            TimelineStore.insertTimeline(getActivity(), new UploadJob(user, Integer.parseInt(total),
                                    id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                    youtube, approved, liked, likeCount, commentCount, null));

                        timelineItems.add(new UploadJob(user, Integer.parseInt(total),
                                id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                youtube, approved, liked, likeCount, commentCount, files));
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }

            // The adapter and buttons change only when at least one post parsed and the fragment
            // is active.
            if (!timelineItems.isEmpty() && active) {
                // update
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusAdapter.notifyDataSetChanged();
                    }
                });

                // For example, if posts is "45" and the adapter shows 20 items, reload is shown;
                // if it shows 45, both reload and the spinner are hidden.
                if (Integer.parseInt(postCount) > statusAdapter.getItemCount()) {
                    reloadButton.setVisibility(View.VISIBLE);
                } else {
                    reloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }

        // Results are collected apart from the adapter, so the grid is replaced only when at least
        // one VIP entry parsed.
        ArrayList<PartialRecord> vipUsersTemp = new ArrayList<>();

        // ---- Section 2: VIP ----
        try {
            JSONObject object = new JSONObject(json);
            JSONArray vipArray = object.getJSONArray("vip");

            for (int i = 0; i < vipArray.length(); i++) {
                try {
                    JSONObject obj = vipArray.getJSONObject(i);
                    final String id = obj.getString("id");
                    final String fullname = obj.getString("fullname");
                    final String avatar = obj.getString("avatar");
                    PartialRecord vip = new PartialRecord(id, fullname, avatar);

                    vipUsersTemp.add(vip);
                    // With no cached rows at creation, each entry is inserted; otherwise the row
                    // at position i is updated, so the third entry updates index 2.
                    if (vipUsers.isEmpty())
                        VipStore.insertVip(getActivity(), vip);
                    else
                        VipStore.updateVip(getActivity(), vip, i);
                } catch (Exception e) {
                }
            }

            if (!vipUsersTemp.isEmpty()) {
                vipAdapter.updateResults(vipUsersTemp);
            }
        } catch (Exception e) {
        }

        // ---- Section 3: SEARCH ----
        try {
            // Up to 10 cached "search" posts are loaded only to choose between inserting and
            // updating below.
            ArrayList<NewsItem> searchItems = PostDao.loadPostsById(getActivity(), "search", 10);
            JSONArray searchArray = new JSONObject(json).getJSONArray("search");

            for (int i = 0; i < searchArray.length(); i++) {
                try {
                    JSONObject obj = searchArray.getJSONObject(i);
                    String title = obj.getString("title");
                    String link = obj.getString("link");
                    String author = obj.getString("author");
                    String content = obj.getString("content");
                    String time = obj.getString("time");
                    String image = obj.getString("image");
                    String size = obj.getString("size");

                    NewsItem item = new NewsItem("search", title, link, author, content, time, image, size);

                    // An empty cache inserts each item; otherwise the item updates index 20 + i,
                    // so the first entry goes to 20 and the third to 22.
                    if (searchItems.isEmpty())
                        PostDao.insertPost(getActivity(), item);
                    else
                        PostDao.updatePost(getActivity(), item, 20 + i);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The paging counterpart of parseAllSections. It reads only the timeline section and appends
     * the posts to timelineItems without clearing them, using the same cache cap, status insert
     * limit and upsert rules.
     */
    private void parseTimeline(final String json) {
        // Uses the same 100-row cap as the full parse; when a page crosses it, the cached timeline
        // and statuses are emptied before this page is stored.
        if (TimelineStore.getTimeline(getActivity()).size() > 100) {
            TimelineStore.clearTimeline(getActivity());

            StatusDao.deleteAll(getActivity());
        }

        try {
            JSONObject object = new JSONObject(json);
            JSONArray timelineArray = object.getJSONArray("timeline");
            for (int i = 0; i < timelineArray.length(); i++) {
                try {
                    JSONObject post = timelineArray.getJSONObject(i);
                    final String user = post.getString("userid");
                    final String total = post.getString("count");
                    final String id = post.getString("ref");
                    final String url = post.getString("url");
                    final String caption = post.getString("caption");
                    final String thumbnail = post.getString("thumbnail");
                    final String time = post.getString("timestamp");
                    final String youtube = post.getString("youtube");
                    final String approved = post.getString("approved");
                    final String fullname = post.getString("fullname");
                    final String liked = post.getString("liked");
                    final String likeCount = post.getString("likes");
                    final String commentCount = post.getString("comments");
                    // As in the full parse, the last entry's posts value wins and sets the new
                    // total.
                    postCount = post.getString("posts");
                    String status = post.getString("status");

                    ArrayList<UploadFile> files = new ArrayList<>();

                    try {
                        JSONArray array = new JSONArray(status);
                        for (int f = 0; f < array.length(); f++) {
                            try {
                                JSONObject data = array.getJSONObject(f);
                                final String userID = data.getString("userid");
                                final String statusTime = data.getString("time");
                                final String statusUrl = data.getString("url");

                                files.add(new UploadFile(id, userID, statusUrl, Long.valueOf(statusTime)));

                                // Same limit as the full parse: statuses are inserted only while
                                // fewer than count are stored for this ref.
                                if (StatusDao.loadStatuses(getActivity(), id).size() < Integer.parseInt(total)) {
                                    try {
                                        StatusDao.insertStatus(getActivity(), new UploadFile(id, userID, statusUrl, Long.valueOf(statusTime)));
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Upserts by ref with null files; the statuses themselves stay in StatusDao.
                    try {
                        if (TimelineStore.existsInTimeline(getActivity(), id))
                            TimelineStore.updateTimeline(getActivity(), new UploadJob(user, Integer.parseInt(total),
                                    id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                    youtube, approved, liked, likeCount, commentCount, null), id);
                        else
                            TimelineStore.insertTimeline(getActivity(), new UploadJob(user, Integer.parseInt(total),
                                    id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                    youtube, approved, liked, likeCount, commentCount, null));

                        // Appended after the items already shown, so a page fetched at offset 20
                        // lands after the first 20 posts.
                        timelineItems.add(new UploadJob(user, Integer.parseInt(total),
                                id, url, caption, thumbnail, Long.parseLong(time), fullname,
                                youtube, approved, liked, likeCount, commentCount, files));
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }

            // The UI is only touched when the page added something and the fragment is active.
            if (!timelineItems.isEmpty() && active) {
                // update
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusAdapter.notifyDataSetChanged();
                    }
                });

                // Decides again whether more pages remain, using the total count from this page.
                if (Integer.parseInt(postCount) > statusAdapter.getItemCount()) {
                    reloadButton.setVisibility(View.VISIBLE);
                } else {
                    reloadButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the full fetch on a new thread, because Android does not allow network I/O on the main
     * thread. Calls from onCreateView and from the status broadcast each start their own thread.
     */
    private void startTimelineFetch() {
        Thread retrieveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTimeline();
            }
        });
        retrieveThread.start();
    }

    /**
     * Shows cached chats at once, then attaches a listener that rebuilds the contact list from
     * every snapshot of the query. It is called from onResume, after removeChatListener has
     * detached the previous listener in onPause.
     */
    private void listenChatMessages() {
        // the listener for getting chat messages
        chatQuery =
                com.google.firebase.database.FirebaseDatabase.getInstance()
                        .getReference()
                        .child("Chat")
                        .child(userId)
                        .orderByChild("timestamp")
                        .limitToLast(100);

        // Asks the Firebase client to keep this location synced locally even when no listener is
        // attached.
        chatQuery.keepSynced(true);

        // Starts from an empty list, so contacts from the previous attachment are not shown twice.
        chatMessages.clear();

        List<ChatContact> chats = ChatDao.loadChats(getActivity());

        // load cached messages first
        if (!chats.isEmpty())
            chatAdapter.updateUsers(chats);

        chatListener = new ValueEventListener() {
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // log
                Log.d("MYTAG", "loadMessages(): " + "messegesListener failed: " + databaseError.getMessage());
            }

            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Each snapshot rebuilds the whole list and sets a fresh adapter, so removed
                // conversations disappear.
                chatMessages.clear();
                chatAdapter = new UserListAdapter(chatMessages);
                chatRecycler.setAdapter(chatAdapter);

                try {
                    for (com.google.firebase.database.DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // A child without a typing field counts as "0".
                        String typing = "0";
                        if (snapshot.hasChild("typing"))
                            typing = snapshot.child("typing").getValue().toString();

                        // The query sits at Chat/<userId>, so the snapshot key equals userId and
                        // each child's own key, the other participant, becomes the contact id.
                        String chatUserId = (dataSnapshot.getRef().getKey().equals(userId))
                                ? snapshot.getRef().getKey()
                                : dataSnapshot.getRef().getKey();

                        ChatContact contact;

                        // Name and avatar come from the local user store. An unknown user gets an
                        // empty name and the avatar value "default".
                        ArrayList<QuadRecord> usersList = UserStore.getUsersById(getActivity(), chatUserId);

                        // load the messeges one by one
                        if(!usersList.isEmpty()){
                            String service = usersList.get(0).fullname;
                            String plan = usersList.get(0).avatar;
                            contact = new ChatContact(
                                snapshot.child("message").getValue().toString(),
                                typing,
                                snapshot.child("timestamp").getValue().toString(),
                                snapshot.child("seen").getValue().toString(),
                                chatUserId,
                                service,
                                plan);

                            // Upserts the cached chat row per contact id, so the next launch shows
                            // this snapshot's last message first.
                            if (ChatDao.existsByUserId(getActivity(), chatUserId))
                                ChatDao.updateChat(getActivity(), contact, chatUserId);
                            else
                                ChatDao.insertChat(getActivity(), contact);

                            // add them to the adapter
                            chatMessages.add(contact);
                        } else {
                            // Same contact as above, but with placeholder display fields because
                            // the user is not cached yet.
                            contact = new ChatContact(
                                    snapshot.child("message").getValue().toString(),
                                    typing,
                                    snapshot.child("timestamp").getValue().toString(),
                                    snapshot.child("seen").getValue().toString(),
                                    chatUserId,
                                    "",
                                    "default");

                            if (ChatDao.existsByUserId(getActivity(), chatUserId))
                                ChatDao.updateChat(getActivity(), contact, chatUserId);
                            else
                                ChatDao.insertChat(getActivity(), contact);

                            // add them to the adapter
                            chatMessages.add(contact);
                        }
                    }
                } catch (Exception e) {
                    // log
                    Log.d("MYTAG", "loadMessages(): " + "messegesListener exception: " + e.getMessage());
                }

                // Contacts gathered before any exception are still pushed to the adapter.
                chatAdapter.updateUsers(chatMessages);
            }
        };

        // The listener stays attached until removeChatListener runs.
        chatQuery.addValueEventListener(chatListener);
    }

    /**
     * Requests the next timeline page from the background thread started by loadMoreTimeline and
     * parses it with parseTimeline. On failure, the spinner is hidden and reload is shown again.
     */
    private void fetchMoreTimeline(final String input) {
        try {
            // Construct data
            String data =
                    URLEncoder.encode("userid", "UTF-8")
                            + "="
                            + URLEncoder.encode(currentUserId, "UTF-8");
            // The offset is sent as the id field. With currentUserId "7" and input "20", the body
            // starts "userid=7&id=20", followed by the key field.
            data +=
                    "&"
                            + URLEncoder.encode("id", "UTF-8")
                            + "="
                            + URLEncoder.encode(input, "UTF-8");
            data +=
                    "&"
                            + URLEncoder.encode("key", "UTF-8")
                            + "="
                            + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            // Send data
            URL url = new URL(getActivity().getResources().getString(R.string.url) + "/timeline.php");
            // Enabling output on the connection from an http URL makes it send the form body as a
            // POST request.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            // The body is flushed before the response stream is opened, so the server receives the
            // whole form.
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // Only the last line is kept: a two-line reply leaves just the second line in
            // timelineJson.
            while ((line = rd.readLine()) != null) {
                timelineJson = line.toString();
            }

            // The literal reply "empty" means there is nothing to add.
            if (!timelineJson.equals("empty")) {
                // Parsing updates adapters and views, so it is handed to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        parseTimeline(timelineJson.toString());
                    }
                });
            }

            // close
            wr.close();
            rd.close();
        } catch (Exception e) {
            // A failed page hides the spinner and shows reload again, on the UI thread, so the
            // user can retry.
            reloadButton.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Detaches the chat listener. Exceptions are logged and swallowed, so the repeated calls from
     * onPause, onStop and onDestroy do not propagate an error.
     */
    private void removeChatListener() {
        try {
            chatQuery.removeEventListener(chatListener);
            chatListener = null;
        } catch (Exception e) {
            Log.d("MYTAG", "exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requests the first timeline page together with the vip and search sections, and parses it
     * with parseAllSections. Unlike the paging request, it sends no id and leaves the UI unchanged
     * when it fails.
     */
    private void fetchTimeline() {
        try {
            // Construct data
            String data =
                    URLEncoder.encode("userid", "UTF-8")
                            + "="
                            + URLEncoder.encode(currentUserId, "UTF-8");
            data +=
                    "&"
                            + URLEncoder.encode("key", "UTF-8")
                            + "="
                            + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            // Send data
            URL url = new URL(getActivity().getResources().getString(R.string.url) + "/timeline.php");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                timelineJson = line.toString();
            }

            // An "empty" reply leaves the cached timeline on screen.
            if (!timelineJson.equals("empty")) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        parseAllSections(timelineJson.toString());
                    }
                });
            }

            // close
            wr.close();
            rd.close();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps adsList itself, so the adapter and the field start out sharing one list. Turning off
     * save-from-parent stops the pager's state from being saved or restored with its parent's
     * hierarchy.
     */
    private void setupBanner() {
        bannerAdapter = new BannerAdapter(adsList);
        bannerPager.setSaveFromParentEnabled(false);
        bannerPager.setAdapter(bannerAdapter);
        // Keeps the dots following page changes.
        bannerPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Marks the user online, recreates the chat adapter and attaches a new chat listener; this
     * balances the removal done in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        userId = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");

        // ServerValue.TIMESTAMP is resolved to the server's time when the write is applied.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("Users").child(userId)
                .child("online")
                .setValue(com.google.firebase.database.ServerValue.TIMESTAMP);

        // create adapter and setup recycler view
        chatAdapter = new UserListAdapter(chatMessages);

        // set adapter to recyclerview
        chatRecycler.setAdapter(chatAdapter);

        // Updates are allowed again after a pause.
        active = true;

        // do the listener stuff
        listenChatMessages();
    }

    /**
     * Blocks UI updates and detaches the chat listener while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        active = false;

        removeChatListener();
    }

    /**
     * Returns false when there is no active network at all, as well as when the active network is
     * not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void loadMoreTimeline() {
        // Requests more posts only while the server total is above the number loaded. For example,
        // with posts "45" and 20 items, offset becomes "20"; with 45 items, reload and the spinner
        // are hidden.
        if (Integer.parseInt(postCount) > timelineItems.size()) {
            if(isNetworkAvailable()) {
                progressBar.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                // Captured before the thread starts, so the request uses the count at the moment
                // of the tap.
                offset = String.valueOf(timelineItems.size());

                Thread retrieveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMoreTimeline(offset);
                    }
                });

                retrieveThread.start();
            }else {
                // When offline, reload stays visible so the user can try again later.
                progressBar.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        } else {
            reloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the main menu and wires its search box: a submitted query opens SearchResultsActivity
     * with the text in the "username" extra.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(telvoto.revival.R.menu.main_menu, menu);
        MenuItem searchItem = menu.findItem(telvoto.revival.R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query != null && query != null) {
                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                    intent.putExtra("username", query);

                    getActivity().startActivity(intent);
                }
                // Returning true tells SearchView the submit was handled, so its default action is
                // not run.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone triggers nothing; only a submit starts a search.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the views and adapters, fills them from local caches, registers the status receiver,
     * then starts the network loads for the timeline and ads. The order matters: the adapters and
     * the list fields must exist before any fetch or listener can report back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(telvoto.revival.R.layout.fragment_chat, container, false);

        setHasOptionsMenu(true);

        userId = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");

        // Cached VIP rows are shown at once and also decide between inserting and updating in
        // parseAllSections.
        vipUsers = VipStore.getVipUsers(getActivity(), 12);

        // Starts empty; it is filled from the cache further down and from the server later.
        vipAdapter = new SearchResultsAdapter(getActivity(), new ArrayList<PartialRecord>());
        //initializes grid view
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) v.findViewById(telvoto.revival.R.id.gridview);

        gridView.setAdapter(vipAdapter);
        // Expanded mode lets the grid take its full height inside the scrolling layout.
        gridView.setExpanded(true);

        chatLayout = (LinearLayout) v.findViewById(telvoto.revival.R.id.chatcontent);
        timelineLayout = (LinearLayout) v.findViewById(telvoto.revival.R.id.timelinecontent);
        progressBar = v.findViewById(telvoto.revival.R.id.progress);
        reloadButton = v.findViewById(telvoto.revival.R.id.reload);
        adsCard = v.findViewById(telvoto.revival.R.id.cardView);

        // Must exist before setupBanner wraps it in the adapter.
        adsList = new ArrayList<>();

        active = true;

        // handling dots on viewpager banners
        dotsLayout = (LinearLayout) v.findViewById(R.id.layoutDots);

        // banner pager
        bannerPager = (ViewPager) v.findViewById(telvoto.revival.R.id.view_pager_banner);
        // setupBanner must run before showDots, which reads bannerAdapter.ads; with no ads yet,
        // the dots row stays empty.
        setupBanner();
        // adding dots and adapter to viewpager
        bannerPager.setAdapter(bannerAdapter);
        showDots(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);

        // With reverse layout and stack-from-end, the chat list fills from the bottom edge upward.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        chatRecycler =
                (RecyclerView) v.findViewById(R.id.chat_recycler);

        // Fixed size lets RecyclerView skip relayout of the list's own bounds when items change.
        chatRecycler.setHasFixedSize(true);
        chatRecycler.setLayoutManager(layoutManager);

        // add decoration
        DividerItemDecoration itemDecoration = new DividerItemDecoration(chatRecycler.getContext(),
                layoutManager.getOrientation());

        chatRecycler.addItemDecoration(itemDecoration);

        // create adapter and setup recycler view
        chatAdapter = new UserListAdapter(chatMessages);

        // set adapter to recyclerview
        chatRecycler.setAdapter(chatAdapter);

        CircleImageView userImage = (CircleImageView) v.findViewById(telvoto.revival.R.id.avatar_user_status);
        TextView timeOfUpdate = (TextView) v.findViewById(telvoto.revival.R.id.tv_time_status);

        selfStatusLayout = (RelativeLayout) v.findViewById(telvoto.revival.R.id.layout_self_status);
        avatarImage = (ImageView) v.findViewById(telvoto.revival.R.id.avatar);
        fullnameView = (TextView)v.findViewById(telvoto.revival.R.id.fullname);
        statusRecycler = (RecyclerView) v.findViewById(telvoto.revival.R.id.rv_recent_updates_status);

        DividerItemDecoration itemDecoration2 =
                new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        // Uses the app's divider drawable between timeline rows instead of the default.
        itemDecoration2.setDrawable(ContextCompat.getDrawable(getActivity(), telvoto.revival.R.drawable.divider));
        statusRecycler.addItemDecoration(itemDecoration2);

        LinearLayoutManager statusLayout =
                new LinearLayoutManager(getContext());
        LinearLayoutManager statusLayout2 =
                new LinearLayoutManager(getContext());

        statusRecycler.setLayoutManager(statusLayout);
        // currentUserId and userId both come from the same "userid" preference.
        currentUserId = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");
        userId = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("userid", "");

        fullnameView.setText(getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE)
                .getString("fullname", ""));

        // Up to 20 cached posts are shown before the network answers.
        timelineItems = TimelineStore.getRecentTimeline(getActivity(), 20);

        statusAdapter = new StatusAdapter2(getActivity(), timelineItems);

        statusRecycler.setAdapter(statusAdapter);

        statusAdapter.notifyDataSetChanged();

        FloatingActionButton fab = (FloatingActionButton) v.findViewById(telvoto.revival.R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ShareStatusActivity.class);

                getActivity().startActivity(intent);
            }
        });

        FloatingActionButton fab2 = (FloatingActionButton) v.findViewById(R.id.fab2);

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);

                getActivity().startActivity(intent);
            }
        });

        // Fills the grid from the cache only when it holds rows.
        if (!vipUsers.isEmpty()) {
            vipAdapter.updateResults(vipUsers);
        }

        // Tapping your own status row opens the same share screen as the first button.
        selfStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareStatusActivity.class);

                getActivity().startActivity(intent);
            }
        });

        TextView chatsTab = (TextView) v.findViewById(R.id.chats);
        TextView timelineTab = (TextView) v.findViewById(R.id.timeline);

        // The two tabs swap colors and backgrounds and show exactly one of the chat and timeline
        // layouts.
        timelineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timelineTab.setTextColor(getResources().getColor(R.color.white));
                timelineTab.setBackgroundResource(R.drawable.left);
                chatsTab.setTextColor(getResources().getColor(R.color.colorAccent));
                chatsTab.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                chatLayout.setVisibility(View.GONE);
                timelineLayout.setVisibility(View.VISIBLE);
            }
        });

        // Mirror of the timeline tab: it shows the chat layout and hides the timeline.
        chatsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timelineTab.setTextColor(getResources().getColor(R.color.colorAccent));
                chatsTab.setTextColor(getResources().getColor(R.color.white));
                timelineTab.setBackgroundResource(0);
                chatsTab.setBackgroundResource(R.drawable.right);
                chatLayout.setVisibility(View.VISIBLE);
                timelineLayout.setVisibility(View.GONE);
            }
        });

        // The avatar address is built from currentUserId.
        Glide
                .with(getActivity())
                .load("https://church-app.example/gospel/avatar/profile" + currentUserId + ".png")
                .into(avatarImage);

        IntentFilter intentFilter = new IntentFilter();

        // Receives broadcasts with the "update" action; onReceive then filters them by their type
        // extra.
        intentFilter.addAction("update");

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String target = intent.getStringExtra("type");

                // Only broadcasts with type "status" trigger a refetch, and they mark the fragment
                // active again first; a broadcast without a type is ignored.
                if ("status".equals(target)) {
                    active = true;

                    startTimelineFetch();
                }
            }
        };

        // Registered against the activity, so onDestroyView must unregister it.
        getActivity().registerReceiver(statusReceiver, intentFilter);

        active = true;

        // The first full fetch replaces the cached timeline once its reply parses.
        startTimelineFetch();

        // Reads the ads node once; later changes are not picked up until the view is built again.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("ads")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }

                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        adsList.clear();
                        // adsList is replaced while bannerAdapter.ads keeps the old, now cleared
                        // list. From here on they are separate lists, so each ad is added to both.
                        adsList = new ArrayList<>();
                        bannerAdapter.ads.clear();

                        for (com.google.firebase.database.DataSnapshot userSnapshot : snapshot.getChildren()) {
                            if (active) {
                                // The second argument is the total child count, the same for every
                                // ad: with 3 ads, each entry gets 3.
                                adsList.add(new LabeledCount(userSnapshot.child("url").getValue().toString(),
                                        (int) snapshot.getChildrenCount(),
                                        (userSnapshot.child("thumbnail").getValue().toString())));
                                bannerAdapter.ads.add(new LabeledCount(userSnapshot.child("url").getValue().toString(),
                                        (int) snapshot.getChildrenCount(),
                                        (userSnapshot.child("thumbnail").getValue().toString())));
                            }
                        }

                        // The card stays hidden when no ads were read or the fragment went
                        // inactive.
                        if (!adsList.isEmpty() && active) {
                            adsCount = adsList.size();
                            bannerPager.getAdapter().notifyDataSetChanged();
                            // Both calls reach the same adapter object.
                            bannerAdapter.notifyDataSetChanged();
                            adsCard.setVisibility(View.VISIBLE);
                        }
                    }
                });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the next page, or hides the button when none remain.
                loadMoreTimeline();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The receivers were registered with this view (the timeline's adapter registered its
        // followers receiver while binding it), so they go with it.
        getActivity().unregisterReceiver(statusReceiver);
        statusAdapter.unregisterFollowReceiver();
    }

    /**
     * Final cleanup: it blocks late updates and detaches the chat listener if it is still
     * attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        active = false;

        removeChatListener();
    }

    /**
     * Handles three menu ids: the website, the profile of user "1" and password change. Any other
     * id changes nothing here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // actions on click menu items
        switch (item.getItemId()) {
            case telvoto.revival.R.id.action_visit:
                // Opens the website in an external viewer through ACTION_VIEW.
                Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://church-app.example"));

                getActivity().startActivity(intent3);
                break;
            case telvoto.revival.R.id.admin:
                Intent intent4 = new Intent(getActivity(), ProfileActivity.class);
                // Opens the profile of user "1", which the banner code also treats as the admin.
                intent4.putExtra("userid", "1");

                getActivity().startActivity(intent4);
                break;
            case R.id.action_password:
                Intent intent5 = new Intent(getActivity(), Change_PasswordActivity.class);

                getActivity().startActivity(intent5);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing stops UI updates and detaches the chat listener; onResume attaches a new one.
     */
    @Override
    public void onPause() {
        super.onPause();

        active = false;

        removeChatListener();
    }
}
