package com.platform.unitils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private final List<Integer> ends = new ArrayList<>();

    private static TextureView find(View v) {
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextureView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void videoPlaysToItsEnd() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        File video = new File(game.getFilesDir(), "intro.mp4");
        new FileOutputStream(video).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));

        VideoPlayer.getInstacne(game).setActivity(game);
        VideoPlayer.getInstacne(game).playVideo(new JSONObject().put("path", video.getPath()), ends::add);
        TextureView view = find(game.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Integer.valueOf(0), ends.get(0));
        assertTrue(find(game.getWindow().getDecorView()) == null);
    }

    @Test
    public void noPathEndsAsAnError() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayer.getInstacne(game).setActivity(game);
        VideoPlayer.getInstacne(game).playVideo(new JSONObject().put("fit", "false"), ends::add);
        assertEquals(Integer.valueOf(-1), ends.get(0));
        assertTrue(find(game.getWindow().getDecorView()) == null);
    }
}
