package fi.selbenix.booklibraryui.books;

import androidx.annotation.Nullable;

/**
 * Hands the renderer the book's assets (images, fonts) from the assets directory of a file
 * provider.
 */
class FileDataProviderBasedAssetProvider {
    private final FileDataProvider mFileDataProvider;
    private final String mAssetsDirectory;

    public FileDataProviderBasedAssetProvider(FileDataProvider fileDataProvider, String assetsDirectory) {
        mFileDataProvider = fileDataProvider;
        mAssetsDirectory = assetsDirectory;
    }

    /**
     * Null when the book has no such asset.
     */
    @Nullable
    public byte[] dataForAsset(String assetName) {
        return mFileDataProvider.dataForFile(mAssetsDirectory + "/" + assetName);
    }
}
