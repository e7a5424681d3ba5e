package com.bridarix.maha;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an image view as a decoded bitmap.
 */
public final class ImageLoader {

	private ImageLoader() {
	}

	public static void setImage(ImageView imageView, Resources resources, int drawableRes) {
		imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableRes));
	}
}
