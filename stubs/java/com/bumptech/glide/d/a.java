// Stand-in for an obfuscated outside name: the image loader's configuration module, which is
// handed the builder to set options on.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
