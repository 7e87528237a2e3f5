package com.caldedex.kupujapuja;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * ARGB_8888 keeps four bytes per pixel for every decoded image.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Use ARGB_8888 color resolution
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Glide's own components serve this app: nothing to register.
    }
}
