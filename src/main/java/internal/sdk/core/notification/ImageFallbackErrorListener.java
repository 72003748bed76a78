package internal.sdk.core.notification;

/**
 * The large icon of a notification without big picture could not be fetched; as with
 * ImageErrorListener, the helper alone lets it only report the error.
 */
public class ImageFallbackErrorListener extends ImageErrorListener {

    public ImageFallbackErrorListener(NotificationHelper helper) {
        super(helper);
    }
}
