/*
 * Reconciles a slot's list of ads with the ads stored under a base directory. Each listed ad is
 * either re-enabled when its stored copy has the same remote URL, or deleted and loaded again, and
 * the choice is reported through ProcessAdListCallback. Stored ads missing from the list are
 * deleted afterwards. processAd separately parses a single ad's JSON into its state and stored Ad.
 * All storage work goes through AdLoading, and the class keeps no state.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SlotAdJsonProcessor
{
    public SlotAdJsonProcessor()
    {

    }

    public interface ProcessAdListCallback
    {
        void onDownloadAd(String adIdentifier);
        void onEnableAd(String adIdentifier);
    }

    /**
     * ad is null when the id is absent or "null", when no stored ad exists, or when parsing
     * failed.
     */
    public static class AdProcessingResult
    {
        final String state;
        final Ad ad;

        public AdProcessingResult(String state, Ad ad)
        {
            this.state = state;
            this.ad = ad;
        }
    }

    /**
     * The state survives later failures: if "currentState" parses but "id" is missing, the result
     * holds that state with a null ad. Invalid JSON gives a null state.
     */
    public static AdProcessingResult processAd(String adJsonString, AdLoading adLoading, File baseDirectory)
    {
        String adState = null;
        try
        {
            JSONObject json = new JSONObject(adJsonString);
            adState = json.getString("currentState");
            String adIdentifier = json.getString("id");
            Ad ad = null;
            // The comparison with "null" skips the lookup when the id field holds that text, which
            // is what a JSON null reads back as.
            if(adIdentifier != null && !"null".equals(adIdentifier))
            {
                ad = adLoading.getAd(adIdentifier, baseDirectory);
            }
            return new AdProcessingResult(adState, ad);
        }
        catch(Exception e)
        {
            Log.warn(e);
            return new AdProcessingResult(adState, null);
        }
    }

    /**
     * Each id is recorded after its entry is handled. An exception stops the loop before
     * deleteRemovedAds runs, so a failed pass deletes no unlisted ads.
     */
    public static void processAdList(List<SlotAdInfo> slotAdInfoList, AdManagerInternal adManager, AdLoading adLoading, File baseDirectory, ProcessAdListCallback callback)
    {
        try
        {
            List<String> deleteCheckList = new ArrayList<>();
            for(SlotAdInfo slotAdInfo : slotAdInfoList)
            {
                String id = slotAdInfo.getId();
                URL url = slotAdInfo.getUrl();
                long byteSize = slotAdInfo.getByteSize();
                if(adLoading.hasLoadedAd(id, baseDirectory))
                {
                    Ad ad = adLoading.getAd(id, baseDirectory);
                    URL remoteUrl = ad != null ? ad.getRemoteURL() : null;
                    // The same URL means the stored copy is current and is enabled without a
                    // download. A different URL causes a delete and then a fresh load.
                    if(url.equals(remoteUrl))
                    {
                        callback.onEnableAd(id);
                    }
                    else
                    {
                        adLoading.deleteAd(id, baseDirectory);
                        adLoading.loadAd(id, url, byteSize, baseDirectory);
                        callback.onDownloadAd(id);
                    }
                }
                else
                {
                    adLoading.loadAd(id, url, byteSize, baseDirectory);
                    callback.onDownloadAd(id);
                }
                deleteCheckList.add(id);
            }

            deleteRemovedAds(adManager, adLoading, baseDirectory, deleteCheckList);
        }
        catch(Exception e)
        {
            Log.error(e);
        }
    }

    /**
     * Deletes every stored id not in the list, so an empty list removes all stored ads. contains
     * is a linear scan on each iteration.
     */
    private static void deleteRemovedAds(AdManagerInternal adManager, AdLoading adLoading, File baseDirectory, List<String> deleteCheckList)
    {
        for(String adIdentifier : adManager.getAdIdentifiers(baseDirectory))
        {
            if(!deleteCheckList.contains(adIdentifier))
            {
                adLoading.deleteAd(adIdentifier, baseDirectory);
            }
        }
    }
}
