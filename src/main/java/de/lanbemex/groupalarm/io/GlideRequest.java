/*
 * Generic builder for one Glide load; it hands everything to Glide's RequestBuilder and adds no
 * behaviour of its own.
 */
package de.lanbemex.groupalarm.io;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * {@link RequestBuilder} of Glide's generated API that {@link GlideRequests} hands out.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
	/**
	 * Package-private, so only code in this package creates requests; the four arguments go
	 * straight to the superclass.
	 */
	GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
			@NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}
}
