package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;

/**
 * Builds the adapter for each kind of mediation command.
 */
public abstract class MediationAdapterFactory {

    /**
     * One overload per command kind. Each command's buildMediationAdapter picks its own, so a new
     * command needs a new overload here.
     */
    @NonNull
    public abstract MediationAdapter build(@NonNull GetClientAdCommand clientAdCommand) throws InvalidConfigurationException;

    @NonNull
    public abstract MediationAdapter build(@NonNull GetServerAdCommand serverAdCommand) throws InvalidConfigurationException;

    @NonNull
    public abstract MediationAdapter build(@NonNull ShowAdCommand showAdCommand) throws InvalidConfigurationException;
}
