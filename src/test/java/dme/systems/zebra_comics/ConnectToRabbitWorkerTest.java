/*
 * Robolectric tests that start MainActivity, which enqueues ConnectToRabbitWorker on a test
 * WorkManager. They then publish JSON bodies to a durable direct exchange on the broker named by
 * the amqp.uri system property, and inspect the notifications that get posted. startApp seeds the
 * account code, publish routes each body by that code, and awaitNotification polls the shadow
 * NotificationManager by message id.
 */
package dme.systems.zebra_comics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectToRabbitWorkerTest {

    private static final String EXCHANGE = "push_notification_exchanges_multi";
    /**
     * Loopback address with port 1, used so any connection attempt is expected to fail.
     */
    private static final String CLOSED_PORT = "amqp://127.0.0.1:1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before any test overrides the property, so tearDown
     * can restore it.
     */
    private final String brokerUri = System.getProperty("amqp.uri");
    private Channel publisher;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built; the default test configuration executes enqueued
        // work synchronously, so startApp reads a finished state.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(brokerUri);
        factory.setUsername("<amqp-user>");
        factory.setPassword("<amqp-password>");
        publisher = factory.newConnection().createChannel();
        // The publishes below route by account code through this exchange; declaring it here lets
        // them succeed even before any run has declared it.
        publisher.exchangeDeclare(EXCHANGE, "direct", true);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the amqp.uri override made by the closed-port tests.
        System.setProperty("amqp.uri", brokerUri);
        publisher.getConnection().close();
    }

    private WorkInfo.State startApp(String accountCode) throws Exception {
        // A null code leaves the preference unset, which the no-account test relies on; otherwise
        // the code is stored as single-quoted JSON under the data key.
        if (accountCode != null) {
            context.getSharedPreferences("AppStorage", Context.MODE_PRIVATE).edit()
                    .putString("data", "{'account_code':'" + accountCode + "'}").commit();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // WorkManager tags each request with its worker's class name, and get blocks until the
        // lookup finishes.
        return WorkManager.getInstance(context).getWorkInfosByTag(ConnectToRabbitWorker.class.getName())
                .get().get(0).getState();
    }

    private void publish(String accountCode, String message) throws Exception {
        // Mandatory is true, so a body whose routing key matches no bound queue is handed back to
        // the publisher's return listeners instead of being dropped.
        publisher.basicPublish(EXCHANGE, accountCode, true, null, message.getBytes(StandardCharsets.UTF_8));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    private Notification awaitNotification(int id) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, because delivery happens on other
        // threads; on timeout it returns null rather than failing.
        for (int i = 0; i < 50 && notifications().getNotification(id) == null; i++) {
            Thread.sleep(100);
        }
        return notifications().getNotification(id);
    }

    @Test
    public void pushedMessageBecomesNotification() throws Exception {
        // The work has already succeeded before anything is published, so these notifications come
        // from consumption that outlives the worker's run.
        assertEquals(WorkInfo.State.SUCCEEDED, startApp("account-push"));
        publish("account-push", "{'message':{'data':{'messageId':41,'title':'New issue',"
                + "'text_en':'Chapter 2 is out'}},'comic':{'comicId':'7','comicName':'Zebra'}}");

        Notification notification = awaitNotification(41);
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel("zebra_comics_push");
        assertEquals("Zebra Comics", channel.getName());
        assertEquals("News and new comics", channel.getDescription());
        assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 2 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Chapter 2 is out", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // A second notification for another comic is posted before the tap intent is read, showing
        // that later notifications do not replace the first one's extras.
        publish("account-push", "{'message':{'data':{'messageId':42,'title':'Next','text_en':'x'}},'comic':{'comicId':'8','comicName':'Other'}}");
        awaitNotification(42);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("SOURCE", false));
        assertEquals("7", tap.getStringExtra("COMIC_ID"));
        assertEquals("Zebra", tap.getStringExtra("COMIC_NAME"));
    }

    @Test
    public void imageIsDownloadedAndShown() throws Exception {
        startApp("account-image");
        publish("account-image", "{'message':{'data':{'messageId':51,'title':'Cover','text_en':'New','image':'cover-1.png'}}}");
        publish("account-image", "{'message':{'data':{'messageId':52,'title':'Cover','text_en':'Lost','image':'missing.png'}}}");

        Notification shown = awaitNotification(51);
        assertEquals(64, ((Bitmap) shown.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertNotNull(shown.getLargeIcon());
        // A failed download still yields notification 52, only without a picture.
        assertNull(awaitNotification(52).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void skippedMessagesGiveNoNotification() throws Exception {
        startApp("account-skip");
        // Each of the next five bodies is skipped: an empty body, one that is not JSON, one with
        // no data object, one with a whitespace-only title, and one with no messageId.
        publish("account-skip", "");
        publish("account-skip", "not json");
        publish("account-skip", "{'message':{'text':'no data'}}");
        publish("account-skip", "{'message':{'data':{'messageId':61,'title':' ','text_en':'blank'}}}");
        publish("account-skip", "{'message':{'data':{'title':'No id','text_en':'none'}}}");
        publish("account-skip", "{'message':{'data':{'messageId':62,'title':'Last','text_en':'shown'}}}");

        // the consumer takes them in order: once the last is shown, the others have been passed over
        assertNotNull(awaitNotification(62));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aNewRunLeavesNoQueueOfTheLastOne() throws Exception {
        startApp("account-old");
        startApp("account-new");
        // Released when the broker returns the message sent to account-old, showing that the
        // second run left no queue bound for the first account.
        CountDownLatch unroutable = new CountDownLatch(1);
        publisher.addReturnListener(returned -> unroutable.countDown());
        publish("account-old", "");
        publish("account-new", "{'message':{'data':{'messageId':72,'title':'New','text_en':'x'}}}");

        assertTrue(unroutable.await(5, TimeUnit.SECONDS));
        assertNotNull(awaitNotification(72));
    }

    @Test
    public void noStoredAccountSucceedsWithoutConnecting() throws Exception {
        // Because the closed port makes any connection fail, success here shows the worker never
        // connects without a stored account.
        System.setProperty("amqp.uri", CLOSED_PORT);
        assertEquals(WorkInfo.State.SUCCEEDED, startApp(null));
    }

    @Test
    public void unreachableBrokerFailsTheWork() throws Exception {
        System.setProperty("amqp.uri", CLOSED_PORT);
        assertEquals(WorkInfo.State.FAILED, startApp("account-unreachable"));
    }
}
