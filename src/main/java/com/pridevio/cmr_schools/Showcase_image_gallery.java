/*
 * Shows a swipeable gallery of images whose file names arrive as a comma-separated intent extra,
 * all loaded from one folder address. onCreate reads the school id from the first row of the
 * SchoolParent table and gives it to the pager adapter along with the names and folder. The
 * action-bar download icon fetches the currently shown image into the external cache and hands it
 * to another app through a view intent. If storage permission is missing, the download asks for it
 * first and retries from the permission callback with request code 0.
 */
package com.pridevio.cmr_schools;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.pridevio.cmr_schools.adapters.ImageGalleryPagerAdapter;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Showcase_image_gallery extends AppCompatActivity {
    ViewPager pager;
    TextView titleView, countView;
    /**
     * Set from the "images" extra split on commas; for example, "a.jpg,b.jpg" gives two pages.
     */
    String[] imageNames;
    /**
     * folderPath is the base address that each image name is appended to. schoolId comes from the
     * local database and stays null if that read fails.
     */
    String folderPath, schoolId;
    private static String DATABASE_DIR = "";
    private static String DATABASE_NAME = "SchoolParent";
    SQLiteDatabase db;
    String DatabaseFilePath;

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; downloadAndOpenImage asks for it when this returns
     * false.
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void openFile(File url) {
        try {
            Uri uri = null;
            // Before Android N a plain file Uri is passed. From N on, the file is shared through
            // the FileProvider whose authority is the package name plus ".GenericFileProvider",
            // which must be declared for this to work.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(url);
            } else {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".GenericFileProvider",
                        url);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Pick the MIME type from the file extension so Android knows which app can open the file
            if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
                // Word document
                intent.setDataAndType(uri, "application/msword");
            } else if (url.toString().contains(".pdf")) {
                // PDF file
                intent.setDataAndType(uri, "application/pdf");
            } else if (url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
                // Powerpoint file
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
            } else if (url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
                // Excel file
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else if (url.toString().contains(".zip") || url.toString().contains(".rar")) {
                // ZIP or RAR file
                intent.setDataAndType(uri, "application/zip");
            } else if (url.toString().contains(".rtf")) {
                // RTF file
                intent.setDataAndType(uri, "application/rtf");
            } else if (url.toString().contains(".wav") || url.toString().contains(".mp3")) {
                // WAV audio file
                intent.setDataAndType(uri, "audio/x-wav");
            } else if (url.toString().contains(".gif")) {
                // GIF file
                intent.setDataAndType(uri, "image/gif");
            } else if (url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
                // JPG file
                intent.setDataAndType(uri, "image/jpeg");
            } else if (url.toString().contains(".txt")) {
                // Text file
                intent.setDataAndType(uri, "text/plain");
            } else if (url.toString().contains(".3gp") || url.toString().contains(".mpg") ||
                    url.toString().contains(".mpeg") || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) {
                // Video files
                intent.setDataAndType(uri, "video/*");
            } else {
                // Unknown extension: Android shows all installed applications to choose from
                intent.setDataAndType(uri, "*/*");
            }

            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the FileProvider content
            // Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the chosen type.
            Toast.makeText(getApplicationContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(Showcase_image_gallery.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 0 is what onRequestPermissionsResult matches to retry the download.
        ActivityCompat.requestPermissions(Showcase_image_gallery.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * Downloads whichever page the pager shows when tapped, saves it under a timestamp name ending
     * in ".jpg" whatever the source type, and opens it on completion.
     */
    public void downloadAndOpenImage() {

        if (hasStoragePermission()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Downloading..");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Log.e("delete7", folderPath + "/" + imageNames[pager.getCurrentItem()]);
            // The image address is the folder plus "/" plus the current page's name; for example,
            // page index 1 of "a.jpg,b.jpg" fetches folderPath + "/b.jpg".
            String DownloadUrl = folderPath + "/" + imageNames[pager.getCurrentItem()];
            Date now = new Date();
            // The file name is built from the current time, so each tap writes a new file instead
            // of reusing an earlier download.
            final String fileName = new SimpleDateFormat("yyMMddhhmmssMs").format(now);
            PRDownloaderConfig.Builder settings = PRDownloaderConfig.newBuilder();
            settings.setDatabaseEnabled(true);
            // PRDownloader is initialised on every tap, before the request is built.
            PRDownloader.initialize(Showcase_image_gallery.this, settings.build());
            // The target directory and file name here must match the File rebuilt in
            // onDownloadComplete, or the opened path will not exist.
            DownloadRequest request = PRDownloader.download(DownloadUrl, getApplicationContext().getExternalCacheDir() + "/ParentPortal/AssignmentFiles", fileName + ".jpg").build();
            request.setOnStartOrResumeListener(new OnStartOrResumeListener() {
                @Override
                public void onStartOrResume() {
                }
            });
            request.setOnPauseListener(new OnPauseListener() {
                @Override
                public void onPause() {
                }
            });
            request.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel() {
                }
            });

            request.setOnProgressListener(new OnProgressListener() {
                @Override
                public void onProgress(Progress progress) {
                }
            });

            request.start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // Builds the same path the request wrote to, then dismisses the non-cancelable
                    // dialog before opening the file.
                    final File url = new File(getApplicationContext().getExternalCacheDir() + "/ParentPortal/AssignmentFiles",fileName + ".jpg");
                    progressDialog.dismiss();
                    openFile(url);
                }

                @Override
                public void onError(Error error) {
                    progressDialog.dismiss();
                    // The dialog is dismissed on failure too; otherwise, being non-cancelable, it
                    // would block the screen.
                    Toast.makeText(getApplicationContext(), "Unable to download the file", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            // Nothing downloads now; the permission callback starts the download again if the user
            // grants access.
            requestStoragePermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showcase_image_gallery);
        ActionBar ab = getSupportActionBar();
      final  ImageView download_img;

        titleView = findViewById(R.id.title);
        countView = findViewById(R.id.count);
        Intent intnt = getIntent();
      String titleHead=  intnt.getStringExtra("title_head");
    // The folder address is read before the adapter is built, since both the adapter and the
    // download use it.
    folderPath = intnt.getStringExtra("Image_url");
        ab.setTitle(titleHead);


        if (intnt != null) {
            // A missing "images" extra makes split throw here, so callers must always supply it.
            imageNames = getIntent().getStringExtra("images").split(",");
        }
        titleView.setText(getIntent().getStringExtra("title"));



        ab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        ab.setHomeButtonEnabled(true);
        // Adds DISPLAY_SHOW_CUSTOM to the existing display options so the download icon appears at
        // the right end of the bar.
        ab.setDisplayOptions(ab.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        download_img=new ImageView(ab.getThemedContext());
        download_img.setScaleType(ImageView.ScaleType.CENTER);
        download_img.setImageResource(R.drawable.downloadd);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 40;
        download_img.setLayoutParams(layoutParams);
        ab.setCustomView(download_img);
        // The download icon is hidden for these two exact titles, so those screens are view-only.
        if (titleHead.equals("DIGITAL CONTENT") || titleHead.equals("HOMEWORK VIEW")){
            download_img.setVisibility(View.GONE);
        }

        download_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAndOpenImage();
            }
        });
        SharedPreferences session = getSharedPreferences("Users", MODE_PRIVATE);

        {
            try {
                // Builds the same path as the login screen, so this reads the SchoolParent
                // database that screen writes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    DATABASE_DIR = getApplicationInfo().dataDir + "/databases/";
                } else {
                    // Work Around pre-Jelly-Bean
                    DATABASE_DIR = getFilesDir().getParentFile().getPath()
                            + "/databases/";
                }
                DatabaseFilePath = DATABASE_DIR + DATABASE_NAME;
                db = SQLiteDatabase.openOrCreateDatabase(DatabaseFilePath, null);
                // Only the first row is read, so with several stored students the first one's
                // school id is used. Errors, such as an empty table, are printed and leave
                // schoolId null.
                Cursor c = db.rawQuery("select mute,ulogin,school_id,student_id from SchoolParent", null);
                c.moveToFirst();
                String mute = c.getString(c.getColumnIndex("mute"));
                String ulogin = c.getString(c.getColumnIndex("ulogin"));
                String studentid = c.getString(c.getColumnIndex("student_id"));
                schoolId = c.getString(c.getColumnIndex("school_id"));
                c.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        pager = findViewById(R.id.view_pager);
        // The adapter gets the school id read above, so the database block must run before this.
        ImageGalleryPagerAdapter pageAdapter = new ImageGalleryPagerAdapter(Showcase_image_gallery.this,
                imageNames,schoolId,folderPath);

        pager.setAdapter(pageAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
                // The counter is updated from onPageScrolled as the pager moves, using the 1-based
                // page number; for example, the second of three images shows "2/3".
                countView.setText((position + 1) + "/" + imageNames.length);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    /**
     * The up arrow is routed to back navigation, and the event is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the code used by requestStoragePermission. A grant restarts the download,
            // while a denial or an empty result array, as on a cancelled request, does nothing.
            case 0: {
                // Retry the download only once the permission has been granted
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadAndOpenImage();
                }
                break;
            }
            case 3: {
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
            }
        }
    }
}
