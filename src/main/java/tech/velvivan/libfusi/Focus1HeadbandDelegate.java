/*
 * Receives events from Focus1Headband: enum states decoded from native ordinals, attention and
 * meditation values, EEG structures, and warnings raised by powerband-noise reports.
 */
package tech.velvivan.libfusi;

import tech.velvivan.fusi.sdk.bridge.EEGData;
import tech.velvivan.fusi.sdk.bridge.EEGStats;

public interface Focus1HeadbandDelegate {
    public void onContactStateChange(HeadbandContactState state);

    public void onAttention(double value);

    public void onMeditation(double value);

    public void onEEGData(EEGData.ByReference eegData);

    public void onEEGStats(EEGStats.ByReference eegStats);

    public void onConnectivityChanged(HeadbandConnectivity connectivity);

    public void onSignalQualityWarning();
}
