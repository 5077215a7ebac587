/*
 * Host stand-in for a SurfaceView's surface, which Robolectric does not have (its holder gives no
 * canvas). The surface is created when the view is first laid out; each lockCanvas returns a
 * canvas over a bitmap of the view's size, and the bitmap posted last is kept as the frame the
 * screen shows.
 */
package com.torvelix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceFrames extends ShadowSurfaceView {

	private final FrameHolder holder = new FrameHolder();
	private volatile Bitmap frame;

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (realView.getWidth() > 0) {
					realView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
						callback.surfaceCreated(holder);
					}
				}
			}
		});
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * The last frame drawn on the surface, or null.
	 */
	public Bitmap getFrame() {
		return frame;
	}

	/**
	 * As with a real surface, one thread at a time draws: lockCanvas waits for the canvas that
	 * another thread holds.
	 */
	private class FrameHolder extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap drawing;

		@Override
		public Canvas lockCanvas() {
			if (realView.getWidth() == 0 || realView.getHeight() == 0) {
				return null;
			}
			lock.lock();
			drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = drawing;
			lock.unlock();
		}
	}
}
