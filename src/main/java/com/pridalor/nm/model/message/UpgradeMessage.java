/*
 * Reports request 70 with the current version string and the upgrade type, which is sent as text
 * rather than as an ordinal.
 */
package com.pridalor.nm.model.message;

import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.Types;

/**
 * Request 70: reports an install or an upgrade.
 */
public class UpgradeMessage {

    @SerializedName("CurrentVersion")
    private String currentVersion;
    @SerializedName("UpgradeType")
    private String upgradeType;

    public static UpgradeMessage create(String currentVersion, Types.UpgradeType upgradeType) {
        UpgradeMessage message = new UpgradeMessage();
        message.currentVersion = currentVersion;
        // The enum goes out as its constant name, so renaming a Types.UpgradeType constant changes
        // the value sent; a null type stays null.
        message.upgradeType = upgradeType == null ? null : upgradeType.name();
        return message;
    }
}
