package com.elrevio.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.elrevio.AppResource;

import java.util.Locale;

/**
 * Named screen and block transitions ("fade", "slideLeft", "slideUp", ...).
 * <p>
 * A name is read ignoring case and the characters ' ', '-' and '_', so "slide_left", "Slide Left"
 * and "slideLeft" are the same. "Left"/"right"/"up"/"down" say where the new content moves to:
 * slideLeft brings it in from the right edge. "push..." is the same as "slide...", and
 * "fromRight" is slideLeft, "fromLeft" slideRight, "fromBottom" slideUp, "fromTop" slideDown.
 * "none", an empty or an unknown name means no animation.
 */
public class AnimUtils {

	public static final long DEFAULT_DURATION_MS = 500;

	public enum Kind { NONE, FADE, SLIDE_LEFT, SLIDE_RIGHT, SLIDE_UP, SLIDE_DOWN }

	/**
	 * Window animations for an activity switch: the resource ids to pass to
	 * Activity.overridePendingTransition when the new screen opens (in/out) and when it is left
	 * with back (inBack/outBack, the reverse movement). 0 means no animation.
	 */
	public static class Transition {
		private final int transitionIn;
		private final int transitionOut;
		private final int transitionInBack;
		private final int transitionOutBack;

		public Transition(int transitionIn, int transitionOut, int transitionInBack, int transitionOutBack) {
			this.transitionIn = transitionIn;
			this.transitionOut = transitionOut;
			this.transitionInBack = transitionInBack;
			this.transitionOutBack = transitionOutBack;
		}

		public int getTransitionIn() {
			return transitionIn;
		}

		public int getTransitionOut() {
			return transitionOut;
		}

		public int getTransitionInBack() {
			return transitionInBack;
		}

		public int getTransitionOutBack() {
			return transitionOutBack;
		}
	}

	/**
	 * What a container block swap should look like: the transition name and its duration in
	 * seconds. With no name (the default) the block is swapped without animation.
	 */
	public class AnimationDetails {
		private String animationNm;
		private float duration;

		public AnimationDetails() {
		}

		public void setAnimationNm(String animationNm) {
			this.animationNm = animationNm;
		}

		public void setDuration(float duration) {
			this.duration = duration;
		}

		/** The duration in milliseconds; 0 or less gives the default of half a second. */
		public long getDurationMillis() {
			return duration > 0 ? (long) (duration * 1000) : DEFAULT_DURATION_MS;
		}

		public boolean hasAnimation() {
			return getKind(animationNm) != Kind.NONE;
		}

		/** The animation for the block coming in, with this duration; null for none. */
		public Animation getInAnimation() {
			Animation a = getTransitionInAnimation(animationNm);
			if (a != null) {
				a.setDuration(getDurationMillis());
			}
			return a;
		}

		/** The animation for the block going out, with this duration; null for none. */
		public Animation getOutAnimation() {
			Animation a = getTransitionOutAnimation(animationNm);
			if (a != null) {
				a.setDuration(getDurationMillis());
			}
			return a;
		}
	}

	public static Kind getKind(String name) {
		if (name == null) {
			return Kind.NONE;
		}
		StringBuilder sb = new StringBuilder();
		for (char ch : name.trim().toLowerCase(Locale.US).toCharArray()) {
			if (ch != ' ' && ch != '-' && ch != '_') {
				sb.append(ch);
			}
		}
		String n = sb.toString();
		if (n.equals("fade") || n.equals("fadein") || n.equals("crossfade") || n.equals("crossdissolve")
				|| n.equals("dissolve")) {
			return Kind.FADE;
		}
		if (n.equals("slideleft") || n.equals("pushleft") || n.equals("left") || n.equals("fromright")
				|| n.equals("slidefromright") || n.equals("pushfromright")) {
			return Kind.SLIDE_LEFT;
		}
		if (n.equals("slideright") || n.equals("pushright") || n.equals("right") || n.equals("fromleft")
				|| n.equals("slidefromleft") || n.equals("pushfromleft")) {
			return Kind.SLIDE_RIGHT;
		}
		if (n.equals("slideup") || n.equals("pushup") || n.equals("up") || n.equals("frombottom")
				|| n.equals("slidefrombottom") || n.equals("pushfrombottom") || n.equals("coververtical")) {
			return Kind.SLIDE_UP;
		}
		if (n.equals("slidedown") || n.equals("pushdown") || n.equals("down") || n.equals("fromtop")
				|| n.equals("slidefromtop") || n.equals("pushfromtop")) {
			return Kind.SLIDE_DOWN;
		}
		return Kind.NONE;
	}

	/**
	 * The window animations for a named transition.
	 */
	public static Transition getTransition(String name) {
		Kind kind = getKind(name);
		switch (kind) {
		case FADE:
			return new Transition(android.R.anim.fade_in, android.R.anim.fade_out,
					android.R.anim.fade_in, android.R.anim.fade_out);
		case SLIDE_LEFT:
			return new Transition(anim("es_slide_in_right"), anim("es_slide_out_left"),
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		case SLIDE_RIGHT:
			return new Transition(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
					anim("es_slide_in_right"), anim("es_slide_out_left"));
		case SLIDE_UP:
			return new Transition(anim("es_slide_in_bottom"), anim("es_slide_out_top"),
					anim("es_slide_in_top"), anim("es_slide_out_bottom"));
		case SLIDE_DOWN:
			return new Transition(anim("es_slide_in_top"), anim("es_slide_out_bottom"),
					anim("es_slide_in_bottom"), anim("es_slide_out_top"));
		default:
			return new Transition(0, 0, 0, 0);
		}
	}

	/**
	 * A view animation for content coming in with the named transition (default duration), or
	 * null for none.
	 */
	public static Animation getTransitionInAnimation(String name) {
		Animation a;
		switch (getKind(name)) {
		case FADE:
			a = new AlphaAnimation(0f, 1f);
			break;
		case SLIDE_LEFT:
			a = translate(1f, 0f, 0f, 0f);
			break;
		case SLIDE_RIGHT:
			a = translate(-1f, 0f, 0f, 0f);
			break;
		case SLIDE_UP:
			a = translate(0f, 0f, 1f, 0f);
			break;
		case SLIDE_DOWN:
			a = translate(0f, 0f, -1f, 0f);
			break;
		default:
			return null;
		}
		a.setDuration(DEFAULT_DURATION_MS);
		return a;
	}

	/**
	 * A view animation for content going out with the named transition (default duration), or
	 * null for none.
	 */
	public static Animation getTransitionOutAnimation(String name) {
		Animation a;
		switch (getKind(name)) {
		case FADE:
			a = new AlphaAnimation(1f, 0f);
			break;
		case SLIDE_LEFT:
			a = translate(0f, -1f, 0f, 0f);
			break;
		case SLIDE_RIGHT:
			a = translate(0f, 1f, 0f, 0f);
			break;
		case SLIDE_UP:
			a = translate(0f, 0f, 0f, -1f);
			break;
		case SLIDE_DOWN:
			a = translate(0f, 0f, 0f, 1f);
			break;
		default:
			return null;
		}
		a.setDuration(DEFAULT_DURATION_MS);
		return a;
	}

	private static Animation translate(float fromX, float toX, float fromY, float toY) {
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
	}

	/**
	 * The app's own anim resource of that name, or 0 (no animation) when it is missing.
	 */
	private static int anim(String name) {
		try {
			AppResource app = AppResource.getInstance();
			return app.getResources().getIdentifier(name, "anim", app.getPackageName());
		} catch (Exception e) {
			return 0;
		}
	}
}
