// Stand-in for an obfuscated outside name: the image loader's builder. Field g is the decode
// format that modules may set before the loader is built.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
