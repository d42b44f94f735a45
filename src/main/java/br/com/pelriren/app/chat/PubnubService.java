package br.com.pelriren.app.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import br.com.pelriren.app.R;
import br.com.pelriren.app.chat.model.ChatMessage;
import br.com.lanvelio.MyApplication;

import com.pubnub.api.Callback;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;

/**
 * Chat service. Subscribes to the PubNub channel and waits for messages.
 *
 */
@EService
public class PubnubService extends Service {

	@Pref
	TimePref_ pref;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        Log.d("PubnubService-onCreate", "Entrei no onCreate");

        // The partial wake lock keeps the CPU awake only while PubnubPusher.init runs. It is
        // released even if init fails, because exceptions are caught below.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));

        Log.d("PubnubService-onCreate", "Adqurindo wake lock");
        wl.acquire();

		try {
			Log.d("PubnubService", "PubNub Starting");
			PubnubPusher.init();
			Log.d("PubnubService", "PubNub Started");
			getChannelHistory();
		} catch (Exception e) {
			Log.d("PubnubService", "PubNub Not Started");
			e.printStackTrace();
		}

        Log.d("PubnubService-onCreate", "Soltando wake lock");
        wl.release();
	}

	/**
	 * Try to get the last messages received since the last connection.
	 *
	 * @throws Exception
	 */
	private void getChannelHistory() throws Exception {
		// PubNub timetokens count 100-nanosecond units, so milliseconds are multiplied by 10000;
		// for example, 1,000 ms becomes 10,000,000.
		final long end = System.currentTimeMillis() * 10000;

		Log.d("PubnubService", "Obtendo historico de mensagens do canal");
		PubnubPusher.getHistory(pref.initialTime().getOr(0L), end,
				new Callback() {
					public void successCallback(String channel, Object message) {
						try {
							JSONArray jsons = ((JSONArray) message)
									.getJSONArray(0);
							for (int i = 0, length = jsons.length(); i < length; i++) {
								ChatMessage chatMessage = PubnubPusher.parseResponse(
										jsons.get(i), ChatMessage.class);
								if (chatMessage != null)
									PubnubPusher.handleMessage(chatMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Saved even if parsing threw, so the next fetch starts where this window
						// ended.
						pref.initialTime().put(end);
					}
				});
	}


    /**
     * Initializes PubNub and schedules a repeating alarm that fires the
     * {@link BootReceiver}, which starts the service again.
     */
    public static void startPubnubService() {
        Log.d("PubnubService-startPS", "Entrei no startPubnubService");

        MyApplication application = MyApplication.getInstance();
        // A failed connection is ignored; the alarm is set regardless.
        try {
            PubnubPusher.init();
        } catch (Exception ex) {

        }

        Log.d("PubnubService-startPS", "Definindo alarme no startPubnubService");

        AlarmManager alarms = (AlarmManager) application
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(application, BootReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier intent, so repeated calls keep a single
        // schedule. It fires now and then every 600,000 ms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                1000 * 60 * 10, pendingIntent); // 10 Mins.
    }
}
