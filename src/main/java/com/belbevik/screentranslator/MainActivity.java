/*
 * Settings screen for the screen pointer: the dictionary source and two check boxes are saved to
 * the "preferences" file as soon as they change. Start sends a start request to WordPointerService
 * and binds it, so the service rereads those settings and gets this activity's handler. The
 * service then answers through that handler with started or failed, and the answer is shown in the
 * status line. Stop unbinds first and then stops the service. Each resume opens FirstRun while
 * pref_firstrun is still true.
 */
package com.belbevik.screentranslator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbevik.screentranslator.dict.DictSource;

public class MainActivity extends Activity {
    /**
     * The same file FirstRun clears pref_firstrun in, and the one whose keys the service reads
     * back after a start.
     */
    private SharedPreferences pref;
    private TextView status;
    /**
     * True only once bindService has succeeded; unbind() checks it so unbindService is called only
     * for a live binding.
     */
    private boolean isBound = false;

    // Answers of the service to msg_start_service_from_main.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            switch (msg.what) {
                case R.id.msg_service_started:
                    status.setText(R.string.service_started);
                    break;
                case R.id.msg_start_service_failed:
                    status.setText(R.string.service_failed);
                    break;
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service returns its LocalBinder when bound from this
            // process.
            WordPointerService.LocalBinder binder = (WordPointerService.LocalBinder) service;
            binder.setHandler(handler);
            // The handler is set first so that any answer has somewhere to go; a service that is
            // already running gets no second start message.
            if (WordPointerService.isRunning)
                status.setText(R.string.service_started);
            else
                binder.getHandler().sendEmptyMessage(R.id.msg_start_service_from_main);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.main);
        pref = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        status = (TextView) findViewById(R.id.status);

        // Spinner position i maps to DictSource.TypeName[i], so the saved position is an index
        // into that array.
        String[] names = new String[DictSource.TypeName.length];
        for (int i = 0; i < names.length; ++i)
            names[i] = getString(DictSource.TypeName[i]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner source = (Spinner) findViewById(R.id.dictsource);
        source.setAdapter(adapter);
        source.setSelection(pref.getInt("pref_dictsource", 0));
        source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // commit writes before returning, so a start clicked right after sees the new
                // source.
                pref.edit().putInt("pref_dictsource", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        setupSwitch(R.id.expand, "pref_expand");
        setupSwitch(R.id.copytoclipboard, "pref_copytoclipboard");

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startService makes the service read the settings again; the binding hands it
                // the handler that gets its answer.
                Intent intent = new Intent(MainActivity.this, WordPointerService.class);
                startService(intent);
                // Only the first click binds; later clicks still send startService so the settings
                // are read again.
                if (!isBound)
                    isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a BIND_AUTO_CREATE binding still held, stopService alone does not destroy
                // the service, so unbinding comes first.
                unbind();
                stopService(new Intent(MainActivity.this, WordPointerService.class));
                status.setText("");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // FirstRun sets this to false when its guide is done; until then every resume opens it
        // again.
        if (pref.getBoolean("pref_firstrun", true))
            startActivity(new Intent(this, FirstRun.class));
    }

    @Override
    public void onDestroy() {
        unbind();
        super.onDestroy();
    }

    private void unbind() {
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * Each check box mirrors one boolean preference, unchecked when the key is missing, and saves
     * every change at once.
     */
    private void setupSwitch(int id, final String key) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setChecked(pref.getBoolean(key, false));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                pref.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
