/*
 * Exposes app data to other processes through a bound service: onBind hands each client a new
 * RemoteServiceBinder, whose remote calls read through the RemoteServiceDelegate last passed to
 * setDelegate. Each load method returns the delegate's value or falls back to a fixed default when
 * no delegate is set or it returns null, so remote callers always get a non-null string. Until
 * setDelegate runs, loads return only those defaults, isSocketConnected reports false and
 * saveFavorites drops its input.
 */
package com.renlelin.livestb.launcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renlelin.livestb.launcher.service.RemoteServiceDelegate;
import com.renlelin.livestb.launcher.util.LiveLog;

import java.util.Objects;

public final class RemoteService extends Service {

    /**
     * Null until setDelegate is called. Every binder method reads it again on each call, so
     * binders handed out earlier see a delegate set or replaced later.
     */
    private RemoteServiceDelegate delegate;
    private final String tag = "RemoteService";

    public final class RemoteServiceBinder extends IRemoteService.Stub {
        public RemoteServiceBinder() {
        }

        /**
         * Lets an in-process holder of this binder reach the service itself, from which
         * setDelegate can be called.
         */
        public final RemoteService getService() {
            return RemoteService.this;
        }

        @Override
        public boolean isSocketConnected() {
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return delegate != null ? delegate.isSocketConnected() : false;
        }

        @Override
        public String loadChannels() {
            String channels;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // Empty JSON array when there is no delegate or it has no channels, so the remote
            // caller never receives null.
            return (delegate == null || (channels = delegate.getChannelsJson()) == null) ? "[]" : channels;
        }

        @Override
        public String loadClientInfo() {
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // getDeviceInfo is called once here for the log line and again below to build the
            // result.
            LiveLog.INSTANCE.debug(tag, "onLoadClientInfo " + (delegate != null ? delegate.getDeviceInfo() : null));
            RemoteServiceDelegate currentDelegate = RemoteService.this.delegate;
            if (currentDelegate != null) {
                String deviceInfo = currentDelegate.getDeviceInfo();
                return deviceInfo == null ? "{}" : deviceInfo;
            }
            return "{}";
        }

        @Override
        public String loadConfiguration() {
            String configuration;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (configuration = delegate.getConfigurationJson()) == null) ? "{}" : configuration;
        }

        @Override
        public String loadCurrentCountry() {
            String country;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            // Falls back to the two-letter string "XX" when there is no delegate or no country is
            // known.
            return (delegate == null || (country = delegate.getCurrentCountry()) == null) ? "XX" : country;
        }

        @Override
        public String loadFavorites() {
            String favorites;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (favorites = delegate.getFavoritesJson()) == null) ? "[]" : favorites;
        }

        @Override
        public String loadUserSetting() {
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            LiveLog.INSTANCE.debug(tag, "loadUserSetting " + (delegate != null ? delegate.getUserSetting() : null));
            RemoteServiceDelegate currentDelegate = RemoteService.this.delegate;
            if (currentDelegate != null) {
                String userSetting = currentDelegate.getUserSetting();
                return userSetting == null ? "{}" : userSetting;
            }
            return "{}";
        }

        @Override
        public String loadWhiteLabel() {
            String whiteLabel;
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            return (delegate == null || (whiteLabel = delegate.getWhiteLabel()) == null) ? "{}" : whiteLabel;
        }

        @Override
        public void saveFavorites(String json) {
            // Throws NullPointerException naming the parameter for a null json, even when no
            // delegate is set. A non-null value is discarded without a delegate.
            Objects.requireNonNull(json, "json");
            RemoteServiceDelegate delegate = RemoteService.this.delegate;
            if (delegate != null) {
                delegate.updateFavorites(json);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LiveLog.INSTANCE.debug(tag, "onBind with intent: " + intent);
        // A new binder per bind request, and all of them share this service's delegate field.
        return new RemoteServiceBinder();
    }

    /**
     * Passing null is allowed and puts every binder method back on its default result.
     */
    public final void setDelegate(RemoteServiceDelegate serviceDelegate) {
        this.delegate = serviceDelegate;
    }
}
