/*
 * Takes installed feature versions back out of the running navigation kernel and can delete their
 * files from disk. The list form of disintegrate first clears the speaker search directories of
 * both the TTS and the Ogg engine. It then handles each version in turn. A version not recorded as
 * integrated is skipped. Otherwise a type-specific teardown runs against kernel services, and the
 * integration record is removed afterwards. The shared folder maps each version to its on-disk
 * directory, which the map, speaker, POI and delete steps use.
 */
package com.garteren.navigation.download;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.IntegrationFailedException;
import com.garteren.navigation.ri.RIService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.Util;
import com.garteren.navigation.segin.exception.NoMapException;
import com.garteren.navigation.segin.models.POILayerModel;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Removes the feature from the application
 */
public class FeatureDisintegrator
{
    /**
     * Resolves a feature version to the directory its files live in; used by every step that
     * touches files.
     */
    private DownloadFolder folder;
    private Context context;

    public FeatureDisintegrator(Context context, DownloadFolder folder)
    {
        this.folder = folder;
        this.context = context;
    }

    /**
     * Versions are processed in list order, and an exception thrown for one version stops the
     * remaining ones from being handled.
     */
    public void disintegrate(List<FeatureVersion> fvs) throws IntegrationFailedException
    {
        // To make sure no tts or ogg engine are running while we disintegrate danglings references
        Kernel.getInstance().getTTSEngineManager().clearSpeakerSearchDirectories();
        Kernel.getInstance().getOggEngineManager().clearSpeakerSearchDirectories();

        for (FeatureVersion fv : fvs)
        {
            disintegrate(fv);
        }
    }

    public void disintegrate(FeatureVersion fv) throws IntegrationFailedException
    {
        // Without an integration record nothing is torn down and the record removal at the end is
        // not reached either.
        if (!FeatureIntegrator.isFeatureVersionIntegrated(fv))
        {
            return;
        }

        Feature.Type type = fv.getFeatureAttributes().type;

        // The Application case and any type without a case do no teardown; such versions only lose
        // their integration record below.
        switch (type)
        {
            case Application:
                disintegrateApplication(fv);
                break;
            case Map:
                disintegrateMap(fv);
                break;
            case SpeakerTTS:
                disintegrateSpeakerTTS(fv);
                break;
            case SpeakerOGG:
                disintegrateSpeakerOGG(fv);
                break;
            case POI:
                disintegratePOI(fv);
                break;
            case POIWarner:
                disintegratePOIWarner(fv);
                break;
            case Traffic:
                disintegrateTraffic(fv);
                break;
            case RI:
                disintegrateRI(fv);
                break;
            default:
                break;
        }

        // Reached for every integrated version once its teardown returns without throwing.
        FeatureIntegrator.removeIntegratedFeatureVersion(fv);
    }

    private void disintegrateRI(FeatureVersion fv)
    {
        RIService.disable();
    }

    private void disintegrateTraffic(FeatureVersion fv)
    {
        Kernel.getInstance().getTrafficInfoService().disable();

        // Rerouting is only forced when the kernel is initialized and navigation is not in
        // tracking mode.
        if (Kernel.getInstance().isInitialized() && !Kernel.getInstance().getNavigationService().isTrackingMode())
        {
            // force recalculation to avoid use of current traffic obstacles (if the traffic info feature is removed)
            Kernel.getInstance().getGuidanceInfoService().forceRerouting();
        }
    }

    private void disintegrateSpeakerTTS(FeatureVersion fv)
    {
        File destination = folder.getFeatureVersionFolder(fv);

        // The engine is reinitialized after its search path loses this version's folder.
        Kernel.getInstance().getTTSEngineManager().removeSpeakerSearchDirectories(destination);

        Kernel.getInstance().getTTSEngineManager().initEngine(Application.getContext());
    }

    private void disintegrateSpeakerOGG(FeatureVersion fv)
    {
        File destination = folder.getFeatureVersionFolder(fv);

        // Same order as for TTS: drop the folder from the search path first, then reinitialize the
        // Ogg engine.
        Kernel.getInstance().getOggEngineManager().removeSpeakerSearchDirectories(destination);

        Kernel.getInstance().getOggEngineManager().initEngine(Application.getContext());
    }

    private void disintegrateMap(FeatureVersion fv)
    {
        // Rerouting is forced before the map files are removed from the kernel.
        if (Kernel.getInstance().isInitialized() && !Kernel.getInstance().getNavigationService().isTrackingMode())
        {
            // Force rerouting to avoid use of the removed map
            Kernel.getInstance().getGuidanceInfoService().forceRerouting();
        }

        File mapFolder = folder.getFeatureVersionFolder(fv);

        // Remove the map
        Kernel.getInstance().removeMap(mapFolder.getAbsolutePath());

        // Reinitialize the map service
        if (Kernel.getInstance().isInitialized())
        {
            try
            {
                // When no map is left, initialize throws NoMapException; it is only logged, so the
                // country model is still updated.
                Kernel.getInstance().getMapService().initialize();
            } catch (NoMapException e)
            {
                // This exception can be thrown when the last map was disintegrated. We ignore this exception in the disintegration process
                Log.i("MapService", "Last map disintegrated");
            }

            Kernel.getInstance().getCountryModel().updateCountries();
        }
    }

    private void disintegratePOI(FeatureVersion fv)
    {
        File poiFolder = folder.getFeatureVersionFolder(fv);

        // Removes the POIs loaded from this version's folder.
        Kernel.getInstance().removePOIs(poiFolder.getPath());

        // Rebuild the POI layer model
        POILayerModel poiLayerModel = new POILayerModel(Application.getLocaleIsoCode());
    }

    private void disintegratePOIWarner(FeatureVersion fv)
    {
        // Remove the POIs as normal
        disintegratePOI(fv);

        // POI data is removed first, then the warner is deactivated.
        Kernel.getInstance().deactivatePOIWarner();
    }

    public void delete(FeatureVersion fv) throws IOException
    {
        File featureRoot = folder.getFeatureVersionFolder(fv);

        // Rename the feature root and delete it.
        File featureRootDeleting = new File(featureRoot.getAbsolutePath() + System.currentTimeMillis());
        featureRoot.renameTo(featureRootDeleting);
        Util.deleteFolder(featureRootDeleting);
    }

    @SuppressLint("DefaultLocale")
    private void disintegrateApplication(FeatureVersion fv) throws IntegrationFailedException
    {
    }
}
