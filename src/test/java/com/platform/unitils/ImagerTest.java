package com.platform.unitils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import game.NativeGame;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pickedImageIsClippedToTheGivenSize() throws Exception {
        // red | green | blue, 10 + 20 + 10 pixels wide: its centred square is all green
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixels(fill(20 * 20, Color.GREEN), 0, 20, 10, 0, 20, 20);
        image.setPixels(fill(10 * 20, Color.BLUE), 0, 10, 30, 0, 10, 20);
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        NativeGame.messages.clear();
        Imager.getInstacne(activity).onClipImage(new JSONObject().put("width", 10).put("height", "10"));
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Imager.getInstacne(activity).onActivityResult(0, Activity.RESULT_OK, null);
        Imager.getInstacne(activity).onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        JSONObject sent = lastMessage();
        assertEquals(1, NativeGame.messages.size());
        assertEquals("30", sent.getString("ActionType"));
        assertEquals("0", sent.getString("errornu"));
        Bitmap clipped = decode(sent.getString("path"));
        assertEquals(10, clipped.getWidth());
        assertEquals(10, clipped.getHeight());
        assertEquals(Color.GREEN, clipped.getPixel(0, 5));
        assertEquals(Color.GREEN, clipped.getPixel(9, 5));

        Imager.getInstacne(activity).onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("1", lastMessage().getString("errornu"));
        assertFalse(lastMessage().has("path"));
    }

    @Test
    public void screenIsCapturedToAFile() throws Exception {
        View content = new View(activity);
        content.setBackgroundColor(Color.BLUE);
        activity.setContentView(content);
        shadowOf(activity.getMainLooper()).idle();

        Imager.getInstacne(activity).captureScreen(new JSONObject());
        JSONObject sent = lastMessage();
        assertEquals("30", sent.getString("ActionType"));
        assertEquals("0", sent.getString("errornu"));
        Bitmap screen = decode(sent.getString("path"));
        View decor = activity.getWindow().getDecorView();
        assertEquals(decor.getWidth(), screen.getWidth());
        assertEquals(Color.BLUE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }

    private static int[] fill(int n, int color) {
        int[] pixels = new int[n];
        Arrays.fill(pixels, color);
        return pixels;
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static JSONObject lastMessage() throws Exception {
        Loop.until(() -> !NativeGame.messages.isEmpty());
        return NativeGame.messages.get(NativeGame.messages.size() - 1).getJSONObject("calling_method_params");
    }
}
