/*
 * Full-screen start screen offering two choices, takeover and new registration, plus a privacy
 * policy link. The button images come from the saved Template on each resume, with bundled
 * drawables as the fallback. Either button starts the matching activity and finishes this one, so
 * Back does not return here.
 */
package jp.co.galsaza.beebea;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import java.io.File;

import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;

public class SelectActivity extends BaseActivity {
    TextView tv_url;
    private Template mTemplate;

    @BindView(R.id.imbTakeover)
    ImageButton imbTakeover;

    @BindView(R.id.imbRegistration)
    ImageButton imbRegistration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView; here it also comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_select);
        ButterKnife.bind(this);

        // Read once here; onResume takes the image paths from this same object on every resume.
        mTemplate = TemplatePrefs.getTemplatePrefs(this);
        tv_url = findViewById(R.id.tv_url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String appTransferImage = mTemplate.getAppTransferImage();
        String appRegisterImage = mTemplate.getAppRegisterImage();

        // When a template image path is empty or its file is missing, the button switches to
        // FIT_XY so the fallback drawable fills it; a real template image keeps the button's own
        // scale type.
        if (TextUtils.isEmpty(appTransferImage) || !new File(appTransferImage).exists())
            imbTakeover.setScaleType(ImageView.ScaleType.FIT_XY);

        if (TextUtils.isEmpty(appRegisterImage) || !new File(appRegisterImage).exists())
            imbRegistration.setScaleType(ImageView.ScaleType.FIT_XY);

        // Picasso loads the file into the button asynchronously, and any load failure shows the
        // bundled drawable instead.
        Picasso.with(this).load(new File(appTransferImage)).error(R.drawable.btn_takeover).into(imbTakeover);
        Picasso.with(this).load(new File(appRegisterImage)).error(R.drawable.btn_registration).into(imbRegistration);
    }


    @OnClick(R.id.imbTakeover)
    public void onClickTakeover() {
        Intent intent = new Intent(getApplicationContext(), TakeoverActivity.class);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.imbRegistration)
    public void onClickRegistration() {
        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.tv_url)
    public void onClickUrl() {
        // Opens the privacy policy through ACTION_VIEW in an external app; unlike the buttons,
        // this screen stays open.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.sample-app.example/privacy_app.html"));
        startActivity(intent);
    }
}
