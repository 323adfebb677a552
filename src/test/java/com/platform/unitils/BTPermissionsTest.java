package com.platform.unitils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.platform.sdklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BTPermissionsTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void checkGivesTheStateAndTheDefaultSetAsksForWhatIsMissing() {
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        assertEquals("-1", BTPermissions.checkPermissions(game, storage));
        PermissionInfo dangerous = new PermissionInfo();
        dangerous.name = storage;
        dangerous.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(game.getPackageManager()).addPermissionInfo(dangerous);
        BTPermissions.requestPermissions(game);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{storage}, request.requestedPermissions);

        shadowOf(game.getApplication()).grantPermissions(storage);
        assertEquals("0", BTPermissions.checkPermissions(game, storage));
        BTPermissions.requestPermissions(game);
        assertSame(request, shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void apkGetsAProviderUri() throws Exception {
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(7);
        }
        String authority = null;
        for (ProviderInfo provider : game.getPackageManager().getPackageInfo(game.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (provider.name.equals("com.platform.unitils.FileProvider")) {
                authority = provider.authority;
            }
        }
        Uri uri = FileProvider.getUriForFile(game, authority, apk);
        assertEquals("content", uri.getScheme());
        assertEquals(authority, uri.getAuthority());
        try (Cursor file = game.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("update.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void storageDialogShowsAsBaseSdkBuildsIt() {
        View root = LayoutInflater.from(game).inflate(R.layout.permission_dialog_alert, null);
        ((TextView) root.findViewById(R.id.gamesdk_alert_first_text)).setText(Html.fromHtml("<font color='#62affd'>a</font>"));
        ((TextView) root.findViewById(R.id.gamesdk_alert_second_text)).setText("b");
        ((Button) root.findViewById(R.id.gamesdk_alert_negative)).setText("c");
        Dialog dialog = new Dialog(game, R.style._dialog_style);
        dialog.setContentView(root);
        dialog.show();
        assertTrue(root.isShown());
    }
}
