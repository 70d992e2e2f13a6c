package com.talbevo.jpradio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class about  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Element adsElement = new Element();

        View aboutPage = new AboutPage(this)
            .isRTL(false)
                .setImage(R.mipmap.ic_launcher)
                .setDescription(getString(R.string.description,getString(R.string.app_name)))
                .addItem(new Element().setTitle(getString(R.string.buildversion)+" 1.3.6"))
                .addEmail("support@mail.example")
                .addPlayStore(getPackageName())
                .addItem(getPrivacyPolicyElement())
                .addItem(getCopyRightsElement())
        .create();

        setContentView(aboutPage);
    }

    Element getCopyRightsElement() {
        Element copyRightsElement = new Element();
        // The copy_right string is used as a format with the current calendar year as its
        // argument, so the line is rebuilt each time the page is created.
        final String copyrights = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        copyRightsElement.setTitle(copyrights);
        copyRightsElement.setIconDrawable(R.drawable.about_icon_copy_right);
        copyRightsElement.setIconTint(R.color.about_item_icon_color);
        copyRightsElement.setGravity(Gravity.CENTER);
        copyRightsElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(about.this, copyrights, Toast.LENGTH_SHORT).show();
            }
        });
        return copyRightsElement;
    }

    Element getPrivacyPolicyElement() {
        Element privacyPolicy = new Element();
        final String policy = String.format(getString(R.string.copy_right), Calendar.getInstance().get(Calendar.YEAR));
        privacyPolicy.setTitle(getString(R.string.privacy));
        privacyPolicy.setIconDrawable(R.drawable.ic_info_outline_black_24dp);
        privacyPolicy.setIconTint(R.color.about_item_icon_color);
        privacyPolicy.setGravity(Gravity.LEFT);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacyurl string with ACTION_VIEW, leaving it to whichever app
                // handles that URI; startActivity throws ActivityNotFoundException if none does.
                Uri url = Uri.parse(getString(R.string.privacyurl));
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                startActivity(intent);
            }
        });
        return privacyPolicy;
    }
}
