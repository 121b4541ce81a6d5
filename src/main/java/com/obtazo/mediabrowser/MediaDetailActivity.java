/*
 * Previews one file held in the static SELECTED_FILE, which must be set before this activity
 * starts. initView picks the preview from the file's MIME type. Images show in the image view,
 * videos play in a VideoView with a MediaController, and audio plays through a MediaPlayer that is
 * created here and released in onDestroy.
 */
package com.obtazo.mediabrowser;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.common.utils.FileUtil;
import com.obtazo.mediabrowser.databinding.MediabrowserActivityMediaDetailsBinding;

import java.io.File;
import java.io.IOException;

public class MediaDetailActivity extends ToolbarActivity {

    /**
     * This field is static, so the screen shows whatever file the last caller set. A null or
     * missing file leaves the layout without a title, path or preview.
     */
    public static File SELECTED_FILE;
    private MediabrowserActivityMediaDetailsBinding binding;

    private MediaPlayer mMediaPlayer = null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        binding = MediabrowserActivityMediaDetailsBinding.inflate(getLayoutInflater());
        setContentLayout(binding.getRoot());
        if (SELECTED_FILE != null && SELECTED_FILE.exists()) {
            setToolbarTitle(SELECTED_FILE.getName());
            binding.txtPath.setText(SELECTED_FILE.getAbsolutePath());
            // Types are matched with contains, so any MIME type that includes the word counts. A
            // type that matches none of them shows only the title and path.
            if (FileUtil.getMimeType(SELECTED_FILE.getAbsolutePath()).contains("image")) {
                binding.imgPreview.setImage(SELECTED_FILE, 0);
                binding.layoutImgPreview.setVisibility(View.VISIBLE);
            } else if (FileUtil.getMimeType(SELECTED_FILE.getAbsolutePath()).contains("video")) {
                binding.layoutVideoPreview.setVisibility(View.VISIBLE);
                binding.videoView.setVideoPath(SELECTED_FILE.getAbsolutePath());
                binding.videoView.requestFocus();
                binding.videoView.setMediaController(new MediaController(this));
                binding.videoView.start();
            } else if (FileUtil.getMimeType(SELECTED_FILE.getAbsolutePath()).contains("audio")) {
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(SELECTED_FILE.getAbsolutePath());
                    // prepare is synchronous and blocks until the file is ready. An IOException
                    // leaves the player created but not started.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void process() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            try {
                // stop can throw IllegalStateException when the player never reached a playable
                // state, for example after a failed prepare. release still runs in either case.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
