/*
 * Each visit binds the shared EinkClient from MyApplication to the pad view in onResume. When the
 * window gains focus, the bar's range is set from the page's line count and the first part is
 * drawn, and every bar move draws it again. The Split button reads the page, passes the bar's
 * progress to SqlitOnePage, deletes the page it read and closes the screen. pageBeanId is the one
 * key all these calls share.
 */
package com.alvenia.digitizer.UiActivity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.SeekBar;

import com.alvenia.digitizer.Base.MyApplication;
import com.alvenia.digitizer.R;
import com.alvenia.einksdk.Bluetooth.EventUserMessage;
import com.alvenia.einksdk.DBdata.PageBean;
import com.alvenia.einksdk.EinkClient.EinkClient;
import com.alvenia.einksdk.EinkClient.EinkPaintView;
import com.polidea.rxandroidble.RxBleDevice;

/**
 * Splits the page of extra "PageBeanId" in two: the seek bar picks the last line of the first
 * part, which the pad view shows; Split makes the two pages and deletes the page split, as
 * combine deletes the pages it merges.
 */
public class SqlitActivity extends Activity {
    private EinkClient einkClient;
    private EinkClient.EinkClienteCallbacks callbacks;
    private EinkPaintView einkPaintView;
    private SeekBar lineBar;
    private View splitButton;
    private int pageBeanId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sqlitactivity_layout);
        einkPaintView = (EinkPaintView) findViewById(R.id.sqlitactivity_layout_panintview);
        lineBar = (SeekBar) findViewById(R.id.sqlitactivity_layout_line);
        splitButton = findViewById(R.id.sqlitactivity_layout_split);
        // Is -1 when the extra is missing, and is then passed to every client call unchecked.
        pageBeanId = getIntent().getIntExtra("PageBeanId", -1);
        einkClient = ((MyApplication) getApplication()).getEinkClient();
        // All three callbacks are empty, so scan results, link state and user messages are ignored
        // on this screen.
        callbacks = new EinkClient.EinkClienteCallbacks() {
            @Override
            public void BluetootScanResult(RxBleDevice device) {
            }

            @Override
            public void EventBTConnectState(String description) {
            }

            @Override
            public void UserMessage(EventUserMessage message) {
            }
        };
        lineBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                drawFirstPart();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PageBean is read before the split, so DelOnePage receives the page as it
                // stood before SqlitOnePage ran.
                PageBean page = einkClient.GetPageInfo(pageBeanId);
                einkClient.SqlitOnePage(pageBeanId, lineBar.getProgress());
                einkClient.DelOnePage(page);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Both parts keep at least one line.
            int lines = einkClient.GetPageInfo(pageBeanId).getLineCount();
            // Progress runs 0..lines-2: with 5 lines the bar goes 0 to 3, and with 0 or 1 line it
            // stays at 0 while the button is disabled.
            lineBar.setMax(Math.max(0, lines - 2));
            splitButton.setEnabled(lines > 1);
            drawFirstPart();
        }
    }

    /**
     * Clears the client's drawn lines, then asks for the page's lines from 0 to the bar's progress
     * and draws them.
     */
    private void drawFirstPart() {
        einkClient.CleanOnLineDataOnePage();
        einkClient.DrawPointToEinkView(einkClient.GetPageBeanOneLine(pageBeanId, 0, lineBar.getProgress()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the window gains focus, so the client is bound to this view before the first
        // draw.
        einkClient.Init(callbacks, einkPaintView, 1);
    }
}
