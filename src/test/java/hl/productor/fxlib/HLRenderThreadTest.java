package hl.productor.fxlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HLRenderThreadTest {
    /**
     * renderThread is static, so rendering is stopped after each test to keep the next one from
     * seeing it.
     */
    @After
    public void stopRendering() {
        HLRenderThread.stopRender();
    }

    @Test
    public void aSurfaceCreatedBeforeTheRendererCanBeReleasedAndLeavesRoomForANewThread() throws Exception {
        // Clears any thread an earlier test in the same process may have left.
        HLRenderThread.stopRender();
        HLGraphicsView view = new HLGraphicsView(RuntimeEnvironment.getApplication());
        final Surface surface = new Surface(new SurfaceTexture(0));
        // no renderer set yet: the render thread logs "renderer of view is null" and ends
        view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        // The thread may already be gone; otherwise wait at most 5 s for it to end.
        Thread first = HLGraphicsView.renderThread;
        if (first != null) {
            first.join(5000);
        }

        // release runs on its own daemon thread, so a hang fails the assertion below instead of
        // blocking the test run.
        Thread releasing = new Thread(view::release);
        releasing.setDaemon(true);
        releasing.start();
        releasing.join(5000);

        assertFalse("release() did not return", releasing.isAlive());
        assertNull("the ended thread still blocks a new one", HLGraphicsView.renderThread);
    }
}
