package com.pribelio.starmagic.o;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    /**
     * Records key:data:whether delivery ran on the main thread.
     */
    private static class Recorder implements MessageListener {
        final List<String> got = new ArrayList<String>();

        @Override
        public void onMessage(MessageEnvelope envelope) {
            got.add(envelope.getKey() + ":" + envelope.getData() + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void aMessageReachesTheListenersOfItsKeyOnlyUntilTheyLeave() {
        Recorder themes = new Recorder();
        Recorder stickers = new Recorder();
        MessageBus.getInstance().addListener(6, themes);
        MessageBus.getInstance().addListener(1, stickers);

        // When published on the main thread, the message is delivered before publish returns.
        MessageBus.getInstance().publish(6, "theme");
        assertEquals("[6:theme:true]", themes.got.toString());
        assertEquals("[]", stickers.got.toString());

        // The bus is a singleton, so listeners are removed or they would outlive the test.
        MessageBus.getInstance().removeListener(6, themes);
        MessageBus.getInstance().publish(6, "again");
        MessageBus.getInstance().removeListener(1, stickers);
        // After removal, the second publish on key 6 reaches nothing.
        assertEquals(1, themes.got.size());
    }

    @Test
    public void aMessageFromADownloadThreadArrivesOnTheMainThread() throws Exception {
        Recorder themes = new Recorder();
        MessageBus.getInstance().addListener(7, themes);
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                MessageBus.getInstance().publish(7, 3);
            }
        });
        download.start();
        download.join();
        // From another thread, delivery is posted to the main looper. Nothing arrives until that
        // looper is idled.
        assertEquals(0, themes.got.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7:3:true]", themes.got.toString());
        MessageBus.getInstance().removeListener(7, themes);
    }
}
