/*
 * Opens Showcase_image_gallery through Launch with extras naming a title head, a title, an image
 * folder on a LoopbackServer and two image names. It then checks paging, the download started from
 * the bar, and the cases where the download is refused or hidden. The two served PNGs differ in
 * width, so a decoded width tells which image a page shows. Downloads are looked for under
 * ParentPortal/AssignmentFiles in the external cache.
 */
package com.pridevio.cmr_schools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Showcase_image_galleryTest {

    private LoopbackServer portal;
    private byte[] page1;
    private byte[] page2;

    @Before
    public void startPortal() throws Exception {
        portal = new LoopbackServer();
        // The fixture images are 64 and 48 pixels wide, as the assertions below rely on.
        page1 = Files.readAllBytes(Paths.get("stubs/files/gallery/page1.png"));
        page2 = Files.readAllBytes(Paths.get("stubs/files/gallery/page2.png"));
        portal.replies.put("/gallery/page1.png", page1);
        portal.replies.put("/gallery/page2.png", page2);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private AppCompatActivity open(String titleHead) throws Exception {
        // Image_url has no trailing slash; with a '/' joined before each name, it gives the
        // /gallery/page1.png and /gallery/page2.png paths answered above.
        return (AppCompatActivity) Launch.start("Showcase_image_gallery", "title_head=" + titleHead
                + ";title=Sports Day;Image_url=" + portal.url() + "gallery;images=page1.png,page2.png");
    }

    private static int imageWidth(ViewPager pager, int child) {
        // Reads the width of the bitmap a page shows; the pager's children follow the order in
        // which the adapter added them.
        return ((BitmapDrawable) ((ImageView) pager.getChildAt(child)).getDrawable()).getBitmap().getWidth();
    }

    private static File downloads(AppCompatActivity gallery) {
        return new File(gallery.getExternalCacheDir(), "ParentPortal/AssignmentFiles");
    }

    @Test
    public void pagesThroughTheImagesAndDownloadsTheCurrentOne() throws Exception {
        AppCompatActivity gallery = open("GALLERY");
        TextView count = gallery.findViewById(R.id.count);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        assertEquals("GALLERY Sports Day 1/2", gallery.getSupportActionBar().getTitle() + " "
                + ((TextView) gallery.findViewById(R.id.title)).getText() + " " + count.getText());
        // Both pages exist at once because the pager keeps the pages next to the current one, and
        // both fetches are done because Launch.start waited for the pool.
        assertEquals(64, imageWidth(pager, 0));
        assertEquals(48, imageWidth(pager, 1));
        pager.setCurrentItem(1, false);
        Launch.idle();
        // The counter follows the pager: index 1 of two images reads 2/2.
        assertEquals("2/2", count.getText().toString());

        Launch.step(gallery, "click=bar");
        // Tapping the bar first asks for a permission, with request code 0.
        assertEquals(0, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Discards any intent started by the tap, so the one read after allow is the one the
        // download opens.
        shadowOf(gallery).getNextStartedActivity();
        Launch.step(gallery, "allow");
        Intent view = shadowOf(gallery).getNextStartedActivity();
        // The saved name is digits followed by .jpg even for a PNG, and the URI comes from the
        // app's GenericFileProvider under external_cache.
        assertTrue((view.getAction() + " " + view.getType() + " " + view.getData()).matches(Intent.ACTION_VIEW + " image/jpeg "
                + "content://com.pridevio.cmr_schools.GenericFileProvider/external_cache/ParentPortal/AssignmentFiles/\\d+\\.jpg"));
        // The saved file holds the bytes of page 2, the page that was current at the tap.
        assertArrayEquals(page2, Files.readAllBytes(new File(downloads(gallery), view.getData().getLastPathSegment()).toPath()));
    }

    @Test
    public void downloadNeedsThePermissionSaysWhenItFailsAndIsHiddenForReadOnlyViews() throws Exception {
        AppCompatActivity gallery = open("GALLERY");
        Launch.step(gallery, "click=bar");
        // A denial is delivered by hand, and afterwards the download folder must not exist.
        gallery.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Launch.idle();
        assertFalse(downloads(gallery).exists());

        // With no replies the download meets a 404 and fails, so the progress dialog must be
        // closed and a toast shown.
        portal.replies.clear();
        Launch.step(gallery, "allow");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to download the file", ShadowToast.getTextOfLatestToast());

        // For these title heads the bar's download view is hidden, and the up arrow still closes
        // the screen.
        for (String readOnly : new String[]{"DIGITAL CONTENT", "HOMEWORK VIEW"}) {
            AppCompatActivity content = open(readOnly);
            assertEquals(View.GONE, content.getSupportActionBar().getCustomView().getVisibility());
            Launch.step(content, "click=home");
            assertTrue(content.isFinishing());
        }
    }
}
