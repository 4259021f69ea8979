/*
 * Serves device, user, location and channel data as strings, mostly JSON. Some values are cached
 * in fields and others are read fresh from StreamRepository or IpLocationUtil on each call. The
 * constructor sets default values, and init(context) replaces them with loaded ones. Until init
 * runs, getCountry, getUserAgent, getDeviceInfo, getUserSetting and getConfigurationJson return
 * those defaults. The channel, favorite, white-label and current-country getters skip the cache
 * and query the sources each time.
 */
package com.renlelin.livestb.launcher.service;

import android.content.Context;

import com.renlelin.livestb.launcher.AppConstants;
import com.renlelin.livestb.launcher.data.StreamRepository;
import com.renlelin.livestb.launcher.data.entitiy.DeviceInfo;
import com.renlelin.livestb.launcher.data.entitiy.ExportableDeviceInfo;
import com.renlelin.livestb.launcher.data.entitiy.IpInfo;
import com.renlelin.livestb.launcher.data.entitiy.Stream;
import com.renlelin.livestb.launcher.data.entitiy.UserAgent;
import com.renlelin.livestb.launcher.data.entitiy.UserSetting;
import com.renlelin.livestb.launcher.data.entitiy.WhiteLabel;
import com.renlelin.livestb.launcher.data.entitiy.WizardData;
import com.renlelin.livestb.launcher.socketio.SocketServers;
import com.renlelin.livestb.launcher.util.IpLocationUtil;
import com.renlelin.livestb.launcher.util.LiveLog;
import com.renlelin.livestb.launcher.util.Store;
import com.google.gson.Gson;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

public final class RemoteServiceDelegate {
    private final String tag;
    private final StreamRepository streamRepository;
    private final CoroutineScope coroutineScope;
    private String configurationJson;
    private String country;
    private String userAgent;
    private String userSetting;
    private String deviceInfo;

    public RemoteServiceDelegate(
        StreamRepository streamRepository,
        CoroutineScope coroutineScope
    ) {
        this.streamRepository = streamRepository;
        this.coroutineScope = coroutineScope;
        // The defaults ("XX", "LIVE+/", "{}") keep the cached getters from returning null before
        // init. configurationJson keeps "{}" if no white label is ever loaded.
        this.country = "XX";
        this.userAgent = "LIVE+/";
        this.userSetting = "{}";
        this.deviceInfo = "{}";
        // Tag attached to every LiveLog debug line from this class.
        this.tag = RemoteServiceDelegate.class.getSimpleName();
        this.configurationJson = "{}";
    }

    private final List<Stream> getChannels() {
        return this.streamRepository.loadChannels();
    }

