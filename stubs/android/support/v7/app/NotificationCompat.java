package android.support.v7.app;

/**
 * Stand-in for appcompat's android.support.v7.app.NotificationCompat, which appcompat-v7 28 no longer
 * holds: the support library's own NotificationCompat (builder, actions, visibility) with the media
 * style of support-media-compat.
 */
public class NotificationCompat extends android.support.v4.app.NotificationCompat {

	public static class MediaStyle extends android.support.v4.media.app.NotificationCompat.MediaStyle {
	}
}
