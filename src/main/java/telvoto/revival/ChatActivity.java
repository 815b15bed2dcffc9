/*
 * Runs a one-to-one chat between the signed-in user, whose id comes from the "firm" preferences,
 * and the user named by the intent's "userid" extra. onCreate shows the cached messages at once.
 * It then attaches a Firebase value listener on Messages/{me}/{other} that copies every message
 * into ChatThreadDao on each change and redraws the list from that cache, so the list never reads
 * a snapshot directly. Sending writes one multi-path update covering both users and queues an FCM
 * push over Volley only after that write succeeds. The static fields follow the screen's
 * visibility through onResume and onPause.
 */
package telvoto.revival;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import telvoto.revival.adapter.MessageAdapter;
import telvoto.revival.db.ChatThreadDao;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.FullRecord;
import telvoto.revival.plans.QuadRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-to-one chat with the user in the "userid" extra. The conversation Messages/{me}/{other}
 * is copied into the local thread cache as it changes, and the list shows that cache.
 */
public class ChatActivity extends AppCompatActivity {

    // Read by the push service: no chat notification while the chat with that sender is open
    public static boolean activityVisible;
    /**
     * Set to the open chat's other user in onResume and not cleared in onPause, so it only means
     * something while activityVisible is true.
     */
    public static String chatUserId;

    /**
     * Kept as a field because sendChatNotification reads "fullname" from it long after onCreate.
     */
    private SharedPreferences prefs;
    /**
     * userId falls back to "" when nothing is stored. Together the two ids build the paths
     * Messages/{userId}/{otherId} and the reverse.
     */
    String userId, otherId;
    /**
     * This is the list instance the adapter holds. showCachedMessages refills it in place, so the
     * adapter never has to be given a new list.
     */
    List<FullRecord> messages = new ArrayList<>();
    MessageAdapter adapter;
    RecyclerView recyclerView;
    EditText messageInput;
    DatabaseReference messagesRef;
    /**
     * Kept so onDestroy can detach exactly this listener from messagesRef.
     */
    ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        userId = prefs.getString("userid", "");
        otherId = getIntent().getStringExtra("userid");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Only the first matching record is used. When UserStore knows no such user, the raw id
        // becomes the title.
        ArrayList<QuadRecord> user = UserStore.getUsersById(this, otherId);
        if (!user.isEmpty()) {
            setTitle(user.get(0).fullname);
        } else {
            setTitle(otherId);
        }

        recyclerView = (RecyclerView) findViewById(R.id.messages_list);
        messageInput = (EditText) findViewById(R.id.message_input);
        Button sendButton = (Button) findViewById(R.id.message_send);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, so a short conversation sits next
        // to the input box.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(messages);
        recyclerView.setAdapter(adapter);

        // The "post" extra only pre-fills the input; the user still has to press send.
        if (getIntent().getStringExtra("post") != null) {
            messageInput.setText(getIntent().getStringExtra("post"));
        }

