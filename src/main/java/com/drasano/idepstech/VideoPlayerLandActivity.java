package com.drasano.idepstech;

/**
 * The video player opened from the landscape media list. It behaves like VideoPlayerActivity;
 * the landscape orientation comes from its manifest entry.
 */
public class VideoPlayerLandActivity extends VideoPlayerActivity {
}
