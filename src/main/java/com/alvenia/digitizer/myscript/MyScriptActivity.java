/*
 * Screen that runs recognition on the picture passed in the PICTURE extra, shows the resulting
 * text, lets the user pick the recognition language and exports the text. onCreate binds to
 * MyScriptService; once connected, the activity registers as callback and starts recognition with
 * the saved language. The service reports back through onResult with a code: 2 shows the loading
 * dialog, 1 delivers text and hides it, and 3 reports an error. Confirming a language saves it
 * under convert_language and restarts recognition, and an incoming intent with action EXPORT is
 * shown as export success.
 */
package com.alvenia.digitizer.myscript;

import common.lib.android.util.tools.PreferenceUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenia.digitizer.R;
import com.alvenia.digitizer.entity.local.PictureBean;
import com.alvenia.digitizer.ui.base.BaseActivity;
import com.alvenia.digitizer.util.ExportUtil;

import java.util.Objects;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_myscript)
public class MyScriptActivity extends BaseActivity implements View.OnClickListener, RecognitionListener {
    @ViewInject(value = R.id.myscriptactivity_layout_back)
    private ImageButton backButton;
    @ViewInject(value = R.id.myscriptactivity_layout_toolbar)
    private Toolbar toolbar;
    @ViewInject(value = R.id.myscriptactivity_convert_view)
    private TextView convertView;
    @ViewInject(value = R.id.myscriptactivity_layout_bg)
    private RelativeLayout bgLayout;
    @ViewInject(value = R.id.myscriptactivity_radio_lang)
    private RecyclerView langList;
    @ViewInject(value = R.id.myscriptactivity_select_lang)
    private LinearLayout selectLangLayout;
    @ViewInject(value = R.id.myscriptactivity_select_lang_display)
    private TextView selectLangDisplay;
    @ViewInject(value = R.id.myscriptactivity_layout_confirm)
    private ImageButton confirmButton;
    @ViewInject(value = R.id.myscriptactivity_layout_bottomBar_export_txt)
    private ImageButton exportTxtButton;
    @ViewInject(value = R.id.myscriptactivity_layout_bottomBar_export_doc)
    private ImageButton exportDocButton;


    /**
     * Null until the binding connects; the confirm case checks it, so a language chosen before
     * then is only saved and later read by the startRecognition call in onServiceConnected.
     */
    private MyScriptService.LocalBinder service;
    private PictureBean picture;
    /**
     * True while the language panel is shown; the back button uses it to decide between closing
     * the panel and finishing.
     */
    private boolean langPanelOpen = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            service = (MyScriptService.LocalBinder) iBinder;
            service.setCallback(MyScriptActivity.this);
            // The index saved under convert_language becomes a locale code, with 0 or any unknown
            // index giving zh_CN.
            service.startRecognition(picture, langCodeFor(PreferenceUtil.getInt(MyScriptActivity.this, "convert_language", 0)));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        // Read before bindService below, so picture is already set when onServiceConnected uses
        // it.
        picture = (PictureBean) getIntent().getSerializableExtra("PICTURE");
        Objects.requireNonNull(this.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        convertView.setMovementMethod(ScrollingMovementMethod.getInstance());
        convertView.setTextIsSelectable(true);
        this.bindService(new Intent(this, MyScriptService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        backButton.setOnClickListener(this);
        selectLangLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        exportTxtButton.setOnClickListener(this);
        exportDocButton.setOnClickListener(this);
        langList.setAdapter(new LangSelectAdapter(this));
        // Two columns, so the four languages form a two-by-two grid with 20 pixels of offset on
        // every side of each item.
        langList.setLayoutManager(new GridLayoutManager(this, 2));
        langList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(20, 20, 20, 20);
            }
        });
        selectLangDisplay.setText(LangSelectAdapter.LABELS[PreferenceUtil.getInt(this, "convert_language", 0)]);
    }

    /**
     * Every view or dialog change is posted through runOnUiThread, so this callback works
     * whichever thread the service calls it on.
     */
    @Override
    public void onResult(String data, int what) {
        if(what == 3) {
            Log.e("HGL", "handleMessage: error: " + data);
            // Only an unresolved-host error gets a message for the user; other errors are just
            // logged before the dialog is closed.
            if (data.startsWith("Host is unresolved")) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyScriptActivity.this, MyScriptActivity.this.getString(R.string.try_later), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // loadingDialog is inherited from BaseActivity; any error ends the loading state.
            if (loadingDialog.isShowing()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                });
            }
        }

        if (what == 2 ) {
            // Code 2 leaves an already visible dialog as it is.
            if (!loadingDialog.isShowing()) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                });
            }
        }

        if (what == 1) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The new result replaces the previous text rather than being appended to it.
                    convertView.setText(data);
                    if(loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the activity is torn down.
        this.unbindService(this.serviceConnection);
        super.onDestroy();
    }

    private void setLangPanelVisible(boolean visible) {
        // While the panel is shown, the main background and the txt export button are hidden and
        // the language grid and confirm button appear; passing false reverses each of these.
        bgLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        langList.setVisibility(visible ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        exportTxtButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private String langCodeFor(int langIndex) {
        String result;
        switch (langIndex) {
            case 0: {
                result = "zh_CN";
                break;
            }
            case 1: {
                result = "en_US";
                break;
            }
            case 2: {
                result = "ja_JP";
                break;
            }
            case 3: {
                result = "fr_FR";
                break;
            }
            default: {
                result = "zh_CN";
                break;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myscriptactivity_layout_back: {
                // Back first closes an open language panel; only a second press leaves the screen.
                if (langPanelOpen) {
                    langPanelOpen = false;
                    this.setLangPanelVisible(false);
                } else {
                    this.finish();
                }
                break;
            }
            case R.id.myscriptactivity_layout_confirm: {
                // Saves the adapter's current selection, then reads it back for both the label and
                // the locale code.
                PreferenceUtil.putInt(this, "convert_language", ((LangSelectAdapter) langList.getAdapter()).getSelectedLang());
                selectLangDisplay.setText(LangSelectAdapter.LABELS[PreferenceUtil.getInt(this, "convert_language", 0)]);
                if (service != null) {
                    service.startRecognition(picture, this.langCodeFor(PreferenceUtil.getInt(this, "convert_language", 0)));
                }
            }
            // confirming also closes the language panel
            case R.id.myscriptactivity_select_lang: {
                // Flips the flag and applies it, so the same row opens a closed panel and closes
                // an open one.
                langPanelOpen = !langPanelOpen;
                this.setLangPanelVisible(langPanelOpen);
                break;
            }
            case R.id.myscriptactivity_layout_bottomBar_export_txt: {
                if (convertView.getText() == null) {
                    convertView.setText("");
                }
                // Exports the text as currently shown, tagged plain/txt; the doc button below
                // passes the same text tagged application/msword.
                new ExportUtil.ExportTask("plain/txt", convertView.getText().toString(), this).execute(picture);
                break;
            }
            case R.id.myscriptactivity_layout_bottomBar_export_doc: {
                new ExportUtil.ExportTask("application/msword", convertView.getText().toString(), this).execute(picture);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent with action EXPORT triggers the success toast; other new intents are
        // ignored.
        if (intent != null && "EXPORT".equals(intent.getAction())) {
            Toast.makeText(this, getString(R.string.export_success), Toast.LENGTH_LONG).show();
        }
    }
}
