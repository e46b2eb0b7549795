/*
 * Shows a full-size, zoomable version of the image whose URL arrives in the image extra, and lets
 * the user download it. The posts_mid segment of the URL is swapped for posts, so
 * ".../posts_mid/a.jpg" loads ".../posts/a.jpg", and download applies the same swap. The image is
 * fetched through Universal Image Loader and handed as a bitmap to a SubsamplingScaleImageView,
 * with the progress bar hidden on success or failure.
 */
package grand.kreidie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ZoomedImage extends Activity {

    ProgressBar progressBar;
    /**
     * Holds the most recently loaded bitmap, assigned in onLoadingComplete.
     */
    Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoomed_image);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);
        ImageView backArrow = (ImageView) findViewById(R.id.back);

        // Points the back arrow the other way for Arabic, a right-to-left language.
        if(AppHelper.defaultLanguage.equals("ar"))
            backArrow.setRotation(180);

        // Options passed to loadImage below: the company logo is used for an empty URL or a failed
        // load, and results are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.company_logo)
                .showImageOnFail(R.drawable.company_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // The image extra is required; without it, replace is called on null and onCreate throws.
        ImageLoader.getInstance().loadImage(getIntent().getStringExtra("image").replace("posts_mid", "posts"), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                image = loadedImage;
                imageView.setImage(ImageSource.bitmap(loadedImage));
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Click handler for the download control; it passes the same full-size URL to
     * AppHelper.downloadFile.
     */
    public void download(View view) {
        downloadImage(getIntent().getStringExtra("image").replace("posts_mid", "posts"));
    }

    public void back(View view) {
        finish();
    }

    public void downloadImage(String m) {
        new AppHelper().downloadFile(this, m);
    }

}
