/*
 * Feeds a ViewPager one ImageView per entry of imageNames, so the page count is fixed when the
 * adapter is built. Each page's view is added to the container at once and filled in later: a pool
 * thread fetches the image over HTTP and posts the decoded bitmap back to the view's thread. The
 * view itself serves as the page's key, which isViewFromObject and destroyItem both depend on.
 */
package com.pridevio.cmr_schools.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// A page per image name, each showing folderPath/name, loaded over HTTP off the main thread.
public class ImageGalleryPagerAdapter extends PagerAdapter {

    private final Context context;
    private final String[] imageNames;
    private final String folderPath;

    public ImageGalleryPagerAdapter(Context context, String[] imageNames, String schoolId, String folderPath) {
        this.context = context;
        this.imageNames = imageNames;
        this.folderPath = folderPath;
    }

    @Override
    public int getCount() {
        return imageNames.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = new ImageView(context);
        final String imageUrl = folderPath + "/" + imageNames[position];
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try (InputStream in = new URL(imageUrl).openStream()) {
                // decodeStream gives null for bytes it cannot decode as an image, and the view
                // then shows no image.
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                imageView.post(() -> imageView.setImageBitmap(bitmap));
            } catch (IOException e) {
                // A failed fetch leaves the page empty and is only logged.
                e.printStackTrace();
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
