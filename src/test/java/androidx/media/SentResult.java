package androidx.media;

/** Keeps what a browser service sends, as a connected media browser would receive it. */
public class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {

    public T sent;

    public SentResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
