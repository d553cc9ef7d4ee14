package com.alvenia.digitizer.myscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvenia.digitizer.DigitizerApplication;
import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.ui.Screens;

import common.lib.android.util.tools.PreferenceUtil;

import host.Services;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyScriptActivityTest {
    private final Screens screens = new Screens();
    private final DigitizerApplication app = DigitizerApplication.getInstance();

    @After
    public void tearDown() {
        screens.close();
        Services.stopAll();
    }

    @Test
    public void itRecognisesThePictureInTheChosenLanguageAndExportsTheText() throws Exception {
        // no recognition server here: a closed local port
        PreferenceUtil.putString(app, "RECOGNITION_URL", "ws://127.0.0.1:1");
        Services.startRequested();
        PictureBean picture = new PictureBean();
        picture.setPictureName("p1.png");
        // as the picture screen's recognize button opens it
        MyScriptActivity screen = screens.open(MyScriptActivity.class,
                new Intent(app, MyScriptActivity.class).putExtra("PICTURE", picture));
        TextView language = screen.findViewById(R.id.myscriptactivity_select_lang_display);
        assertEquals("中文（中国）", language.getText().toString());
        // the bound service has started recognising: the spinner came up
        assertSame(screen.loadingDialog, ShadowDialog.getLatestDialog());

        screen.findViewById(R.id.myscriptactivity_select_lang).performClick();
        RecyclerView languages = screen.findViewById(R.id.myscriptactivity_radio_lang);
        assertEquals(View.VISIBLE, languages.getVisibility());
        Screens.pass(100);
        languages.getChildAt(1).performClick();
        screen.findViewById(R.id.myscriptactivity_layout_confirm).performClick();
        assertEquals(1, PreferenceUtil.getInt(app, "convert_language", 0));
        assertEquals("English(US)", language.getText().toString());
        assertEquals(View.GONE, languages.getVisibility());

        screen.onResult("hello pad", 1);
        Screens.pass(0);
        assertEquals("hello pad", ((TextView) screen.findViewById(R.id.myscriptactivity_convert_view)).getText().toString());
        screen.findViewById(R.id.myscriptactivity_layout_bottomBar_export_txt).performClick();
        Intent done = null;
        for (int i = 0; i < 100 && done == null; i++) {
            Thread.sleep(20);
            Screens.pass(0);
            done = screens.next();
        }
        assertEquals("EXPORT", done.getAction());
        assertEquals(MyScriptActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("hello pad", new String(Files.readAllBytes(
                new File(app.getExternalFilesDir(null), "p1.txt").toPath()), "UTF-8"));
    }
}
