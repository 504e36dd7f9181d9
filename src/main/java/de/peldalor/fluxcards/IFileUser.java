package de.peldalor.fluxcards;

/**
 * Callback interface for FileCacher. Provides
 * information how many files were already loaded.
 * Notifies when an external storage problem occurs.
 * If there is an error with a particular file this can be checked
 * by testing if file exists. If not the FileUser should do
 * something like informing the user
 */
public interface IFileUser {

    /**
     * Called when download of all to FileCacher provided
     * files is finished.
     */
    public void onAllFilesReady();

    /**
     * Called when one download has finished.
     * @param fileName md5 encoded name of file located on local storage
     * @param fileUrl url the file was loaded from
     */
    public void onFileReady(String fileName, String fileUrl);

    /**
     * Called if external storage is not ready.
     */
    public void onStorageNotReady();

    /**
     * Called when download is starting.
     */
    public void onStartDownload();
}
