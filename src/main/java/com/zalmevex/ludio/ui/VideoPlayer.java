/*
 * Custom view that streams a URL through a single MediaPlayer onto a SurfaceView, with a
 * play/pause button, a seek bar counted in whole seconds and a download panel. loadVideo resets
 * the player, sets the source and listeners, and prepares asynchronously; onPrepared enables
 * download and play, sizes the frame to the video and starts playback. While playing, a runnable
 * on the main looper moves the seek bar once a second and reposts itself until pause or stop
 * removes it. Downloads go through DownloadManager: its start code is handled at once, while its
 * status callbacks are posted to the main thread and drive progress, notifications and the
 * DownloadListener.
 */
package com.zalmevex.ludio.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalmevex.ludio.DataReceivedBehaviour;
import com.zalmevex.ludio.DownloadManager;
import com.zalmevex.ludio.DownloadManagerArgs;
import com.zalmevex.ludio.FileManager;
import com.zalmevex.ludio.NotificationsManager;
import com.zalmevex.ludio.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class VideoPlayer extends FrameLayout {

    /**
     * The updater period; the seek bar also counts in whole seconds, matching this step.
     */
    private static  final  int SEEK_BAR_UPDATER_DELAY_MS = 1000;

    private View _downloadPanel;
    private View _downloadButton;
    private View _loadingPanel;
    private View _videoFrame;
    private SurfaceView _videoView;
    private SeekBar _seekBar;
    private SurfaceHolder _holder;
    private MediaPlayer _mediaPlayer;
    private ImageButton _playButton;
    private TextView _videoLengthLabel;
    private TextView _currentPositionLabel;

    private TextView _downloadProgressLabel;
    private ProgressBar _downloadProgress;
    private DownloadManager _downloadManager = new DownloadManager() ;
    /**
     * True from the moment Download returns 0 until a finished, cancelled or error status comes
     * back.
     */
    private boolean _downloading = false;
    /**
     * Set only once the current source is prepared, so a download always uses a URL the player
     * accepted.
     */
    private boolean _canDownload = false;
    private boolean _isPlaying = false;
    private  boolean _canPlay = false;
    private boolean _canUpdateSeekBar = true;
    /**
     * Id returned by CreateProgressNotification, used for progress updates and for Dispose when
     * the panel is hidden.
     */
    private int _nID;
    private Handler _uiHandler;
    private Runnable _seekBarUpdater;

    /**
     * In milliseconds, as MediaPlayer.getDuration returns it.
     */
    private long _videoDuration = 0;
    /**
     * Null means no video is loaded; stop and kill test this.
     */
    private String _url;

    private DownloadListener _downloadListener;


    public boolean isDownloading(){
        return  _downloading;
    }

    public boolean isPlaying(){
        return  _isPlaying;
    }

    public void setDownloadListener(DownloadListener downloadListener){
        _downloadListener = downloadListener;
    }


    public VideoPlayer(Context context) {
        super(context);

        initialize();
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private  void initialize() {
        // Bound to the main looper so the seek bar updater and the posted download callbacks touch
        // views only on the UI thread.
        _uiHandler = new Handler(getContext().getMainLooper());
        _seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                if(_mediaPlayer != null && _canUpdateSeekBar){
                    int currentPos =  _mediaPlayer.getCurrentPosition();
                    // Player milliseconds become bar seconds by integer division, e.g. 75400 ms
                    // gives 75.
                    _seekBar.setProgress(currentPos/1000);
                }
    
                // Reposts itself each time, so it keeps running until removeCallbacks is called in
                // pause or stop.
                _uiHandler.postDelayed(this,SEEK_BAR_UPDATER_DELAY_MS);
            }
        };
        // Attached to this layout so the findViewById calls below find the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.video_player,this,true);

        _videoFrame = findViewById(R.id.videoFrame);
        _videoView = findViewById(R.id.videoView);
        _loadingPanel = findViewById(R.id.loading_panel);
        _videoLengthLabel = findViewById(R.id.video_length_label);
        _currentPositionLabel =  findViewById(R.id.current_position_label);
        _seekBar = findViewById(R.id.seek_bar);

        _seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(_mediaPlayer != null){
                    // The label follows the bar both when the updater moves it and when the user
                    // drags it.
                    _currentPositionLabel.setText(secondsToString(progress));
                    if(fromUser)
                        _mediaPlayer.seekTo(progress*1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // One player serves this view for its whole life: stop(true) returns it to idle between
        // videos, and stop(false) or kill releases it.
        _mediaPlayer =  new MediaPlayer();

        _videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The first surfaceCreated records the holder and gives it to the player, which
                // may have been loaded before it. A surface recreated after being destroyed is
                // reattached and playback resumes.
                if(_holder != null){
                    resumeMedia(holder);
                }
                else{
                    _holder = holder;
                    _mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // With no surface to draw on, playback and the updater are paused; surfaceCreated
                // then resumes.
                pause();
            }
        });


        _downloadManager.SetPath(FileManager.GetDownloadPath());

        _downloadButton =  findViewById(R.id.downloadButton);

        _downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloading();
            }
        });

        _downloadPanel =  findViewById(R.id.downloadPanel);

        findViewById(R.id.stopDownloadButton).setOnClickListener((View v) ->{
            cancelDownload();
        });

        _downloadProgress =_downloadPanel.findViewById(R.id.download_progress);
        _downloadProgressLabel = _downloadPanel.findViewById(R.id.download_progress_label);

        _playButton = findViewById(R.id.play_btn);
        
        _playButton.setOnClickListener((View v) ->{
            // The button toggles; play itself ignores taps before the video is prepared.
            if(_isPlaying)
                pause();
            else 
                play();
        });
    }

    private  void updatePlayIcon(){
        // The icon shows the action a tap would take: the play arrow while paused, the pause icon
        // while playing.
        int resource = !_isPlaying ? R.drawable.ic_baseline_play_arrow_24 : R.drawable.ic_baseline_pause_24;
        _playButton.setBackgroundResource(resource);
    }

    private void play() {
        // The _canPlay check also keeps resumeMedia from starting a player that has not finished
        // preparing.
        if(_isPlaying || !_canPlay)
            return;

        _isPlaying = true;
        _mediaPlayer.start();
        // Posted with no delay, so the bar updates at once and then every second.
        _uiHandler.post(_seekBarUpdater);
        updatePlayIcon();
    }

    private void pause() {
        if(!_isPlaying)
            return;
        
        _uiHandler.removeCallbacks(_seekBarUpdater);

        _isPlaying = false;
        _mediaPlayer.pause();

        updatePlayIcon();
    }

  /**
   * reset=true returns the player to idle so loadVideo can give it a new data source; reset=false
   * releases it, after which it cannot be used again. Clearing _url makes a second call do
   * nothing.
   */
  public void stop(boolean reset) {
         if( _url !=  null && _mediaPlayer != null) {
            if(_isPlaying){
                _mediaPlayer.stop();
            }
            _uiHandler.removeCallbacks(_seekBarUpdater);

            if(reset)
                _mediaPlayer.reset();
            else
                _mediaPlayer.release();

             _isPlaying = false;
            _url = null;
        }
    }

   private  void onDownloadError(){
       // Hidden while _downloading is still true, so the bar is reset for the next download.
       hideProgressPanel();
       _downloading = false;

       NotificationsManager.GetInstance().createErrorNotification("Incomplete download !","Unable to download the video !");
       if(_downloadListener != null){
           _downloadListener.onDownloadError();
           _downloadListener.onDownloadCompleted(false);
       }
   }

    private void startDownloading() {

        // Ignored until the video is prepared and while a download is already running.
        if(!_canDownload || _downloading ) return;

        updateProgress(0);

        // The write permission is checked only when the host is an AppCompatActivity; other
        // contexts go straight to the download.
        if(getContext() instanceof AppCompatActivity && !FileManager.checkWritePermission((AppCompatActivity)getContext()))
            return;

        // Download returns a code at once: 0 means started and -2 a malformed URL; any other code
        // is not handled here. The status callback is posted to the main thread before it touches
        // views or flags.
        switch (_downloadManager.Download(_url, new DataReceivedBehaviour() {
            @Override
            public void Execute() {

                // Status and data come in pairs: status 1 carries an Integer percentage, status 0
                // the saved file's path.
                final  DownloadManagerArgs args = (DownloadManagerArgs)GetData();
                VideoPlayer.this.runOnUiThread(()-> {
                    switch (args .Status()) {
                        case 1: // downloading, data is the progress
                            int progress = (Integer) args.Data();
                            NotificationsManager.GetInstance().UpdateProgressNotification(_nID, progress);
                            updateProgress(progress);
                            break;
                        case 0: // finished, data is the file path
                            String filePath = (String) args.Data();
                            // OnDownloadFinished hides the panel while _downloading is still true,
                            // so updateProgress(0) resets the bar before the flag is cleared.
                            OnDownloadFinished(filePath);
                            _downloading = false;
                            if(_downloadListener != null) {
                                _downloadListener.onDownloadCompleted(true);
                            }
                            break;
                        case 2: // cancelled
                            hideProgressPanel();
                            _downloading = false;
                            if(_downloadListener != null) {
                                _downloadListener.onDownloadCompleted(false);
                            }
                            break;
                        case -3: // connection failed
                            // Each error status shows its own toast first, then shares the
                            // cleanup, notification and listener calls in onDownloadError.
                            OnConnectionFailed();
                            onDownloadError();
                            break;
                        case -4: // remote read failed
                            OnRemoteReadFailed();
                            onDownloadError();
                            break;
                        case -5: // local file error
                            OnLocalFileError();
                            onDownloadError();
                            break;

                    }
                });
            }
    }))
     {
         // A malformed URL also closes the hosting activity when it is an AppCompatActivity.
         case -2: // malformed URL
             OnMalformedURLError(); break;
         case 0: // download started
                 if(_downloadListener != null){
                     _downloadListener.onDownloadStarted();
                 }
                 // startDownloading runs on the main thread from a click, so the posted status
                 // callbacks run only after this flag is set.
                 _downloading = true;
                 showProgressPanel();
                 Toast.makeText(getContext(), "Download Started", Toast.LENGTH_LONG).show();
                 break;
     }
    }

    private void OnMalformedURLError() {
        Toast.makeText(getContext(), "Malformed URL", Toast.LENGTH_LONG).show();
        if(getContext() instanceof  AppCompatActivity){
            ((AppCompatActivity)getContext()).finish();
        }
    }

    private void updateProgress(int progress) {

        // Outside a download this does nothing, which keeps a late call from moving a hidden bar.
        if (!_downloading) return;

        _downloadProgress.setProgress(progress);
        // Shows the value as a percentage, e.g. 42 becomes "42%".
        _downloadProgressLabel.setText(String.format(Locale.getDefault(), "%d%%", progress));
    }

    private void OnDownloadFinished(String filePath) {

        Handler handler = new Handler(getContext().getMainLooper());

        // Execute a runnable after one second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri filePathUri;
                File fileToDownload = new File(filePath);

                // From Android N on, the viewer gets a FileProvider content URI with read
                // permission; older versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filePathUri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", fileToDownload);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    scanFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    filePathUri = Uri.fromFile(fileToDownload);
                }

                // The scan request always uses the file URI, whatever the viewer intent holds.
                scanFileIntent.setData(Uri.fromFile(fileToDownload));
                getContext().sendBroadcast(scanFileIntent);

                intent.setDataAndType(Uri.parse(filePath),  "video/*");
                intent.setData(filePathUri);

                NotificationsManager.GetInstance().
                        createNotification("Download completed",
                         "Click here to see the file",
                         intent, "download_channel","Downloads",
                       "Displays the currently downloading files",
                          false);


            }
        }, 1000);


        // The panel and toast appear at once; the completion notification is built one second
        // later.
        hideProgressPanel();

        Toast.makeText(getContext(), "File downloaded", Toast.LENGTH_LONG).show();
    }

    private void cancelDownload() {
        if (!_downloading) return;

        // Completion arrives through status 2 in the callback, which hides the panel and clears
        // _downloading.
        _downloadManager.cancel();
    }


    private void OnLocalFileError() {
        Toast.makeText(getContext(), "Error while writing file", Toast.LENGTH_LONG).show();
    }


    private void OnRemoteReadFailed() {
        Toast.makeText(getContext(), "Error while reading the file", Toast.LENGTH_LONG).show();
    }

    private void OnConnectionFailed() {
        Toast.makeText(getContext(), "Connection failed!", Toast.LENGTH_LONG).show();
    }

    private void showProgressPanel() {
        _nID = NotificationsManager.GetInstance().CreateProgressNotification("Downloading","In Progress...","download_channel","Downloads",
                "Displays the currently downloading files");

        _downloadButton.setVisibility(View.INVISIBLE);
        // Slides the panel back to its resting position over 500 ms, with the download button
        // already hidden.
        _downloadPanel.animate().translationY(0)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
    }

    private void hideProgressPanel() {
        NotificationsManager.GetInstance().Dispose(_nID);

        updateProgress(0);

        // Moves the panel up by 40 dp in pixels, e.g. -80 px at density 2.0; the download button
        // comes back only when this animation ends.
        _downloadPanel.animate().translationY(-40 * getResources().getDisplayMetrics().density)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                _downloadButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

    }

    private void updateVideoSize(){

        int videoHeight = _mediaPlayer.getVideoHeight();
        int videoWidth  = _mediaPlayer.getVideoWidth();

        //the container's width.
        int width = ((View)_videoView.getParent()).getWidth();

        ViewGroup.LayoutParams params = _videoFrame.getLayoutParams();

        params.width  = width;
        // Keeps the video's aspect ratio at the container's width, e.g. a 1280x720 video in a 1080
        // px container gives 720/1280*1080 = 607.5, stored as 607.
        params.height = (int)((float)videoHeight/videoWidth * width);

        _videoFrame.setLayoutParams(params);
    }

    /**
     * Shows hours only when there is at least one, e.g. 75 gives "01:15" and 3725 gives minutes
     * 62, hours 1, then "01:02:05".
     */
    private  String secondsToString(int seconds){
        int minutes = seconds/60;

        int hours =  minutes/60;

        if(hours > 0){
            return String.format(Locale.getDefault(),"%02d:%02d:%02d",hours % 60, minutes % 60,seconds % 60);
        }
        else
            return String.format(Locale.getDefault(),"%02d:%02d", minutes % 60, seconds % 60);
    }

    private String durationToString(long duration){
        // Milliseconds become whole seconds by truncation, e.g. 125900 gives 125.
        return  secondsToString((int)(duration/1000));
    }

    private void runOnUiThread(Runnable runnable){
        // Always posts, even from the main thread, so the runnable runs after the current work
        // returns.
        _uiHandler.post(runnable);
    }

    private void updateVideoDuration() {
        _videoDuration = _mediaPlayer.getDuration();
        // Bar maximum is in seconds, matching the updater and the seek listener, e.g. 125000 ms
        // gives 125.
        _seekBar.setMax((int) (_videoDuration / 1000));

        _videoLengthLabel.setText(durationToString(_videoDuration));
    }

    public void loadVideo(String url) throws  IOException {

        // The loading panel stays up until onPrepared hides it.
        showLoading(true);

        // On the first load _url is null, so stop skips and the new player is still idle, as
        // setDataSource requires.
        stop(true);

        this._url = url;

        // Downloading and playing stay off until the new source is prepared.
        _canDownload = false;
        _canPlay = false;

        _mediaPlayer.setDataSource(this._url);

        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                // Downloading is enabled before the size and duration steps, playing only after
                // them.
                _canDownload = true;

                updateVideoDuration();

                updateVideoSize();

                _canPlay = true;

                play();

                showLoading(false);
            }
        });

        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                _isPlaying = false;
                updatePlayIcon();
            }
        });

        _mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {

            }
        });

        _mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
                // Refits the frame whenever the player reports new video dimensions.
                updateVideoSize();
            }
        });

        // The holder is null until the surface is first created; surfaceCreated then attaches the
        // display itself.
        this.setMediaDisplay();
    }

    private void resumeMedia(@NonNull SurfaceHolder holder) {
        // A recreated surface replaces the old holder before playback resumes.
        this._holder = holder;
        _mediaPlayer.setDisplay(holder);

        play();
    }

    private void setMediaDisplay() {
        _mediaPlayer.setDisplay(this._holder);
        _mediaPlayer.prepareAsync();
    }

    private void showLoading(boolean show) {
        _loadingPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void kill() {
          // Cancels any running download, then releases the player for good. stop does nothing
          // before a video is loaded, so the player is released here then.
          if(_downloading) cancelDownload();
          if(_url == null) _mediaPlayer.release();
          stop(false);
    }

    /**
     * Completion is reported as true only for a finished download; errors call onDownloadError and
     * then onDownloadCompleted(false), and a cancel calls onDownloadCompleted(false) alone.
     */
    public interface DownloadListener {
          void onDownloadStarted();
          void onDownloadCompleted(boolean success);
          void onDownloadError();
    }
}
