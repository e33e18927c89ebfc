package de.lanbemex.groupalarm.io;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * This Class should be empty and is needed to generate Glide's Generated API
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {
}
