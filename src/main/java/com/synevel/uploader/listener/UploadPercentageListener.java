/*
 * Receives progress values pushed by a progress tracker such as UploadProgressListener.
 */
package com.synevel.uploader.listener;

public interface UploadPercentageListener {
    void receiveProgress(final float progressInPercents);
}
