package com.caldedex.kupujapuja;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * ARGB_8888 keeps four bytes per pixel for every decoded image.
     */
    @Override
    public final void a(f_2 builder) {
        // Use ARGB_8888 color resolution
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
