package com.mivorio.dev665279.app946753;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images into full 32-bit ARGB_8888 bitmaps where possible.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
