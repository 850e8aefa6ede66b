package unnamed;

/**
 * Receives the outcome of a request batch: status 0 with the parsed reply on success, the reply's
 * status and text otherwise, or a status of 2000 and above (with no reply) when the transport failed.
 * tag is the key the batch was sent with.
 */
public interface ResponseHandler {
    /**
     * tag tells apart batches that were sent to the same handler.
     */
    void onResponse(int status, String text, Response reply, Object tag);
}
