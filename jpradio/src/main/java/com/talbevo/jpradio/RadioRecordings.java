/*
 * Lists saved radio recordings and plays the one that is tapped. onCreate reads the name of a
 * recording to leave out from the starting Intent, attaches an ItemAdapterRecordings to the list
 * view and fills it through RefreshListGui. RefreshListGui rebuilds the list from
 * RecordingsManager.getRecordings each time. A tap on a DataRecording row builds its path under
 * RecordingsManager.getRecordDir and starts the ijkPlayerRadioLocal service with that path.
 */
package com.talbevo.jpradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbevo.jpradio.classes.DataRecording;
import com.talbevo.jpradio.utils.RadioUtils;

import java.io.File;

public class RadioRecordings extends Activity  {
    private ListView lv;
    final String TAG = "RADIOREC";
    private ItemAdapterRecordings itemAdapterRecordings;
    String currentRecordingName;

    /**
     * The same path goes into both ExtraURL and StreamingURL, and ExtraURLisFinal is false.
     */
    void ClickOnItem(DataRecording item) {
        String filename = RecordingsManager.getRecordDir() + "/" + item.Name;
        Log.w(TAG, "play :" + filename);
        File f = new File(filename);
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(getApplicationContext(), ijkPlayerRadioLocal.class);
        serviceIntent.setAction("LocalService");
        serviceIntent.putExtra("ExtraURL", filename);
        serviceIntent.putExtra("ExtraURLisFinal", false);
        serviceIntent.putExtra("StreamingURL", filename);
        serviceIntent.putExtra("IC_LOGO", "R.drawable.ic_logo");
        startService(serviceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_statistics);
        Intent i = getIntent();
        // The extra's key is the app name followed by the RecordingFileName string. When the extra
        // is absent the name is null, and String.equals(null) is false, so no recording is left
        // out.
        currentRecordingName = i.getStringExtra(getString(R.string.app_name) + getString(R.string.RecordingFileName));
        if (itemAdapterRecordings == null) {
            itemAdapterRecordings = new ItemAdapterRecordings(getApplicationContext(), R.layout.list_item_recording);
        }
        lv = this.findViewById(R.id.listViewStatistics);
        lv.setAdapter(itemAdapterRecordings);
        // handle item click events
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Object o1 = parent.getItemAtPosition(position);
                if (o1 instanceof DataRecording) {
                    ClickOnItem((DataRecording) o1);
                }
            }
        });
        RefreshListGui();
    }





    /**
     * A missing storage permission is only logged, and listing goes on. The adapter is cleared
     * before reloading so entries are not doubled on repeated calls.
     */
    protected void RefreshListGui() {
        Log.d(TAG, "RefreshListGUI()");
        if (!RadioUtils.verifyStoragePermissions(this)) Log.e(TAG, "could not get permissions");
        if (lv != null) {
            Log.d(TAG, "LV != null");
            ItemAdapterRecordings a = (ItemAdapterRecordings) lv.getAdapter();
            a.clear();
            DataRecording[] all_stations = RecordingsManager.getRecordings();
            Log.d(TAG, "Station count:" + all_stations.length);
            for (DataRecording s : all_stations) {
                // Skips the recording named by the starting Intent.
                if(!s.Name.equals(currentRecordingName))
                    a.add(s);
            }

            lv.invalidate();
        } else Log.e(TAG, "LV == null");
    }

    /**
     * Public entry point that reloads the list the same way onCreate does.
     */
    public void Refresh() {
        RefreshListGui();
    }
}
