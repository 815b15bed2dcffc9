/*
 * Turns each incoming Firebase data push into a local record, a system notification, or both,
 * depending on its click_action and body text. onMessageReceived copies the payload into instance
 * fields, then picks one branch: follow and wallet pushes notify at once, while story, like and
 * comment pushes start a thread that asks the server for the post and notifies from
 * fetchTimelineAndNotify. Chat pushes notify unless that sender's chat is already open, then store
 * the message in the local chat tables; pushes marked "web" are first written to Firebase Realtime
 * Database and stored locally once that write completes. The fields are replaced by each push, so
 * code that runs later reads final local copies taken at the start.
 */
package telvoto.revival.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import telvoto.revival.ChatActivity;
import telvoto.revival.MainActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.StatusActivity;
import telvoto.revival.db.ChatDao;
import telvoto.revival.db.ChatThreadDao;
import telvoto.revival.db.NotificationDao;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.ChatContact;
import telvoto.revival.plans.FullRecord;
import telvoto.revival.plans.NotificationItem;
import telvoto.revival.plans.QuadRecord;
import telvoto.revival.plans.UploadJob;
import telvoto.revival.plans.UploadFile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the pushes delivered to the app. Branches are chosen by exact string matches on the
 * payload's body and click_action, so a push whose text differs by one character falls through
 * without a notification.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Set again at the start of each push and also used by fetchTimelineAndNotify on its worker
     * thread.
     */
    NotificationManager notificationManager;
    /**
     * Chat and story values from the latest push. They are overwritten on every call, so they only
     * describe the push being handled right now.
     */
    String itemKey,fromUser,itype,messageBody,timestamp,toUser,app,newsLink;

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Must be set before any branch or worker thread calls notify.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Runs on every push for Android 8 and later. Creating a channel with an id that already
        // exists does not add a second channel, so repeating the call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Notifications";
            String Description = "Channel description";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Every builder below uses this same channel id, so all of this service's
            // notifications share these light and vibration settings.
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, importance);
            mChannel.setDescription(Description);
            mChannel.enableLights(true);
            mChannel.setLightColor(4);
            mChannel.setVibrationPattern(new long[]{0, 100, 100, 100, 100, 100});
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        // All values come from the data map, not from a notification block. Each lookup returns
        // null when its key is absent.
        String notificationTitle = remoteMessage.getData().get("title");
        String notificationBody = remoteMessage.getData().get("body");
        String clickAction = remoteMessage.getData().get("click_action");
        String from_id = remoteMessage.getData().get("from_user_id");

        // Every push except a chat message is added to the local notification list. The payload
        // must carry click_action, because it is compared here before any branch runs.
        if(!clickAction.equals("telvoto.revival.CHAT_TARGET_NOTIFICATION")) {
            // The id joins the current time in milliseconds with the sender id. With a time of
            // 5000 and a sender "u12" it is "5000u12", so two pushes from one sender only collide
            // within the same millisecond.
            NotificationItem notification = new NotificationItem(String.valueOf(System.currentTimeMillis()) + from_id, clickAction, from_id, notificationBody, notificationTitle);
            NotificationDao.insertNotification(this, notification);
        }

        try{
            // These values are only fully used by the chat branch, which checks six of them for
            // null before it stores anything.
            itype = remoteMessage.getData().get("itype");
            timestamp = remoteMessage.getData().get("timestamp");
            messageBody = notificationBody;
            itemKey = remoteMessage.getData().get("ikey");
            fromUser = from_id;
            toUser = remoteMessage.getData().get("ito");
            app = remoteMessage.getData().get("app");
        }catch(Exception e){

        }

        try{
            // Only the story and status branches use this value, as the ref sent to the server and
            // compared with the open status.
            newsLink = remoteMessage.getData().get("newslink");
        }catch(Exception e){

        }
        // The lookup threads below read this copy, as a newer push may replace the field first.
        final String newsLink = this.newsLink;

        // The body text and the click_action must both match for this branch to run. The same
        // holds for every branch below except chat, which matches on click_action alone.
        if(notificationBody.equals("Followed you...") && clickAction.equals("telvoto.revival.FOLLOW_TARGET_NOTIFICATION")){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationBody);
            builder.setSmallIcon(R.drawable.ic_person_add_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
            builder.setAutoCancel(true);
            builder.setDefaults(7);
            final Intent intent=new Intent(this, ProfileActivity.class);
            intent.putExtra("userid",from_id);
            // The request code is the digits of the sender id plus 2. For "u1234" that is 1234 + 2
            // = 1236. The sender id must contain digits that fit in an int.
            final PendingIntent pendingIntent=PendingIntent.getActivity(this,  Integer.parseInt(from_id.replaceAll("[^0-9]", "")) + 2 ,intent,PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            // Follow and wallet notifications share this fixed id, so a newer one of either kind
            // replaces the one still on screen.
            notificationManager.notify( 999999999, builder.build());

            // Screens listening for the "update" action learn that a follow arrived and can
            // refresh.
            Intent intent2 = new Intent("update");
            intent2.putExtra("type","follow");
            sendBroadcast(intent2);
        }else if(notificationBody.equals("Your wallet has been credited...") && clickAction.equals("telvoto.revival.WALLET_TARGET_NOTIFICATION")){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationBody);
            builder.setSmallIcon(R.drawable.logo2);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
            builder.setAutoCancel(true);
            builder.setDefaults(7);
            final Intent intent=new Intent(this,MainActivity.class);
            // FLAG_ONE_SHOT lets the pending intent fire a single time, so a second tap on an old
            // notification does nothing.
            final PendingIntent pendingIntent=PendingIntent.getActivity(this,888888888,intent,PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify( 999999999, builder.build());

            Intent intent2 = new Intent("update");
            intent2.putExtra("type","wallet");
            sendBroadcast(intent2);
        }else if(notificationBody.equals("Shared a story...") && clickAction.equals("telvoto.revival.TIMELINE_TARGET_NOTIFICATION")){

            // The current user's id comes from the "firm" preferences, or "1" when none is saved.
            // When the story is the user's own, only the text changes, to "Your story has been
            // posted...".
            if(!from_id.equals(this.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "1"))){

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationBody);
                builder.setSmallIcon(R.drawable.logo2);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                builder.setAutoCancel(true);
                builder.setDefaults(7);

                // The server lookup runs off the calling thread because it does blocking network
                // I/O. The notification is shown only after the post has been fetched.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchTimelineAndNotify(newsLink, from_id, builder);
                    }
                }).start();

            }else{

                // A separate builder for the user's own story. It goes through the same server
                // lookup, so tapping it opens the posted story too.
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                builder.setContentTitle(notificationTitle);
                // Replaces the incoming body so that the author sees a confirmation instead of
                // "Shared a story...".
                builder.setContentText("Your story has been posted...");
                builder.setSmallIcon(R.drawable.logo2);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                builder.setAutoCancel(true);
                builder.setDefaults(7);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchTimelineAndNotify(newsLink, from_id, builder);
                    }
                }).start();

            }

        }else if((!from_id.equals(this.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "1"))) && notificationBody.equals("Liked your story...") && clickAction.equals("telvoto.revival.TIMELINE_TARGET_NOTIFICATION")){

            // Reached only for likes from someone other than the current user, so liking one's own
            // story gives no notification.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationBody);
            builder.setSmallIcon(R.drawable.logo2);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
            builder.setAutoCancel(true);
            builder.setDefaults(7);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchTimelineAndNotify(newsLink, from_id, builder);
                }
            }).start();

        }else if((!from_id.equals(this.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "1"))) && notificationBody.equals("Liked your comment...") && clickAction.equals("telvoto.revival.TIMELINE_TARGET_NOTIFICATION")){

            // Comment likes use the same lookup as story likes. The newslink value decides which
            // post is fetched and opened.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationBody);
            builder.setSmallIcon(R.drawable.logo2);
            builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
            builder.setAutoCancel(true);
            builder.setDefaults(7);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchTimelineAndNotify(newsLink, from_id, builder);
                }
            }).start();

        }else if((!from_id.equals(this.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "1"))) && notificationBody.equals("Commented on your status...") && clickAction.equals("telvoto.revival.STATUS_TARGET_NOTIFICATION")){
            // While StatusActivity is on screen, a comment notification is raised only when it
            // belongs to a status other than the one being viewed, as matched by the "newslink" key.
            if(!StatusActivity.activityVisible){

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationBody);
                builder.setSmallIcon(R.drawable.logo2);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                builder.setAutoCancel(true);
                builder.setDefaults(7);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchTimelineAndNotify(newsLink, from_id, builder);
                    }
                }).start();

            }else if(StatusActivity.activityVisible){
                // A comment on the status now on screen raises no notification.
                // StatusActivity.statusData must be set whenever activityVisible is true, or this
                // comparison cannot run.
                if(!StatusActivity.statusData.ref.equals(newsLink)){
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                    builder.setContentTitle(notificationTitle);
                    builder.setContentText(notificationBody);
                    builder.setSmallIcon(R.drawable.logo2);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                    builder.setAutoCancel(true);
                    builder.setDefaults(7);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchTimelineAndNotify(newsLink, from_id, builder);
                        }
                    }).start();

                }
            }

        }else if(clickAction.equals("telvoto.revival.CHAT_TARGET_NOTIFICATION") && !ChatThreadDao.existsByToken(this,itemKey)){

            // The branch is reached only when ChatThreadDao reports no stored message with this
            // push's ikey, so a repeated push is neither shown nor stored a second time.
            if(!ChatActivity.activityVisible){

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationBody);
                builder.setSmallIcon(R.drawable.logo2);
                builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                builder.setAutoCancel(true);
                builder.setDefaults(7);
                // The target activity is found through the click_action string, not through a
                // class, so the manifest entry for that action decides what opens.
                final Intent intent=new Intent(clickAction);
                intent.putExtra("userid",from_id);
                // The id is the sender's digits modulo 65535. For "u1234" it is 1234, and for
                // "70000" it is 70000 % 65535 = 4465. Each sender therefore gets one notification
                // slot, and a new message replaces that sender's earlier one.
                int id = Integer.parseInt(from_id.replaceAll("[^0-9]", "")) % 65535;
                final PendingIntent pendingIntent=PendingIntent.getActivity(this,id,intent,PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
                // The same number is used as the request code and the notification id, which ties
                // each pending intent to its sender's notification.
                notificationManager.notify( id , builder.build());

            }else if(ChatActivity.activityVisible){

                // While a chat is open, messages from that contact give no notification. Messages
                // from anyone else still do.
                if(!ChatActivity.chatUserId.equals(from_id)){

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this,getString(R.string.default_notification_channel_id));
                    builder.setContentTitle(notificationTitle);
                    builder.setContentText(notificationBody);
                    builder.setSmallIcon(R.drawable.logo2);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.logo2));
                    builder.setAutoCancel(true);
                    builder.setDefaults(7);
                    final Intent intent=new Intent(clickAction);
                    intent.putExtra("userid",from_id);
                    int id = Integer.parseInt(from_id.replaceAll("[^0-9]", "")) % 65535;
                    final PendingIntent pendingIntent=PendingIntent.getActivity(this,id,intent,PendingIntent.FLAG_ONE_SHOT);
                    builder.setContentIntent(pendingIntent);
                    notificationManager.notify( id , builder.build());

                }

            }

            // All six chat fields must be present before the message is stored. A missing "app"
            // field counts as not "web".
            if(itemKey != null && fromUser != null && messageBody != null && timestamp != null && toUser != null && itype != null){

                // Pushes marked "web" are written to Firebase first. All other pushes are stored
                // locally at once under their own ikey.
                if("web".equals(app)){

                    // push() makes a new unique key under the sender-to-receiver path. That key,
                    // not the push's ikey, identifies the message from here on.
                    final DatabaseReference fr = FirebaseDatabase.getInstance().getReference().child("Messages").child(fromUser).child(toUser).push(); //firebase reference (messages)
                    final String messageKey = fr.getKey();

                    final Map messageMap = new HashMap();
                    messageMap.put("message", messageBody);
                    messageMap.put("type", itype);
                    messageMap.put("from", fromUser);
                    messageMap.put("to", toUser);
                    messageMap.put("timestamp", timestamp);

                    // The message goes into both users' threads under the same key, so each side
                    // sees the same message id.
                    String msgf = "Messages/" + fromUser + "/" + toUser + "/" + messageKey;
                    String msgt = "Messages/" + toUser + "/" + fromUser + "/" + messageKey;

                    Map messageUserMap = new HashMap();
                    messageUserMap.put(msgf, messageMap);
                    messageUserMap.put(msgt, messageMap);
                    // ServerValue.TIMESTAMP is filled in by the server, so the sender's online
                    // time follows server time and not device time.
                    messageUserMap.put("Users/" + fromUser + "/" + "online",ServerValue.TIMESTAMP);
                    messageUserMap.put("Chat/" + fromUser + "/" + toUser + "/" + "message", messageBody);
                    messageUserMap.put("Chat/" + fromUser + "/" + toUser + "/" + "timestamp", timestamp);
                    // The sender's summary is marked seen at the message time, while the
                    // receiver's summary gets "0" below.
                    messageUserMap.put("Chat/" + fromUser + "/" + toUser + "/" + "seen", timestamp);
                    messageUserMap.put("Chat/" + toUser + "/" + fromUser + "/" + "message", messageBody);
                    messageUserMap.put("Chat/" + toUser + "/" + fromUser + "/" + "timestamp", timestamp);
                    // All the paths in this map are written in one updateChildren call, so
                    // Firebase applies them together or not at all.
                    messageUserMap.put("Chat/" + toUser + "/" + fromUser + "/" + "seen", "0");

                    // The completion runs later, when a newer push may have replaced the fields, so it
                    // reads these copies of this message's values.
                    final String fromUser = this.fromUser, toUser = this.toUser, messageBody = this.messageBody, timestamp = this.timestamp, itype = this.itype;
                    // The listener is called once the write finishes. Only then is the message
                    // copied into local storage.
                    FirebaseDatabase.getInstance().getReference().updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {

                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                            // The local record uses the Firebase key messageKey. The non-web
                            // branch uses itemKey instead.
                            FullRecord record = new FullRecord(messageKey,fromUser,messageBody,timestamp,toUser,itype);
                            ChatThreadDao.insertMessage(getBaseContext(), record);
                            ChatThreadDao.updateMessage(getBaseContext(), record, messageKey);

                            // The contact name and avatar come from the local user store when the
                            // sender is known there.
                            ArrayList<QuadRecord> user =  UserStore.getUsersById(getBaseContext(), fromUser);
                            if(!user.isEmpty()){
                                String service = user.get(0).fullname;
                                String plan = user.get(0).avatar;

                                // The chat list entry is updated when one exists for this sender,
                                // and inserted otherwise, so there is at most one entry per
                                // sender.
                                ChatContact record2 = new ChatContact(messageBody,"0",timestamp,"L",fromUser,service,plan);

                                if(ChatDao.existsByUserId(getBaseContext(), fromUser)){
                                    ChatDao.updateChat(getBaseContext(), record2, fromUser);
                                }else{
                                    ChatDao.insertChat(getBaseContext(), record2);
                                }

                            }else{
                                // An unknown sender gets an empty name and the "default" avatar
                                // until the user store has them.
                                ChatContact record2 = new ChatContact(messageBody,"0",timestamp,"L",fromUser,"","default");
                                if(ChatDao.existsByUserId(getBaseContext(), fromUser)){
                                    ChatDao.updateChat(getBaseContext(), record2, fromUser);
                                }else{
                                    ChatDao.insertChat(getBaseContext(), record2);
                                }
                            }

                        }
                    });

                }else{

                    // The stored record is keyed by the push's ikey, the same key the duplicate
                    // check above looks up.
                    FullRecord record = new FullRecord(itemKey,fromUser,messageBody,timestamp,toUser,itype);
                    ChatThreadDao.insertMessage(this, record);
                    ChatThreadDao.updateMessage(this, record, itemKey);

                    // Same contact handling as the web branch, but it runs at once with this
                    // service as the context.
                    ArrayList<QuadRecord> user =  UserStore.getUsersById(this, fromUser);
                    if(!user.isEmpty()){
                        String service = user.get(0).fullname;
                        String plan = user.get(0).avatar;

                        ChatContact record2 = new ChatContact(messageBody,"0",timestamp,"L",fromUser,service,plan);

                        if(ChatDao.existsByUserId(this, fromUser)){
                            ChatDao.updateChat(this, record2, fromUser);
                        }else{
                            ChatDao.insertChat(this, record2);
                        }

                    }else{
                        ChatContact record2 = new ChatContact(messageBody,"0",timestamp,"L",fromUser,"","default");
                        if(ChatDao.existsByUserId(this, fromUser)){
                            ChatDao.updateChat(this, record2, fromUser);
                        }else{
                            ChatDao.insertChat(this, record2);
                        }
                    }
                }

            }
        }

    }

    /**
     * Posts ref and the current user id to the server's gettimeline.php, then builds a
     * notification for each post object returned. Tapping it opens StatusActivity with that post.
     * If a post cannot be read, the notification opens MainActivity instead. It runs on a worker
     * thread and gives no result back. A network or I/O failure ends it without a notification.
     */
    private void fetchTimelineAndNotify(String ref, String senderId, NotificationCompat.Builder builder) {
        OutputStreamWriter wr = null;
        BufferedReader rd  = null;
        // Each lookup keeps its own answer: several may run at once, one per push.
        String responseText = "";

        try {

            // Construct data
            String data="";

            // The body is form-urlencoded key=value pairs joined by "&". Each key and value is
            // escaped as UTF-8.
            data = URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(ref, "UTF-8");
            // Sends the same current-user id used for the self checks, with "1" when none is
            // saved.
            data += "&" + URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(this.getSharedPreferences("firm", Context.MODE_PRIVATE).getString("userid", "1"), "UTF-8");
            data += "&" + URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");

            // Send data
            URL url = new URL(this.getResources().getString(R.string.url) + "/gettimeline.php");
            // setDoOutput(true) must come before getOutputStream. It makes the request carry the
            // form body, which for HTTP means a POST.
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            // The body has to be written and flushed before getInputStream, which sends the
            // request and waits for the reply.
            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // Get the server response

            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // readLine returns lines without their line ends, so an answer of "empty" followed by
            // a newline still matches below.
            String line = "";
            while ((line = rd.readLine()) != null) {
                // Keep the last line of the server response
                responseText = line;
            }
            // Only the last line of the response is kept. "empty" means there is nothing to open,
            // and then no notification is shown.
            boolean isEmpty = responseText.equals("empty");

            if(!isEmpty){

                try{

                    // The kept line must be a JSON array. If it cannot be parsed, the outer
                    // fallback below opens the main screen.
                    JSONArray arr = new JSONArray(responseText);
                    // Every object gets its own notification, but all of them use the same
                    // sender-based id, so only the last one stays on screen.
                    for(int i = 0; i < arr.length(); i+=1) {

                        try{

                            JSONObject obj = arr.getJSONObject(i);

                            String postUserId = obj.getString("userid");
                            String count = obj.getString("count");
                            String ref1 = obj.getString("ref");
                            String url1 = obj.getString("url");
                            String caption = obj.getString("caption");
                            String thumbnail = obj.getString("thumbnail");
                            String timestamp = obj.getString("timestamp");
                            String youtube = obj.getString("youtube");
                            String adminapproved = obj.getString("approved");
                            String fullname = obj.getString("fullname");
                            String liked = obj.getString("liked");
                            String likes = obj.getString("likes");
                            String comments = obj.getString("comments");
                            String status = obj.getString("status");
                            // Holds the nested status entries. It stays empty when "status" is
                            // missing or is not a JSON array string.
                            ArrayList<UploadFile> list = new ArrayList<>();

                            try{

                                // The "status" field is itself a JSON array inside a string, so it
                                // is parsed a second time.
                                JSONArray arr1 = new JSONArray(status);
                                for(int j = 0; j < arr1.length(); j+=1) {
                                    try{

                                        JSONObject obj1 = arr1.getJSONObject(j);
                                        String user = obj1.getString("userid");
                                        String dateTime = obj1.getString("time");
                                        String url2 = obj1.getString("url");
                                        // The "time" value must be a whole number. An entry where
                                        // it is not is skipped, and the rest are kept.
                                        UploadFile uFile = new UploadFile(ref1,user,url2, Long.valueOf(dateTime));
                                        list.add(uFile);
                                    }catch(Exception e){

                                    }
                                }

                            }catch(Exception e){

                            }

                            // An explicit intent, so StatusActivity opens whatever the action
                            // string of the push was.
                            Intent intent = new Intent(this, StatusActivity.class);
                            // count and timestamp must be numeric. A failure here or in any
                            // getString above sends this object to the fallback below.
                            UploadJob statusData = new UploadJob(postUserId,Integer.parseInt(count),ref1,url1,caption,thumbnail,Long.parseLong(timestamp),fullname,youtube,adminapproved, liked,likes,comments,list);
                            intent.putExtra("list",statusData);

                            // The id is the sender's digits plus 6. For "u1234" that is 1240,
                            // which differs from the follow request code 1236 for the same sender.
                            int notification_id = (Integer.parseInt(senderId.replaceAll("[^0-9]", "")) + 6);
                            // FLAG_UPDATE_CURRENT: a later post from the same sender must replace the extras
                            // of a pending intent not yet used, or the tap would open the earlier post.
                            final PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(pendingIntent);
                            // The builder passed in keeps the title and text chosen by
                            // onMessageReceived. Only its tap target is set here.
                            notificationManager.notify( notification_id, builder.build());

                            // Screens listening for "update" are told to reload their status list.
                            Intent intent2 = new Intent("update");
                            intent2.putExtra("type","status");
                            sendBroadcast(intent2);

                        }catch(Exception ex) {
                            // Fall back to opening the main screen for this item
                            try {
                                // Fallback for an object that could not be read: the notification
                                // still appears, but opens the main screen.
                                Intent intent = new Intent(this, MainActivity.class);
                                int notification_id = (Integer.parseInt(senderId.replaceAll("[^0-9]", "")) + 6);
                                final PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_ONE_SHOT);
                                builder.setContentIntent(pendingIntent);
                                notificationManager.notify( notification_id, builder.build());

                                Intent intent2 = new Intent("update");
                                intent2.putExtra("type","status");
                                sendBroadcast(intent2);

                            }catch(Exception e) {
                                // If the fallback also fails, the error goes to the outer catch,
                                // which tries the same fallback once more and stops the loop.
                                throw e;
                            }
                        }

                    }
                }catch(Exception ex) {
                    // Reached when the response is not a JSON array, or when a per-item fallback
                    // failed. One main-screen notification is shown for the whole answer.
                    try {
                        Intent intent = new Intent(this, MainActivity.class);
                        int notification_id = (Integer.parseInt(senderId.replaceAll("[^0-9]", "")) + 6);
                        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id, intent, PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(pendingIntent);
                        notificationManager.notify( notification_id, builder.build());

                        Intent intent2 = new Intent("update");
                        intent2.putExtra("type","status");
                        sendBroadcast(intent2);

                    }catch(Exception e) {
                        // When even the fallback notification fails, nothing is shown.
                        return;
                    }
                }

            }
        } catch (Exception e) {
            // Failures in building the request, connecting or reading end the lookup here, without
            // a notification.
            return;
        }
        // The streams are closed only after a normal run. Errors while closing are ignored.
        try {
            wr.close();
            rd.close();
        } catch (Exception e) {
        }

    }

}
