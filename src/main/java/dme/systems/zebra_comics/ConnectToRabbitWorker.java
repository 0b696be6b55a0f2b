/*
 * Listens in the background for push messages addressed to the stored account and turns each one
 * into a system notification. doWork reads the account code from AppStorage, opens a RabbitMQ
 * connection, and binds a temporary queue to a fixed exchange using that code as routing key. It
 * then registers a consumer that parses each JSON delivery and passes it to showNotification. That
 * method may download an image and builds a notification that opens MainActivity. The constructor
 * must run first, because it creates the notification channel and configures the factory that
 * doWork uses.
 */
package dme.systems.zebra_comics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectToRabbitWorker extends Worker {

    /**
     * Automatic recovery is turned off in the constructor, so a dropped connection stays down
     * until doWork runs again.
     */
    public ConnectionFactory connectionFactory = new ConnectionFactory();
    /**
     * Static so that a later worker instance can abort the connection an earlier run opened,
     * rather than leaving it open alongside the new one.
     */
    private static Connection brokerConnection;
    public NotificationManagerCompat notificationManager;


    public Context context;

    public ConnectToRabbitWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;

        // NotificationChannel exists only from API 26, and older versions post without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = this.context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.CHANNEL_ID), name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = this.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager = NotificationManagerCompat.from(context);

        try {

            connectionFactory.setAutomaticRecoveryEnabled(false);
            // The broker URI comes from a system property, falling back to the built-in default.
            // If setUri throws, the error is only printed and doWork still tries to connect with
            // whatever the factory holds.
            connectionFactory.setUri(System.getProperty("amqp.uri", "amqp://10.12.1.111:5672"));
            connectionFactory.setUsername("<amqp-user>");
            connectionFactory.setPassword("<amqp-password>");


        } catch (KeyManagementException | NoSuchAlgorithmException | URISyntaxException e) {
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // The stored "data" value is a JSON string. Malformed JSON throws JSONException into
            // the outer catch, so the run returns failure.
            String queueName = AppStorage.instance.getString("data");
            if (queueName == null || queueName.trim().isEmpty()) {
                // No stored account data, so there is no queue to listen to
                return Result.success();
            }
            JSONObject jsonObject = new JSONObject(queueName);
            // optString yields an empty string when "account_code" is absent, and the queue is
            // then bound with an empty routing key.
            queueName = jsonObject.optString("account_code");

            Log.d("ConnectToRabbitWorker", "Connecting to queue name: " + queueName);

            // Aborting ignores close errors, so a stale or already dead connection cannot stop the
            // new one from being opened.
            if (brokerConnection != null) {
                brokerConnection.abort();
            }
            brokerConnection = connectionFactory.newConnection();
            Channel channel = brokerConnection.createChannel();

            // maximum number of messages that the server will deliver, 0 if unlimited
            channel.basicQos(1);

            // An empty name makes the server choose one. The queue is non-durable, exclusive and
            // auto-delete, so it disappears with the connection, and nothing published while
            // disconnected is kept.
            AMQP.Queue.DeclareOk declareOk = channel.queueDeclare("", false, true, true, null);

            channel.queueBind(declareOk.getQueue(), "push_notification_exchanges_multi", queueName);

            // Deliveries arrive on the client library's consumer thread after doWork has returned,
            // which is why the blocking image download in showNotification runs off the main
            // thread.
            Consumer consumer = new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws UnsupportedEncodingException {

                    String message = new String(body, "UTF-8");

                    if (!message.isEmpty()) {
                        try {
                            JSONObject jsonObj = new JSONObject(message);

                            JSONObject messageJSON = jsonObj.optJSONObject("message");
                            JSONObject comicJSON = jsonObj.optJSONObject("comic");

                            if (messageJSON != null) {

                                JSONObject data = messageJSON.optJSONObject("data");

                                if (data != null) {
                                    // getInt throws when "messageId" is missing or not numeric, so
                                    // that message is skipped by the catch below and no
                                    // notification appears.
                                    int messageId = data.getInt("messageId");
                                    String title = data.optString("title");
                                    String text = data.optString("text_en");
                                    String image = data.optString("image");

                                    String comicId = null;
                                    String comicName = null;

                                    if (comicJSON != null) {
                                        comicId = comicJSON.optString("comicId");
                                        comicName = comicJSON.optString("comicName");
                                    }

                                    // A blank title suppresses the notification, but an empty body
                                    // text is allowed. For example, a title of "New issue" with a
                                    // missing "text_en" still shows, with empty text.
                                    if (title != null && !title.trim().isEmpty() && text != null) {
                                        showNotification(messageId, title, text, image, comicId, comicName);
                                    }
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Log.d("ConnectToRabbitWorker", message);
                }
            };

            // Auto-acknowledge is on, so a message is removed from the queue on delivery even if
            // parsing or display then fails.
            channel.basicConsume(declareOk.getQueue(), true, consumer);

        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }

        // Success means only that the consumer was registered. Messages keep arriving on the open
        // connection after the worker finishes.
        return Result.success();
    }

    /**
     * notificationID is the message's messageId and serves as both the PendingIntent request code
     * and the notification id. A second message with the same id therefore replaces the earlier
     * notification and its extras.
     */
    private void showNotification(int notificationID, String title, String text, @Nullable String image, String comicId, String comicName) {

        Bitmap bitmap = null;

        // download image from webservice
        if (image != null && !image.isEmpty()) {
            try {
                // The image value is appended directly to the base download URL. A network
                // failure, or a stream BitmapFactory cannot decode, leaves bitmap null and yields
                // a text-only notification.
                String url = System.getProperty("files.url", "https://files.example:9443/zebra-api/api/v1/file/download/") + image;
                URL urlImage = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) urlImage.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        Intent intent = new Intent(this.context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle mBundle = new Bundle();
        // "SOURCE" is always set. The comic extras are added only when both the id and the name
        // are non-empty.
        mBundle.putBoolean("SOURCE", true);

        if (comicId != null && !comicId.isEmpty() && comicName != null && !comicName.isEmpty()) {
            mBundle.putString("COMIC_ID", comicId);
            mBundle.putString("COMIC_NAME", comicName);
        }

        intent.putExtras(mBundle);

        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, this.context.getString(R.string.CHANNEL_ID))
                .setSmallIcon(R.drawable.ic_zebra_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);

            // The big picture style replaces the BigTextStyle set above. bigLargeIcon(null) hides
            // the large icon while the notification is expanded.
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null);

            builder.setStyle(bigPictureStyle);
        }

        Notification notification = builder.build();

        // Show the notification
        notificationManager.notify(null, notificationID, notification);
    }
}
