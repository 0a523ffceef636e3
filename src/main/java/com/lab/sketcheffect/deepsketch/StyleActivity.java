/*
 * Crops a photo to the scale and center passed in the launching intent, lists style filters read
 * from an asset JSON file, and runs the chosen filter's TensorFlow graph on the crop in a
 * background task. Tapping a filter builds the crop once through makeOriginImage; InferenceTask
 * then checks CacheManager, feeds the model, caches and displays the result, and onPostExecute
 * re-enables the blend controls. The seek bar and swipe gestures blend the original and filtered
 * bitmaps through setAlpha. The color button swaps in a version that keeps the filter's luma and
 * the original's chroma. originBitmap, filteredBitmap, mixedBitmap and currentFilter are shared by
 * these steps, so a filter result must exist before blending, coloring or saving. Save and share
 * buttons write mixedBitmap to a JPEG and hand its file URI to other apps, while banner and
 * interstitial ads load along the way.
 */
package com.lab.sketcheffect.deepsketch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.lab.sketcheffect.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class StyleActivity extends AppCompatActivity implements View.OnClickListener {
    public static final boolean USE_THUMB_MODEL = false;
    /**
     * Side length used both for the square thumbnail cut from originBitmap and as the input size
     * of the thumbnail model in preProcess.
     */
    public static final int THUMB_BITMAP_SIZE = 480;

    // AD variable
    AdView adView;
    InterstitialAd interstitialAd;
    /**
     * Counter for maybeShowInterstitialAd. Starting at 2, the first ad request comes on the third
     * call (2→3, 3→4, then 4 wraps to 0 and loads), and every fourth call after that.
     */
    int interstitialCount = 2;

    // TODO: 로그 한글로 바꿔야 하나?
    // 여러가지 디버깅용 로그 찍혀있음. ctrl+f로 devtest 키워드 찾아보면 됨.
    static {
        // Loads the native TensorFlow runtime that TensorFlowInferenceInterface calls into; it
        // runs once when the class is initialized, before any InferenceTask builds an interface.
        System.loadLibrary("tensorflow_inference");
    }

    /**
     * True while the colored version is displayed; toggleColorBtn flips it and initColorBtn clears
     * it for each new filter result.
     */
    private Boolean colorToggled = false;

    // 프로퍼티
    Float originScale;
    /**
     * Crop parameters from the launching intent. The path, scale and center also form the prefix
     * of every cache key, so the same crop reuses cached results.
     */
    PointF originCenter;
    String originPath;
    Boolean originSaveNeeded;
    private List<Filter> filterList;
    private SeekBar seekBar;
    private ImageView pictureView;
    private SubsamplingScaleImageView preView;
    private CacheManager cacheManager;
    /**
     * The selected filter, or null before any pick and after deselecting; setAlpha,
     * makeColoredStyle and saveCurrentImage dereference it.
     */
    Filter currentFilter = null;
    /**
     * filteredBitmap is the full-strength image that setAlpha blends over originBitmap, and
     * mixedBitmap is that blend, which is what is displayed and saved.
     */
    Bitmap filteredBitmap = null;
    Bitmap mixedBitmap = null;
    /**
     * Set when a full-size InferenceTask starts and cleared in its onPostExecute or when the crop
     * can't be built; onClick ignores filter taps while it is true.
     */
    private Boolean nowProcessing = false;

    //원본 이미지
    Bitmap originBitmap = null;
    /**
     * makeColoredStyle takes its luma from this bitmap, and toggleColorBtn restores it when color
     * is turned off.
     */
    Bitmap originFilteredBitmap = null; //컬러일 때 픽셀데이터 원본 보관
    /**
     * Square crop of originBitmap made in makeOriginImage at THUMB_BITMAP_SIZE.
     */
    Bitmap thumbBitmap;

    Boolean originRotated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);
        setTitle("Select Filter");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        filterList = new ArrayList<>();
        pictureView = findViewById(R.id.picture_view);
        preView = findViewById(R.id.pre_view);
        // initFilters is called only from onImageLoaded, so the filter strip is built once the
        // preview has decoded its image.
        preView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {

            }
            @Override
            public void onImageLoaded() {
                initFilters();
            }
            @Override
            public void onPreviewLoadError(Exception e) {

            }
            @Override
            public void onImageLoadError(Exception e) {

            }
            @Override
            public void onTileLoadError(Exception e) {

            }
            @Override
            public void onPreviewReleased() {

            }
        });
        cacheManager = CacheManager.getInstance();
        checkInstaInstalled();
        checkFacebookInstalled();

        Intent intent = getIntent();
        if (intent != null) {
            // A null extras bundle throws here and the exception is only logged, so the preview
            // gets no image.
            try {
                Bundle params = intent.getExtras();
                originPath = params.getString("path");
                originCenter = new PointF();
                originCenter.x = params.getFloat("center_x");
                originCenter.y = params.getFloat("center_y");
                originScale = params.getFloat("scale");
                originSaveNeeded = params.getBoolean("save");

                //pre view새팅
                preView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                preView.setImage(ImageSource.uri(originPath));
                preView.setScaleAndCenter(originScale, originCenter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, whether from the user, a swipe or setSeekBarAlpha,
                // rebuilds the blend through setAlpha, which needs originBitmap, filteredBitmap
                // and currentFilter to be set.
                closeMenu();
                setAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    // 광고 함수
    @Override
    protected void onResume() {
        // A fresh banner is created on each resume; the old one is destroyed and the container
        // cleared first, so only one banner view is attached.
        super.onResume();
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this, getResources().getString(R.string.fb_banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adView.loadAd();
    }
    //광고 종료
    @Override
    protected void onDestroy() {

        // Releases the banner created in onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back and closes this screen.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Filter thumbnails use their list index as view id (set in initFilters), so any id that
        // is not a share or color button falls to the default branch.
        switch (v.getId()) {
            case R.id.share_save: {
                // true lets Util.saveImage receive this activity; the share branches pass false,
                // so no activity is passed.
                saveCurrentImage(true);
                Toast.makeText(this, "Sketch Image saved.", Toast.LENGTH_SHORT).show();
                // TODO 자동스크롤로 안드로이드 갤러리 가는 방법은?
                break;
            }
            case R.id.share_via:
                try {
                    // Each share writes a new JPEG of mixedBitmap and shares it by a file URI;
                    // failures are logged and nothing is shared.
                    String path = saveCurrentImage(false);

                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    Intent newShareIntent = new Intent(Intent.ACTION_SEND);
                    newShareIntent.setType("image/*");
                    newShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent chooser = Intent.createChooser(newShareIntent, "Share");
                    startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.share_insta:
                try {
                    String path = saveCurrentImage(false);

                    //Create the URI from the media
                    File media = new File(path);
                    Uri uri = Uri.fromFile(media);

                    //Create the share Intent for Instagram
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    // Restricting the intent to this package targets that one app; onCreate hides
                    // the button when the package has no launch intent.
                    share.setPackage("com.instagram.android");
                    startActivity(Intent.createChooser(share, "Share to"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.share_facebook:
                String imagePath = saveCurrentImage(false);

                //Create the URI from the media
                File media = new File(imagePath);
                Uri uri = Uri.fromFile(media);

                //Create the share Intent for Facebook
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setPackage("com.facebook.katana");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/*");
                // Grants the receiving app read access to the shared URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, "Share image File"));

                break;
            case R.id.colorBtn:
                // The tap counts toward the interstitial cycle before the color state switches.
                maybeShowInterstitialAd();
                toggleColorBtn();
                break;
            default:
                // Taps are ignored while an inference is running, so only one full-size
                // InferenceTask runs at a time.
                if (v.getId() >= 0 && v.getId() <= filterList.size() && !nowProcessing) {
                    Filter filter = filterList.get(v.getId());

                    // 이미 선택된 필터를 다시 선택한 경우 원본을 표시함.
                    if (filter == currentFilter) {
                        // Tapping the selected filter again deselects it: its plain thumbnail
                        // comes back and the view returns to the original crop.
                        currentFilter.imageView.setImageBitmap(currentFilter.thumbBitmap);
                        currentFilter = null;
                        reset();
                        break;
                    }
                    nowProcessing = true;
                    selectFilter(filter);
                    // Path, scale, center, name and version are joined by "//". Changing the crop
                    // or the filter version misses the cache, while re-tapping the same filter on
                    // the same crop hits it.
                    String cacheKey = originPath+"//"+
                            originScale.toString()+"//"+
                            originCenter.toString()+"//"+
                            filter.name+"//"+
                            filter.version;
                    // The crop is built once, on the first filter tap; if decoding fails,
                    // originBitmap stays null, so processing is released and no task runs.
                    if(originBitmap == null) makeOriginImage();
                    if(originBitmap == null) { nowProcessing = false; break; }
                    // false selects full-size inference; the key goes to doInBackground, which
                    // checks the cache first.
                    new InferenceTask(filter, originBitmap, pictureView, false).execute(cacheKey);

                }
                break;
        }
        // Every click, including filter taps, collapses the share menu.
        closeMenu();
    }

    // 원본 상태로 되돌림
    private void reset() {
        ((FloatingActionButton) findViewById(R.id.colorBtn)).hide(false);
        ((FloatingActionMenu) findViewById(R.id.menu_share)).hideMenu(false);
        // Pointing filteredBitmap and mixedBitmap at the original makes later setAlpha calls and
        // saves produce the unfiltered crop. Removing the touch listener stops swipe blending
        // until a filter result arrives again.
        pictureView.setImageBitmap(originBitmap);
        filteredBitmap = originBitmap;
        mixedBitmap = originBitmap;
        pictureView.setOnTouchListener(null);
    }

    /**
     * Hides the share button for this package when isInstalled reports it absent.
     */
    private void checkInstaInstalled() {
        boolean installed = isInstalled("com.instagram.android");
        if (!installed) {
            FloatingActionButton instaBtn = findViewById(R.id.share_insta);
            instaBtn.setVisibility(View.GONE);
        }
    }

    private void checkFacebookInstalled() {
        boolean installed = isInstalled("com.facebook.katana");
        if (!installed) {
            FloatingActionButton fbBtn = findViewById(R.id.share_facebook);
            fbBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Treats a package as installed when the package manager has a launch intent for it.
     */
    private boolean isInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        Intent appInstallIntent = pm.getLaunchIntentForPackage(packageName);

        return appInstallIntent != null;
    }



    // TODO: 어디에 쓰는 함수?
    private Bundle getCurrentInfo() {
        // Collects the blend level, color state, crop size and filter as strings; originBitmap and
        // currentFilter must be non-null.
        Bundle bundle = new Bundle();
        bundle.putString("alpha", String.valueOf(seekBar.getProgress()));
        bundle.putString("color_toggle", String.valueOf(colorToggled));
        bundle.putString("image_width", String.valueOf(originBitmap.getWidth()));
        bundle.putString("image_height", String.valueOf(originBitmap.getHeight()));
        bundle.putString("filter_name", currentFilter.name);
        bundle.putString("filter_version", currentFilter.version);
        return bundle;
    }

    // floating 공유버튼 메뉴를 닫음
    private void closeMenu() {
        ((FloatingActionMenu) findViewById(R.id.menu_share)).close(true);
    }

    private void selectFilter(Filter filter) {
        closeMenu();
        // The previous filter's checkmark is cleared before currentFilter is replaced, because
        // after the assignment that filter is no longer reachable here.
        if (currentFilter != null) {
            currentFilter.imageView.setImageBitmap(currentFilter.thumbBitmap);
        }
        currentFilter = filter;
        try {
            InputStream is = getAssets().open("check-200.png");
            Bitmap baseImage = filter.thumbBitmap;
            Bitmap confirmImg = BitmapFactory.decodeStream(is);
            is.close();
            // Draws the check asset at alpha 157 of 255 over a copy of the thumbnail, leaving
            // filter.thumbBitmap unchanged so it can be restored on deselect.
            Bitmap bmpOverlay = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), baseImage.getConfig());
            Canvas canvas = new Canvas(bmpOverlay);
            canvas.drawBitmap(baseImage, 0, 0, null);
            Paint paint = new Paint();
            paint.setAlpha(157);
            canvas.drawBitmap(confirmImg, 0, 0, paint);
            filter.imageView.setImageBitmap(bmpOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders a drawable resource to an ARGB_8888 bitmap at its intrinsic size; below API 21 the
     * drawable is wrapped and mutated first, so drawing it does not touch the shared resource
     * state.
     */
    private static Bitmap getBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * Reads filters.json into a single buffer sized by available(), parses it as a JSON array, and
     * adds one inflated thumbnail view per entry. Each ImageView gets its array index as id, which
     * onClick uses to index filterList, so list order and ids must stay in step. A parse or asset
     * error stops the loop and is logged, and the filters added so far are kept.
     */
    private void initFilters() {
        try {
            InputStream is = getAssets().open("filters.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONArray jArray = new JSONArray(new String(buffer, "UTF-8"));

            LinearLayout style_container = findViewById(R.id.style_container);
            for (int i = 0; i < jArray.length(); i++) {
                Filter filter = new Filter(jArray.getJSONObject(i));
                filterList.add(filter);
                View filterView = getLayoutInflater().inflate(R.layout.filter, null);
                TextView filterText = filterView.findViewById(R.id.filterText);
                filterText.setText(filter.display);
                ImageView filterImage = filterView.findViewById(R.id.filterImage);
                filter.imageView = filterImage;
                filter.imageView.setImageBitmap(filter.thumbBitmap);
                filterImage.setId(i);
                filterImage.setOnClickListener(this);
                style_container.addView(filterView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 컬러 적용 여부를 전환함: 켜져 있으면 필터 결과로 되돌리고, 꺼져 있으면 컬러 이미지를 만듦
    private void toggleColorBtn() {
        FloatingActionButton colorBtn = findViewById(R.id.colorBtn);
        // Resetting the seek bar to full strength first makes the colored or reverted image show
        // unblended.
        seekBar.setProgress(255);
        if(colorToggled) {
            colorToggled = false;
            colorBtn.setColorNormal(Color.parseColor("#AAAAAA"));
            // Turning color off restores the uncolored model output saved in onPostExecute.
            filteredBitmap = originFilteredBitmap;
            mixedBitmap = originFilteredBitmap;
            pictureView.setImageBitmap(mixedBitmap);
        } else {
            colorToggled = true;
            colorBtn.setColorNormal(Color.parseColor("#1565C0"));
            // makeColoredStyle reads originFilteredBitmap and currentFilter, so color only works
            // once a filter result exists.
            makeColoredStyle();
        }
    }

    /**
     * Shows the color button in its off state; updatePicture calls this for each full-size result,
     * so color starts off every time.
     */
    private void initColorBtn() {
        FloatingActionButton colorBtn = findViewById(R.id.colorBtn);
        colorBtn.show(false);
        colorToggled = false;
        colorBtn.setColorNormal(Color.parseColor("#AAAAAA"));
    }

    //필터 적용된 사진을 보여줌
    private void updatePicture() {
        ((FloatingActionMenu) findViewById(R.id.menu_share)).showMenu(false);
        // Color is reset to off for the new result before swipe blending is wired onto the
        // picture.
        initColorBtn();

        SwipeTouchListener listener = new SwipeTouchListener(getBaseContext()) {
            // Pixels of swipe per progress step, so a 30-pixel offset changes progress by 10.
            private static final float RATE = 3;

            private void setProgress(float offset) {
                TextView mixed_text = findViewById(R.id.mixed_text);
                mixed_text.setVisibility(View.VISIBLE);
                int progress = seekBar.getProgress();
                // For example, progress 200 with offset 30 gives 200 - 10 = 190, shown as
                // 190*100/255 = 74%. A negative offset raises progress, and the result is clamped
                // to 0–255.
                progress -= (int) (offset / RATE);
                if (progress < 0) progress = 0;
                if (progress > 255) progress = 255;
                mixed_text.setText(progress * 100 / 255 + "%");
                seekBar.setProgress(progress);
            }

            @Override
            public void onSwipeLeft(float offset) {
                setProgress(offset);
            }

            @Override
            public void onSwipeRight(float offset) {
                setProgress(offset);
            }

            @Override
            public void onSwipeEnd() {
                // The percentage label is visible only while a swipe is in progress.
                TextView mixed_text = findViewById(R.id.mixed_text);
                mixed_text.setVisibility(View.GONE);
            }
        };

        pictureView.setOnTouchListener(listener);
    }

    /**
     * Moving the seek bar triggers its listener, which applies the value through setAlpha.
     */
    private void setSeekBarAlpha(int alpha) {
        seekBar.setProgress(alpha);
    }
    //알파값 설정해서 화면에 적용
    private void setAlpha(int alpha) {
        // Draws originBitmap opaque, then filteredBitmap over it at the given alpha, so 0 shows
        // the original, 255 the full filter and 128 about an even mix. The result takes
        // originBitmap's size and config, and postProcess resizes outputs to that size. The alpha
        // is stored on currentFilter so onPostExecute can restore this level when the filter is
        // picked again.
        Bitmap pic0 = originBitmap;
        Bitmap pic1 = filteredBitmap;

        int width = pic0.getWidth();
        int height = pic0.getHeight();
        mixedBitmap = Bitmap.createBitmap(width, height, pic0.getConfig());
        Canvas canvas = new Canvas(mixedBitmap);
        canvas.drawBitmap(pic0, 0, 0, null);

        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(pic1, 0, 0, paint);
        pictureView.setImageBitmap(mixedBitmap);

        currentFilter.alpha = alpha;
    }

    /**
     * Applies a contrast stretch around mid-gray to mixedBitmap and makes the result both
     * mixedBitmap and filteredBitmap. progress maps to 50 - progress, then rate = ((100 + that) /
     * 100)^2: progress 50 gives rate 1 and no change, and progress 0 gives 2.25.
     */
    private void setLux(int progress) {
        if (mixedBitmap == null) return;

        int range = 50;
        progress = range - progress;

        int width = mixedBitmap.getWidth();
        int height = mixedBitmap.getHeight();
        Bitmap temp = Bitmap.createBitmap(width, height, mixedBitmap.getConfig());
        Canvas tempCanvas = new Canvas();
        tempCanvas.setBitmap(temp);
        tempCanvas.drawBitmap(mixedBitmap, 0, 0, new Paint(Color.BLACK));

        // 대비(contrast) 배율
        double rate = 100 + progress;
        rate /= 100;
        rate = Math.pow(rate, 2);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int alpha, r, g, b;
                int pixel;
                pixel = mixedBitmap.getPixel(x, y);
                // Alpha is copied unchanged.
                alpha = Color.alpha(pixel);
                // 각 값을 0~1 사이 실수로 변환
                r = (int) (255 * (.5 + (Color.red(pixel) / 255.0 - .5) * rate));
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                g = (int) (255 * (.5 + (Color.green(pixel) / 255.0 - .5) * rate));
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                b = (int) (255 * (.5 + (Color.blue(pixel) / 255.0 - .5) * rate));
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                temp.setPixel(x, y, Color.argb(alpha, r, g, b));
            }
        }

        mixedBitmap = temp;
        filteredBitmap = temp;

        pictureView.setImageBitmap(mixedBitmap);
    }
    //컬러 적용
    private void makeColoredStyle() {
        //Check cache
        String cacheKey = originPath+"//"+
                originScale.toString()+"//"+
                originCenter.toString()+"//"+
                currentFilter.name+"//"+
                currentFilter.version+"//colored";
        // The colored result is cached under the filter's key plus "//colored", so turning color
        // on again for the same crop and filter skips the per-pixel pass.
        Bitmap coloredBitmap = cacheManager.getBitmap(cacheKey);
        if(coloredBitmap != null) {
            mixedBitmap = coloredBitmap;
            filteredBitmap = mixedBitmap;
            pictureView.setImageBitmap(mixedBitmap);
            return;
        }

        // YUV 포맷 BT601 값 사용
        // Signed 8bit 데이터
        // (T) 빼면 (T-128) 128은 Signed 8bit의 offset

        int bw = originBitmap.getWidth(), bh = originBitmap.getHeight();
        // Both pixel arrays are read with stride bw over the full area, so originFilteredBitmap
        // must match originBitmap's width and height.
        int[] ps = new int[bw * bh];
        int[] dp = new int[bw * bh];
        int[] fep = new int[bw * bh]; // filter edge pixels
        originBitmap.getPixels(ps, 0, bw, 0, 0, bw, bh);

        // 밝기(Y)는 필터 결과에서, 색차(Cb, Cr)는 원본에서 가져옴
        originFilteredBitmap.getPixels(fep, 0, bw, 0, 0, bw, bh);

        // The i/j loops only count bw*bh steps. p walks all three arrays linearly, so each output
        // pixel combines the same index of the original and of the filter output.
        int p = 0;

        for (int i = 0; i < bw; i++) {
            for (int j = 0; j < bh; j++) {
                int R, G, B, Y, Cb, Cr;

                R = (ps[p] & 0x00ff0000) >> 16;
                G = (ps[p] & 0x0000ff00) >> 8;
                B = (ps[p] & 0x000000ff) >> 0;

                // Integer BT.601 weights. "a + 128 >> 8" parses as (a + 128) >> 8 because shift
                // binds looser than +, which gives a rounded divide by 256. For example, a white
                // filter pixel gives (255*220 + 128) >> 8 = 219.
                Y = (((fep[p] & 0x00ff0000) >> 16) * 66 + ((fep[p] & 0x0000ff00) >> 8) * 129 + ((fep[p] & 0x000000ff) >> 0) * 25 + 128 >> 8);
                Cb = (R * -38 - G * 74 + B * 90 + 128 >> 8);
                Cr = (R * 90 - G * 94 - B * 18 + 128 >> 8);
                // The +16 and +128 offsets are removed again just below, leaving the signed Y, Cb
                // and Cr that the inverse step uses.
                Y += 16;
                Cb += 128;
                Cr += 128;

                Y -= 16;
                Cb -= 128;
                Cr -= 128;

                // Inverse step: for a black original pixel, Cb and Cr are 0, so Y = 219 gives R =
                // G = B = (298*219 + 128) >> 8 = 255, the filter's white with no tint.
                R = (298 * Y + 409 * Cr + 128 >> 8);
                G = (298 * Y - 100 * Cb - 208 * Cr + 128 >> 8);
                B = (298 * Y + 516 * Cb + 128 >> 8);

                // Chroma terms can push channels outside 0–255, so each is clamped before packing.
                if (R < 0) R = 0;
                if (R > 255) R = 255;
                if (G < 0) G = 0;
                if (G > 255) G = 255;
                if (B < 0) B = 0;
                if (B > 255) B = 255;

                // Packed as opaque pixels to match the ARGB_8888 bitmap built below.
                dp[p] = 0xff000000 | (R << 16) | (G << 8) | B;

                p++;
            }
        }

        Bitmap rst = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        rst.setPixels(dp, 0, bw, 0, 0, bw, bh);
        mixedBitmap = rst;
        filteredBitmap = rst;
        pictureView.setImageBitmap(mixedBitmap);
        cacheManager.setBitmap(cacheKey, rst);
    }

    // 원본 이미지 저장
    private void saveOriginImage() {
        System.out.println("in saveOriginImage");
        // The file is named by the source base name, scale and center, so a crop is written once
        // and an existing file is left as it is.
        String pathName = Util.getPictureHome()+
                "/"+FilenameUtils.getBaseName(originPath)+"-"+
                originScale+"-"+originCenter+".jpg";

        File f = new File(pathName);
        if(f.exists()) return;

        Util.saveImage(originBitmap, pathName, 90, this);
    }

    // 필터 적용된 이미지 저장
    private String saveCurrentImage(boolean reporting) {
        // Every save or share starts loading a new interstitial and shows it as soon as it loads,
        // separately from maybeShowInterstitialAd's counter.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Show the ad when it's done loading.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        interstitialAd.loadAd();

        System.out.println("[devtest] saveCurrentImage");
        // Example name: photo-pencil-v1-t<seconds>.jpg under Util.getPictureHome(). The seconds
        // timestamp keeps repeated saves apart unless two fall in the same second. currentFilter
        // must be set.
        String pathName = Util.getPictureHome()+
                "/"+FilenameUtils.getBaseName(originPath)+
                "-"+currentFilter.name+
                "-v"+currentFilter.version+
                "-t"+System.currentTimeMillis()/1000+
                ".jpg";
        // The activity is passed only for the save button; shares pass null.
        StyleActivity activity = reporting ? this : null;
        Util.saveImage(mixedBitmap, pathName, 90, activity);
        return pathName;
    }

    /**
     * Returns a copy of src with watermark.png drawn at alpha 127 in the bottom-right corner; if
     * the asset can't be read, the copy is returned without it.
     */
    private Bitmap watermark(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setAlpha(127);
        try {
            InputStream is = getAssets().open("watermark.png");
            Bitmap watermark = BitmapFactory.decodeStream(is);
            is.close();

            canvas.drawBitmap(watermark, w - watermark.getWidth(), h - watermark.getHeight(), paint);
        } catch (Exception e) {

        }

        return result;
    }

    //실제로 적용될 사이즈별 이미지 파일을 생성한다.
    public void makeOriginImage() {
        // Builds the crop once per activity; later calls return at once.
        if(originBitmap != null) return;

        // The preview size divided by its scale is the source area it shows: a 1080x1440 view at
        // scale 0.5 covers 2160x2880 source pixels around originCenter.
        int tw = (int)(preView.getWidth() / originScale);
        int th = (int)(preView.getHeight() / originScale);
        Bitmap origin = BitmapFactory.decodeFile(originPath);

        if(origin != null && !origin.equals(origin)){
            originRotated = true; //회전된 경우
            origin.recycle();
        }
        // On decode failure originBitmap stays null, and onClick checks this to abandon the tap.
        if (origin == null) {
            Toast.makeText(this, "Fail to load image", Toast.LENGTH_LONG).show();
            return;
        }
        origin = Util.cropBitmap(origin, tw, th, originCenter);
        // The crop goes through resizeBitmapByLongSize with Filter.RECT_WIDTH (960), and the
        // THUMB_BITMAP_SIZE square is then cut from that result.
        origin = Util.resizeBitmapByLongSize(origin, Filter.RECT_WIDTH);
        originBitmap = origin;
        thumbBitmap = Util.resizeAndCenterCropBitmap(originBitmap, THUMB_BITMAP_SIZE);

        // From here on, the static pictureView replaces the zoomable preview.
        preView.setVisibility(View.GONE);
        pictureView.setImageBitmap(originBitmap);
    }

    // 네 번 호출될 때마다 한 번 전면 광고를 띄움
    void maybeShowInterstitialAd(){
        // Cycle of four: the counter wraps from 4 to 0, loads an ad only at 0, then increments.
        // Starting from 2, ads load on calls 3, 7, 11 and so on.
        if (interstitialCount==4){
            interstitialCount=0;
        }

        if(interstitialCount==0){
            interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));

            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                    Log.e("interstitialAd", "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e("interstitialAd", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("interstitialAd", "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d("interstitialAd", "Interstitial ad is loaded and ready to be displayed!");
                    // Show the ad
                    interstitialAd.show();

                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d("interstitialAd", "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("interstitialAd", "Interstitial ad impression logged!");
                }
            });

            interstitialAd.loadAd();

        }
        interstitialCount++;

    }

    /**
     * 스타일 필터 정보 (모델 이름, 버전, 썸네일)
     */
    private class Filter {
        /**
         * TensorFlowInferenceInterface loads each model graph from an asset URI with this prefix.
         */
        private static final String pathPrefix = "file:///android_asset/";
        /**
         * Model variants: TYPE_THUMB takes THUMB_BITMAP_SIZE input, TYPE_SQUARE 960x960 and
         * TYPE_RECT 960x540. InferenceTask chooses square or rect from the input's height.
         */
        private static final int TYPE_THUMB = 3;
        private static final int TYPE_SQUARE = 2;
        public static final int SQUARE_WIDTH = 960;
        public static final int SQUARE_HEIGHT = 960;
        private static final int TYPE_RECT = 1;
        public static final int RECT_WIDTH = 960;
        public static final int RECT_HEIGHT = 540;

        /**
         * imageView is this filter's strip thumbnail, set in initFilters; thumbBitmap is its
         * unchecked image, which is restored when the filter is deselected.
         */
        public ImageView imageView;
        public Bitmap thumbBitmap;
        public String name, version, display, color;
        /**
         * The last blend level used with this filter, restored to the seek bar after its result
         * loads; it starts at full strength.
         */
        public int alpha = 255;

        public Filter(String name, String version, String display, String color) {
            this.name = name;
            this.version = version;
            this.display = display;
            this.color = color;
        }

        /**
         * A color value of "color" selects a three-channel model and anything else a one-channel
         * one. The thumbnail asset is name-v<version>-thumb.jpg, cropped to 200 pixels. A missing
         * key or asset is logged, leaving the remaining fields null.
         */
        public Filter(JSONObject jObject) {
            try {
                name = jObject.getString("name");
                version = jObject.getString("version");
                display = jObject.getString("display");
                color = jObject.getString("color");

                InputStream is = getAssets().open(name + "-v" + version + "-thumb.jpg");
                thumbBitmap = BitmapFactory.decodeStream(is);
                is.close();
                thumbBitmap = Util.resizeAndCenterCropBitmap(thumbBitmap, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getPath(int type) {
            String t;
            switch (type) {
                case TYPE_THUMB:
                    t = "thumb";
                    break;
                case TYPE_SQUARE:
                    t = "square";
                    break;
                case TYPE_RECT:
                    t = "rect";
                    break;
                default:
                    return null;
            }

            return pathPrefix + name + "-" + t + "-v" + version + ".pb";
        }

        /**
         * Model input width for a type, or -1 for any other type, including TYPE_THUMB.
         */
        public int getWidth(int type) {
            switch (type) {
                case TYPE_SQUARE:
                    return SQUARE_WIDTH;
                case TYPE_RECT:
                    return RECT_WIDTH;
                default:
                    return -1;
            }
        }
        public int getHeight(int type) {
            switch (type) {
                case TYPE_SQUARE:
                    return SQUARE_HEIGHT;
                case TYPE_RECT:
                    return RECT_HEIGHT;
                default:
                    return -1;
            }
        }
    }



    /**
     * 필터 적용 작업
     */

    private class InferenceTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Graph node names that every model must expose for its input and output.
         */
        private static final String INPUT_NODE = "deepsketch/input";
        private static final String OUTPUT_NODE = "deepsketch/output";
        private Filter filter;
        private Bitmap input;
        private Bitmap output;
        private Bitmap origin;
        /**
         * result is the final bitmap: either the cached one, or the model output rotated back and
         * resized to origin's size (200x200 for thumbnails).
         */
        private Bitmap result;
        private long start, end;
        private long elapsed;
        private TensorFlowInferenceInterface inferenceInterface;
        private int width, height;
        /**
         * Starts at 0 unless thumbnail is set; preProcess sets TYPE_RECT or TYPE_SQUARE for
         * full-size runs before the model path is chosen.
         */
        private int type;
        private ImageView view;
        /**
         * Set when a portrait input was turned 90 degrees, so postProcess turns the output back.
         */
        private boolean rotated;
        private int[] intValues;
        private float[] floatValues;

        public InferenceTask(Filter filter, Bitmap origin, ImageView view, Boolean thumbnail) {
            this.filter = filter;
            this.origin = origin;
            this.view = view;
            if (thumbnail) {
                this.type = Filter.TYPE_THUMB;
            }
        }

        public void onPreExecute() {
            super.onPreExecute();
            // Full-size runs show the progress circle and hide the color button and share menu;
            // onPostExecute hides the circle and updatePicture brings the buttons back.
            if (type == Filter.TYPE_THUMB) {

            } else {
                start = System.currentTimeMillis();
                findViewById(R.id.progress_circle).setVisibility(View.VISIBLE);
                ((FloatingActionButton) findViewById(R.id.colorBtn)).hide(false);
                ((FloatingActionMenu) findViewById(R.id.menu_share)).hideMenu(false);
            }
        }

        public void onPostExecute(Boolean result) {

            // Each finished task counts toward the interstitial cycle.
            maybeShowInterstitialAd();

            if (type == Filter.TYPE_THUMB) {
                filter.thumbBitmap = this.result;
                view.setImageBitmap(this.result);
            } else {
                findViewById(R.id.progress_circle).setVisibility(View.GONE);
                view.setImageBitmap(this.result);
                // All three bitmaps take the new result, so a previous colored image or blend is
                // discarded.
                originFilteredBitmap = this.result;
                filteredBitmap = this.result;
                mixedBitmap = this.result;
                updatePicture();
                nowProcessing = false;
                // Restores the blend level this filter had last time; on first use alpha is 255,
                // the full filter.
                setSeekBarAlpha(filter.alpha);
                elapsed = end - start;
                Bundle params = new Bundle();
                params.putString("filter_name", filter.name);
                params.putString("filter_version", filter.version);
                params.putString("process_time", String.valueOf(elapsed));
            }
        }


        public void onProgressUpdate(Integer... progress) {

        }

        /**
         * A cache hit skips the model entirely. Otherwise the input is prepared, fed, run and
         * fetched, and the result is cached under the same key.
         */
        protected Boolean doInBackground(String... params) {
            String cacheKey = params[0];
            Bitmap cachedBitmap = cacheManager.getBitmap(cacheKey);
            if(cachedBitmap != null) {
                result = cachedBitmap;
                return true;
            }
            rotated = false;

            input = origin;
            preProcess();

            intValues = new int[width * height];
            // preProcess has resized full-size input to exactly width x height, so the pixel array
            // matches the feed shape.
            input.getPixels(intValues, 0, width, 0, 0, width, height); // 입력 이미지 픽셀값 담기
            if (filter.color.equals("color")) {
                System.out.println("[devtest] filter.color == color");
                // Color models receive interleaved RGB floats in 0–255 with shape 1 x height x
                // width x 3.
                floatValues = new float[width * height * 3];

                for (int i = 0; i < intValues.length; ++i) {
                    final int val = intValues[i];
                    floatValues[i * 3] = (val >> 16) & 0xFF;
                    floatValues[i * 3 + 1] = (val >> 8) & 0xFF;
                    floatValues[i * 3 + 2] = val & 0xFF;
                }
                inferenceInterface.feed(INPUT_NODE, floatValues, 1, height, width, 3);
            } else {
                floatValues = new float[width * height];
                for (int i = 0; i < intValues.length; ++i) {
                    final int val = intValues[i];
                    // Other models receive one luma value per pixel using weights 0.299, 0.587 and
                    // 0.114; pure red 255 gives about 76.2.
                    floatValues[i] = ((val >> 16 & 0xFF) * 0.299f + (val >> 8 & 0xFF) * 0.587f + (val & 0xFF) * 0.114f);
                }
                inferenceInterface.feed(INPUT_NODE, floatValues, 1, height, width, 1);
            }

            inferenceInterface.run(new String[]{OUTPUT_NODE}, false);
            // The output is fetched into the input array, so each model's output must have the
            // same element count as its input.
            inferenceInterface.fetch(OUTPUT_NODE, floatValues);
            // Each task builds and closes its own interface; a cached result never opens one.
            inferenceInterface.close();

            if (filter.color.equals("color")) {
                for (int i = 0; i < intValues.length; ++i) {
                    // Each float is truncated to int and packed as an opaque ARGB pixel;
                    // one-channel output is copied to R, G and B, giving gray.
                    intValues[i] = 0xFF000000 | (((int) floatValues[i * 3]) << 16) | (((int) floatValues[i * 3 + 1]) << 8) | ((int) floatValues[i * 3 + 2]);
                }
            } else {
                for (int i = 0; i < intValues.length; ++i)
                    intValues[i] = 0xFF000000 | (((int) floatValues[i]) << 16) | (((int) floatValues[i]) << 8) | ((int) floatValues[i]);
            }
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            output.setPixels(intValues, 0, width, 0, 0, width, height);

            System.out.println("[devtest] inferencing succeeded");

            postProcess();

            // The cache stores the resized final bitmap, not the raw model output, so a hit can be
            // displayed directly.
            cacheManager.setBitmap(cacheKey, result);

            return true;
        }

        private void preProcess() {
            if (type == Filter.TYPE_THUMB) {
                input = origin;
                width = THUMB_BITMAP_SIZE;
                height = THUMB_BITMAP_SIZE;
            } else {
                System.out.println("[devtest] o-w:" + origin.getWidth() + ", o-h:" + origin.getHeight());
                // Portrait inputs are rotated 90 degrees so the long side lies along the 960-pixel
                // model width.
                if (origin.getWidth() < origin.getHeight()) {
                    input = Util.rotateBitmap(origin, 90);
                    rotated = true;
                }
                System.out.println("[devtest] i-w:" + origin.getWidth() + ", i-h:" + origin.getHeight());

                width = Filter.RECT_WIDTH;
                // A height of at most 540 selects the rect model. A 540x960 portrait becomes
                // 960x540 and uses it, while a 960x720 landscape selects square and is stretched
                // to 960x960.
                if (input.getHeight() <= Filter.RECT_HEIGHT) {   // rectangle
                    height = Filter.RECT_HEIGHT;
                    type = Filter.TYPE_RECT;

                    // Resizing is skipped when the input already has the exact model size.
                    if ((input.getHeight() != Filter.RECT_HEIGHT) || (input.getWidth() != Filter.RECT_WIDTH))
                        input = Util.resizeBitmap(input, Filter.RECT_WIDTH, Filter.RECT_HEIGHT);
                } else {                            // square
                    height = Filter.SQUARE_HEIGHT;
                    type = Filter.TYPE_SQUARE;

                    if ((input.getHeight() != Filter.SQUARE_HEIGHT) || (input.getWidth() != Filter.SQUARE_WIDTH))
                        input = Util.resizeBitmap(input, Filter.SQUARE_WIDTH, Filter.SQUARE_HEIGHT);
                }
            }

            // The graph file depends on the type chosen above, so this must come after type is
            // settled.
            inferenceInterface = new TensorFlowInferenceInterface(getAssets(), filter.getPath(type));
        }

        private void postProcess() {
            if (type == Filter.TYPE_THUMB) {
                // Thumbnail results are scaled to 200x200 to match the strip thumbnails.
                result = Util.resizeBitmap(output, 200, 200);
            } else {
                if (rotated) {
                    // Undoes the rotation from preProcess before resizing back to origin's size,
                    // which keeps the result aligned with originBitmap for setAlpha and
                    // makeColoredStyle.
                    output = Util.rotateBitmap(output, -90);
                }
                result = Util.resizeBitmap(output, origin.getWidth(), origin.getHeight());

            }
        }
    }
}
