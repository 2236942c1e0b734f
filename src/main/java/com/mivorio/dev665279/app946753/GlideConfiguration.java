/*
 * A Glide module that asks Glide to prefer full 32-bit ARGB_8888 pixels when decoding images.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its standard components and adds none.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
