/*
 * Shows a name and URL form. save checks both, reads the whole own station list from the file
 * named by RadioActivityRecyclerView.SELIALIZE_TO_OWNFILE in the app's files dir, appends one
 * station and writes the list back. It then records the new id in OwnList. The result code tells
 * the caller whether a station was added (RESULT_OK) or the user backed out.
 */
package com.talbevo.jpradio;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talbevo.jpradio.classes.StationModel;
import com.talbevo.jpradio.utils.RadioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Adds a station of the user's: checks name and URL as the edit dialog does, appends it to
 * own5.object and marks its id in OwnList.
 */
public class addstation extends AppCompatActivity {
    private EditText name;
    private EditText url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addstation);
        setTitle(R.string.menu_add);
        name = findViewById(R.id.addstation_name);
        url = findViewById(R.id.addstation_url);
        findViewById(R.id.addstation_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The name is checked before the URL, so only the first problem is shown.
        if (name.length() == 0) {
            Toast.makeText(this, R.string.addstation_wrongname, Toast.LENGTH_SHORT).show();
        } else if (!RadioUtils.isCorrectUrl(url.getText().toString())) {
            Toast.makeText(this, R.string.addstation_wrongurl, Toast.LENGTH_SHORT).show();
        } else {
            // The same id form as RadioActivityRecyclerView.addOwnStation.
            String id = String.valueOf(-1L * ((new Random().nextInt() + (System.currentTimeMillis() % 1000L))));
            File ownfile = new File(getFilesDir(), RadioActivityRecyclerView.SELIALIZE_TO_OWNFILE);
            List<StationModel> stations = new ArrayList<>();
            try {
                // With no file yet the list starts empty; otherwise the old stations are kept and
                // the whole list is written again, not appended.
                if (ownfile.exists()) {
                    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(ownfile));
                    stations.addAll((List<StationModel>) ois.readObject());
                    ois.close();
                }
                // Every added station gets an empty image, bitrate "32", country "country", type
                // "radio" and player "R".
                stations.add(new StationModel(id, name.getText().toString(), url.getText().toString(), "", "32", "country", "radio", "R"));
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(ownfile));
                oos.writeObject(stations);
                oos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // init reloads the ids and sets the preferences that StoredIds.add needs.
            OwnList.init(this);
            OwnList.add(id);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends RESULT_BACKPRESSED instead of the default canceled result.
        setResult(RadioActivityRecyclerView.RESULT_BACKPRESSED);
        finish();
    }
}
