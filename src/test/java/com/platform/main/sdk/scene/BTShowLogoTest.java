package com.platform.main.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import game.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class BTShowLogoTest {

    @Test
    public void logosOfThePlatformShowInTurnThenTheGameIsTold() throws Exception {
        NativeGame.messages.clear();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup root = (ViewGroup) game.getWindow().getDecorView();
        int views = root.getChildCount();
        BTShowLogo logo = new BTShowLogo(game);

        logo.showLogoView(new JSONObject().put("pl", "newsdk").put("time", 300));
        assertTrue(logo.isShowing);
        assertEquals(views + 1, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(NativeGame.messages.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(logo.isShowing);
        assertEquals(views, root.getChildCount());
        JSONObject done = NativeGame.messages.get(0).getJSONObject("calling_method_params");
        assertEquals("15", done.getString("ActionType"));
        assertEquals(1, NativeGame.messages.size());
    }
}
