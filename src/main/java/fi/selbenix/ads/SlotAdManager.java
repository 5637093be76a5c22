/*
 * Coordinates slot-based ad selection. It starts with a placeholder selector and replaces it with
 * one built from the stored selector JSON. It then asks the downloader for a fresh copy and swaps
 * in each downloaded selector that parses. After every selector load, stored state is applied and
 * the selector's ad list goes to SlotAdJsonProcessor, which either enables each ad at once or
 * marks it as downloading. Load events for the container directory enable ads and shrink the
 * pending set, and the listener hears onAllAdsComplete when it empties. Display callbacks update
 * the selector and persist its state.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SlotAdManager implements SlotAdSelectorDownloaderListener {   
    public interface Listener {
        void onAdSelectorInjected();
        void onAllAdsComplete();
    }

    private ISlotAdSelectorDownloader mAdSelectorDownloader;
    private Listener mListener;
    private ISlotAdSelector mSlotAdSelector;
    private AdManagerInternal mAdManagerInternal;
    private SlotAdFiles mSlotAdFiles;
    private AdLoading mAdLoading;
    private File mSlotAdContainer;
    private ReadWriteKeyValueStore mGlobalParameters;

    /**
     * Identifiers of ads that processAdList reported as downloading; being a set, a repeated
     * report adds nothing. Entries leave only through updateDownloadingSlotAds.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<>();
    /**
     * Set by the first onDownloadAd report and cleared only when the pending set drains in
     * updateDownloadingSlotAds.
     */
    private boolean mIsDownloadingAds;

    public SlotAdManager(SlotAdFiles slotAdFiles,
                         ISlotAdSelectorDownloader adSelectorDownloader,
                         File slotAdContainer,
                         AdManagerInternal adManagerInternal,
                         AdLoading adLoading,
                         AdManagerListening listening,
                         ReadWriteKeyValueStore globalParameters,
                         Listener listener) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;
        // Answers nextFlightForSlot until a stored or downloaded selector parses successfully.
        mSlotAdSelector = new PreInitSlotAdSelector();
        mAdSelectorDownloader = adSelectorDownloader;
        // Must be registered before loadAdSelector runs, since that may request a download whose
        // completion calls onAdSelectorDownloaded here.
        mAdSelectorDownloader.setListener(this);
        addPersistentListener(slotAdContainer, listening);
        loadAdSelector();
    }

    private void addPersistentListener(File slotAdContainer, AdManagerListening listening) {
        listening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File directory) {
                // Only loads into the slot ad container count. Success and failure both clear the
                // pending entry, so a failed ad does not hold back onAllAdsComplete.
                if (slotAdContainer.equals(directory)) {
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File directory) {
                if (slotAdContainer.equals(directory)) {
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    private SlotAdFlight createSlotAdFlight(Ad ad, String slot) {
        if (ad == null || slot == null) {
            return null;
        }
        return new SlotAdFlight(ad, slot);
    }
    
    private void loadAdSelector() {
        // If the stored JSON fails to parse, the error is logged and the current selector is kept,
        // but state is still loaded and the stored eTag still set. With nothing stored, a download
        // is requested at once without an eTag.
        mSlotAdFiles.loadAdSelector((String adSelectorJson, String eTag) -> {
            if (adSelectorJson != null) {
                try {
                    mSlotAdSelector = new SlotAdSelector(adSelectorJson, mGlobalParameters);
                } catch (Exception e) {
                    Log.error(e);
                }
                loadState(this::refresh);
                mAdSelectorDownloader.setEtag(eTag);
            } else {
                refresh();
            }
        });
    }

    /**
     * Applies any persisted state to the current selector, processes its ad list, then runs the
     * callback. After a downloaded selector the callback is null, so no further download is
     * started.
     */
    private void loadState(Runnable callback) {
        mSlotAdFiles.loadState((String state) -> {
            if (state != null) {
                mSlotAdSelector.setState(state);
            }
            List<SlotAdInfo> adList = mSlotAdSelector.getAdList();
            if (adList != null) {
                processAdList(adList);
            }
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * State returned by the processor is persisted even when no ad results. A null ad yields a
     * null flight.
     */
    private SlotAdFlight processAdJson(String adJson, String slot) {
        var result = SlotAdJsonProcessor.processAd(adJson, mAdLoading, mSlotAdContainer);
        if (result.state != null) {
            mSlotAdFiles.saveState(result.state);
        }
        if (result.ad != null) {
            return createSlotAdFlight(result.ad, slot);
        }
        return null;
    }

    private void processAdList(List<SlotAdInfo> ads) {
        // The listener's onAdSelectorInjected fires after the whole list is processed, whether ads
        // were enabled or queued.
        SlotAdJsonProcessor.processAdList(ads, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onEnableAd(String identifier) {
                mSlotAdSelector.enableAd(identifier);
            }

            @Override
            public void onDownloadAd(String identifier) {
                mDownloadingSlotAds.add(identifier);
                mIsDownloadingAds = true;
            }
        });
        mListener.onAdSelectorInjected();
    }

    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    /**
     * Unknown or already-cleared identifiers do nothing. Example: with pending {a, b}, loading a
     * leaves {b}; a failure for b empties the set, clears the flag and notifies the listener once.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    public boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * Returns null when the selector picks no ad for the slot or processing produces no ad.
     */
    public SlotAdFlight nextFlightForSlot(String slot) {
        String selectedAd = mSlotAdSelector.getAd(slot);
        if (selectedAd != null) {
            return processAdJson(selectedAd, slot);
        }
        return null;
    }

    /**
     * Only a display persists selector state. A non-display changes it in memory until a later
     * save.
     */
    public void onAdDidDisplay(Ad ad, String slot) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slot);
        saveState();
    }

    public void onAdDidNotDisplay(Ad ad, String slot) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slot);
    }

    @Override
    public void onAdSelectorDownloaded(String adSelectorJson, String eTag) {
        // The payload is saved before parsing, so even an unparseable one replaces the stored
        // copy. The old selector is released only once the new one has parsed; otherwise it stays
        // and its state is reloaded.
        mSlotAdFiles.saveAdSelector(adSelectorJson, eTag);
        SlotAdSelector newAdSelector = null;
        try {
            newAdSelector = new SlotAdSelector(adSelectorJson, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }
        if (newAdSelector != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = newAdSelector;
        }
        loadState(null);
    }

    /**
     * The downloader ignores this while a request is already in flight.
     */
    public void refresh() {
        mAdSelectorDownloader.download();
    }
}
