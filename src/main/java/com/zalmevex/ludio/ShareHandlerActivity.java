/*
 * Handles a link shared into the app. The shared text is taken as a URL and the page's HTML is
 * fetched on a worker thread. .mp4 links are pulled out of it with a regex and listed, and tapping
 * one plays it in the VideoPlayer. The root view slides up from the bottom on first layout. The
 * list is hidden while the player downloads, and a successful download triggers an interstitial
 * ad. onDestroy kills the player before the base teardown.
 */
package com.zalmevex.ludio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.zalmevex.ludio.recycle.adapters.VideoItemAdapter;
import com.zalmevex.ludio.ui.VideoPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareHandlerActivity extends BaseActivity {

    private Domains _domain = Domains.INVALID;

    private String _url;
    private VideoItemAdapter _videoItemAdapter;
    private VideoPlayer _videoPlayer;

    private ProgressBar _videoLoadingProgress;

    private RecyclerView _videoItemRecycler;

    private List<String> videos;
    private int _videoIndex = 0;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_share_hanndler);
        super.onCreate(savedInstanceState);
        // The singleton is created lazily with the application context, so it does not hold on to
        // this activity.
        if(NotificationsManager.GetInstance() == null){NotificationsManager.Instantiate(getApplicationContext());}

        final View rootView = findViewById(R.id.rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height is read on the first layout pass, once the view is measured. The listener
                // removes itself so the 600 ms slide runs only once.
                int height = rootView.getHeight();
                rootView.setTranslationY(height);
                rootView.animate().translationY(0).setDuration(600).start();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        Intent intent = getIntent();

        _url = intent.getStringExtra(Intent.EXTRA_TEXT);

        // finish() only marks the activity to close, so onCreate goes on and still calls LoadVideo
        // with the bad text. The fetch then fails, and the isFinishing check in getUrlSource
        // suppresses its toast.
        try {
            new URL(_url);
        } catch (MalformedURLException e) {
            OnMalformedURLError();
        }

        AdView adView = findViewById(R.id.bannerAD);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        _videoPlayer = findViewById(R.id.video_player);
        _videoPlayer.setDownloadListener(new VideoPlayer.DownloadListener() {
            @Override
            public void onDownloadStarted() {
                _videoItemRecycler.setVisibility(View.GONE);
            }

            @Override
            public void onDownloadCompleted(boolean success) {
                if(success)
                    showAd();
                // The list comes back after every completed download, successful or not. Only
                // success also shows an ad.
                _videoItemRecycler.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDownloadError() {

            }
        });

        _videoLoadingProgress = findViewById(R.id.video_loading_progress);
        _videoItemRecycler = findViewById(R.id.video_item_recycler);

        LoadVideo(_url);

    }

    /**
     * Loads a new interstitial on each call and shows it as soon as it loads. A failed load just
     * clears the reference.
     */
    private void showAd(){
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback(){
            @Override
            public void onAdLoaded(InterstitialAd ad){
                mInterstitialAd = ad;
                mInterstitialAd.show(ShareHandlerActivity.this);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError error){
                mInterstitialAd = null;
            }
        });
    }

    private void OnMalformedURLError(){
        Toast.makeText(this, "Malformed URL", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Starts the page fetch. Its callback runs on the worker thread, so all view work is posted to
     * the UI thread. When no links match, the method returns early, the spinner stays visible and
     * no list is set.
     */
    private void LoadVideo(String url){
        _videoLoadingProgress.setVisibility(View.VISIBLE);
        getUrlSource(url, new DataReceivedBehaviour() {
            @Override
            public void Execute() {
                ShareHandlerActivity.this.runOnUiThread(()->{
                    String htmlSource = GetData().toString();
                    List<String> sources = getVideoSource(htmlSource);
                    if(sources.size() == 0){return;}
                    _videoLoadingProgress.setVisibility(View.GONE);
                    _videoItemAdapter = new VideoItemAdapter(sources);
                    // The selection callback goes to loadVideo, lowercase, which plays a single
                    // link. LoadVideo, uppercase, fetches and parses a page.
                    _videoItemAdapter.setSelectionChangedListener((index, item)-> loadVideo(item));
                    _videoItemRecycler.setAdapter(_videoItemAdapter);
                });
            }
        });
    }

    /**
     * Replaces _url with the chosen link, so _url now holds the video rather than the shared page.
     */
    private void loadVideo(String url){
        _url = url;
        _videoPlayer.setVisibility(View.VISIBLE);
        try {
            _videoPlayer.loadVideo(_url);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to load the video", Toast.LENGTH_LONG).show();
        }
    }

    private List<String> getVideoSource(String htmlSource){
        Pattern pattern = Pattern.compile("(http|https)(:\\/\\/)[A-Za-z0-9\\-\\.\\/\\_]+(\\.mp4)([A-Za-z0-9\\?\\_\\-\\=\\&\\;\\.\\\\])+");
        Matcher matcher = pattern.matcher(htmlSource);

        List<String> sources = new ArrayList<>();

        while(matcher.find()){
            try {
                // HTML-escaped "&amp;" and the literal six-character JSON escape backslash-u0026
                // are both turned into "&". "a.mp4?x=1&amp;y=2" becomes "a.mp4?x=1&y=2".
                sources.add(matcher.group().replace("&amp;", "&").replace("\\u0026", "&"));
            }catch (Exception e){}
        }
        return sources;
    }

    private void getUrlSource(String url, DataReceivedBehaviour dataReceivedBehaviour){
        // Fetches off the main thread. Lines are joined without newlines. On any exception the
        // callback never fires; the spinner is hidden and a toast says so instead, unless the
        // activity is already finishing after a malformed link.
        Thread thread = new Thread(()->{
            try {
                URL mUrl = new URL(url);
                URLConnection urlConnection = mUrl.openConnection();
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                String line;
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                if (dataReceivedBehaviour != null) {
                    dataReceivedBehaviour.SetData(stringBuilder.toString());
                    // Execute runs on this worker thread, right after the data is set on the
                    // behaviour.
                    dataReceivedBehaviour.Execute();
                }
            }catch (Exception e){
                runOnUiThread(()->{
                    if(isFinishing()) return;
                    _videoLoadingProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "Unable to load the page", Toast.LENGTH_LONG).show();
                });
            }
        });
        thread.start();
    }



    @Override
    protected void onDestroy() {
        // The player is killed before the base class tears the activity down.
        _videoPlayer.kill();
        super.onDestroy();
    }
}
