/*
 * Calls the image jobs by name through Host.call, as the game would, and reads their replies from
 * the messages the SDK sends back, picked out by sent("30"). The clip case writes a picture to the
 * cache, answers the picker started for it and checks the clipped file's size and pixels, then
 * checks a cancelled pick. The capture case fills the window with one colour and checks the saved
 * screenshot.
 */
package com.platform.unitils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.platform.main.sdk.StoreSdkTest.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import example.GameActivity;
import example.Host;
import game.NativeGame;

/** The image jobs as the game calls them by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagerTest {
    private GameActivity game;

    @Before
    public void start() {
        // No Host.prepare(): in this sandbox (native graphics) a second loopback server can't bind.
        NativeGame.messages.clear();
        // A fresh game activity for each test; the messages were cleared just before, so sent()
        // sees only replies to this test.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void aPickedImageIsClippedToTheGivenSize() throws Exception {
        // clear | green | clear, 10 + 20 + 10 pixels wide: its centred square is all green
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        // Each setPixels call writes a 10 x 20 block of 200 zero pixels, which are transparent,
        // over columns 0 to 9 and then 30 to 39; columns 10 to 29 stay green.
        image.setPixels(new int[200], 0, 10, 0, 0, 10, 20);
        image.setPixels(new int[200], 0, 10, 30, 0, 10, 20);
        File picked = new File(game.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Width is passed as a number and height as the string "10"; both must be read as 10.
        Host.call("onClipImage", new JSONObject().put("width", 10).put("height", "10"));
        ShadowActivity activity = shadowOf(game);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        // A result for request code 0 with no data comes first; the single reply counted below,
        // which carries a path, shows it sends nothing.
        activity.callOnActivityResult(0, Activity.RESULT_OK, null);
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(game.getMainLooper()).idle();
        assertEquals(1, sent("30").size());
        JSONObject back = sent("30").get(0);
        assertEquals("0", back.getString("errornu"));
        Bitmap clipped = BitmapFactory.decodeStream(new FileInputStream(back.getString("path")));
        // Whether the centred 20 x 20 square is scaled down or cut to 10 x 10, every pixel in it
        // is green, so both edge columns must be green.
        assertEquals("10x10", clipped.getWidth() + "x" + clipped.getHeight());
        assertEquals(Color.GREEN, clipped.getPixel(0, 5));
        assertEquals(Color.GREEN, clipped.getPixel(9, 5));

        // A cancelled pick still answers, with errornu 1 and no path.
        activity.receiveResult(picker, Activity.RESULT_CANCELED, null);
        shadowOf(game.getMainLooper()).idle();
        assertEquals("1", sent("30").get(1).getString("errornu"));
        assertFalse(sent("30").get(1).has("path"));
    }

    @Test
    public void theScreenIsCapturedToAFile() throws Exception {
        View content = new View(game);
        content.setBackgroundColor(Color.BLUE);
        game.setContentView(content);
        // Idling lays the view out, so the decor view has a size before the capture.
        shadowOf(game.getMainLooper()).idle();

        Host.call("captureScreen", new JSONObject());
        JSONObject back = sent("30").get(0);
        assertEquals("0", back.getString("errornu"));
        Bitmap screen = BitmapFactory.decodeStream(new FileInputStream(back.getString("path")));
        assertEquals(game.getWindow().getDecorView().getWidth(), screen.getWidth());
        // The centre pixel lies in the blue content view, away from any window decoration.
        assertEquals(Color.BLUE, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }
}
