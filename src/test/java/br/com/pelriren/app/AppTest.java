package br.com.pelriren.app;

import br.com.pelriren.app.chat.ChatMessageService;
import br.com.pelriren.app.chat.PubnubPusher;
import br.com.pelriren.app.model.AppDBOpenHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.parse.Parse;
import com.pubnub.api.Pubnub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests. Robolectric starts FlirtApplication before each test but keeps the
 * classes' statics, so those that hold the last test's application, its database or its Parse and
 * PubNub clients start anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void freshDatabase() throws Exception {
        OpenHelperManager.setHelper(null);
        field(AppDBOpenHelper.class, "instance").set(null, new AppDBOpenHelper(RuntimeEnvironment.getApplication()));
    }

    @After
    public void resetClients() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        Pubnub pubnub = (Pubnub) field(PubnubPusher.class, "pubnub").get(null);
        if (pubnub != null) {
            pubnub.shutdown();
        }
        field(PubnubPusher.class, "pubnub").set(null, null);
        field(PubnubPusher.class, "myChannel").set(null, null);
        ChatMessageService.setCurrentChatId(null);
    }
}
