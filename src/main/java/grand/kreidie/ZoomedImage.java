package grand.kreidie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ZoomedImage extends Activity {

    ProgressBar progressBar;
    Bitmap image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoomed_image);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);
        ImageView backArrow = (ImageView) findViewById(R.id.back);

        if(AppHelper.defaultLanguage.equals("ar"))
            backArrow.setRotation(180);

        com.b.a.b.c_2 options = new c_2.a()
                .b(R.drawable.company_logo)
                .c(R.drawable.company_logo)
                .a(true)
                .b(true)
                .a();

        new e_2.a(getApplicationContext())
                .a(3)
                .a()
                .a(new com.b.a.a.a.b.c())
                .a(com.b.a.b.a.g.LIFO)
                .b();
        d_2.a().a(getIntent().getStringExtra("image").replace("posts_mid", "posts"), options, new com.b.a.b.f.c() {
            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                image = loadedImage;
                imageView.setImage(com.davemorrissey.labs.subscaleview.a_2.a(loadedImage));
                progressBar.setVisibility(View.GONE);
            }
        });


    }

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
