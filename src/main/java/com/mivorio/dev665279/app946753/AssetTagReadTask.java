/*
 * Reads the tags of an asset track through the shared TagReadTask path, feeding readTags the
 * descriptor's stream and its byte length.
 */
package com.mivorio.dev665279.app946753;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets, opened as an AssetFileDescriptor; the
 * descriptor is closed afterwards.
 */
public class AssetTagReadTask extends TagReadTask<AssetFileDescriptor> {
    public AssetTagReadTask(TagReadTask.TagItem tagItem) {
        super(tagItem);
    }

    @Override
    protected AudioItem read(AssetFileDescriptor afd) throws IOException {
        try {
            return readTags(afd.createInputStream(), afd.getLength());
        } finally {
            // Closed even when readTags throws, so every descriptor handed to read is released
            // exactly once.
            afd.close();
        }
    }
}
