package com.renlelin.livestb.launcher;

// What the player app asks the launcher for; each answer is JSON text.
interface IRemoteService {
    boolean isSocketConnected();
    String loadChannels();
    String loadClientInfo();
    String loadConfiguration();
    String loadCurrentCountry();
    String loadFavorites();
    String loadUserSetting();
    String loadWhiteLabel();
    void saveFavorites(String json);
}