        // cached messages first
        showCachedMessages();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed, so whitespace-only input sends nothing. The box is cleared
                // before sending, so a second tap cannot resend the same text.
                String text = messageInput.getText().toString().trim();
                if (!text.isEmpty()) {
                    messageInput.setText("");
                    sendMessage(text);
                }
            }
        });

        // Listens on the signed-in user's own copy of the thread. sendMessage writes to this copy
        // too, so the user's own sent messages reach the list through this listener.
        messagesRef = FirebaseDatabase.getInstance().getReference().child("Messages").child(userId).child(otherId);
        messagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each message is stored or rewritten in the cache under its key, then the
                // list is read back from the cache.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // The push key doubles as the cache token, so a message changed on the server
                    // rewrites its cached row instead of adding a second one.
                    String key = snapshot.getRef().getKey();
                    // A missing child gives a null value, and String.valueOf turns it into the
                    // text "null", never into a Java null.
                    FullRecord record = new FullRecord(key,
                            String.valueOf(snapshot.child("from").getValue()),
                            String.valueOf(snapshot.child("message").getValue()),
                            String.valueOf(snapshot.child("timestamp").getValue()),
                            String.valueOf(snapshot.child("to").getValue()),
                            String.valueOf(snapshot.child("type").getValue()));
                    if (ChatThreadDao.existsByToken(ChatActivity.this, key)) {
                        ChatThreadDao.updateMessage(ChatActivity.this, record, key);
                    } else {
                        ChatThreadDao.insertMessage(ChatActivity.this, record);
                    }
                }
                // Redraws once per change, after the whole snapshot has been written to the cache.
                showCachedMessages();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        messagesRef.addValueEventListener(messagesListener);
    }

    private void showCachedMessages() {
        messages.clear();
        messages.addAll(ChatThreadDao.loadMessages(this, userId, otherId));
        adapter.notifyDataSetChanged();
        // The guard avoids scrolling to position -1 when the cache holds nothing.
        if (!messages.isEmpty()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Writes the message under both users' Messages and Chat paths in one update, the same
     * shape the push service writes for a web message, then sends the chat push.
     */
    private void sendMessage(String text) {
        final String type = "text";
        // The client's clock in milliseconds, as a string. The same value goes into both Messages
        // copies, both Chat timestamps, the sender's seen field and the push.
        final String timestamp = String.valueOf(System.currentTimeMillis());
        // push().getKey() makes a unique key locally without writing anything. Reusing it under
        // both users' paths keeps the two copies under one key.
        final String messageKey = FirebaseDatabase.getInstance().getReference().child("Messages").child(userId).child(otherId).push().getKey();

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("message", text);
        messageMap.put("type", type);
        messageMap.put("from", userId);
        messageMap.put("to", otherId);
        messageMap.put("timestamp", timestamp);

        Map<String, Object> messageUserMap = new HashMap<>();
        // All paths travel in one updateChildren map, which Firebase applies as a single atomic
        // write, so either both users get the message or neither does.
        messageUserMap.put("Messages/" + userId + "/" + otherId + "/" + messageKey, messageMap);
        messageUserMap.put("Messages/" + otherId + "/" + userId + "/" + messageKey, messageMap);
        // The online field gets the server's time, unlike the message timestamps, which come from
        // the device.
        messageUserMap.put("Users/" + userId + "/" + "online", ServerValue.TIMESTAMP);
        messageUserMap.put("Chat/" + userId + "/" + otherId + "/" + "message", text);
        messageUserMap.put("Chat/" + userId + "/" + otherId + "/" + "timestamp", timestamp);
        // The sender's Chat row is marked seen at send time, while the receiver's row gets "0"
        // (below), leaving it unseen on that side.
        messageUserMap.put("Chat/" + userId + "/" + otherId + "/" + "seen", timestamp);
        messageUserMap.put("Chat/" + otherId + "/" + userId + "/" + "message", text);
        messageUserMap.put("Chat/" + otherId + "/" + userId + "/" + "timestamp", timestamp);
        messageUserMap.put("Chat/" + otherId + "/" + userId + "/" + "seen", "0");

        FirebaseDatabase.getInstance().getReference().updateChildren(messageUserMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // A failed write sends no push and shows no error.
                if (databaseError == null) {
                    sendChatNotification(text, messageKey, type, timestamp);
                }
            }
        });
    }

    private void sendChatNotification(String text, String messageKey, String type, String timestamp) {
        // A new Volley queue is created for every send.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JSONObject mainObj = new JSONObject();
        try {
            // Addressed to the receiver's topic, so every device subscribed to "Notifications" +
            // otherId gets it.
            mainObj.put("to", "/topics/Notifications" + otherId);
            // The payload goes under "data" and carries the same key, type and timestamp as the
            // stored message.
            JSONObject notObj = new JSONObject();
            notObj.put("title", prefs.getString("fullname", ""));
            notObj.put("priority", "high");
            notObj.put("body", text);
            notObj.put("icon", "default");
            notObj.put("from_user_id", userId);
            notObj.put("click_action", "telvoto.revival.CHAT_TARGET_NOTIFICATION");
            notObj.put("ito", otherId);
            notObj.put("ikey", messageKey);
            notObj.put("itype", type);
            notObj.put("timestamp", timestamp);
            notObj.put("app", "android");
            mainObj.put("data", notObj);

            JsonObjectRequest request = new JsonObjectRequest("https://fcm.googleapis.com/fcm/send", mainObj, new Response.Listener<JSONObject>() {
                // Both the reply and any error are ignored; the message is already stored either
                // way.
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> header = new HashMap<>();
                    header.put("content-type", "application/json");
                    header.put("authorization", "key=YOUR_FCM_SERVER_KEY");
                    return header;
                }
            };
            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatUserId = otherId;
        // onPause clears only this flag, not chatUserId.
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops Firebase from calling into a destroyed activity and writing to the cache
        // after the screen has closed.
        messagesRef.removeEventListener(messagesListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the chat instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
