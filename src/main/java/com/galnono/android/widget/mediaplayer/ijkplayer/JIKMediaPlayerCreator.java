/*
 * A PlayerFactory whose create returns a new IjkVideoPlayer on every call; building the factory
 * also passes an empty Observer to MediaMetadataReader.getInstance().setInfo.
 */
package com.galnono.android.widget.mediaplayer.ijkplayer;

import player.AbstractPlayer;
import player.PlayerFactory;

import app.media.player.IjkVideoPlayer;

import app.media.MediaMetadataReader;

public class JIKMediaPlayerCreator implements PlayerFactory {

    public JIKMediaPlayerCreator() {
        MediaMetadataReader.getInstance().setInfo(new MediaMetadataReader.Observer() {

        });
    }

    @Override
    public AbstractPlayer create() {
        return new IjkVideoPlayer();
    }
}
