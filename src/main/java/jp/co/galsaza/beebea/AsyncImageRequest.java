/*
 * Downloads an image from the URL in params[0] on a background thread and sets it on the ImageView
 * given to the constructor once it has loaded.
 */
package jp.co.galsaza.beebea;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageRequest extends AsyncTask<String, Void, Drawable> {
    private ImageView mimvImage;

    public AsyncImageRequest(ImageView imvImage) {
        mimvImage = imvImage;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        URL urlImage;
        InputStream insImage;
        Drawable drbImage;

        try {
            urlImage = new URL(params[0]);
            insImage = urlImage.openStream();
            // createFromStream returns null when the bytes don't decode as an image; that null,
            // like the failures below, leaves the ImageView unchanged.
            drbImage = Drawable.createFromStream(insImage, "");
            insImage.close();

            return drbImage;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable result) {
        if (result != null) {
            mimvImage.setImageDrawable(result);
        }
    }
}
