/*
 * Static hub for chat messages. Messages on the own channel are written to the local database,
 * update their conversation row and go out as a local broadcast. They also raise a notification
 * unless the open chat is the sender's, which screens report through setCurrentChatId. Room
 * messages skip storage and are only broadcast. Shared state is the static currentChatId plus the
 * application's database helper.
 */
package br.com.pelriren.app.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import br.com.pelriren.app.ChatActivity_;
import br.com.pelriren.app.FlirtApplication;
import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.pelriren.app.chat.model.TableUserMessage;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

/**
 * Stores one-to-one messages, tells the screens about new messages with local broadcasts and
 * notifies those that arrive outside their chat.
 */
public class ChatMessageService {

    /**
     * Each action carries the message as a Serializable extra under EXTRA_MESSAGE;
     * LocalBroadcastManager keeps these broadcasts inside the process.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "br.com.singleline.app.action.MESSAGE_RECEIVED";
    public static final String ACTION_MESSAGE_UPDATED = "br.com.singleline.app.action.MESSAGE_UPDATED";
    public static final String ACTION_ROM_MESSAGE_RECEIVED = "br.com.singleline.app.action.ROM_MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "message";

    private static final String CHANNEL_ID = "messages";

    /**
     * Id of the contact whose chat is in front, or null; it is compared with the sender to
     * suppress notifications.
     */
    private static String currentChatId;

    public static void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }

    /**
     * A message on the user's own channel: stored, broadcast, and notified unless its chat is open.
     */
    public static void notifyMessageReceived(Context context, ChatMessage message) {
        // The sender is the other party here, so the conversation row is keyed by them.
        saveMessage(message, message.getSender());
        broadcast(context, ACTION_MESSAGE_RECEIVED, message);
        // A null currentChatId never equals the sender, so with no chat open every message
        // notifies; the sender itself must not be null.
        if (!message.getSender().equals(currentChatId)) {
            notify(context, message);
        }
    }

    /**
     * A message in a chat room: only broadcast to the room screen.
     */
    public static void notifyRoomMessageReceived(Context context, ChatMessage message) {
        broadcast(context, ACTION_ROM_MESSAGE_RECEIVED, message);
    }

    /**
     * Stores a message exchanged with userId and makes it the conversation's last one.
     */
    public static void saveMessage(ChatMessage message, String userId) {
        try {
            Dao<ChatMessage, Long> dao = FlirtApplication.getOpenHelper().getDao(ChatMessage.class);
            // A failed insert is only logged, and the conversation row is still updated below.
            dao.create(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // With false, this path sends no ACTION_MESSAGE_UPDATED broadcast.
        updateTableUserMessage(message, userId, false);
    }

    /**
     * Creates or updates userId's conversation row with the message; with broadcast the screens
     * are told that the conversations changed.
     */
    public static void updateTableUserMessage(ChatMessage message, String userId, boolean broadcast) {
        try {
            Dao<TableUserMessage, String> dao = FlirtApplication.getOpenHelper().getDao(TableUserMessage.class);
            // A fresh row with the same id replaces the stored one through createOrUpdate, so each
            // contact keeps only the latest text and date.
            TableUserMessage row = new TableUserMessage(userId);
            row.setLastMessage(message.getText());
            // A message without a date takes the current time, so its row sorts as newest.
            row.setDate(message.getDate() != null ? message.getDate() : new Date());
            dao.createOrUpdate(row);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (broadcast) {
            // The application instance serves as context because callers pass none.
            broadcast(FlirtApplication.getInstance(), ACTION_MESSAGE_UPDATED, message);
        }
    }

    private static void broadcast(Context context, String action, ChatMessage message) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void notify(Context context, ChatMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and creating one that already exists does
        // not duplicate it, so this runs on every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.menu_batepapo), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The extras tell the chat screen which contact to open and set PUSH.
        Intent intent = new Intent(context, ChatActivity_.class);
        intent.putExtra("id", message.getSender());
        intent.putExtra("PUSH", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The sender's hashCode serves as request code and notification id. Each contact gets its
        // own pending intent, refreshed by FLAG_UPDATE_CURRENT, and one notification that later
        // messages replace.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, message.getSender().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // The title is the sender's name, or the app name when the message has none.
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getNome() != null ? message.getNome() : context.getString(R.string.app_name))
                .setContentText(message.getText())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(message.getSender().hashCode(), notification);
    }
}
