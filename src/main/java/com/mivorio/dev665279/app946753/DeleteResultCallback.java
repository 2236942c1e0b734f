package com.mivorio.dev665279.app946753;

/**
 * Listener for deleting a merged cache file. It keeps the service and path but ignores the result.
 */
final class DeleteResultCallback implements DeleteFileTask.Listener {
    final AudioCacheService service;
    final String path;

    DeleteResultCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onFinished(boolean deleted) {
        // The result of deleting the merged cache file is ignored
    }
}
