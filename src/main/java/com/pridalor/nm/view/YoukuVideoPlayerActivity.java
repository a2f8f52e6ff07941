package com.pridalor.nm.view;

/**
 * Plays a Youku embed HTML (extra "HTML") the same way as VimeoVideoPlayerActivity.
 */
public class YoukuVideoPlayerActivity extends VimeoVideoPlayerActivity {
}
