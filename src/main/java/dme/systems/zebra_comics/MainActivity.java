/*
 * Each time the activity is created, it points the shared AppStorage instance at storage bound to
 * this activity, then enqueues one ConnectToRabbitWorker run with WorkManager.
 */
package dme.systems.zebra_comics;

import android.app.Activity;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppStorage.instance = new AppStorage(this);

        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(ConnectToRabbitWorker.class).build());
    }
}