    private final List<Stream> getFavorites() {
        return this.streamRepository.loadFavorites();
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final String getDeviceInfo() {
        return this.deviceInfo;
    }

    public final String getUserSetting() {
        return this.userSetting;
    }

    /**
     * Exports the device's DeviceInfo and turns it into JSON. toJson is called once for the log
     * line and again for the return value.
     */
    private final String loadDeviceInfo(Context context) {
        LiveLog.INSTANCE.debug(this.tag, "Loading Device Info");
        ExportableDeviceInfo exportedDevice = DeviceInfo.Companion.get(context).export();
        LiveLog.INSTANCE.debug(this.tag, "Converting " + exportedDevice);
        LiveLog.INSTANCE.debug(this.tag, "Returning " + exportedDevice.toJson());
        return exportedDevice.toJson();
    }

    /**
     * Uses a new Gson on each call to serialize whatever list the repository returns at that
     * moment. Nothing is cached.
     */
    public final String getChannelsJson() {
        return new Gson().toJson(this.getChannels());
    }

    public final String getFavoritesJson() {
        return new Gson().toJson(this.getFavorites());
    }

    /**
     * Turns the stored wizard data into a UserSetting of two indexes: the avatar's position in
     * AppConstants' avatar names and the room's position in AppConstants' rooms.
     */
    private final String loadUserSetting() {
        LiveLog log = LiveLog.INSTANCE;
        log.debug(this.tag, "Loading UserSettings");
        // This reads Store, so Store must be initialized first. init does that before it calls
        // this method.
        String storedJson = Store.Companion.load("KEY_WIZARD_DATA");
        // Stored data that is missing is treated as an empty JSON object, so Gson builds a
        // WizardData with default field values.
        if (storedJson == null) {
            storedJson = "{}";
        }

        WizardData wizardData = new Gson().fromJson(storedJson, WizardData.class);
        AppConstants constants = AppConstants.INSTANCE;
        // If wizardData is null, a null is looked up, which gives -1 unless the list contains
        // null.
        int avatarIndex = constants.getAvatarNames().indexOf(wizardData != null ? wizardData.getAvatar() : null);
        List<String> rooms = constants.getRooms();
        String room = wizardData != null ? wizardData.getRoom() : null;
        int roomIndex = rooms.indexOf(room);
        // 99 marks a value that is not in the known list
        if (avatarIndex < 0) {
            // Example: an avatar name missing from the list makes indexOf return -1, so this
            // stores 99. The same rule applies to the room.
            avatarIndex = 99;
        }

        if (roomIndex < 0) {
            roomIndex = 99;
        }

        UserSetting userSetting = new UserSetting(avatarIndex, roomIndex);
        log.debug(this.tag, "Returning " + userSetting);
        return userSetting.toJson();
    }

    public final String getConfigurationJson() {
        return this.configurationJson;
    }

    /**
     * Loads every cached value. Store must be initialized before loadUserSetting reads it, so
     * Store.init runs first.
     */
    public final void init(Context context) {
        Store.Companion.init(context);
        this.userAgent = UserAgent.INSTANCE.get();
        IpInfo ipInfo = IpLocationUtil.INSTANCE.getIpInfo();
        String ipCountry = ipInfo != null ? ipInfo.getCountry() : null;
        // The country falls back to "XX" when there is no IP info and also when the IP info has no
        // country.
        this.country = ipCountry != null ? ipCountry : "XX";

        this.deviceInfo = this.loadDeviceInfo(context);
        this.userSetting = this.loadUserSetting();
        LiveLog log = LiveLog.INSTANCE;
        log.debug(this.tag, "Init: " + this.deviceInfo);
        log.debug(this.tag, "Init: " + this.userSetting);
        // The return values of loadSavedChannels and loadSavedFavorites are not used here.
        WhiteLabel whiteLabel = this.streamRepository.loadConfiguration();
        this.streamRepository.loadSavedChannels();
        this.streamRepository.loadSavedFavorites();
        log.debug(this.tag, "Loaded white label " + whiteLabel);
        // A null white label leaves configurationJson as it was: either "{}" or a value set
        // earlier through setConfigurationJson.
        if (whiteLabel != null) {
            this.configurationJson = new Gson().toJson(whiteLabel);
        }

    }

    /**
     * Unlike getCountry, this looks up the IP info again and does not update the cached country.
     * The logged value and the returned value come from two separate getIpInfo calls.
     */
    public final String getCurrentCountry() {
        IpInfo loggedInfo = IpLocationUtil.INSTANCE.getIpInfo();
        LiveLog.INSTANCE.debug(this.tag, "Getting country and return [" + (loggedInfo != null ? loggedInfo.getCountry() : null) + ']');
        IpInfo ipInfo = IpLocationUtil.INSTANCE.getIpInfo();
        String country = ipInfo != null ? ipInfo.getCountry() : null;
        return country != null ? country : "XX";
    }

    /**
     * A later init call overwrites this value whenever the repository returns a white label.
     */
    public final void setConfigurationJson(String configurationJson) {
        this.configurationJson = configurationJson;
    }

    /**
     * Asks the shared SocketServers instance for its current connection state.
     */
    public final boolean isSocketConnected() {
        return SocketServers.Companion.getInstance().isConnected();
    }

    /**
     * Reloads the white label from the repository on each call and ignores the cached
     * configurationJson. It returns "{}" when there is no white label.
     */
    public final String getWhiteLabel() {
        WhiteLabel whiteLabel = this.streamRepository.loadConfiguration();
        String json = whiteLabel != null ? new Gson().toJson(whiteLabel) : null;
        return json == null ? "{}" : json;
    }

    /**
     * Passes the raw JSON on to the repository and returns its boolean result unchanged. The
     * favorites update below works the same way.
     */
    public final boolean updateChannels(String json) {
        LiveLog.INSTANCE.debug(this.tag, "Updating channels");
        return this.streamRepository.updateChannels(json);
    }

    public final boolean updateFavorites(String json) {
        LiveLog.INSTANCE.debug(this.tag, "Updating favorites");
        return this.streamRepository.updateFavorites(json);
    }
}
