/*
 * Static helpers that slide or move a view with a TranslateAnimation lasting 500 ms or a given
 * duration, or play the shake resource. Each method works out horizontal start and end offsets
 * relative to the view's current layout position. It sets fillAfter so the view stays drawn at the
 * end offset, then starts the animation. Each listener overload does the same work as its plain
 * twin and also attaches the listener, skipping it when null. Offsets are pixels taken from
 * getLeft and getWidth, so the distances are right only once the view is laid out.
 */
package com.cynelin.vivimass.common;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.cynelin.vivimass.R;

public class Animation {
	/**
	 * @param view
	 * @param context
	 */
	public static void slideRighIn(View view, Context context) {
		// A start offset of screenWidth - left puts the view's left edge at the right edge of the
		// screen. For example, width 1080 and left 200 start the view at 880 pixels and slide it
		// back to 0.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int viewX = view.getLeft();
		TranslateAnimation transAnimation = new TranslateAnimation(
				screenWidth - viewX, 0, 0, 0);
		transAnimation.setDuration(500);
		// fillAfter keeps the final transform once the animation ends; only the drawing moves,
		// while the layout position and touch area stay where they were.
		transAnimation.setFillAfter(true);
		view.startAnimation(transAnimation);
	}

	public static void slideRighIn(View view, Context context,
			AnimationListener listener) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int viewX = view.getLeft();
		TranslateAnimation transAnimation = new TranslateAnimation(
				screenWidth - viewX, 0, 0, 0);
		transAnimation.setDuration(500);
		transAnimation.setFillAfter(true);
		if (listener != null)
			transAnimation.setAnimationListener(listener);
		view.startAnimation(transAnimation);
	}

	public static void slideRighOut(View view, Context context) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int viewX = view.getLeft();
		// The reverse of slideRighIn runs from the current position to the right screen edge, and
		// fillAfter leaves the view drawn off screen.
		TranslateAnimation transAnimation = new TranslateAnimation(0,
				screenWidth - viewX, 0, 0);
		transAnimation.setDuration(500);
		transAnimation.setFillAfter(true);
		view.startAnimation(transAnimation);
	}

	public static void slideRighOut(View view, Context context, AnimationListener listener) {
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int viewX = view.getLeft();
		TranslateAnimation transAnimation = new TranslateAnimation(0, screenWidth - viewX, 0, 0);
		transAnimation.setDuration(500);
		transAnimation.setFillAfter(true);
		if (listener != null)
			transAnimation.setAnimationListener(listener);
		view.startAnimation(transAnimation);
	}

	/**
	 * @param menu
	 */
	public static void slideLeftIn(View menu) {
		int viewX = menu.getLeft();
		int viewWidth = menu.getWidth();
		// A start offset of -left - width puts the view's right edge at the left edge of the
		// screen. For example, left 0 and width 300 start at -300 and slide to 0. A view that has
		// not been measured has width 0, which shortens the slide.
		TranslateAnimation animation = new TranslateAnimation(-viewX
				- viewWidth, 0, 0, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		menu.startAnimation(animation);
	}
	/**
	 * @param menu
	 * @param listener
	 */
	public static void slideLeftIn(View menu, AnimationListener listener) {
		int viewX = menu.getLeft();
		int viewWidth = menu.getWidth();
		TranslateAnimation animation = new TranslateAnimation(-viewX
				- viewWidth, 0, 0, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		if (listener != null)
			animation.setAnimationListener(listener);
		menu.startAnimation(animation);
	}

	/**
	 * @param menu
	 */
	public static void slideLeftOut(View menu) {
		int viewX = menu.getLeft();
		int viewWidth = menu.getWidth();
		// Ending at -left - width leaves the whole view just past the left edge, and fillAfter
		// keeps it hidden there.
		TranslateAnimation animation = new TranslateAnimation(0, -viewX
				- viewWidth, 0, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		menu.startAnimation(animation);
	}
	/**
	 * @param menu
	 * @param listener
	 */
	public static void slideLeftOut(View menu, AnimationListener listener) {
		int viewX = menu.getLeft();
		int viewWidth = menu.getWidth();
		TranslateAnimation animation = new TranslateAnimation(0, -viewX
				- viewWidth, 0, 0);
		animation.setDuration(500);
		animation.setFillAfter(true);
		if (listener != null)
			animation.setAnimationListener(listener);
		menu.startAnimation(animation);
	}
	/**
	 * @param view
	 * @param duration
	 * @param fromX
	 * @param toX
	 * @param fromY
	 * @param toY
	 */
	public static void moveView(View view, int duration, int fromX, int toX, int fromY, int toY){
		// The offsets are pixel deltas from the layout position and are used as given, with no
		// adjustment for screen size.
		TranslateAnimation transAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
		transAnimation.setDuration(duration);
		transAnimation.setFillAfter(true);
		view.startAnimation(transAnimation);
	}
	/**
	 * @param view
	 * @param duration
	 * @param fromX
	 * @param toX
	 * @param fromY
	 * @param toY
	 * @param listener
	 */
	public static void moveView(View view, int duration, int fromX, int toX, int fromY, int toY, 
			AnimationListener listener){
		TranslateAnimation transAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
		transAnimation.setDuration(duration);
		transAnimation.setFillAfter(true);
		if (listener != null)
			transAnimation.setAnimationListener(listener);
		view.startAnimation(transAnimation);
	}

	public static void shake(Context activity, View view){
		// Loads the animation from the shake resource on each call; that resource, not this code,
		// sets its movement and duration.
		android.view.animation.Animation myAnim = AnimationUtils.loadAnimation(activity, R.anim.shake);

		view.startAnimation(myAnim);
	}
}
