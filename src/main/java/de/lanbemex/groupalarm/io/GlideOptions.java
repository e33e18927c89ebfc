package de.lanbemex.groupalarm.io;

import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} of Glide's generated API that {@link GlideRequests} applies.
 */
public final class GlideOptions extends RequestOptions {
}
