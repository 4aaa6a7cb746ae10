/*
 * The rule a resumed transfer rests on: a 206 answer must cover exactly the bytes from the
 * requested offset to the end of the expected file.
 */
package io.fensarix.joyorbit.delivery;

final class DeliveryProgress {
    private DeliveryProgress() {}

    /** For offset 400 of 1000 only "bytes 400-999/1000" is valid; null never is. */
    static boolean validRange(String contentRange, long offset, long total) {
        return ("bytes " + offset + '-' + (total - 1) + '/' + total).equals(contentRange);
    }
}
