package com.garsavel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void sharedPreferencesKeepValues() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.putBoolean(context, "flag", true);
        SharedPreferencesUtil.putString(context, "name", "device");
        SharedPreferencesUtil.putInt(context, "count", 7);
        assertTrue(SharedPreferencesUtil.getBoolean(context, "flag", false));
        assertEquals("device", SharedPreferencesUtil.getString(context, "name", ""));
        assertEquals(7, SharedPreferencesUtil.getInt(context, "count", 0));
        SharedPreferencesUtil.remove(context, "name");
        assertEquals("gone", SharedPreferencesUtil.getString(context, "name", "gone"));
    }

    @Test
    public void userDataSavesPasswordsXorCodedAndReadsThemBack() throws Exception {
        assertEquals("", UserData.getParentPassword());
        assertEquals("MASTER_PASSWORD_PLACEHOLDER", UserData.getMasterPassword());
        UserData.setParentPassword("parent-1234");
        UserData.setMasterPassword("master-5678");
        assertEquals("parent-1234", UserData.getParentPassword());
        assertEquals("master-5678", UserData.getMasterPassword());
        File saved = new File(Environment.getExternalStorageDirectory(), "DSYSFILES/user_data.bin");
        assertFalse(Arrays.equals("parent-1234".getBytes("UTF-8"), Files.readAllBytes(saved.toPath())));
    }
}
