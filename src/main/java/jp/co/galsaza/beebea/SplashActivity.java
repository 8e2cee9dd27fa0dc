/*
 * Shows the launch screen. The splash image path comes from the stored template and Picasso loads
 * it from that file. Once the storage permission check runs its callback, LoadActivity is started
 * after an optional delay and this screen is finished.
 */
package jp.co.galsaza.beebea;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import jp.co.galsaza.beebea.template.TemplatePrefs;

/**
 * Launcher screen: shows the template's splash image, asks for the storage permissions, then
 * opens LoadActivity.
 */
public class SplashActivity extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView imgSplash = findViewById(R.id.imgSplash);
        String appSplashImage = TemplatePrefs.getTemplatePrefs(this).getAppSplashImage();
        // A missing template image falls back to the bundled splash drawable.
        Picasso.with(this).load(new File(appSplashImage)).error(R.drawable.splash).into(imgSplash);

        // The callback posts to the main looper, so the wait is SPLASH_TIME when SHOW_SPLASH is on
        // and zero otherwise. finish() keeps Back from returning to the splash.
        checkPermissionStorage(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getApplicationContext(), LoadActivity.class));
                        finish();
                    }
                }, Constants.SHOW_SPLASH ? Constants.SPLASH_TIME : 0);
            }
        });
    }
}
