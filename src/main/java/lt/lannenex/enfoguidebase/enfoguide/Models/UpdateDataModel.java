/*
 * Collects what an update must download: regular media, offline-only media, an optional tile
 * package, and a map given by id and size. getDownloadSize totals all of them whatever the offline
 * choice. getDownloadItems adds offline media only after setDownloadOfflineData(true), and tiles
 * and the map stay out of that list and are read through their own getters.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import java.text.DecimalFormat;
import java.util.ArrayList;

import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

public class UpdateDataModel {
    ArrayList<MediaModel> DownloadMediaModels;
    ArrayList<MediaModel> DownloadOfflineMediaModels;
    long downloadMapSize;
    MediaModel downloadTiles;
    int downloadMapId;
    boolean isUpdate;
    boolean downloadOffline;

    public UpdateDataModel() {
        this.DownloadMediaModels = new ArrayList<>();
        this.DownloadOfflineMediaModels = new ArrayList<>();
    }

    public void AddMediaModel(MediaModel model) {
        this.DownloadMediaModels.add(model);
    }

    public void AddOfflineMediaModel(MediaModel model) {
        this.DownloadOfflineMediaModels.add(model);
    }

    public String getDownloadSize() {
        long totalSize = 0;

        for (MediaModel offlineModel : this.DownloadOfflineMediaModels) {
            totalSize += offlineModel.Size;
        }

        if (this.downloadTiles != null) {
            totalSize += this.downloadTiles.Size;
        }

        for (MediaModel model : this.DownloadMediaModels) {
            totalSize += model.Size;
        }

        totalSize += this.downloadMapSize;

        // Sizes are summed and divided by 1024 twice, then formatted to at most two decimals:
        // 3670016 gives 3.5 MB. The decimal separator follows the default locale.
        return String.format("%s MB", new DecimalFormat("#.##").format(totalSize / 1024f / 1024f));
    }

    public void setDownloadOfflineData(boolean offlineData) {
        this.downloadOffline = offlineData;
    }

    /**
     * A new list is built on each call, so adding to the result does not change the stored lists.
     */
    public ArrayList<MediaModel> getDownloadItems() {
        ArrayList<MediaModel> downloadItems = new ArrayList<>();
        downloadItems.addAll(this.DownloadMediaModels);
        if (this.downloadOffline)
            downloadItems.addAll(this.DownloadOfflineMediaModels);
        return downloadItems;
    }

    public boolean hasOfflineDownloads() {
        // Only offline media or tiles count here; the map and regular media do not.
        return this.DownloadOfflineMediaModels.size() > 0 || this.downloadTiles != null;
    }

    public boolean hasDownloads() {
        // A map id of 0 means no map download, so setDownloadMap with id 0 adds nothing here,
        // though its size still counts in getDownloadSize.
        return this.DownloadMediaModels.size() > 0 || this.DownloadOfflineMediaModels.size() > 0 || this.downloadMapId != 0 || this.downloadTiles != null;
    }

    public boolean isDownloadOffline() {
        return downloadOffline;
    }

    public void setDownloadMap(int id, long size) {
        this.downloadMapId = id;
        this.downloadMapSize = size;
    }

    public int getDownloadMapId() {
        return downloadMapId;
    }

    public void setDownloadTilesModel(MediaModel model) {
        this.downloadTiles = model;
    }

    public MediaModel getDownloadTiles() {
        return downloadTiles;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean isUpdate() {
        return this.isUpdate;
    }
}
